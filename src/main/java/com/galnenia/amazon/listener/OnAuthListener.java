/*
 * Callback type that receives the ResultCode when an authentication run finishes.
 */
package com.galnenia.amazon.listener;

import com.galnenia.amazon.ResultCode;

public abstract class OnAuthListener {
	public  abstract void onFinish(ResultCode code);
}
