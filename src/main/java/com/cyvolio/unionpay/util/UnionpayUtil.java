/*
 * Holds the UnionPay merchant configuration in static fields, loaded once from the unionpayQuery
 * resource bundle when the class is initialized, and verifies the signatures on query replies.
 * init reads the merchant id, key store file and password, certificate file, reply-verification
 * certificate path and transaction type. It then derives publicCert and privateKey through
 * PlusTools.getCertKey, and the getters pass these to the query handler. checkSign rebuilds the
 * signed text from an OrdersBean, digests it with MD5, and compares the result with the digest
 * recovered from the Base64 signature using the public key in the frontCer certificate.
 */
package com.cyvolio.unionpay.util;

import com.merPlus.Md5Util;
import com.merPlus.OrdersBean;
import com.merPlus.PlusTools;
import com.cyvolio.common.util.StringTools;

import java.io.FileInputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Map;
import java.util.ResourceBundle;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnionpayUtil
{
	private final static Logger log = LoggerFactory.getLogger(UnionpayUtil.class);
	
	private static String merchantId;
	private static String pfxFile;
	private static String pfxPass;
	private static String cerFile;
	private static String transType;
	private static String publicCert;
	private static String privateKey;
	private static String frontCer;	//返回的验签公钥证书
	
	/**
	 * getBundle runs during class initialization, and getString in init throws for a missing key.
	 * An absent file or key therefore makes the class fail to initialize rather than leaving
	 * fields null.
	 */
	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("unionpayQuery");
	
	static
	{
		UnionpayUtil.init();
	}
	
	private static void init()
	{
		merchantId = resourceBundle.getString("merchantId");
		pfxFile = resourceBundle.getString("pfxFile");
		pfxPass = resourceBundle.getString("pfxPass");
		cerFile = resourceBundle.getString("cerFile");
		frontCer = resourceBundle.getString("frontCer");
		transType = resourceBundle.getString("transType");
		log.info("init merchantId:{},pfxFile:{},cerFile:{},transType:{}", new Object[]{merchantId, pfxFile, cerFile, transType});
		
		// frontCer and transType are not part of this check. Returning early leaves publicCert and
		// privateKey null, which the handler reports as a configuration error.
		if(StringTools.isEmpty(merchantId) || StringTools.isEmpty(pfxFile) || StringTools.isEmpty(pfxPass) || StringTools.isEmpty(cerFile) )
		{
			log.error("merchantId/pfxFile/pfxPass/cerFile is null,please check the unionpayQuery.properties");
			return;
		}
		
		Map<String, String> keyMap = PlusTools.getCertKey(pfxFile, pfxPass, cerFile);
		// A null map likewise leaves both keys null.
		if(keyMap != null)
		{
			publicCert = keyMap.get("publicCert");
			privateKey = keyMap.get("privateKey");
		}
	}
	
	/**
	 * 验签
	 * @param ordersBean
	 * @return
	 */
	public static boolean checkSign(OrdersBean ordersBean)
	{
		boolean checkResult = true;
		try
		{
			/*
			 * 验证返回报文的签名：前端证书.cer 对MD5摘要用RSA加密，服务器返回的签名是Base64后的结果，所以需要Base64解码。
			 */
			StringBuffer signStr = new StringBuffer();
			// The field names, their order and the & separators must reproduce the signed text
			// exactly. Any change to a single character changes the MD5 digest, and every reply
			// then fails verification; null fields sign as empty values.
			signStr.append("transType=").append( getNotEmptyStr( ordersBean.getTransType() ) );
			signStr.append("&merchantId=").append( getNotEmptyStr( ordersBean.getMerchantId() ) );
			signStr.append("&merchantOrderId=").append( getNotEmptyStr( ordersBean.getMerchantOrderId() ) );
			signStr.append("&merchantOrderTime=").append( getNotEmptyStr( ordersBean.getMerchantOrderTime() ) );
			signStr.append("&queryResult=").append( getNotEmptyStr( ordersBean.getQueryResult() ) );
			signStr.append("&settleDate=").append( getNotEmptyStr( ordersBean.getSettleDate() ) );
			signStr.append("&setlAmt=").append( getNotEmptyStr( ordersBean.getSetlAmt() ) );
			signStr.append("&setlCurrency=").append( getNotEmptyStr( ordersBean.getSetlCurrency() ) );
			signStr.append("&converRate=").append( getNotEmptyStr( ordersBean.getConverRate() ) );
			signStr.append("&cupsQid=").append( getNotEmptyStr( ordersBean.getCupsQid() ) );
			signStr.append("&cupsTraceNum=").append( getNotEmptyStr( ordersBean.getCupsTraceNum() ) );
			signStr.append("&cupsTraceTime=").append( getNotEmptyStr( ordersBean.getCupsTraceTime() ) );
			signStr.append("&cupsRespCode=").append( getNotEmptyStr( ordersBean.getCupsRespCode() ) );
			signStr.append("&cupsRespDesc=").append( getNotEmptyStr( ordersBean.getCupsRespDesc() ) );
			signStr.append("&respCode=").append(ordersBean.getRespCode() );
			String orgData = signStr.toString();
			log.info("signStr:{}", orgData);
			byte[] checkSrc = Md5Util.MD5(orgData);	//签名摘要
			
			String signature = ordersBean.getSign();
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509"); 
			// The certificate is read from disk on every call, and a missing or unreadable file
			// throws, so the method returns false.
			FileInputStream fis = new FileInputStream(frontCer);
			Certificate cert;
			try
			{
				cert = certFactory.generateCertificate(fis);
			}
			finally
			{
				fis.close();
			}
			PublicKey publicKey = cert.getPublicKey();//从签名证书中取得公钥
			
			// The MIME decoder skips line breaks inside the signature, while a null or malformed
			// signature throws and leads to false.
			byte[] recvMd5Rsa = Base64.getMimeDecoder().decode(signature);//解码返回的签名
			
			/*
			 * 用公钥解密签名（PKCS1填充），得到对方的MD5摘要
			 */
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			byte[] md5Recv = cipher.doFinal(recvMd5Rsa);
			
			// A reply is accepted only when the recovered digest has the same length and every
			// byte matches; a digest of a different length is rejected without comparing bytes.
			if(checkSrc.length == md5Recv.length)
			{
				for(int i=0; i<checkSrc.length; i++)
				{
					if(checkSrc[i] != md5Recv[i])
					{
						checkResult = false;
						break;
					}
				}
			}
			else
			{
				checkResult = false;
			}
		}
		catch (Exception e)
		{
			// Any failure while building, reading, decoding or decrypting counts as an invalid
			// signature and is never thrown to the caller.
			log.error("", e);
			return false;
		}
		return checkResult;
	}
	
	/**
	 * Null maps to empty text, so an absent field signs as its name and "=" with no value.
	 */
	private static String getNotEmptyStr(String s)
	{
		if(s == null)
			return "";
		
		return s;
	}
	
	public static String getMerchantId()
	{
		return merchantId;
	}
	
	public static String getTransType()
	{
		return transType;
	}
	
	public static String getPublicCert()
	{
		return publicCert;
	}
	
	public static String getPrivateKey()
	{
		return privateKey;
	}
}
