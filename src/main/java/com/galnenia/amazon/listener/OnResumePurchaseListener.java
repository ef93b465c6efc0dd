/*
 * Callback with no arguments, called when resuming stored purchases has finished.
 */
package com.galnenia.amazon.listener;

public abstract class OnResumePurchaseListener {
	public abstract void onFinish();
}
