/*
 * Shared header, charset and base-URL values used by the server call classes.
 */
package com.jallera.bluechen.rhino_app.ServerComm;

public class ServerApiConstans {
    public static final String UserAgent       = "User-Agent"; 
    public static final String UserAgentValue  = "Android"; 
    public static final String Key_Q_Payload   = "payload"; 
    public static final String Encoding        = "UTF-8";
    /**
     * This field is not final, so assigning it changes the URL of every request built afterwards.
     */
    public static String BaseLink          = "https://api-dev.example";
}
