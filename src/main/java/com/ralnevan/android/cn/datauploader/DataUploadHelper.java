/*
 * Sends the entries of a Bundle to a server as a multipart HTTP POST on a pool thread and reports
 * the outcome to a Handler. The caller fills the Bundle from getDataBundle(), then calls
 * doDataUpload, which posts UPLOAD_START and queues a task that runs executeBundlePost. That
 * method takes the "upload_url" entry as the target, sends "image_file" as a file part and every
 * other key as a UTF-8 text part, and adds a random req_id. It parses the JSON reply with
 * DataUploadResponse and sends the handler UPLOAD_SUCCESS or UPLOAD_ERROR.
 */
package com.ralnevan.android.cn.datauploader;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;

import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

public class DataUploadHelper{

	/**
	 * Values for Message.what, sent to the handler given at construction.
	 */
	public static final int UPLOAD_START = 1201;
	public static final int UPLOADING = 1202;
	public static final int UPLOAD_SUCCESS = 1203;
	public static final int UPLOAD_ERROR = 1204;
	public static final String IMAGE_ONLY_TYPE = "1";
	/**
	 * Result code in the parsed response that counts as success; any other value leads to
	 * UPLOAD_ERROR with the server's text.
	 */
	public static final int UPLOAD_SUCCESS_RESULT_CODE = 0;
	public static final int MB = 1024 * 1024;
	/**
	 * Both timeouts are in milliseconds, so connecting and each wait for data may take up to 30
	 * seconds.
	 */
	public static final int REQUEST_TIMEOUT = 30000;
	public static final int SO_TIMEOUT = 30000;
	
	/**
	 * Defaults to 10 * 1,048,576 = 10,485,760 bytes.
	 */
	private int maxFileSize = 10 * MB;
	
	private Bundle dataBundle;
	/**
	 * Regenerated on every post and compared with the id echoed in the reply.
	 */
	private String reqId;
	private Handler mHandler;
	/**
	 * Kept as a field so the catch block can shut down its connection manager.
	 */
	HttpClient client; 

	
	public DataUploadHelper(Handler handler) {
		mHandler = handler;
		dataBundle = new Bundle();
	}
	
	/**
	 * Returns the live bundle, not a copy; fill it before calling doDataUpload, because the task
	 * reads it when it runs.
	 */
	public Bundle getDataBundle() {
		return dataBundle;
	}
	
	public int getMaxFileSize() {
		return maxFileSize;
	}

	public void setMaxFileSize(int maxFileSize) {
		this.maxFileSize = maxFileSize;
	}
	
	/**
	 * UPLOAD_START is sent on the calling thread before the task is queued, so the handler sees it
	 * before any result message.
	 */
	public void doDataUpload() {
		Message msg = new Message();
		msg.what = UPLOAD_START;
		mHandler.sendMessage(msg);
		DynamicMenuBarController.getThreadPoolInstance().submit(new DataUploadTask());
	}

	private class DataUploadTask implements Runnable {

		@Override
		public void run() {
			executeBundlePost(dataBundle, mHandler);
		}

	}
	
	public void executeBundlePost(Bundle parameters, Handler handler) {
    	try
    	{
    		CookieManager cookieManager = CookieManager.getInstance();
			HttpParams httpParameters = new BasicHttpParams();
			// With redirects off, a 3xx reply is not followed; its body goes straight to JSON
			// parsing, which fails into the catch block if it is not JSON.
			httpParameters.setBooleanParameter(
					ClientPNames.HANDLE_REDIRECTS, false);
			// Set the timeout in milliseconds until a connection is established.
			// The default value is zero, that means the timeout is not used. 
			int timeoutConnection = REQUEST_TIMEOUT;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout
			// for waiting for data.			     
			int timeoutSocket = SO_TIMEOUT;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			client = new DefaultHttpClient(httpParameters);
        	// Set only from the "upload_url" entry; that entry is never added as a part.
        	String url = null;
        	MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
	        for( String key : parameters.keySet() ){
	        	if ("upload_url".equals(key)) {
	        		url = parameters.getString(key); /// the request URL is passed in as one of the params, not sent as a part
	        	} else if ("image_file".equals(key)) {
	        		// The value is a filesystem path; the file goes out under the part name
	        		// pic_file, not under its bundle key.
	        		File cropFile = new File(parameters.getString(key));
	        		reqEntity.addPart("pic_file", new FileBody(cropFile));
	        	} else {
		        	reqEntity.addPart(key, new StringBody(parameters.getString(key), Charset.forName("UTF-8")));
	        	}
	        }
	        
	        /**
	         *  The code below will add one more param, reqId, to detect disordered responses due to
	         *  poor/instable mobile network.
	         */
	        reqId = UUID.randomUUID().toString();
	        reqEntity.addPart("req_id", new StringBody(reqId));
	        
	        HttpPost postRequest = new HttpPost(url);
	        postRequest.setHeader("User-Agent", GlobalVAR.userAgent);
	        // Copies the cookies the WebView cookie store holds for COOKIE_DOMAIN onto this
	        // request.
	        String cookieString = cookieManager.getCookie(GlobalVAR.COOKIE_DOMAIN);
	        postRequest.setHeader("Cookie", cookieString);
	        postRequest.setEntity(reqEntity);
	        HttpResponse response = client.execute(postRequest);
	        BufferedReader reader = new BufferedReader(
	            new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
	        String sResponse;
	        StringBuilder s = new StringBuilder();
	 
	        // readLine drops line breaks, so a multi-line JSON body is joined into one string
	        // before parsing.
	        while ((sResponse = reader.readLine()) != null) {
	            s = s.append(sResponse);
	        }
	        // Releases the connection before parsing; if parsing then throws, the catch block
	        // shuts the manager down a second time.
	        client.getConnectionManager().shutdown();
        	DataUploadResponse uploadResponse = new DataUploadResponse();
        	JSONObject json = new JSONObject(s.toString());
        	uploadResponse.parser(json);
        	
        	// Check if the reqId in the response matches the one in the request.
        	// If not, we think there is a disordered response.
        	if(!reqId.equals(uploadResponse.getRequestID())) {
        		Message msg = new Message();
        		msg.what = UPLOAD_ERROR;
            	handler.sendMessage(msg);
        	} else if(uploadResponse.getResultCode() != UPLOAD_SUCCESS_RESULT_CODE) {
        		Message msg = new Message();
        		msg.what = UPLOAD_ERROR;
				Bundle dataBundle = new Bundle();
				dataBundle.putString("msg", uploadResponse.getResultText());
				msg.setData(dataBundle);
            	handler.sendMessage(msg);
        	} else {
        		Message msg = new Message();
        		msg.what = UPLOAD_SUCCESS;
				Bundle dataBundle = new Bundle();
				dataBundle.putInt("msg", uploadResponse.getUniqueID());
				msg.setData(dataBundle);
            	handler.sendMessage(msg);
        	}
    	} catch (Exception exception)
    	{
    		// The null check covers an exception thrown before the first client was created.
    		if (client != null){
    			client.getConnectionManager().shutdown();
    		}
    		Message msg = new Message();
    		msg.what = UPLOAD_ERROR;
        	handler.sendMessage(msg);
		    exception.printStackTrace();
    	}
	}

	

}
