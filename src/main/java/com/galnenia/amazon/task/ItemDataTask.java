/*
 * Converts an Amazon item-data response into a ResultCode off the UI thread, then reports it to
 * the OnFinishListener in onPostExecute.
 */
package com.galnenia.amazon.task;

import android.os.AsyncTask;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.galnenia.amazon.ResultCode;

import java.util.Map;

/**
 * アイテムデータ取得処理
 *
 */
public class ItemDataTask extends AsyncTask<ItemDataResponse, Void, ResultCode> {
	private OnFinishListener	listener	= null;

	
	public static abstract class OnFinishListener {
		public abstract void onFinish(ResultCode code);
	}
	
	public ItemDataTask(OnFinishListener listener) {
		this.listener	= listener;
	}

	@Override
	protected ResultCode doInBackground(ItemDataResponse... params) {
		final ItemDataResponse response = params[0];
		ResultCode result = ResultCode.ERROR_ITEMDATA_UNKNOWN;
		// Both successful statuses fall through into default and give SUCCESS. The order of the
		// case labels does not affect matching, so FAILED still gives ERROR_ITEMDATA_UNKNOWN, the
		// same value the result starts with.
		switch (response.getItemDataRequestStatus()) {
		case SUCCESSFUL:
		case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
			final Map<String, Item> itemData = response.getItemData();
			for (final String sku : itemData.keySet()) {
				itemData.get(sku).toString();
			}
		default:
			result = ResultCode.SUCCESS;
			break;
		case FAILED:
			result = ResultCode.ERROR_ITEMDATA_UNKNOWN;
			break;
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(ResultCode result) {
		super.onPostExecute(result);
		if (this.listener != null) {
			this.listener.onFinish(result);
		}
	}
}
