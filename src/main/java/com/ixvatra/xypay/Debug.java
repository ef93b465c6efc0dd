/*
 * Static logging switch that sends every message to Android's Log under one fixed tag, with the
 * info, warning and error levels all silenced together when the flag is off.
 */
package com.ixvatra.xypay;

import android.util.Log;

public class Debug {
	/**
	 * Starts true, so logging is on until SetDebug(false) is called.
	 */
	private static boolean _isDebug = true;
	private static final String _tag = "XYSDK";
	
	public static void SetDebug(boolean isDebug){
		_isDebug = isDebug;
	}
	
	public static boolean IsDebug(){
		return _isDebug;
	}
	
	public static void Log(String s){
		if(_isDebug){
			Log.i(_tag,s);
		}
	}
	
	public static void LogWarn(String s){
		if(_isDebug){
			Log.w(_tag,s);
		}
	}
	
	public static void LogError(String s){
		if(_isDebug){
			Log.e(_tag,s);
		}
	}
}
