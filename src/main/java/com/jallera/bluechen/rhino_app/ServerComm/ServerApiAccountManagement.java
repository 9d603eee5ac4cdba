/*
 * Wraps the account endpoints under BaseLink: sign-up, profile query, name update and password
 * reset. Each call builds a fresh client and request, sets an Android User-Agent, and returns a
 * ServerApiResult holding the raw status code and body text for the caller to interpret. Calls
 * that need identity send HTTP Basic credentials on each request rather than keeping a session.
 * Every method blocks on the network, so on Android they belong off the main thread.
 */
package com.jallera.bluechen.rhino_app.ServerComm;

import com.jallera.bluechen.rhino_app.util.HttpUtils;
import com.jallera.bluechen.rhino_app.util.MLog;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerApiAccountManagement extends ServerApiConstans{

	// ==== [01] add email and password datas and return http status code and
	// message ====//
	public static ServerApiResult postSignUp(String mail, String pass, String name) throws Exception{
		
		ServerApiResult result = new ServerApiResult();
		// Five-second connect and read timeouts; a slower server surfaces as an exception thrown
		// to the caller.
		HttpParams httpParameters = ConfigHttpParameters();
		HttpClient client = HttpUtils.getProperClient(httpParameters);
		MLog.i("_MyActivity", "postSignUp, HttpGet = " + BaseLink + "/user");
		HttpPost httppost = new HttpPost(BaseLink + "/user");
		httppost.setHeader("User-Agent", "Android");

		JSONObject payload = new JSONObject();
		// The password goes inside the JSON form field, not in an auth header.
		payload.put("email", mail);
		payload.put("password", pass);
		payload.put("name", name);

		HttpExecute.SubmitPostRequest(result, client, httppost, payload);

		return result;
	}

	// ---- [02] query user profile and return http code and message ----//

	public static ServerApiResult getQueryUserProfile(String mail, String pass) throws Exception {
		HttpResponse response;
		ServerApiResult result = new ServerApiResult();

		// Built without ConfigHttpParameters, so this request does not get the five-second
		// timeouts the other calls use.
		HttpClient client = HttpUtils.getProperClient();
		MLog.i("_MyActivity", "getQueryUserProfile, HttpGet = " + BaseLink
				+ "/user");
		HttpGet httpget = new HttpGet(BaseLink + "/user");
		httpget.setHeader("User-Agent", "Android");

		// Basic auth header from the email and password, encoded as UTF-8; false makes it an
		// Authorization header rather than a proxy one.
		Header authenticate = BasicScheme
				.authenticate(new UsernamePasswordCredentials(mail, pass),
						"UTF-8", false);
		httpget.addHeader(authenticate);
		response = client.execute(httpget);

		result.Code = response.getStatusLine().getStatusCode();
		result.Data = EntityUtils.toString(response.getEntity());

		return result;
	}

	/**
	 * Both limits are 5000 ms: one for opening the connection, one for each wait on incoming data.
	 */
	public static HttpParams ConfigHttpParameters() {
		HttpParams httpParameters = new BasicHttpParams();

		// Set the timeout in milliseconds until a
		// connection is established.
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);

		// Set the default socket timeout (SO_TIMEOUT)
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 5000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		return httpParameters;
	}

	public static ServerApiResult putUpdateUserAccountInfo(String mail, String pass, String name)
			throws Exception {
		ServerApiResult result = new ServerApiResult();
		HttpParams httpParameters = ConfigHttpParameters();
		HttpClient client = HttpUtils.getProperClient(httpParameters);
		MLog.i("_MyActivity", "putUpdateUserAccountInfo, HttpGet = "
				+ BaseLink + "/user");
		HttpPut httpput = new HttpPut(BaseLink + "/user");
		httpput.setHeader("User-Agent", "Android");

		Header authenticate = BasicScheme
				.authenticate(new UsernamePasswordCredentials(mail, pass),
						"UTF-8", false);
		httpput.addHeader(authenticate);

		JSONObject payload = new JSONObject();
		// If put throws, the exception is only printed and the request still goes out without the
		// name.
		try {
			payload.put("name", name);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		HttpExecute.SubmitPutRequest(result, client, httpput, payload);

		return result;
	}

	public static ServerApiResult postForgotPassword(String mail)
			throws Exception {
		ServerApiResult result = new ServerApiResult();
		HttpParams httpParameters = ConfigHttpParameters();
		HttpClient client = HttpUtils.getProperClient(httpParameters);
		MLog.i("_MyActivity", "postForgotPassword, HttpGet = " + BaseLink
				+ "/user/reset-password");
		// Sent without an Authorization header; the body carries only the email.
		HttpPost httppost = new HttpPost(BaseLink + "/user/reset-password");
		httppost.setHeader("User-Agent", "Android");

		JSONObject payload = new JSONObject();
		try {
			payload.put("email", mail);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		HttpExecute.SubmitPostRequest(result, client, httppost, payload);

		return result;
	}
}
