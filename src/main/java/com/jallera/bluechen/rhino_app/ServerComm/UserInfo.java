/*
 * Holds the user's email, name, password, id and bike id, and loads or saves all five as strings
 * in SharedPreferences under fixed server_user_* keys.
 */
package com.jallera.bluechen.rhino_app.ServerComm;

import android.content.SharedPreferences;

import com.jallera.bluechen.rhino_app.util.MLog;

public class UserInfo {
 
    /**
     * These built-in values last only until getServerUserInfo runs, which replaces all five
     * fields.
     */
    public String userEmail = "user@mail.example";
    public String userName = "demo_user";
    public String userPassword = "PASSWORD_PLACEHOLDER";
    public String userId = "qynGR";
    public String userBikeId = "9999";
    
    /**
     * Any key that has never been saved comes back as an empty string, not as the built-in value.
     */
    public void getServerUserInfo(SharedPreferences spUserInfo){
        userEmail  = spUserInfo.getString("server_user_email" , "");
        userName     = spUserInfo.getString("server_user_name" , "");
        userPassword = spUserInfo.getString("server_user_password" , "");
        userId       = spUserInfo.getString("server_user_id" , "");
        userBikeId   = spUserInfo.getString("server_user_bike_id" , "");
        MLog.i("mUserInfo", "userEmail = "+ userEmail + ", userId = "+userId + ", userBikeId = "+userBikeId);
    }
    
    public void saveServerUserInfo(SharedPreferences spUserInfo){
        
        // All five keys go through one editor, and commit() writes them synchronously, so a later
        // getServerUserInfo reads the same set. The key names must stay in step with the ones read
        // above.
        spUserInfo.edit().putString("server_user_email", userEmail)
                         .putString("server_user_name", userName)
                         .putString("server_user_password", userPassword)
                         .putString("server_user_id", userId)
                         .putString("server_user_bike_id", userBikeId)
                         .commit();
        MLog.i("mUserInfo", "userEmail = "+ userEmail + ", userId = "+userId + ", userBikeId = "+userBikeId);
    }

    
}
