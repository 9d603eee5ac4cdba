/*
 * Sends a JSON payload on a prepared Apache HttpClient request and copies the status code and body
 * text into a ServerApiResult. The PUT and POST methods are identical apart from the request type:
 * the caller sets the URL and headers, and these methods add the form body, execute, and fill the
 * result.
 */
package com.jallera.bluechen.rhino_app.ServerComm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class HttpExecute extends ServerApiConstans{

	public static void SubmitPutRequest(ServerApiResult result, HttpClient client,
			HttpPut httpput, JSONObject payload) throws IOException {
		HttpResponse response;

		// The JSON text travels as one URL-encoded form field named payload, not as a raw JSON
		// body.
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("payload", payload
				.toString()));

		httpput.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		// Blocks until the response arrives; a network error throws IOException before result is
		// touched.
		response = client.execute(httpput);
		result.Code = response.getStatusLine().getStatusCode();
		result.Data = EntityUtils.toString(response.getEntity());
	}

	public static void SubmitPostRequest(ServerApiResult result,
			HttpClient client, HttpPost httppost, JSONObject payload)
			throws IOException {
		HttpResponse response;

		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("payload", payload
				.toString()));

		httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		response = client.execute(httppost);
		result.Code = response.getStatusLine().getStatusCode();
		result.Data = EntityUtils.toString(response.getEntity());
	}

}
