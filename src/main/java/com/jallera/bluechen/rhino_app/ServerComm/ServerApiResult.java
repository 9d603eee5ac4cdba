/*
 * Holds the outcome of one server call, the HTTP status in Code and the response body in Data,
 * plus named status values to compare Code against.
 */
package com.jallera.bluechen.rhino_app.ServerComm;

public class ServerApiResult {
    
    /**
     * Holds Default (100) until a call stores a real status.
     */
    public int Code = Default;
    public String Data = "";

    public static final int Default = 100; 
    
    //Successful 2xx
    public static final int OK           = 200; 
    public static final int CREATED      = 201; 
    public static final int Accepted     = 202; 
    
    //Redirection 3xx
    public static final int Moved_Permanently  = 301; 
    public static final int See_Other          = 303; 
    public static final int Not_Modified       = 304; 
    public static final int Temp_Redirect     = 307; 

    //Client Error 4xx
    public static final int BAD_REQUEST     = 400; 
    public static final int NOT_AUTHORIZED  = 401; 
    public static final int FORBIDDEN       = 403; 
    public static final int Not_Found       = 404; 

    //Server Error 5xx
    public static final int INTERNAL_SERVER_ERROR  = 500; 
    public static final int Not_Implemented        = 501; 
    public static final int Service_Unavailable    = 503; 
    
    //extra define
    public static final int Exception        = 666; 
    /**
     * Alias for CREATED, 201.
     */
    public static final int NotificationOK   = CREATED; 
    
}
