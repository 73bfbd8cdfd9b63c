/*
 * 替身：merPlus-XX.jar 中的 OrdersBean（该插件无处可取）：查询网关的应答字段，只含本项目读取的。
 */
package com.merPlus;

import java.util.Map;

public class OrdersBean
{
	/** 应答报文的字段名 -> 值 */
	private final Map<String, String> fields;
	
	public OrdersBean(Map<String, String> fields)
	{
		this.fields = fields;
	}
	
	public String getTransType()
	{
		return fields.get("transType");
	}
	
	public String getMerchantId()
	{
		return fields.get("merchantId");
	}
	
	public String getMerchantOrderId()
	{
		return fields.get("merchantOrderId");
	}
	
	public String getMerchantOrderTime()
	{
		return fields.get("merchantOrderTime");
	}
	
	public String getSign()
	{
		return fields.get("sign");
	}
	
	public String getQueryResult()
	{
		return fields.get("queryResult");
	}
	
	public String getSettleDate()
	{
		return fields.get("settleDate");
	}
	
	public String getSetlAmt()
	{
		return fields.get("setlAmt");
	}
	
	public String getSetlCurrency()
	{
		return fields.get("setlCurrency");
	}
	
	public String getConverRate()
	{
		return fields.get("converRate");
	}
	
	public String getCupsQid()
	{
		return fields.get("cupsQid");
	}
	
	public String getCupsTraceNum()
	{
		return fields.get("cupsTraceNum");
	}
	
	public String getCupsTraceTime()
	{
		return fields.get("cupsTraceTime");
	}
	
	public String getCupsRespCode()
	{
		return fields.get("cupsRespCode");
	}
	
	public String getCupsRespDesc()
	{
		return fields.get("cupsRespDesc");
	}
	
	public String getRespCode()
	{
		return fields.get("respCode");
	}
	
	public String getRespDesc()
	{
		return fields.get("respDesc");
	}
}
