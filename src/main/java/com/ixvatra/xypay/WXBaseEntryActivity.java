/*
 * Receives the WeChat SDK's login callback and hands the outcome to XYPaySDK. onCreate builds an
 * API object from XYPaySDK.getWxAppId(), registers that id and lets handleIntent dispatch the
 * launching intent to onReq or onResp on this activity. A response with error code 0 passes its
 * authorization code to WechatLoginResult. Any other code passes the literal string ERROR.
 */
package com.ixvatra.xypay;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXBaseEntryActivity extends Activity implements IWXAPIEventHandler{
	private IWXAPI m_WXapi;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// finish() only schedules the close, so the rest of onCreate still runs and the intent is
		// handled before the activity goes away.
		finish();
		
		Debug.Log("WXEntryActivity: onCreate = " + XYPaySDK.getWxAppId() );
		
		m_WXapi = WXAPIFactory.createWXAPI(this, XYPaySDK.getWxAppId());
	    m_WXapi.registerApp(XYPaySDK.getWxAppId());
		m_WXapi.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq bReq) {
		Debug.Log("WXEntryActivity: onReq = " + bReq);
	}

	@Override
	public void onResp(BaseResp bResp) {
		Debug.Log("WXEntryActivity: onResp = " + bResp.errCode);
		Debug.Log("WXEntryActivity: onResp = " + bResp.errStr);

		if( bResp.errCode == 0 )
		{
			XYPaySDK.WechatLoginResult( ((SendAuth.Resp)bResp).code);	// return code
		}
		else
		{
			XYPaySDK.WechatLoginResult("ERROR");	// return "ERROR"
		}
	}
}
