// Stand-in for the WeChat SDK (sign-in and pay service); no registry serves it.
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
	public int errCode;
	public String errStr;
}
