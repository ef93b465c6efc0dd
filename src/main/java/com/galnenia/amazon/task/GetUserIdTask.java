/*
 * Turns a successful Amazon user-ID response into a login on a remote service, off the UI thread.
 * doInBackground builds a Blowfish-encrypted hash from the user ID and the device Wi-Fi MAC
 * address. It sends that hash through GalneniaUtil.getAuthAmazon and reads an access token from
 * the JSON field "at", then exchanges the token through GalneniaUtil.getAsoId for an ID. The steps
 * must run in that order, because each one reads the field set by the one before: userId, then
 * galneniaToken, then galneniaId. onPostExecute passes the result code and the fields filled so
 * far to the OnFinishListener on the UI thread.
 */
package com.galnenia.amazon.task;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.galnenia.amazon.AmazonObserver;
import com.galnenia.amazon.ResultCode;
import com.galnenia.amazon.util.GalneniaUtil;
import com.galnenia.amazon.util.Blowfish;
import com.galnenia.amazon.util.HttpResult;

import java.net.HttpURLConnection;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 資格認定処理
 * 
 * @see com.galnenia.amazon.listener.OnAuthListener
 *
 */
public class GetUserIdTask extends AsyncTask<GetUserIdResponse, Void, ResultCode> {
	/**
	 * Key passed to Blowfish.encrypt when the auth hash is built.
	 */
	private static final String			KEY			= "YOUR_BLOWFISH_KEY";
	/**
	 * Upper bound on extra MAC reads in getMacAddress; with a 100 ms sleep before each read, the
	 * wait is at most about 5 seconds.
	 */
	private static final int			MAC_ADDRESS_TRY_COUNT	= 50;
	
	private AmazonObserver				observer	= null;
	private OnFinishListener			listener	= null;
	
	/**
	 * Filled in order by doInBackground; fields not reached before a failure are still null when
	 * handed to the listener.
	 */
	private String						userId		= null;
	private String						galneniaId	= null;
	private String						galneniaToken= null;
	
	public static abstract class OnFinishListener {
		public abstract void onFinish(AmazonObserver observer, ResultCode code, String userId, String galneniaId, String token);
	}
	
	public GetUserIdTask(AmazonObserver observer, OnFinishListener listener) {
		this.observer	= observer;
		this.listener	= listener;
	}

	/**
	 * Calls GalneniaUtil.getAsoId with the galneniaToken field, so getAuthAmazon must have
	 * succeeded first; a null result, a non-200 status or an empty body all give
	 * ERROR_AUTH_CANT_LOGIN.
	 */
	private ResultCode getGalneniaId(String token) {
		final HttpResult result = GalneniaUtil.getAsoId(this.galneniaToken);
		if (result == null || result.getCode() != HttpURLConnection.HTTP_OK) {
			return ResultCode.ERROR_AUTH_CANT_LOGIN;
		}
		this.galneniaId = result.getResponse();
		if (this.galneniaId == null || this.galneniaId.length() == 0) {
			return ResultCode.ERROR_AUTH_CANT_LOGIN;
		}
		return ResultCode.SUCCESS;
	}

	/**
	 * Rebuilds the auth hash, posts it and parses the body as JSON; if the "at" key is missing,
	 * getString throws, which maps to ERROR_AUTH_PROCESS_ERROR rather than ERROR_AUTH_CANT_LOGIN.
	 */
	private ResultCode getAuthAmazon(Context context, String userId) {
		final String authHash = getAuthHash(observer.getApplicationContext(), this.userId);
		if (authHash == null || authHash.length() == 0) {
			return ResultCode.ERROR_AUTH_CANT_LOGIN;
		}
		final HttpResult result = GalneniaUtil.getAuthAmazon(authHash);
		if (result == null || result.getCode() != HttpURLConnection.HTTP_OK) {
			return ResultCode.ERROR_AUTH_CANT_LOGIN;
		}
		try {
			final JSONObject v = new JSONObject(result.getResponse());
			this.galneniaToken = v.getString("at");
			if (this.galneniaToken == null || this.galneniaToken.length() == 0) {
				return ResultCode.ERROR_AUTH_CANT_LOGIN;
			}
		} 
		catch (Exception e) {
			return ResultCode.ERROR_AUTH_PROCESS_ERROR;
		}
		return ResultCode.SUCCESS;
	}
	
