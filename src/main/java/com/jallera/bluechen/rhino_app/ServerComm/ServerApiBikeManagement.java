/*
 * Static helpers that each build one authenticated HTTP request for the bike endpoints under
 * /user/{userId}, send it, and return a ServerApiResult with the status code and, for some calls,
 * the body. Every method sets the same User-Agent header and a Basic Authorization header made
 * from the email and password. The GET and DELETE methods run the request directly on a client
 * from HttpUtils.getProperClient(). The PUT and POST methods take a client built with
 * ConfigHttpParameters and pass a JSON payload to HttpExecute. The only state the calls share is
 * the static BaseLink, which is read again for every URL.
 */
package com.jallera.bluechen.rhino_app.ServerComm;

import com.jallera.bluechen.rhino_app.util.HttpUtils;
import com.jallera.bluechen.rhino_app.util.MLog;

import org.apache.http.HttpResponse;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ServerApiBikeManagement{
    
    /**
     * Fetches the bikes listed under /user/{strUserId}/bikes. The id is joined into the path as
     * is, so it must already be URL-safe. Code receives the raw HTTP status, whatever it is, and
     * Data the whole response body as a string. Network failures propagate as exceptions and are
     * not recorded in the result.
     */
    public static ServerApiResult getQueryBike(String strEmail, String strPwd, String strUserId) throws Exception {
        ServerApiResult result = new ServerApiResult();
        
        // Uses the client without parameters, so the 5000 ms timeouts from ConfigHttpParameters
        // are not applied to this request.
        HttpClient httpClient = HttpUtils.getProperClient();
        HttpGet httpGet = new HttpGet(ServerApiConstans.BaseLink + "/user/"+strUserId+"/bikes");
        MLog.i("_MyActivity" , "getQueryBike, HttpGet = " + ServerApiConstans.BaseLink + "/user/"+strUserId+"/bikes");
        httpGet.setHeader(ServerApiConstans.UserAgent, ServerApiConstans.UserAgentValue);
        // BasicScheme.authenticate builds an "Authorization: Basic" header from the email and
        // password encoded in UTF-8; the false argument marks it as a server header rather than a
        // proxy one.
        httpGet.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(strEmail, strPwd), ServerApiConstans.Encoding, false));
        HttpResponse httpResponse = httpClient.execute(httpGet);
        int code = httpResponse.getStatusLine().getStatusCode();
        result.Code = code;
        // Reads the entire body, which consumes the entity, so it can be read only once.
        String data = EntityUtils.toString(httpResponse.getEntity());
        result.Data = data;
        
        return result;
    }
    
    /**
     * Builds new parameters on each call with both the connect timeout and the read (SO_TIMEOUT)
     * timeout at 5000 ms. A connect attempt, or a wait between incoming data, longer than about
     * five seconds ends the request with an exception.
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
     * PUTs to the same /user/{id}/bike/{bikeId} URL as putUpdateBikeInfoData, but the body is
     * fixed: odoL2 is always 0 and localUpdatedAt is the device clock in epoch milliseconds.
     */
    public static ServerApiResult putCreateBikeInfoData(String strEmail, String strPwd, String strUserId, String strBikeId) throws Exception {
        // Payload: { "odoL2" : <number>, "localUpdatedAt" : <number> }
        ServerApiResult result = new ServerApiResult();
        
        HttpParams httpParameters = ConfigHttpParameters();                 
        HttpClient httpClient = HttpUtils.getProperClient(httpParameters);
        MLog.i("_MyActivity" , "putUpdateBikeInfoData,  HttpGet = " + ServerApiConstans.BaseLink + "/user/"+strUserId+"/bike/"+strBikeId);
        HttpPut httpPut = new HttpPut(ServerApiConstans.BaseLink + "/user/"+strUserId+"/bike/"+strBikeId);
        httpPut.setHeader(ServerApiConstans.UserAgent, ServerApiConstans.UserAgentValue);
        httpPut.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(strEmail, strPwd), ServerApiConstans.Encoding, false));
        JSONObject payload = new JSONObject();

        payload.put("odoL2", 0);
        Long localUpdatedAt = System.currentTimeMillis();
        payload.put("localUpdatedAt", localUpdatedAt);
        // The same result object is returned afterwards, so Code and Data hold whatever
        // SubmitPutRequest stores in it; anything it leaves unset keeps the defaults of 100 and an
        // empty string.
        HttpExecute.SubmitPutRequest(result, httpClient, httpPut, payload);
     
        return result;
    }
    
    
    /**
     * Uses the same URL and headers as the create call, but the JSON body comes from the given
     * BikeInfoData through BikeData.updateInfoData.
     */
    public static ServerApiResult putUpdateBikeInfoData(String strEmail, String strPwd , String strUserId, String strBikeId, BikeInfoData mBikeInfoData) throws Exception {
        ServerApiResult result = new ServerApiResult();
        
        HttpParams httpParameters = ConfigHttpParameters();                 
        HttpClient httpClient = HttpUtils.getProperClient(httpParameters);
        MLog.i("_MyActivity" , "putUpdateBikeInfoData,  HttpGet = " + ServerApiConstans.BaseLink + "/user/"+strUserId+"/bike/"+strBikeId);
        HttpPut httpPut = new HttpPut(ServerApiConstans.BaseLink + "/user/"+strUserId+"/bike/"+strBikeId);
        httpPut.setHeader(ServerApiConstans.UserAgent, ServerApiConstans.UserAgentValue);
        httpPut.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(strEmail, strPwd), ServerApiConstans.Encoding, false));

        JSONObject payload = BikeData.updateInfoData(mBikeInfoData);

        HttpExecute.SubmitPutRequest(result, httpClient, httpPut, payload);
     
        return result;
    }
    
    /**
     * POSTs the JSON built by BikeData.updateUserData to the bike's /user-data sub-resource, using
     * the five-second-timeout client.
     */
    public static ServerApiResult postUpdateBikeUserData(String strEmail, String strPwd, String strUserId, String strBikeId, BikeUserData mBikeUserData) throws Exception {
        ServerApiResult result = new ServerApiResult();
        
        HttpParams httpParameters = ConfigHttpParameters();                 
        HttpClient httpClient = HttpUtils.getProperClient(httpParameters);
        MLog.i("_MyActivity" , "postUpdateBikeUserData,  HttpGet = " + ServerApiConstans.BaseLink + "/user/"+strUserId+"/bike/"+strBikeId+"/user-data");
        HttpPost httpPost = new HttpPost(ServerApiConstans.BaseLink + "/user/"+strUserId+"/bike/"+strBikeId+"/user-data");
        httpPost.setHeader(ServerApiConstans.UserAgent, ServerApiConstans.UserAgentValue);
        httpPost.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(strEmail, strPwd), ServerApiConstans.Encoding, false));

        JSONObject payload = BikeData.updateUserData(mBikeUserData);

        HttpExecute.SubmitPostRequest(result, httpClient, httpPost, payload);
     
        return result;
    }
    
    /**
     * POSTs the JSON that BikeData.updateLogs builds from the error data to the bike's /log
     * sub-resource.
     */
    public static ServerApiResult postUpdateBikeLog(String strEmail, String strPwd, String strUserId, String strBikeId, BikeErrorData mBikeErrorData) throws Exception {
        ServerApiResult result = new ServerApiResult();
        
        HttpParams httpParameters = ConfigHttpParameters();                 
        HttpClient httpClient = HttpUtils.getProperClient(httpParameters);
        MLog.i("_MyActivity" , "postUpdateBikeLog,  HttpGet = " + ServerApiConstans.BaseLink + "/user/"+strUserId+"/bike/"+strBikeId+"/log");
        HttpPost httpPost = new HttpPost(ServerApiConstans.BaseLink + "/user/"+strUserId+"/bike/"+strBikeId+"/log");
        httpPost.setHeader(ServerApiConstans.UserAgent, ServerApiConstans.UserAgentValue);
        httpPost.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(strEmail, strPwd), ServerApiConstans.Encoding, false));

        JSONObject payload = BikeData.updateLogs(mBikeErrorData);

        HttpExecute.SubmitPostRequest(result, httpClient, httpPost, payload);
     
        return result;
    }
    
    /**
     * Sends a DELETE for one bike and records only the status code. The body is never read, so
     * Data stays an empty string, and as in getQueryBike the client has no explicit timeouts.
     */
    public static ServerApiResult deleteRemoveBike(String strEmail, String strPwd, String strUserId, String strBikeId) throws Exception {
 
        ServerApiResult result = new ServerApiResult();
        
        HttpClient httpClient = HttpUtils.getProperClient();
        MLog.i("_MyActivity" , "deleteRemoveBike,  HttpGet = " + ServerApiConstans.BaseLink + "/user/"+strUserId+"/bike/"+strBikeId);
        HttpDelete httpDelete = new HttpDelete(ServerApiConstans.BaseLink + "/user/"+strUserId+"/bike/"+strBikeId);
        httpDelete.setHeader(ServerApiConstans.UserAgent, ServerApiConstans.UserAgentValue);
        httpDelete.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(strEmail, strPwd), ServerApiConstans.Encoding, false));
        HttpResponse httpResponse = httpClient.execute(httpDelete);
        int code = httpResponse.getStatusLine().getStatusCode();
        result.Code = code;
        
        return result;
    }
}
