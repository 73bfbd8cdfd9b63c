/*
 * Checks one order's payment state with UnionPay and turns the reply into a flat map with four
 * string keys (timeOut, checkSuccess, amount, msg), plus settlement fields on success. query reads
 * the merchant settings held in UnionpayUtil's static fields and reformats the order time. It then
 * calls PlusTools.selectXML and has UnionpayUtil.checkSign verify the reply before any field of it
 * is used. Every outcome is built by getRtnMap: timeOut Y marks a query that reached no verdict,
 * and timeOut N carries a final answer in checkSuccess.
 */
package com.cyvolio.unionpay.query;

import com.merPlus.OrdersBean;
import com.merPlus.PlusTools;
import com.cyvolio.common.util.Arith;
import com.cyvolio.common.util.StringTools;
import com.cyvolio.unionpay.util.UnionpayUtil;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 银联查询类
 * 
 * for unionpay and merPlus-XX.jar
 *
 */
public class MonitorUnionpayHandler
{
	private static Logger log = LoggerFactory.getLogger(MonitorUnionpayHandler.class);

	/**
	 * 查询unionpay接口
	 * 
	 * 当订单状态可疑、无此交易、支付失败或金额不一致时，将返回：
	 * 1.timeOut = N
	 * 2.checkSuccess = N
	 * 3.amount = ""（订单状态可疑时为 -5）
	 * 4.msg = 具体返回信息
	 * 
	 * 当查询时网络异常,超时,配置或参数出错等问题，将返回：
	 * 1.timeOut = Y
	 * 2.checkSuccess = ""
	 * 3.amount = ""
	 * 4.msg = 具体返回信息
	 * 
	 * 当查询显示已成功，将返回：
	 * 1.timeOut = N
	 * 2.checkSuccess = Y
	 * 3.amount = 清算金额（元）
	 * 4.msg = ""
	 * 另附清算日期、币种、汇率、银联交易号等字段
	 * 
	 * 查询结果queryResult：
	 * 0，查询到订单，再根据应答码判断
	 * 1或2，按查询超时或正在处理中处理
	 * 3，无此交易
	 * 
	 * @param orderId	订单ID
	 * @param orderAmt	下单实际的金额
	 * @param merchantOrderTime	下单实际的时间，参数类型：yyyy-MM-dd HH:mm:ss
	 * @param orderStatus	订单状态，为U（可疑）时不查询
	 * @return 查询结果
	 */
	public HashMap<String, String> query(String orderId, String orderAmt, String merchantOrderTime, String orderStatus)
	{
		log.info("MonitorUnionpayHandler start monitor:orderId:{},orderAmt:{},orderStatus:{}", new Object[]{orderId, orderAmt, orderStatus});
		
		//可疑订单不进行查询
		if("U".equals(orderStatus))
		{
			log.info("orderId:{} 错误订单,订单状态为可疑", orderId);
			// This returns before any configuration lookup or remote call, and -5 in amount is set
			// by this branch alone.
			return getRtnMap("N", "N", "-5", "订单状态为可疑");
		}
		
		// These values come from UnionpayUtil's static initializer, where publicCert and
		// privateKey stay null if the properties are incomplete or the key load returns null; the
		// emptiness check below reports that case.
		String transType = UnionpayUtil.getTransType();
		String merchantId = UnionpayUtil.getMerchantId();
		String publicCert = UnionpayUtil.getPublicCert();
		String privateKey = UnionpayUtil.getPrivateKey();
		//订单时间格式为：20130319170000
		try
		{
			/*
			 * 下单经业务系统传过来的订单时间为 2013-11-21 05:56:45.0，转成20131121055645传到接口
			 */
			SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat outPutFormat = new SimpleDateFormat("yyyyMMddHHmmss");
			// DateFormat.parse reads from the start of the text and may stop before its end, so a
			// trailing fraction such as ".0" is ignored. Unparsable or null input throws and ends
			// in the invalid-time result.
			merchantOrderTime = outPutFormat.format( inputFormat.parse(merchantOrderTime) );	//pattern："yyyy-MM-dd HH:mm:ss"
		}
		catch(Exception e)
		{
			log.info("orderId:{} 查询失败：", orderId, e);
			return getRtnMap("Y", "", "", "核查异常，订单时间参数不合法");
		}
		
		// This runs after the time conversion, so a bad order time is reported ahead of a bad
		// configuration.
		if(StringTools.isEmpty(transType) || StringTools.isEmpty(merchantId) || StringTools.isEmpty(publicCert) || StringTools.isEmpty(privateKey) )
		{
			log.info("transType/merchantId/publicCert/privateKey is null,orderId:{} query failed", orderId);
			return getRtnMap("Y", "", "", "核查异常,配置文件出错,无法查询");
		}
		
		OrdersBean ordersBean = null;
		try
		{
			// Any exception from the remote query gives a result without a verdict, not a failed
			// payment.
			ordersBean = PlusTools.selectXML(transType, merchantId, orderId, merchantOrderTime, publicCert, privateKey);
		}
		catch(Exception e)
		{
			log.error("orderId:{} 核查异常,excepton:", orderId, e);
			return getRtnMap("Y", "", "", "核查异常");
		}
		if(ordersBean == null)
		{
			//查询超时，返回查询结果为null
			log.info("orderId:{} query result:null,查询网络超时", orderId);
			return getRtnMap("Y", "", "", "核查异常");
		}
		// Every reply field, including the signature, is logged before validation, so rejected
		// replies can still be inspected.
		log.info("orderId:{} with query result:transType:{},merchantId:{},merchantOrderId:{},merchantOrderTime:{},sign:{},queryResult:{},settleDate:{},setlAmt:{},setlCurrency:{},converRate:{},cupsQid:{},cupsTraceNum:{},cupsTraceTime:{},cupsRespCode:{},cupsRespDesc:{},respCode:{},respDesc:{}", new Object[]{orderId, ordersBean.getTransType(), ordersBean.getMerchantId(), ordersBean.getMerchantOrderId(), ordersBean.getMerchantOrderTime(), ordersBean.getSign(), ordersBean.getQueryResult(), ordersBean.getSettleDate(), ordersBean.getSetlAmt(), ordersBean.getSetlCurrency(), ordersBean.getConverRate(), ordersBean.getCupsQid(), ordersBean.getCupsTraceNum(), ordersBean.getCupsTraceTime(), ordersBean.getCupsRespCode(), ordersBean.getCupsRespDesc(), ordersBean.getRespCode(), ordersBean.getRespDesc()});
		
		/*
		 * 验证返回报文的签名：前端证书.cer 对MD5摘要用RSA加密，服务器返回的签名是Base64后的结果，所以需要Base64解码。
		 */
		if(! UnionpayUtil.checkSign(ordersBean))
		{
			// A reply that fails verification gives timeOut Y, so none of its fields, queryResult
			// included, decide the order.
			log.info("orderId:{} query with invalid resp of a wrong sign：{}", orderId, ordersBean.getSign());
			return getRtnMap("Y", "", "", "核查异常,查询返回信息的签名错误");
		}
		
		/*
		 * 对于transType/merchantId/orderId不能一一匹配的查询结果，也认为是查询网络超时
		 */
		if(transType.equals(ordersBean.getTransType()) && merchantId.equals(ordersBean.getMerchantId()) && orderId.equals(ordersBean.getMerchantOrderId()) )
		{
			if("2".equals(ordersBean.getQueryResult()) || "1".equals(ordersBean.getQueryResult()) )
			{
				log.info("orderId:{} 核查异常,返回queryResult:{}", orderId, ordersBean.getQueryResult());
				return getRtnMap("Y", "", "", "核查异常，返回查询超时或正在处理中");
			}
			else if("3".equals(ordersBean.getQueryResult()) )
			{
				//无此交易
				log.info("orderId:{} 错误订单,返回信息为:无此交易", orderId);
				// This branch, the amount mismatch and the non-00 response code are the three
				// final negative answers: checkSuccess N with an empty amount.
				return getRtnMap("N", "N", "", "无此交易");
			}
			else if("0".equals(ordersBean.getQueryResult()) )
			{
				//订单有返回，根据应答码判断是否支付成功
				String respCode = ordersBean.getCupsRespCode();
				// Only cupsRespCode 00 counts as paid; any other code, null included, goes to the
				// payment-failed branch.
				if("00".equals(respCode))	//主动查询成功，交易成功的应答码
				{
					String amountRespStr = ordersBean.getSetlAmt();
					try
					{
						// setlAmt is in fen, so 150 gives 1.5 yuan. A null or non-numeric setlAmt
						// or orderAmt throws here and yields the timeOut Y conversion error
						// instead of a verdict.
						double amountResp = Arith.div(Double.valueOf(amountRespStr), 100.0);//从分-->元
						double orderAmtDouble = Double.valueOf(orderAmt);
						/*
						 * 对单位分长传到银联的金额和异步返回的金额进行差值小于0.01的比较，来判断金额是否一致
						 */
						if( Math.abs( Arith.sub(amountResp, orderAmtDouble)) >= 0.01 )
						{
							// A returned 1.5 against an orderAmt of 1.49 differs by 0.01 and is
							// rejected as a mismatch, while 1.5 against 1.5 passes; only a
							// difference below one fen is accepted.
							log.info("orderId:{} 错误订单,返回信息为:订单金额不一致,返回金额为：{}", orderId, amountResp);
							return getRtnMap("N", "N", "", "订单金额不一致,查询返回为：金额" + amountResp);
						}
						
						log.info("orderId:{} 正确订单,返回金额：{}", orderId, amountResp);
						// amount is the string form of the double, so 150 fen becomes "1.5" and
						// 200 fen becomes "2.0"; the raw fen value is kept separately under
						// setlAmt.
						HashMap<String, String> rtnMap = getRtnMap("N", "Y", "" + amountResp, "" );
						rtnMap.put("settleDate", ordersBean.getSettleDate() );					//清算日期
						rtnMap.put("setlCurrency", ordersBean.getSetlCurrency() );				//交易币种
						rtnMap.put("converRate", ordersBean.getConverRate() );					//汇率
						rtnMap.put("cupsQid", ordersBean.getCupsQid() );						//银联交易号
						rtnMap.put("cupsTraceNum", ordersBean.getCupsTraceNum() );				//查询流水号
						rtnMap.put("cupsTraceTime", ordersBean.getCupsTraceTime() );			//查询交易传输时间
						rtnMap.put("setlAmt", ordersBean.getSetlAmt() );						//清算金额
						return rtnMap;
					}
					catch (Exception e)
					{
						log.error("", e);
						return getRtnMap("Y", "", "", "订单金额转换失败");
					}
				}
				else
				{
					log.info("orderId:{} 错误订单,返回码为:{},返回信息为:{}", new Object[]{orderId, ordersBean.getCupsRespCode(), ordersBean.getCupsRespDesc()});
					return getRtnMap("N", "N", "", "支付失败，返回码为:" + ordersBean.getCupsRespCode() + ",返回信息为:" + ordersBean.getCupsRespDesc() );
				}
			}
			else
			{
				// Any queryResult other than 0 to 3, null included, ends here as a result without
				// a verdict.
				log.info("orderId:{} 查询失败，返回queryResult不是合理的返回码：{}", orderId, ordersBean.getQueryResult());
				return getRtnMap("Y", "", "", "返回查询结果字段不是合理返回码");
			}
		}
		else
		{
			// A verified reply for another transType, merchant or order is not used. The
			// comparison calls equals on the configured values, so a null field in the reply
			// simply fails the match.
			log.info("orderId:{} query result:transType/merchantId/orderId doesnt match the request value,查询网络超时", orderId);
			return getRtnMap("Y", "", "", "核查异常,查询返回信息与请求不一致");
		}
	}
	
	/**
	 * A new map is built on each call, so the success branch can add settlement fields without
	 * touching any other result.
	 */
	private HashMap<String, String> getRtnMap(String timeOut, String checkSuccess, String amount, String msg)
	{
		HashMap<String, String> rtnMap = new HashMap<String, String>();
		rtnMap.put("timeOut", timeOut);
		rtnMap.put("checkSuccess", checkSuccess);
		rtnMap.put("amount", amount);
		rtnMap.put("msg", msg);
		
		return rtnMap;
	}
	
	public static void main(String[] args)
	{
		MonitorUnionpayHandler monitorUnionpayHandler = new MonitorUnionpayHandler();
		// Runs one sample query; the empty orderStatus is not U, so the remote call is made.
		monitorUnionpayHandler.query("123456", "0.01", "2013-03-19 17:00:00", "");
	}
}
