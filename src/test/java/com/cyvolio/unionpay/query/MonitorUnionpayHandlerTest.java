/*
 * Runs MonitorUnionpayHandler.query against a local stub query gateway and checks the timeOut,
 * checkSuccess, amount and msg it gives back for paid, mismatched, failed, missing, pending,
 * unknown, badly signed, unreachable, suspicious and badly timed orders. One gateway signed with
 * the gateway key is started once for the whole class, and queries reach it through the system
 * property merPlus.queryUrl, which the stub PlusTools reads on every query. Tests seed its shared
 * order map through record, so each test uses its own order ids. A test that points the property
 * elsewhere must restore it, since both the property and the gateway outlive that test.
 */
package com.cyvolio.unionpay.query;

import static org.junit.Assert.assertEquals;

import com.cyvolio.unionpay.util.UnionpayUtil;
import com.merPlus.PlusTools;

import gateway.QueryGateway;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class MonitorUnionpayHandlerTest
{
	private static QueryGateway gateway;
	
	private final MonitorUnionpayHandler handler = new MonitorUnionpayHandler();
	
	@BeforeClass
	public static void startGateway() throws Exception
	{
		// Port 0 lets the server bind any free port, which getPort reads back.
		gateway = new QueryGateway(0, PlusTools.getCertKey("stubs/keys/gateway.pfx", "123456", "stubs/keys/gateway.cer").get("privateKey"));
		useGateway(gateway);
	}
	
	@AfterClass
	public static void stopGateway()
	{
		gateway.stop();
	}
	
	private static void useGateway(QueryGateway queryGateway)
	{
		System.setProperty("merPlus.queryUrl", "http://localhost:" + queryGateway.getPort() + "/query");
	}
	
	/** 网关上的订单记录，成对的字段名与值 */
	private static void record(String orderId, String... fields)
	{
		Map<String, String> record = new HashMap<String, String>();
		// Fields come as name/value pairs, so record("1", "queryResult", "0") stores
		// queryResult=0. An odd count throws on the last name.
		for(int i = 0; i < fields.length; i += 2)
		{
			record.put(fields[i], fields[i + 1]);
		}
		// Replaces any earlier record for this id; the gateway lays these fields over the request
		// fields it echoes.
		gateway.orders.put(orderId, record);
	}
	
	private static void assertResult(Map<String, String> result, String timeOut, String checkSuccess, String amount, String msg)
	{
		assertEquals(timeOut, result.get("timeOut"));
		assertEquals(checkSuccess, result.get("checkSuccess"));
		assertEquals(amount, result.get("amount"));
		assertEquals(msg, result.get("msg"));
	}
	
	@Test
	public void paidOrder()
	{
		// setlAmt is in hundredths, so 1234 matches the order amount 12.34.
		record("1001", "queryResult", "0", "cupsRespCode", "00", "setlAmt", "1234", "settleDate", "1217", "setlCurrency", "156", "converRate", "1", "cupsQid", "Q1001", "cupsTraceNum", "T1", "cupsTraceTime", "1217100000");
		Map<String, String> result = handler.query("1001", "12.34", "2026-12-17 10:00:00", "");
		assertResult(result, "N", "Y", "12.34", "");
		assertEquals("1217", result.get("settleDate"));
		assertEquals("156", result.get("setlCurrency"));
		assertEquals("1", result.get("converRate"));
		assertEquals("Q1001", result.get("cupsQid"));
		assertEquals("T1", result.get("cupsTraceNum"));
		assertEquals("1217100000", result.get("cupsTraceTime"));
		assertEquals("1234", result.get("setlAmt"));
	}
	
	@Test
	public void wrongAmountAndFailedPayment()
	{
		record("1002", "queryResult", "0", "cupsRespCode", "00", "setlAmt", "1000");
		// setlAmt 1000 reads as 10.0, which differs from 12.34, so the payment is not confirmed.
		assertResult(handler.query("1002", "12.34", "2026-12-17 10:00:00", ""), "N", "N", "", "订单金额不一致,查询返回为：金额10.0");
		
		record("1003", "queryResult", "0", "cupsRespCode", "51", "cupsRespDesc", "余额不足");
		assertResult(handler.query("1003", "12.34", "2026-12-17 10:00:00", ""), "N", "N", "", "支付失败，返回码为:51,返回信息为:余额不足");
	}
	
	@Test
	public void noSuchTransactionInProgressAndUnknownResult()
	{
		// With no record for 1004, the gateway keeps its default queryResult of 3.
		assertResult(handler.query("1004", "12.34", "2026-12-17 10:00:00", ""), "N", "N", "", "无此交易");
		
		record("1005", "queryResult", "2");
		assertResult(handler.query("1005", "12.34", "2026-12-17 10:00:00", ""), "Y", "", "", "核查异常，返回查询超时或正在处理中");
		
		record("1006", "queryResult", "9");
		assertResult(handler.query("1006", "12.34", "2026-12-17 10:00:00", ""), "Y", "", "", "返回查询结果字段不是合理返回码");
	}
	
	@Test
	public void mismatchWrongSignAndUnreachableGateway() throws Exception
	{
		// The record overrides the echoed merchantOrderId with 9999, so the reply no longer
		// matches the request.
		record("1007", "merchantOrderId", "9999", "queryResult", "0");
		assertResult(handler.query("1007", "12.34", "2026-12-17 10:00:00", ""), "Y", "", "", "核查异常,查询返回信息与请求不一致");
		
		//应答用商户的私钥而非网关的签名
		QueryGateway wrongKeyGateway = new QueryGateway(0, UnionpayUtil.getPrivateKey());
		// Binds a free port and releases it at once, so later queries find no listener there.
		int closedPort;
		try(ServerSocket socket = new ServerSocket(0))
		{
			closedPort = socket.getLocalPort();
		}
		try
		{
			useGateway(wrongKeyGateway);
			// Replies are signed with the merchant's key, so checking them against the gateway's
			// certificate fails.
			assertResult(handler.query("1008", "12.34", "2026-12-17 10:00:00", ""), "Y", "", "", "核查异常,查询返回信息的签名错误");
			
			System.setProperty("merPlus.queryUrl", "http://localhost:" + closedPort + "/query");
			// The connection fails, and the stub selectXML returns null instead of a reply.
			assertResult(handler.query("1008", "12.34", "2026-12-17 10:00:00", ""), "Y", "", "", "核查异常");
		}
		finally
		{
			wrongKeyGateway.stop();
			// Points the property back at the shared gateway even if an assertion fails.
			useGateway(gateway);
		}
	}
	
	@Test
	public void suspiciousOrderAndBadTime()
	{
		assertResult(handler.query("1009", "12.34", "2026-12-17 10:00:00", "U"), "N", "N", "-5", "订单状态为可疑");
		// A slash-separated date without a time is expected to be rejected before any query is
		// sent.
		assertResult(handler.query("1009", "12.34", "2026/12/17", ""), "Y", "", "", "核查异常，订单时间参数不合法");
	}
}
