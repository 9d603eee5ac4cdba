/*
 * Static calls for server health checks and for uploading client analytics, log entries and
 * push-registration ids. The two ping methods send no credentials; they run a GET directly and
 * return its status and body. The PUT and POST methods add a Basic Authorization header, use a
 * client with five-second timeouts, fill a JSON payload with fixed values and pass it to
 * HttpExecute, then return the same ServerApiResult they gave it. Extending ServerApiConstans only
 * brings its constants into scope, and the code still refers to them through the class name.
 */
package com.jallera.bluechen.rhino_app.ServerComm;

import com.jallera.bluechen.rhino_app.util.HttpUtils;
import com.jallera.bluechen.rhino_app.util.MLog;

import java.text.SimpleDateFormat;
import java.util.Date;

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
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerApiDiagnostics extends ServerApiConstans{

    /**
     * Checks that the server answers on /ping. A reachable server yields its status and body; if
     * the server cannot be reached, execute throws instead of returning a code.
     */
    public static ServerApiResult getPingServerAlive() throws Exception{
 
       
        ServerApiResult result = new ServerApiResult();        

        HttpClient httpClient = HttpUtils.getProperClient();
        HttpGet httpGet = new HttpGet(ServerApiConstans.BaseLink + "/ping");
        MLog.i("_MyActivity" , " getPingServerAlive, HttpGet = " + ServerApiConstans.BaseLink + "/ping");
        httpGet.setHeader(ServerApiConstans.UserAgent, ServerApiConstans.UserAgentValue);
        
        HttpResponse httpResponse = httpClient.execute(httpGet);
        int code = httpResponse.getStatusLine().getStatusCode();
        result.Code = code;

        String data = EntityUtils.toString(httpResponse.getEntity());
        result.Data = data;
        
        return result;

    }
    
    /**
     * Works like getPingServerAlive, but against the /ping/db path.
     */
    public static ServerApiResult getPingDatabaseAlive() throws Exception{
        
        ServerApiResult result = new ServerApiResult();

        HttpClient httpClient = HttpUtils.getProperClient();
        HttpGet httpGet = new HttpGet(ServerApiConstans.BaseLink + "/ping/db");
        MLog.i("_MyActivity" , "getPingDatabaseAlive, HttpGet = " + ServerApiConstans.BaseLink + "/ping/db");
        httpGet.setHeader(ServerApiConstans.UserAgent, ServerApiConstans.UserAgentValue);
        
        HttpResponse httpResponse = httpClient.execute(httpGet);
        int code = httpResponse.getStatusLine().getStatusCode();
        result.Code = code;

        String data = EntityUtils.toString(httpResponse.getEntity());
        result.Data = data;
        
        return result;
    }
    
    /**
     * Identical to ServerApiBikeManagement.ConfigHttpParameters: new parameters on each call, with
     * both timeouts at 5000 ms.
     */
    public static HttpParams ConfigHttpParameters(){
        HttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        // The default value is zero, that means the timeout is not used. 
        int timeoutConnection = 5000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 5000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        
        return httpParameters;
    }
    
    /**
     * PUTs a fixed analytics record to /analytics. Every field except launchTimestamps is a
     * literal, so each call sends the same client id, device type 2, model and version strings.
     */
    public static ServerApiResult putUploadClientAnalyticalInfo(String strEmail, String strPwd) throws Exception {
        ServerApiResult result = new ServerApiResult();
        
        HttpParams httpParameters = ConfigHttpParameters();                 
        HttpClient httpClient = HttpUtils.getProperClient(httpParameters);
        MLog.i("_MyActivity" , "putUploadClientAnalyticalInfo,  HttpGet = " + ServerApiConstans.BaseLink + "/analytics");
        HttpPut httpPut = new HttpPut(ServerApiConstans.BaseLink + "/analytics");
        httpPut.setHeader(ServerApiConstans.UserAgent, ServerApiConstans.UserAgentValue);
        httpPut.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(strEmail, strPwd), ServerApiConstans.Encoding, false));
        // The put calls below are not inside a try block, so a JSONException leaves this method
        // through its throws clause instead of being printed.
        JSONObject payload = new JSONObject();

        // This pattern gives a 14-digit local-time string with no separators: four-digit year,
        // then month, day, 24-hour hour, minute and second.
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        payload.put("clientId",  "123456789");
        payload.put("deviceTypeId",  2);
        payload.put("deviceModel",  "TOPI");
        payload.put("osVersion",  "0.0.1");
        payload.put("appVersion",  "4.4.2");
        payload.put("launchTimestamps",  sDateFormat.format(new Date()));
        
        HttpExecute.SubmitPutRequest(result, httpClient, httpPut, payload);

        return result;
    }
    
    /**
     * POSTs to /log a body with the fixed client fields plus a logs array holding one entry: level
     * 1, placeholder source, action, type, stackTrace and message strings, and localUpdatedAt in
     * epoch milliseconds.
     */
    public static ServerApiResult postClientLogging(String strEmail, String strPwd) throws Exception {
        ServerApiResult result = new ServerApiResult();
        
        HttpParams httpParameters = ConfigHttpParameters();                 
        HttpClient httpClient = HttpUtils.getProperClient(httpParameters);
        MLog.i("_MyActivity" , "postClientLogging, HttpGet = " + ServerApiConstans.BaseLink + "/log");
        HttpPost httpPost = new HttpPost(ServerApiConstans.BaseLink + "/log");
        httpPost.setHeader(ServerApiConstans.UserAgent, ServerApiConstans.UserAgentValue);
        httpPost.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(strEmail, strPwd), ServerApiConstans.Encoding, false));
        
        JSONObject payload = new JSONObject();
        JSONArray mJSONArray = new JSONArray();
        JSONObject payloadLogs = new JSONObject();
        
        try {
            payload.put("clientId",  "123456789");
            payload.put("deviceTypeId",  2);
            payload.put("deviceModel",  "TOPI");
            payload.put("osVersion",  "0.0.1");
            payload.put("appVersion",  "4.4.2");
            
            payloadLogs.put("level",  1);
            payloadLogs.put("source",  "source_xxx");
            payloadLogs.put("action",  "action_xxx");
            payloadLogs.put("type",  "type_xxx");
            payloadLogs.put("stackTrace",  "stackTrace_xxx");
            payloadLogs.put("message",  "message_xxx");
            Long localUpdatedAt = System.currentTimeMillis();
            payloadLogs.put("localUpdatedAt",  localUpdatedAt);
            
            mJSONArray.put(payloadLogs);
            
            payload.put("logs",  mJSONArray);
           
        } catch (JSONException e) {
            // A JSONException is only printed. The request below still goes out with whatever keys
            // were added before the failure.
            e.printStackTrace();
        }

        HttpExecute.SubmitPostRequest(result, httpClient, httpPost, payload);
        
        return result;
    }
    
    /**
     * PUTs a fixed client id and token to /apn_token. As in postClientLogging, a JSONException
     * while building the body is printed and the partial payload is still sent.
     */
    public static ServerApiResult putUploadAPNToken(String strEmail, String strPwd) throws Exception {
        ServerApiResult result = new ServerApiResult();
        
        HttpParams httpParameters = ConfigHttpParameters();                 
        HttpClient httpClient = HttpUtils.getProperClient(httpParameters);
        MLog.i("_MyActivity" , "putUploadAPNToken, HttpGet = " + ServerApiConstans.BaseLink + "/apn_token");
        HttpPut httpPut = new HttpPut(ServerApiConstans.BaseLink + "/apn_token");
        httpPut.setHeader(ServerApiConstans.UserAgent, ServerApiConstans.UserAgentValue);
        httpPut.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(strEmail, strPwd), ServerApiConstans.Encoding, false));
        JSONObject payload = new JSONObject();

        try {
            payload.put("clientId",  "123456789");
            payload.put("token",  "token_xxx");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpExecute.SubmitPutRequest(result, httpClient, httpPut, payload);

        return result;
    }
    
    /**
     * Works like putUploadAPNToken, but sends a regId field to /gcm_reg_id.
     */
    public static ServerApiResult putUploadGCMRegID(String strEmail, String strPwd) throws Exception {
        ServerApiResult result = new ServerApiResult();
        
        HttpParams httpParameters = ConfigHttpParameters();                 
        HttpClient httpClient = HttpUtils.getProperClient(httpParameters);
        MLog.i("_MyActivity" , "putUploadGCMRegID, HttpGet = " + ServerApiConstans.BaseLink + "/gcm_reg_id");
        HttpPut httpPut = new HttpPut(ServerApiConstans.BaseLink + "/gcm_reg_id");
        httpPut.setHeader(ServerApiConstans.UserAgent, ServerApiConstans.UserAgentValue);
        httpPut.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(strEmail, strPwd), ServerApiConstans.Encoding, false));

        JSONObject payload = new JSONObject();

        try {
            payload.put("clientId",  "123456789");
            payload.put("regId",  "regId_xxx");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpExecute.SubmitPutRequest(result, httpClient, httpPut, payload);
      
        return result;
    }
}
