/*
 * Sends a JSON request as a UTF-8 POST body to a URL built by appending a session id, and parses
 * the reply body into a JSONObject. Connect and read timeouts both use TIMEOUT. Network, protocol
 * or parse failures are logged and show a timeout dialog on the UI thread of the calling
 * DashboardActivity, after which null is returned, as it also is for an empty reply. The call
 * blocks until a reply arrives or a timeout expires.
 */
package com.dramemex;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class APICall {

	static JSONObject response = null;

	static HttpURLConnection conn = null;
	/**
	 * Milliseconds, so 15000 gives 15 seconds for connecting and 15 seconds of read silence.
	 */
	private static int TIMEOUT = 15000;

	// Response JSON OBJECT GETTING
	public static JSONObject getResponse(JSONObject request, String URL,String sessionId,final Context context) {

				try {

					// The session id is joined with no separator, so URL must already end with
					// whatever the server expects before it.
					String requestUrl = URL + sessionId;
					System.out.println("Request : " + request.toString());
					HttpClient httpclient = new DefaultHttpClient();
					HttpParams myParams = new BasicHttpParams();
					HttpConnectionParams.setConnectionTimeout(myParams, TIMEOUT);
					HttpConnectionParams.setSoTimeout(myParams, TIMEOUT);

					System.out.println("URL = " + requestUrl);
					HttpPost httppost = new HttpPost(requestUrl);

					httppost.setHeader("Content-type", "application/json; charset=UTF-8");
					StringEntity se = new StringEntity(request.toString(), "UTF-8");
					se.setContentEncoding(new BasicHeader("Content-Type",
							"application/json"));

					httppost.setEntity(se);

					// Attaching the params to the request makes both timeouts apply to this POST.
					httppost.setParams(myParams);

					// This local response hides the static field of the same name, which this
					// method never sets.
					HttpResponse response = httpclient.execute(httppost);
					String responseBody = EntityUtils.toString(response.getEntity());
					System.out.println("Response = " + responseBody);
					// A null or whitespace-only body skips parsing and falls through to return
					// null without showing any dialog.
					if (!(responseBody == null || responseBody.trim().equals(""))) {
						return new JSONObject(responseBody);
					}
				} catch (ConnectTimeoutException e) {
					// The context must be a DashboardActivity, or the cast throws
					// ClassCastException out of this handler.
					Log.v("Exception", "ConnectTimeoutException");
					e.printStackTrace();
					((DashboardActivity)context).runOnUiThread(new Runnable() {
						@Override
						public void run () {
							((DashboardActivity)context).showTimeOutDialog(context, context.getResources().getString(R.string.timeout_msg));
						}
					});
				} catch (SocketTimeoutException e) {
					Log.v("Exception", "SocketTimeoutException");
					e.printStackTrace();
					((DashboardActivity)context).runOnUiThread(new Runnable() {
						@Override
						public void run () {
							((DashboardActivity)context).showTimeOutDialog(context, context.getResources().getString(R.string.timeout_msg));
						}
					});
				} catch (ClientProtocolException e) {
					// This and the two timeout catches above are subclasses of IOException, so
					// they must stay before it or the code will not compile.
					Log.v("Exception", "ClientProtocolException");
					e.printStackTrace();
					((DashboardActivity)context).runOnUiThread(new Runnable() {
						@Override
						public void run () {
							((DashboardActivity)context).showTimeOutDialog(context, context.getResources().getString(R.string.timeout_msg));
						}
					});
				} catch (IOException e) {
					Log.v("Exception", "IOException");
					e.printStackTrace();
					((DashboardActivity)context).runOnUiThread(new Runnable() {
						@Override
						public void run () {
							((DashboardActivity)context).showTimeOutDialog(context, context.getResources().getString(R.string.timeout_msg));
						}
					});
				} catch (JSONException e) {
					// A body that is not valid JSON also shows the timeout message.
					Log.v("Exception", "JSONException");
					e.printStackTrace();
					((DashboardActivity)context).runOnUiThread(new Runnable() {
						@Override
						public void run () {
							((DashboardActivity)context).showTimeOutDialog(context, context.getResources().getString(R.string.timeout_msg));
						}
					});
				}

		return null;
	}
}
