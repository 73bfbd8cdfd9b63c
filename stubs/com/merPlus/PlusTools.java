/*
 * 替身：merPlus-XX.jar 中的 PlusTools（该插件无处可取），只含本项目调用的成员，
 * 以及与 stubs/gateway 中的查询网关替身共用的报文与签名方法。
 * 网关地址取系统属性 merPlus.queryUrl，默认为本机。
 */
package com.merPlus;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Node;

public class PlusTools
{
	private final static Logger log = LoggerFactory.getLogger(PlusTools.class);
	
	/** 查询请求中参与签名的字段 */
	public final static String[] REQ_FIELDS = {"transType", "merchantId", "merchantOrderId", "merchantOrderTime"};
	
	/**
	 * 从 PKCS#12 文件取私钥、从 .cer 取证书，均以 Base64 串返回：privateKey、publicCert；出错返回 null
	 */
	public static Map<String, String> getCertKey(String pfxFile, String pfxPass, String cerFile)
	{
		try
		{
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(new ByteArrayInputStream(Files.readAllBytes(Paths.get(pfxFile))), pfxPass.toCharArray());
			Key key = keyStore.getKey(keyStore.aliases().nextElement(), pfxPass.toCharArray());
			Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Files.readAllBytes(Paths.get(cerFile))));
			
			Map<String, String> keyMap = new HashMap<String, String>();
			keyMap.put("privateKey", Base64.getEncoder().encodeToString(key.getEncoded()));
			keyMap.put("publicCert", Base64.getEncoder().encodeToString(cert.getEncoded()));
			return keyMap;
		}
		catch(Exception e)
		{
			log.error("getCertKey failed,pfxFile:{},cerFile:{}", new Object[]{pfxFile, cerFile, e});
			return null;
		}
	}
	
	/**
	 * 向查询网关发送签名的查询报文（附商户证书），读回应答；网关不可达或超时返回 null
	 */
	public static OrdersBean selectXML(String transType, String merchantId, String orderId, String merchantOrderTime, String publicCert, String privateKey) throws Exception
	{
		Map<String, String> req = new LinkedHashMap<String, String>();
		req.put("transType", transType);
		req.put("merchantId", merchantId);
		req.put("merchantOrderId", orderId);
		req.put("merchantOrderTime", merchantOrderTime);
		req.put("merchantCert", publicCert);
		req.put("sign", sign(signStr(req, REQ_FIELDS), privateKey));
		
		String url = System.getProperty("merPlus.queryUrl", "http://localhost:8089/query");
		try
		{
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(toXml("query", req));
			out.close();
			return new OrdersBean(parseXml(conn.getInputStream()));
		}
		catch(IOException e)
		{
			log.info("query gateway {} unreachable or timed out:{}", url, e.toString());
			return null;
		}
	}
	
	/**
	 * 签名串：k1=v1&k2=v2...，缺的字段为空串
	 */
	public static String signStr(Map<String, String> fields, String[] keys)
	{
		StringBuilder signStr = new StringBuilder();
		for(String key : keys)
		{
			signStr.append(signStr.length() == 0 ? "" : "&").append(key).append('=').append(fields.getOrDefault(key, ""));
		}
		return signStr.toString();
	}
	
	/**
	 * 签名：私钥对 MD5 摘要做 RSA 加密（PKCS1填充），再 Base64
	 */
	public static String sign(String signStr, String privateKey) throws Exception
	{
		Key key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		return Base64.getEncoder().encodeToString(cipher.doFinal(Md5Util.MD5(signStr)));
	}
	
	public static byte[] toXml(String root, Map<String, String> fields)
	{
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + root + ">");
		for(Map.Entry<String, String> field : fields.entrySet())
		{
			if(field.getValue() != null)
			{
				String value = field.getValue().replace("&", "&amp;").replace("<", "&lt;");
				xml.append('<').append(field.getKey()).append('>').append(value).append("</").append(field.getKey()).append('>');
			}
		}
		return xml.append("</").append(root).append('>').toString().getBytes(StandardCharsets.UTF_8);
	}
	
	public static Map<String, String> parseXml(InputStream in) throws Exception
	{
		Map<String, String> fields = new HashMap<String, String>();
		for(Node node = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling())
		{
			if(node.getNodeType() == Node.ELEMENT_NODE)
			{
				fields.put(node.getNodeName(), node.getTextContent());
			}
		}
		return fields;
	}
}
