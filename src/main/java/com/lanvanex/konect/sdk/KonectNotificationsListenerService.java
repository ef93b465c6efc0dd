/*
 * Receives GCM messages and ignores any whose sender differs from the fixed string compared below.
 * The payload's message field goes out as the "envelop" extra, both to start
 * KonectNotificationsPopupService and as a local in-app broadcast. Any throwable is passed to
 * UnexpectedExceptionHandler instead of escaping the listener.
 */
package com.lanvanex.konect.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;

public class KonectNotificationsListenerService extends GcmListenerService {

	@Override
	public void onMessageReceived( String from, Bundle data ) {
		
		try {
			if ( ! from.equals( "YOUR_GCM_SENDER_ID" ) )
			{
				return;
			}
			
			Context appContext = getApplicationContext();			
			Intent intent = new Intent( appContext, KonectNotificationsPopupService.class );
			intent.setAction( KonectNotificationsPopupService.ACTION_LAUNCH_FROM_REMOTE_NOTIFICATION );
			intent.putExtra( "envelop", data.getString( "message" ) );
			
			appContext.startService( intent );
			LocalBroadcastManager.getInstance( appContext ).sendBroadcast( intent );
			
		} catch ( Throwable t ) {
			UnexpectedExceptionHandler.handleUnexpectedClientException( t );
		}
	}
}
