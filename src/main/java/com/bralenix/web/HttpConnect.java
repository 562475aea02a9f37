/*
 * Sends a form-encoded POST and reports the outcome to the caller's Handler as a Message, not only
 * as a return value. The body is encoded as UTF-8, and each call builds a new client with
 * 20-second connect and read timeouts. For a 200 response, the response body is posted under the
 * caller's message code. Any other status or any exception posts an empty string under 1002 when
 * the caller's code is zero, and under 1003 otherwise.
 */
package com.bralenix.web;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.bralenix.tools.Tools;

import java.net.SocketTimeoutException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpConnect {

	private Context mcontext = null;
	private Handler mHandler = null;

	public HttpConnect(Context context, Handler handler) {
		this.mcontext = context;
		this.mHandler = handler;
	}

	/**
	 * Blocks the calling thread for the whole exchange. Returns true only when the status is 200
	 * and the body was read. For example, a 404 with reMsgWhat 0 posts 1002 and returns false,
	 * while reMsgWhat 5 would post 1003.
	 */
	public boolean sendPOSTRequestHttpClient(String strurl, List<NameValuePair> postdata, int reMsgWhat){
		boolean bflag = false;
		String adata;
		try {
			HttpPost httppost = new HttpPost(strurl);
			httppost.setEntity(new UrlEncodedFormEntity(postdata, "UTF-8"));
			HttpResponse httpresponse = setNetProxy(reMsgWhat).execute(httppost);
			if (httpresponse.getStatusLine().getStatusCode() == 200) {
				adata = EntityUtils.toString(httpresponse.getEntity());
				bflag = true;
				sendHander(mHandler, adata, reMsgWhat);
			} else {
				sendHander(this.mHandler, "", reMsgWhat == 0 ? 1002 : 1003);
			}
		} catch (ConnectTimeoutException e) {
			Tools.MLogV("GCSDK", e.getMessage());
			if (reMsgWhat == 0) {
				sendHander(this.mHandler, "", 1002);
			} else {
				sendHander(this.mHandler, "", 1003);
			}
			return bflag;
		}  catch (SocketTimeoutException e) {
			Tools.MLogV("GCSDK", e.getMessage());
			if (reMsgWhat == 0) {
				sendHander(this.mHandler, "", 1002);
			} else {
				sendHander(this.mHandler, "", 1003);
			}
			return bflag;
		} catch (Exception e) {
			Tools.MLogV("GCSDK", e.getMessage());
			if (reMsgWhat == 0) {
				sendHander(this.mHandler, "", 1002);
			} else {
				sendHander(this.mHandler, "", 1003);
			}
			return bflag;
		}
		return bflag;
	}

	private DefaultHttpClient setNetProxy(int msgwhat) {
		HttpParams httpParams = new BasicHttpParams();
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
		// Both timeouts are in milliseconds, so connecting and each wait for data are capped at 20
		// seconds.
		httpclient.getParams().setParameter(
				CoreConnectionPNames.CONNECTION_TIMEOUT, 20000);
		httpclient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT,
				20000);
		return httpclient;
	}

	/**
	 * A null sData leaves obj null, so the receiver then gets null rather than an empty string.
	 * The outcome code always travels in what.
	 */
	private void sendHander(Handler mHander, String sData, int iflag) {
		Message msg = new Message();
		if (sData != null) {
			msg.obj = sData;
		}
		msg.what = iflag;
		mHander.sendMessage(msg);
	}
}
