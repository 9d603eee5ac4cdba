/*
 * Shows an update screen whose remote, driver and battery buttons each open the same alert, built
 * from the system_hint title and the lastest_msg message. Like the settings screen, it asks
 * BleService to switch the display to slave when started and back to master on pause or back. It
 * finishes itself when stopped.
 */
package com.jallera.bluechen.rhino_app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;

import com.jallera.bluechen.rhino_app.logic.BleService;
import com.jallera.bluechen.rhino_app.util.Constants;
import com.jallera.bluechen.rhino_app.util.MLog;

public class UpdateActivity extends Activity {
	
	private final String TAG = "_UpdateActivity";
	/**
	 * Holds the most recent dialog; each button click replaces it with a new one.
	 */
	AlertDialog alertDialog;
	
	// 震动器初始化
    private int myVibratorTime = 100;
    private Vibrator myVibrator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update);
		MLog.i(TAG, "onCreate");
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		MLog.i(TAG, "onStart");
		
		// initView sets myVibrator, which backToMainActivity needs.
		initView();
		setDispToSlave();
	}
	
	private void initView(){
		
		myVibrator = (Vibrator)getApplication().getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MLog.i(TAG, "onResume");
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		MLog.i(TAG, "onPause");
		
		// Sent on every pause, so any way of leaving returns the display to master; onBackPressed
		// sends the same request as well.
		setDispToMaster();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		MLog.i(TAG, "onStop");
		// Finishing on stop drops the screen from the back stack, so the next visit goes through
		// onCreate again.
		finish();
	}
	
	public void onBackPressed() {
		setDispToMaster();
		super.onBackPressed();
		MLog.i(TAG, "onBackPressed");
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MLog.i(TAG, "onDestroy");
	}
	
	public void setDispToMaster() {
		Intent intent = new Intent(this, BleService.class);
		intent.putExtra("request_action", "action.request.sw.display.matser");
		intent.putExtra("display_mode", Constants.DISP_SET_TO_MASTER);

		MLog.i(TAG, "startService => ACTION_REQUEST_SW_DISP_MASTER");
		startService(intent);
	}
	
	public void setDispToSlave() {
		Intent intent = new Intent(this, BleService.class);
		intent.putExtra("request_action", "action.request.sw.display.slave");
		intent.putExtra("display_mode", Constants.DISP_SET_TO_SLAVE);

		MLog.i(TAG, "startService => ACTION_REQUEST_SW_DISP_SLAVE");
		startService(intent);
	}
	
	public void backToMainActivity(View v){
		MLog.i(TAG, "backToMainActivity");
		myVibrator.vibrate(myVibratorTime);
		onBackPressed();
	}
	
	/**
	 * Builds the dialog but does not show it; the caller calls show. Pressing either button closes
	 * the dialog, since AlertDialog buttons dismiss it by default.
	 */
	private AlertDialog getAlertDialog(String title, String message){  
        AlertDialog.Builder builder = new AlertDialog.Builder(this);  
        builder.setTitle(title);  
        builder.setMessage(message);  
        builder.setPositiveButton(R.string.doit, new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface v, int whichButton) { 
            	
            }  
        });  
        builder.setNegativeButton(R.string.cancel, null);  
        AlertDialog alertDialog = builder.create();  
        return alertDialog;  
    }
	
	/**
	 * The three button handlers differ only in their log text; each one shows a new alert with the
	 * same title and message.
	 */
	public void u_remoteBtn_click(View v){
		MLog.i(TAG, "u_remoteBtn_click");
		
		alertDialog = getAlertDialog(this.getResources().getString(R.string.system_hint), this.getResources().getString(R.string.lastest_msg));
		alertDialog.show();
	}
	
	public void u_driverBtn_click(View v){
		MLog.i(TAG, "u_driverBtn_click");
		
		alertDialog = getAlertDialog(this.getResources().getString(R.string.system_hint), this.getResources().getString(R.string.lastest_msg));
		alertDialog.show();
	}
	
	public void u_batteryBtn_click(View v){
		MLog.i(TAG, "u_batteryBtn_click");
		
		alertDialog = getAlertDialog(this.getResources().getString(R.string.system_hint), this.getResources().getString(R.string.lastest_msg));
		alertDialog.show();
	}
	
}
