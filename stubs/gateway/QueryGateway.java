/*
 * 替身：银联的查询网关（支付服务，此处不重建）。本机的小 HTTP 服务：
 * 用请求中附带的商户证书验签（验签失败只回错误的 respCode，无 queryResult），
 * 回显 transType/merchantId/merchantOrderId/merchantOrderTime，按内存中的订单记录应答，
 * 无记录的订单应答 queryResult=3（无此交易）；应答按 UnionpayUtil.checkSign 验签的方式签名。
 * 启动：main [端口]，默认 8089，签名私钥取 stubs/keys/gateway.pfx；启动时没有任何订单记录。
 */
package gateway;

import com.merPlus.Md5Util;
import com.merPlus.PlusTools;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QueryGateway
{
	private final static Logger log = LoggerFactory.getLogger(QueryGateway.class);
	
	/** 应答中参与签名的字段，顺序同 UnionpayUtil.checkSign */
	private final static String[] REPLY_FIELDS = {"transType", "merchantId", "merchantOrderId", "merchantOrderTime", "queryResult", "settleDate", "setlAmt", "setlCurrency", "converRate", "cupsQid", "cupsTraceNum", "cupsTraceTime", "cupsRespCode", "cupsRespDesc", "respCode"};
	
	/** 订单记录：订单号 -> 覆盖在回显字段上的应答字段 */
	public final Map<String, Map<String, String>> orders = new ConcurrentHashMap<String, Map<String, String>>();
	
	private final String privateKey;
	private final HttpServer server;
	
	public QueryGateway(int port, String privateKey) throws IOException
	{
		this.privateKey = privateKey;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/query", this::handle);
		server.start();
		log.info("query gateway listening on http://localhost:{}/query", getPort());
	}
	
	public int getPort()
	{
		return server.getAddress().getPort();
	}
	
	public void stop()
	{
		server.stop(0);
	}
	
	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			Map<String, String> req = PlusTools.parseXml(exchange.getRequestBody());
			Map<String, String> reply = new HashMap<String, String>();
			for(String key : PlusTools.REQ_FIELDS)
			{
				reply.put(key, req.get(key));
			}
			if(checkSign(req))
			{
				reply.put("respCode", "00");
				reply.put("queryResult", "3");
				Map<String, String> record = orders.get(req.get("merchantOrderId"));
				if(record != null)
				{
					reply.putAll(record);
				}
			}
			else
			{
				reply.put("respCode", "94");
				reply.put("respDesc", "验签失败");
			}
			reply.put("sign", PlusTools.sign(PlusTools.signStr(reply, REPLY_FIELDS), privateKey));
			log.info("orderId:{} reply respCode:{},queryResult:{}", new Object[]{req.get("merchantOrderId"), reply.get("respCode"), reply.get("queryResult")});
			
			byte[] body = PlusTools.toXml("reply", reply);
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		}
		catch(Exception e)
		{
			log.error("", e);
			exchange.sendResponseHeaders(500, -1);
		}
		finally
		{
			exchange.close();
		}
	}
	
	/**
	 * 用请求附带的商户证书验签
	 */
	private boolean checkSign(Map<String, String> req)
	{
		try
		{
			Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(req.get("merchantCert"))));
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, cert.getPublicKey());
			byte[] md5Recv = cipher.doFinal(Base64.getDecoder().decode(req.get("sign")));
			return MessageDigest.isEqual(md5Recv, Md5Util.MD5(PlusTools.signStr(req, PlusTools.REQ_FIELDS)));
		}
		catch(Exception e)
		{
			log.info("orderId:{} request with a wrong sign:{}", req.get("merchantOrderId"), e.toString());
			return false;
		}
	}
	
	public static void main(String[] args) throws IOException
	{
		Map<String, String> keyMap = PlusTools.getCertKey("stubs/keys/gateway.pfx", "123456", "stubs/keys/gateway.cer");
		new QueryGateway(args.length > 0 ? Integer.parseInt(args[0]) : 8089, keyMap.get("privateKey"));
	}
}
