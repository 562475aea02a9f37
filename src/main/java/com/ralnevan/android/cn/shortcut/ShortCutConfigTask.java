/*
 * Fetches the shortcut configuration by POSTing device, app, user and affiliate identifiers as a
 * form to the config endpoint, with the WebView cookies and the stored user agent as headers. run
 * performs the request synchronously and hands either the raw body or an exception description to
 * the listener given to the constructor. It then shuts down its own HttpClient.
 */
package com.ralnevan.android.cn.shortcut;

import android.webkit.CookieManager;

import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.GlobalVAR;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class ShortCutConfigTask implements Runnable {

	private static final String SHORTCUT_CONFIG_PATH = GlobalVAR.API_SERVER
			+ "/_returnShortResult"; // short cut config path
	
    public interface ConfigResponseListener{
    	void onSuccess(String data);
    	void onFail(String error);
    }
    private ConfigResponseListener responseListener;

	@Override
	public void run() {

		HttpParams params = new BasicHttpParams();
		// Redirects are not followed, so the body of a 3xx response is passed on as the result.
		params.setBooleanParameter("http.protocol.handle-redirects", false);
		// The connect and socket read limits are both 30 seconds; a connection or read that stalls
		// that long throws and ends in onFail.
		HttpConnectionParams.setConnectionTimeout(params, 30 * 1000);
		HttpConnectionParams.setSoTimeout(params, 30 * 1000);
		HttpClient httpClient = new DefaultHttpClient(params);
		HttpPost httpPost = new HttpPost(SHORTCUT_CONFIG_PATH);
		String userAgent = GlobalVAR.userAgent;
		try {

			CookieManager cookieManager = CookieManager.getInstance();
			String cookieString = cookieManager
					.getCookie(GlobalVAR.COOKIE_DOMAIN);

			httpPost.setHeader("User-Agent", userAgent);
			httpPost.setHeader("Cookie", cookieString);

			// The capacity of 2 is only an initial size; the list grows to hold all four fields.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("device_id",
					GlobalVAR.imei));
			nameValuePairs.add(new BasicNameValuePair("app_id",
					Platform.getInstance().getAppId()));
			nameValuePairs.add(new BasicNameValuePair("user_id", Platform
					.getInstance().getUserId()));
			nameValuePairs.add(new BasicNameValuePair("aff_code",
					GlobalVAR.affcode));
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpClient.execute(httpPost);

			// Decodes the body with the entity's declared charset, or the library default when
			// none is declared.
			String result = EntityUtils.toString(response.getEntity());
			nameValuePairs.clear();
			
			// Any status code reaches onSuccess. Exceptions are printed and passed to onFail.
			// The callback runs on the thread executing run().
			responseListener.onSuccess(result);
			

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			if (responseListener != null) {
				responseListener.onFail(e1.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (responseListener != null) {
				responseListener.onFail(e.toString());
			}
		} finally {
			// Runs on both success and failure, releasing the connections of this one-shot client.
			httpClient.getConnectionManager().shutdown();
		}
	}
	
	public ShortCutConfigTask(ConfigResponseListener listener){
		this.responseListener=listener;
	}

}
