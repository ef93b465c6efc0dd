/*
 * Receives the WeChat SDK's payment result and reports it through XYPaySDK.PayResult. The API
 * object is set up the same way as in the login entry activity, and handleIntent routes the result
 * to onResp on this activity. onReq only logs.
 */
package com.ixvatra.xypay;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXBasePayEntryActivity extends Activity implements IWXAPIEventHandler{
	private IWXAPI m_WXapi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// finish() only schedules the close, so the API setup and intent handling below still run.
		finish();
		
		Debug.Log("WXPayEntryActivity: onCreate = " + XYPaySDK.getWxAppId() );
		
		m_WXapi = WXAPIFactory.createWXAPI(this, XYPaySDK.getWxAppId());
	    m_WXapi.registerApp(XYPaySDK.getWxAppId());
		m_WXapi.handleIntent(getIntent(), this);
	}
	
	@Override
	public void onReq(BaseReq bReq) {
		Debug.Log("WXPayEntryActivity: onReq = " + bReq);
	}

	@Override
	public void onResp(BaseResp bResp) {
		Debug.Log("WXPayEntryActivity: onResp = " + bResp.errCode);
		Debug.Log("WXPayEntryActivity: onResp = " + bResp.errStr);

		// Three outcomes: 0 reports success together with errStr, -2 reports failure with the
		// fixed text UserCancel, and any other code, such as -1, reports failure with errStr.
		if( bResp.errCode == 0 )
		{
			XYPaySDK.PayResult( true, bResp.errStr );	// checkorder response success
		}
		else if( bResp.errCode == -2 )
		{
			XYPaySDK.PayResult( false, "UserCancel"); // User cancels the pay
		}
		else
		{
			XYPaySDK.PayResult( false, bResp.errStr );	// checkorder response fail
		}
	}

}
