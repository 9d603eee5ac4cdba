/*
 * Lets the user pick one of three riding presets (climbing, trekking, downtown) from a list and
 * sends the choice to BleService as two request intents 300 ms apart, while a spinner dialog
 * blocks the screen. A click resets the shared counter settingCnt and posts the matching Runnable.
 * That Runnable reposts itself and calls its schedule method, which sends the l8 request, then the
 * l5 request, and on its third call cancels the repost. A broadcast receiver, registered in
 * onStart and unregistered in onStop, dismisses the spinner when a pass response arrives after
 * both requests have gone out. The display is switched to slave in onStart and back to master on
 * pause or back, and a side drawer opens the other screens.
 */
package com.jallera.bluechen.rhino_app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.jallera.bluechen.rhino_app.logic.BleService;
import com.jallera.bluechen.rhino_app.util.Constants;
import com.jallera.bluechen.rhino_app.util.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingActivity extends Activity implements AdapterView.OnItemClickListener {
	
	private final String TAG = "_SettingActivity";
	/**
	 * Icon and label arrays are parallel, and the list position in onItemClick is the index here:
	 * 0 is climbing, 1 trekking and 2 downtown. The loop in onCreate runs over the name array, so
	 * the icon array must be at least as long.
	 */
	private final static int[] mSettongIcons = {R.drawable.set_climbing_teal, R.drawable.set_trekking_teal, R.drawable.set_downtown_teal};
	private final static int[] mSettongName = {R.string.set_climbing, R.string.set_trekking, R.string.set_downtown};

	/**
	 * Parallel arrays for the five drawer entries; their order fixes which position opens which
	 * screen in the drawer click listener in initMenu.
	 */
	private final static int[] mfFunctionIcon = {R.drawable.drawer_menu_01, R.drawable.drawer_menu_02, R.drawable.drawer_menu_03, R.drawable.drawer_menu_04, R.drawable.drawer_menu_05};
	private final static int[] mFunctionName = {R.string.menu_function_01, R.string.menu_function_02, R.string.menu_function_03, R.string.menu_function_04, R.string.menu_function_05};
	/**
	 * Counts schedule calls since the last preset click: calls 1 and 2 send requests, call 3 stops
	 * the runnable, and the receiver treats 2 or more as both requests sent. All three runnables
	 * share this one counter.
	 */
	private int settingCnt = 0;
	
    /**
     * Bound to the thread that constructs the activity, so the posted runnables run on it one at a
     * time, together with the counter updates they make.
     */
    private Handler setDrvHandler = new Handler();
    /**
     * Vibration length in milliseconds for each click.
     */
    private int myVibratorTime = 100;
    private List<Map<String, Object>> settingList = new ArrayList<Map<String, Object>>();
    private SimpleAdapter mSimpleAdapter;
    private ListView settingLv;
    private final String icon = "icon"; //第一张图片（与ImageView对应）
    private final String setting = "setting"; //第一行文字（与TextView对应）
    
    /**
     * Rows for the drawer list, keyed by icon and function for menuSimpleAdapter.
     */
    private List<Map<String, Object>> functionList = new ArrayList<Map<String, Object>>();
	private SimpleAdapter menuSimpleAdapter;
    private final String function = "function";
    
    private Vibrator myVibrator;
	private ProgressDialog progressDialog;
	
    DrawerLayout drawerLayout;
	private ListView settingDrawerMenuLv;
	RelativeLayout leftRL;
	
	// Each runnable re-posts itself every 300 ms until its schedule has sent both commands
	private Runnable setClimbingRunnable = new Runnable(){
	    // Reposting before calling the schedule matters: on the third call removeCallbacks cancels
	    // this just-posted run. In the reverse order the removal would find nothing and the loop
	    // would not end.
	    public void run() {
	    	setDrvHandler.postDelayed(this, 300);
	    	setClimbingSchedule();
	    	MLog.i(TAG, "setClimbingRunnable"+settingCnt);
	    }
	};
	
	private Runnable setTrekkingRunnable = new Runnable(){
	    public void run() {
	    	setDrvHandler.postDelayed(this, 300);
	    	setTrekkingSchedule();
	    	MLog.i(TAG, "setTrekkingRunnable"+settingCnt);
	    }
	};
	
	private Runnable setDowntownRunnable = new Runnable(){
	    public void run() {
	    	setDrvHandler.postDelayed(this, 300);
	    	setDowntownSchedule();
	    	MLog.i(TAG, "setTrekkingRunnable"+settingCnt);
	    }
	};
	
	// 创建广播接收器对象
	private final BroadcastReceiver mReceiver= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			MLog.i(TAG+"action", action);
			// Dismisses only once settingCnt has reached 2, after the l5 request went out; a pass
			// that arrives after just the l8 request leaves the spinner showing.
			if("action.response.set.driver.setting.pass".equals(action)) {
				MLog.i(TAG, "ACTION_RESPONSE_SET_DRV_SETTING_PASS");
				if(settingCnt >= 2) {
					if(progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		MLog.i(TAG, "onCreate");
		
		// initMenu fills functionList and wires the drawer; settingList is filled below but only
		// bound to a list in onStart through initView.
		initMenu();

		for(int i = 0; i < mSettongName.length; i++) {
		       Map<String, Object> map = new HashMap<String, Object>();
		       map.put(icon, mSettongIcons[i]); //添加图像资源的ID
		       map.put(setting, this.getResources().getString(mSettongName[i]));
		       settingList.add(map);
		}
	}
	
	public void initMenu() {
		leftRL = (RelativeLayout) findViewById(R.id.settingDrawerMenu);
		drawerLayout = (DrawerLayout) findViewById(R.id.settingDrawerLayout);
		for(int i = 0; i < mFunctionName.length; i++) {
		       Map<String, Object> map = new HashMap<String, Object>();
		       map.put(icon, mfFunctionIcon[i]); //添加图像资源的ID
		       map.put(function, this.getResources().getString(mFunctionName[i]));
		       functionList.add(map);
		}
		
		settingDrawerMenuLv = (ListView) findViewById(R.id.settingDrawerMenuLv);
		menuSimpleAdapter = new SimpleAdapter(this, functionList, R.layout.list_item_drawer_menu, new String[]{icon,function}, new int[]{R.id.drawerMenuIv,R.id.drawerMenuTv});
		settingDrawerMenuLv.setAdapter(menuSimpleAdapter);
		// Positions follow the mFunctionName order. Position 3 only closes the drawer and starts
		// no activity; each other entry closes the drawer, starts its activity and applies the
		// push_left animations.
		settingDrawerMenuLv.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (parent.getId() == settingDrawerMenuLv.getId()){
					if(position==0) {
						drawerLayout.closeDrawer(leftRL);
						startActivity(new Intent(SettingActivity.this, DisplayActivity.class));
						overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
					}else if(position==1) {
						drawerLayout.closeDrawer(leftRL);
						startActivity(new Intent(SettingActivity.this, MapsActivity.class));
						overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
					}else if(position==2) {
						drawerLayout.closeDrawer(leftRL);
						startActivity(new Intent(SettingActivity.this, BikeActivity.class));
						overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
					}else if(position==3) {
						drawerLayout.closeDrawer(leftRL);
					}else if(position==4){
						drawerLayout.closeDrawer(leftRL);
						startActivity(new Intent(SettingActivity.this, AboutActivity.class));
						overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
					}
				}
			}
		});
	}
	
	public void openLeftMenu(View view) {
		drawerLayout.openDrawer(leftRL);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		MLog.i(TAG, "onStart");
		
		IntentFilter filter = new IntentFilter(); //生成action列表
		// Only the pass response is listened for, and only between onStart and onStop.
		filter.addAction("action.response.set.driver.setting.pass");
		registerReceiver(mReceiver, filter); //注册接收器
		
		// Switches the display to slave each time the activity becomes visible; onPause and
		// onBackPressed send the master request that reverses it.
		setDispToSlave();
		// Rebuilds the adapter and fetches the vibrator on every start; both must exist before any
		// click handler runs.
		initView();
	}
	
	private void initView() {
		settingLv = (ListView) findViewById(R.id.sSettingLv);
		mSimpleAdapter = new SimpleAdapter(this, settingList, R.layout.list_item_setting, new String[]{icon,setting}, new int[]{R.id.settingIv,R.id.settingTv});
		settingLv.setAdapter(mSimpleAdapter);
		settingLv.setOnItemClickListener(this);
		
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
		
		// Sent on every pause, so leaving by any path (back, drawer or another app) returns the
		// display to master.
		setDispToMaster();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		MLog.i(TAG, "onStop");
		// Balances the registration done in onStart.
		unregisterReceiver(mReceiver);
		if(progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Finishing on stop drops the screen from the back stack once it is hidden, so the next
		// visit creates it anew through onCreate.
		finish();
	}
	
	public void onBackPressed() {
		// onPause sends the same request again as the activity finishes, so on this path the
		// master request goes out twice.
		setDispToMaster();
		super.onBackPressed();
		
		// Replaces the exit transition with the platform slide animations; it follows
		// super.onBackPressed, which starts the finish.
		overridePendingTransition(android.R.anim.slide_in_left,android.R.anim.slide_out_right);
		MLog.i(TAG, "onBackPressed");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MLog.i(TAG, "onDestroy");
	}
	
	public void setDispToMaster() {
		// Each request to BleService is an intent carrying a request_action string; display
		// requests also add a display_mode constant.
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
		// myVibrator is set in initView during onStart, so this needs the activity to have
		// started.
		myVibrator.vibrate(myVibratorTime);
		onBackPressed();
	}
	
	public void setClimbingSchedule() {
		// Trace: a click sets settingCnt to 0 and posts the runnable after 100 ms. The first call
		// makes it 1 and sends l8, the call 300 ms later makes it 2 and sends l5, and the next
		// call 300 ms after that makes it 3 and removes the pending repost.
		settingCnt++;
		
		if(settingCnt == 1) {
			Intent intent = new Intent(this, BleService.class);
			intent.putExtra("request_action", "action.request.set.driver.climbing.l8");
			startService(intent);
		}else if(settingCnt == 2) {
			Intent intent = new Intent(this, BleService.class);
			intent.putExtra("request_action", "action.request.set.driver.climbing.l5");
			startService(intent);
		}
		else {
    		setDrvHandler.removeCallbacks(setClimbingRunnable);
    	}
	}
	
	/**
	 * Same three-step sequence as setClimbingSchedule, using the trekking requests and
	 * setTrekkingRunnable.
	 */
	public void setTrekkingSchedule() {
		settingCnt++;
		
		if(settingCnt == 1) {
			Intent intent = new Intent(this, BleService.class);
			intent.putExtra("request_action", "action.request.set.driver.trekking.l8");
			startService(intent);
		}else if(settingCnt == 2) {
			Intent intent = new Intent(this, BleService.class);
			intent.putExtra("request_action", "action.request.set.driver.trekking.l5");
			startService(intent);
		}else {
    		setDrvHandler.removeCallbacks(setTrekkingRunnable);
    	}
	}
	
	/**
	 * Same three-step sequence as setClimbingSchedule, using the downtown requests and
	 * setDowntownRunnable.
	 */
	public void setDowntownSchedule() {
		settingCnt++;
		
		if(settingCnt == 1) {
			Intent intent = new Intent(this, BleService.class);
			intent.putExtra("request_action", "action.request.set.driver.downtown.l8");
			startService(intent);
		}else if(settingCnt == 2){
			Intent intent = new Intent(this, BleService.class);
			intent.putExtra("request_action", "action.request.set.driver.downtown.l5");
			startService(intent);
		}else {
    		setDrvHandler.removeCallbacks(setDowntownRunnable);
    	}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		MLog.i(TAG, "onItemClick, position = "+position);
		
		if(position==0) {
			MLog.i(TAG, "s_climbingBtn_click");
			myVibrator.vibrate(myVibratorTime);
			// Resetting before posting makes the first schedule call see 1. Because the counter is
			// shared, this also restarts the step count of any schedule still pending.
			settingCnt = 0;
			// The first request goes out about 100 ms after the click and the second about 300 ms
			// after that.
			setDrvHandler.postDelayed(setClimbingRunnable, 100);
			
			// A new dialog is created on each click. Outside touches cannot cancel it; the receiver,
			// or leaving the screen, dismisses it.
			progressDialog = new ProgressDialog(SettingActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(this.getResources().getString(R.string.pre_setting_hint));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}else if(position==1) {
			MLog.i(TAG, "s_trekkingBtn_click");
			myVibrator.vibrate(myVibratorTime);
			settingCnt = 0;
			setDrvHandler.postDelayed(setTrekkingRunnable, 100);
			
			progressDialog = new ProgressDialog(SettingActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(this.getResources().getString(R.string.pre_setting_hint));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}else if(position==2) {
			MLog.i(TAG, "s_downtownBtn_click");
			myVibrator.vibrate(myVibratorTime);
			settingCnt = 0;
			setDrvHandler.postDelayed(setDowntownRunnable, 100);
			
			progressDialog = new ProgressDialog(SettingActivity.this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(this.getResources().getString(R.string.pre_setting_hint));
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.show();
		}
	}
}
