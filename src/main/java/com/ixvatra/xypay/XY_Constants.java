/*
 * Holds the SDK's payment settings: partner and seller values and notify endpoints for each
 * payment channel, the server base address, and the API names for ordering and signing.
 */
package com.ixvatra.xypay;

public class XY_Constants {
	/**
	 * The fields are static but not final, so any code can overwrite them at run time.
	 */
	public static int IXVATRA_ALI_SDK_PAY_FLAG = 1;
	public static String IXVATRA_ALI_PARTNER = "YOUR_ALI_PARTNER_ID";
	public static String IXVATRA_ALI_SELLER = "YOUR_ALI_PARTNER_ID";
	public static String IXVATRA_ALI_NOTIFY_URL = "http://account.paygate.example:8000/game/aliOrderNotify";
	
	public static String IXVATRA_WX_NOTIFY_URL = "http://account.paygate.example:8000/game/wxOrderNotify";	
	
	public static String IXVATRA_SDK_VERSION = "1.1.0";
	public static String IXVATRA_SERVER_URL = "https://account.paygate.example/game/";
	public static String IXVATRA_SERVER_API_WX_ORDER = "wxUnifiedOrder";
	public static String IXVATRA_SERVER_API_ALI_SIGN = "getalisign"; 
}