	/**
	 * The hash input is the user ID, two semicolons, then the lower-cased MAC, for example
	 * "u1;;aa:bb:cc:dd:ee:ff"; if encryption throws, the empty string is returned, and callers
	 * treat that as a login failure.
	 */
	private String getAuthHash(Context context, String userId) {
		final String macAddress = getMacAddress(observer.getApplicationContext());
		// Locale.ENGLISH keeps the lower-casing the same whatever the device locale is, so the
		// same user and device give the same input.
		final String hashBase = userId + ";;" + macAddress.toLowerCase(Locale.ENGLISH);

		String hash = "";
		try {
			hash = Blowfish.encrypt(KEY, hashBase);
		} catch (Exception e) {

		}
		return hash;
	}

	/**
	 * Turns Wi-Fi on if it is off so the address can be read, and turns it back off afterwards;
	 * returns null if no address appears within the retries.
	 */
	private String getMacAddress(Context context) {
		WifiManager wifiMan = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		
		boolean isWiFiEnabled = wifiMan.isWifiEnabled();
		if (isWiFiEnabled == false) {
			wifiMan.setWifiEnabled(true);
		}
		
		String macAddress = wifiMan.getConnectionInfo().getMacAddress();
		// Wi-Fi comes on a moment after it is enabled, and until then the address may read as null.
		for (int i = 0; macAddress == null && i < MAC_ADDRESS_TRY_COUNT; i++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// An interrupt stops the waiting, and whatever was last read is returned.
				break;
			}
			macAddress = wifiMan.getConnectionInfo().getMacAddress();
		}
		if (isWiFiEnabled == false) {
			wifiMan.setWifiEnabled(false);
		}
		return macAddress;
	}

	/**
	 * Any status other than SUCCESSFUL gives ERROR_AUTH_CANT_LOGIN; any exception, including a
	 * null MAC reaching toLowerCase, gives ERROR_AUTH_PROCESS_ERROR.
	 */
	@Override
	protected ResultCode doInBackground(GetUserIdResponse... params) {
		try {
			final GetUserIdResponse response = params[0];
			if (response.getUserIdRequestStatus() == GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL) {
				this.userId = response.getUserId();
				
				{
					// Checks the hash up front, so an encryption failure stops the run before any
					// network request.
					final String authHash = getAuthHash(observer.getApplicationContext(), this.userId);
					if (authHash == null || authHash.length() == 0) {
						return ResultCode.ERROR_AUTH_CANT_LOGIN;
					}
				}

				{
					final ResultCode result = getAuthAmazon(observer.getApplicationContext(), this.userId);
					if (result != ResultCode.SUCCESS) {
						return result;
					}
				}

				{
					final ResultCode result = getGalneniaId(this.galneniaToken);
					if (result != ResultCode.SUCCESS) {
						return result;
					}
				}

				return ResultCode.SUCCESS;
			} else {
				return ResultCode.ERROR_AUTH_CANT_LOGIN;
			}
		} 
		catch (Exception e) {
			e.printStackTrace();
			return ResultCode.ERROR_AUTH_PROCESS_ERROR;
		}
	}
	
	/**
	 * Runs on the UI thread, and the listener also receives the observer so it can act on it.
	 */
	@Override
	protected void onPostExecute(ResultCode result) {
		super.onPostExecute(result);
		if (this.listener != null) {
			this.listener.onFinish(observer, result, this.userId, this.galneniaId, this.galneniaToken);
		}
	}
}
