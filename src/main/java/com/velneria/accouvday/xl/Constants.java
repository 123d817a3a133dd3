/*
 * Holds shared static strings: one configuration URL and five keys whose values equal their field
 * names.
 */
package com.velneria.accouvday.xl;

/**
 * Fields are public and not final, so any code can reassign them at runtime.
 */
public class Constants {
	/**
	 * 获取配置文件的url地址
	 */
	public static String URL = "http://config.example/index.php?c=api&m=app&appid=YOUR_APP_ID";
	
	public static String ifShow="ifShow";
	public static String ShowWeb ="ShowWeb";
	
	public static String Url="Url";
	
	public static String UpdateUrl="UpdateUrl";
	public static String IsUpdate = "IsUpdate";
	
	
}
