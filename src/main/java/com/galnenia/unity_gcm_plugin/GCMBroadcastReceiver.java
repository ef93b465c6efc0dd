/*
 * Points the GCM library's broadcast receiver at this plugin's GCMIntentService by overriding the
 * lookup of the service class name.
 */
package com.galnenia.unity_gcm_plugin;

import android.content.Context;
import android.util.Log;

public class GCMBroadcastReceiver extends
com.google.android.gcm.GCMBroadcastReceiver {
	  static final String tag = "GCMBroadcastReceiver";

	  @Override
	  protected String getGCMIntentServiceClassName(Context context) {
	    Log.d(tag, "getGCMIntentServiceClassName");	    
	    return GCMIntentService.class.getName();
	  }

}
