/*
 * 替身：merPlus-XX.jar 中的 Md5Util（该插件无处可取），只含本项目调用的成员。
 */
package com.merPlus;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Md5Util
{
	/**
	 * 取 UTF-8 字节的 MD5 摘要
	 */
	public static byte[] MD5(String s) throws Exception
	{
		return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
	}
}
