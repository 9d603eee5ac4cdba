/*
 * Runs the bike dashboard screen. It receives ride, driver, battery and error data as broadcasts,
 * then redraws the speed arc, the battery bars and four info tiles, and it broadcasts key presses
 * from swipes and the light button. On creation it asks BleService for the frame number, and a 300
 * ms poll in bikeInfoRunnable waits for the reply before logging the user in to the server; if the
 * frame number arrived, a successful login or sign-up also creates the bike record. Handlers
 * started in initView repeat the clock, alarm blink, location lookup, weather icon and server
 * upload, and onStop cancels them and unregisters the receiver. Location from LocationManager is
 * turned into an area name by Geocoder, and a background thread fetches weather text and an icon
 * code that weatherShow draws and saveSettingData persists.
 */
package com.jallera.bluechen.rhino_app;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.github.lzyzsd.circleprogress.ArcProgress;
import com.jallera.bluechen.rhino_app.ServerComm.BikeUserData;
import com.jallera.bluechen.rhino_app.ServerComm.ServerApiAccountManagement;
import com.jallera.bluechen.rhino_app.ServerComm.ServerApiBikeManagement;
import com.jallera.bluechen.rhino_app.ServerComm.ServerApiResult;
import com.jallera.bluechen.rhino_app.ServerComm.UserInfo;
import com.jallera.bluechen.rhino_app.logic.BleService;
import com.jallera.bluechen.rhino_app.util.Constants;
import com.jallera.bluechen.rhino_app.util.MLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class DisplayActivity extends Activity {
	/**
	 * Key appended to both weather service URLs; it is read when the URL fields below are built
	 * and again each time weatherRunnable rebuilds them.
	 */
	static final String accuApiKey = "YOUR_ACCUWEATHER_API_KEY";
	private final String TAG = "_DisplayActivity";
	private String btDeviceName = "";
	/**
	 * Hour and minute last read by clockShow; in 12-hour mode the hour is rewritten in place to
	 * the range 1 to 12.
	 */
	private int timeHour = 0, timeMin = 0;
	/**
	 * preInfoMode and cntInfoMode let the display-information handler seed preInfoMode from the
	 * first four messages, so the tiles are only switched on a real mode change from the fifth
	 * message on.
	 */
	private int preInfoMode = 0, cntInfoMode = 0;
	/**
	 * Error and maintenance codes from the driver and display broadcasts; alarmShow shows the
	 * alarm icon when either error code is nonzero and the tool icon when dispMt is nonzero.
	 */
	private int drvError = 0, dispError = 0, dispMt = 0;
	
	/**
	 * alarmFlash toggles on each alarmShow call and also gates the lowest battery bar; infoMode
	 * true means the tiles show trip distance, odometer, average speed and range, false means trip
	 * time, rpm, max speed and torque.
	 */
	boolean clockFlash = true, alarmFlash = true, infoMode = true;
	private TextView timeTv, cityTv, info1Tv, info2Tv, info3Tv, info4Tv,
			value1Tv, value2Tv, value3Tv, value4Tv, unit1Tv, unit2Tv, unit3Tv,
			unit4Tv;
	/**
	 * The alarm and tool icons and the charge image are hidden in initView and only shown by
	 * alarmShow.
	 */
	private ImageButton lightIb, toolIb, alarmIb,weatherIb;
	private ImageView batchgIv;
	/**
	 * Arc whose fill is the power value and whose centre text is the speed; its bottom text and
	 * colour follow the assist mode.
	 */
	private ArcProgress mArcProgress;
	private ProgressBar rsocPgBarL5, rsocPgBarL4, rsocPgBarL3, rsocPgBarL2,
			rsocPgBarL1;
	/**
	 * One Handler per repeating task so each can be cancelled separately in onStop with
	 * removeCallbacks.
	 */
	private Handler clockHandler = new Handler(), alarmHandler = new Handler(),
			weatherHandler = new Handler(), gpsHandler = new Handler(),
			messageHandler = new Handler(), serverHandler = new Handler();
	
	/**
	 * Touch-down and touch-up coordinates that onTouchEvent compares to tell a vertical swipe from
	 * a tap.
	 */
	float x1 = 0,x2 = 0,y1 = 0,y2 = 0;
	/**
	 * Last known coordinates; the initial values are the fallback used when no provider has a last
	 * fix, and they are sent as floats with each server upload.
	 */
	private double mLat = 25.0402555, mLng = 121.512377;
	/**
	 * myAccuCity holds the area name in the device locale for display, accuCity the English name
	 * used in the location query; accuCityKey only feeds the initial weather URL below.
	 */
	String myAccuCity = "Taichung", accuCity = "Taichung", accuCityKey = "5-315040_1_AL";
	/**
	 * Built once from the field values at construction; weatherRunnable rebuilds both URLs before
	 * each request.
	 */
	String urlJSONLocation = "http://apidev.accuweather.com/locations/v1/search?q="+
			accuCity+"&apikey="+accuApiKey;
	String urlJSONWeather = "http://apidev.accuweather.com/currentconditions/v1/"+
			accuCityKey+".json?language=en&apikey="+accuApiKey;
	/**
	 * Weather results written by weatherRunnable or getAddress and restored by getSettingData;
	 * myCityWeatherIcon must stay a numeric string because weatherShow parses it with
	 * Integer.valueOf.
	 */
	String myCityKey = "" , myCityWeather = "" , myCityWeatherIcon = "0";
	/**
	 * Preferences file dashboard_data_table, reopened by both saveSettingData and getSettingData.
	 */
	private SharedPreferences spDisplaySetting;
	/**
	 * The drawer and its menu panel, both bound in initMenu and used by openLeftMenu and the menu
	 * click handler.
	 */
	DrawerLayout drawerLayout;					
	RelativeLayout leftRL;	
	
	/**
	 * Latest telemetry from the broadcasts; rsoc starts at -1 so the driver's drsoc drives the
	 * battery bars until the first battery broadcast arrives.
	 */
	public int rpm, torque, speed, drsoc, current, rsoc = -1, rc;
	public int batchg, ast_mode, light, avgspd, range, power;
	/**
	 * ttmin is trip time in minutes, split into hours and minutes for tripTimeStr; td, odo, avgspd
	 * and maxspd are divided by 10 for display.
	 */
	public int info_mode, maxspd, ttmin, td, odo;
	public String tripTimeStr;
	/**
	 * Vibration length in ms for each swipe or tap handled in onTouchEvent.
	 */
	private int myVibratorTime = 100; 
	private Vibrator myVibrator; 
	
	
	/**
	 * Snapshot of ride data that pushBikeUserData fills and UpdateBikeUserAsync reads on its
	 * background thread.
	 */
	BikeUserData mBikeUserData = new BikeUserData();
	/**
	 * Credentials, user id and frame number shared by all server tasks; loaded from the
	 * server_user_table preferences and saved back after a successful login or sign-up.
	 */
	UserInfo mUserInfo = new UserInfo();
	public SharedPreferences spUserInfo;
	/**
	 * Spinner replaced by a new instance each time a login or sign-up starts; the async tasks
	 * dismiss whichever one is current.
	 */
	private ProgressDialog progressDialog;
	private Handler bikeInfoHandler = new Handler();
	/**
	 * Step counter for bikeInfoSchedule: 1 waits for the frame number, 2 starts login, and 3 stops
	 * the poll.
	 */
	private int bikeInfoCnt = 0;
	/**
	 * Set to 1 when a frame number arrives, which makes a successful login or sign-up also run
	 * CreateBikeInfoAsync.
	 */
	public int newBikeFlag = 0;	
	/**
	 * When true, onBackPressed leaves the screen instead of showing the exit dialog.
	 */
	public boolean exitFlag = false;
	
	//==================================== Menu ==================================
	private static final int[] mfFunctionIcon = new int[] {
		R.drawable.drawer_menu_01,
		R.drawable.drawer_menu_02,
		R.drawable.drawer_menu_03,
		R.drawable.drawer_menu_04,
		R.drawable.drawer_menu_05,};
	/**
	 * Menu labels paired by index with the icons above; initMenu loops over the label array's
	 * length and indexes both arrays, so the two must stay the same size.
	 */
	private static final int[] mFunctionName = new int[] {
			R.string.menu_function_01,
			R.string.menu_function_02,
			R.string.menu_function_03,
			R.string.menu_function_04,
			R.string.menu_function_05};
	/**
	 * Rows for the drawer list, each a map from the icon and function keys to a drawable id and
	 * label text that SimpleAdapter binds to the row's image and text views.
	 */
	private List<Map<String, Object>> functionList = new ArrayList<Map<String, Object>>();
	private final String icon = "icon";
	private final String function = "function";
	private ListView displayDrawerMenuLv;
	private SimpleAdapter menuSimpleAdapter;
	//============================================================================    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) { 			
		super.onCreate(savedInstanceState);
		// Keeps the screen on for as long as this window is shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_display_portrait);	
		btDeviceName = getIntent().getStringExtra("bt_connect_device_name");
		MLog.i(TAG,"onCreate");
        // initGps can finish the screen at once through backToMainActivity when GPS or network
        // location is off.
        initMenu();
		initGps();
		
		// Loads stored credentials so bikeInfoSchedule can decide between a silent login and the
		// login dialog.
		spUserInfo = this.getSharedPreferences("server_user_table", Context.MODE_PRIVATE);
		mUserInfo.getServerUserInfo(spUserInfo);
		
		// initial progressDialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getResources().getString(R.string.user_logging_hint));
		progressDialog.setCanceledOnTouchOutside(false);
		// The spinner stays up until QueryUserProfileAsync finishes or bikeInfoSchedule falls back
		// to the login dialog.
		progressDialog.show();	
		// User Log In
		bikeInfoCnt = 1;
		// Starts the frame-number and login sequence after one second.
		bikeInfoHandler.postDelayed(bikeInfoRunnable, 1000);
	}

	/**
	 * Called every 300 ms by bikeInfoRunnable. At step 1 it asks BleService for the frame number
	 * again on every tick until the receiver sets bikeInfoCnt to 2. At step 2 it advances to 3 at
	 * once, so login starts only once, then queries the profile when both email and password are
	 * stored, or else drops the spinner and opens the login dialog. From step 3 on it cancels the
	 * poll.
	 */
	private void bikeInfoSchedule() {
		if(bikeInfoCnt == 1) {
			Intent intent = new Intent(this, BleService.class);
            intent.putExtra("request_action", "action.request.get.framenumber");
            startService(intent);
		} 
		else if(bikeInfoCnt == 2) {
			bikeInfoCnt++;
			
			if(mUserInfo.userEmail.length() >= 1 && mUserInfo.userPassword.length() >= 1)
			{
				new QueryUserProfileAsync().execute();
			}
			else
			{
				if(progressDialog!=null&&progressDialog.isShowing()) 
					progressDialog.dismiss();
				// user login
				dialogUserLogIn("");
			}			
		}
		else
		{
			// The runnable reposts itself before calling here, so removing callbacks now cancels
			// that pending post and ends the loop.
			bikeInfoHandler.removeCallbacks(bikeInfoRunnable);
		}
		
	}	
	
	private Runnable bikeInfoRunnable = new Runnable() {
		@Override
		public void run() {
			// Reposting first means bikeInfoSchedule can stop the loop by removing this pending
			// callback.
			bikeInfoHandler.postDelayed(this, 300);
			bikeInfoSchedule();
			MLog.i(TAG, "bikeInfoRunnable_" + bikeInfoCnt);
		}
	};
	
	// --- initMenu -----------
	public void initMenu(){
		
		leftRL = (RelativeLayout) findViewById(R.id.displayDrawerMenu);
		drawerLayout = (DrawerLayout) findViewById(R.id.displayDrawerLayout);	
		// Forwards drawer touches to the activity's onTouchEvent so swipes and taps on the
		// dashboard still work; returning false lets the drawer handle the event as well.
		drawerLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				onTouchEvent(event);
				return false;
			}
		});
	    
	    for (int i = 0; i < mFunctionName.length; i++)
	    {  
	       Map<String, Object> item = new HashMap<String, Object>();  
	       item.put(icon, mfFunctionIcon[i]);  
	       item.put(function, getResources().getString(mFunctionName[i]));
	       functionList.add(item);  
	    }  	  
	    // for drawer_listview
	    displayDrawerMenuLv = (ListView) findViewById(R.id.displayDrawerMenuLv);
	    // Binds each row's icon to drawerMenuIv and its label to drawerMenuTv by the two map keys.
	    menuSimpleAdapter = new SimpleAdapter(this,   
	  		    functionList,   
	  		    R.layout.list_item_drawer_menu,  
	  		    new String[] {icon, function},   
	  		    new int[] {R.id.drawerMenuIv, R.id.drawerMenuTv});   
	  		    displayDrawerMenuLv.setAdapter(menuSimpleAdapter);   
	  		    displayDrawerMenuLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
							if(parent.getId() == displayDrawerMenuLv.getId()) 
							{ 
								if(position == 0) // Dashboard
								{
									drawerLayout.closeDrawer(leftRL);
								}
								else if(position == 1) // Google Maps
								{	
									drawerLayout.closeDrawer(leftRL);
									Intent intent = new Intent(DisplayActivity.this, MapsActivity.class); 
									DisplayActivity.this.startActivity(intent);
									DisplayActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); //轉場動畫
								}
								else if(position == 2) // Bike
								{
									// The Bike and Setting screens open only while speed is 0;
									// otherwise a hint toast is shown and the drawer stays open.
									if(speed==0)
									{
										drawerLayout.closeDrawer(leftRL);
										Intent intent = new Intent(DisplayActivity.this, BikeActivity.class); 
										DisplayActivity.this.startActivity(intent);
										DisplayActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); //轉場動畫
									}
									else
									{
										Toast.makeText( DisplayActivity.this, 
												getResources().getString(R.string.main_ride_hint), 
												Toast.LENGTH_LONG).show();
									}
									
								}
								else if(position == 3) // Setting
								{
									if(speed==0)
									{
										drawerLayout.closeDrawer(leftRL);
										Intent intent = new Intent(DisplayActivity.this, SettingActivity.class); 
										DisplayActivity.this.startActivity(intent);
										DisplayActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); //轉場動畫
									}
									else
									{					
										Toast.makeText( DisplayActivity.this, 
												getResources().getString(R.string.main_ride_hint), 
												Toast.LENGTH_LONG).show();
									}
								}
								else if(position == 4) // About
								{
									drawerLayout.closeDrawer(leftRL);		
									Intent intent = new Intent(DisplayActivity.this, AboutActivity.class); 
									DisplayActivity.this.startActivity(intent);
									DisplayActivity.this.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); //轉場動畫
								}
							}
						}	
		    });
	}

	/**
	 * Click handler referenced from the layout; opens the drawer that initMenu bound.
	 */
	public void openLeftMenu(View v){		
		drawerLayout.openDrawer(leftRL);		
	}
	// --- initMenu ----end-----
	
	// --- initGps -----------
	protected LocationManager mLocationManager;
	protected PowerManager.WakeLock mWakeLock;
	private Location mLocation;

	/**
	 * Takes a dim wake lock that is held until onDestroy, then starts location tracking only when
	 * both the GPS and network providers are on; otherwise it shows a toast and leaves through
	 * backToMainActivity without the exit dialog.
	 */
	public void initGps() {	
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
		mWakeLock.acquire();
		LocationManager status =(LocationManager) (this.getSystemService(Context.LOCATION_SERVICE));
		// 判断GPS与网络是否开启，如果没有则返回
		if (status.isProviderEnabled(LocationManager.GPS_PROVIDER)
				&& status.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			initLocationProvider();
		} else {
			Toast.makeText(this, "Please Open GPS & Network", Toast.LENGTH_LONG).show();
			backToMainActivity();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		MLog.i(TAG,"onStart");
		// onStart rebuilds the views and restarts every repeating handler through initView, which
		// mirrors onStop cancelling them and unregistering the receiver.
		initView();
	    // Actions handled by mReceiver; the slave and master actions are only logged.
	    IntentFilter BtFilter = new IntentFilter();
	    BtFilter.addAction("action.response.check.bt");
	    BtFilter.addAction("action.response.get.framenumber");
	    BtFilter.addAction("action.bt.connect.state.change");
	    BtFilter.addAction("action.request.sw.display.slave");
	    BtFilter.addAction("action.request.sw.display.matser");
	    BtFilter.addAction("action.request.display.information");
		BtFilter.addAction("action.show.display.information");
		BtFilter.addAction("action.show.driver.information");
		BtFilter.addAction("action.show.battery.information");
		BtFilter.addAction("action.show.battery.information.chg");
		BtFilter.addAction("action.show.error.message");
	    
		// Registered here and unregistered in onStop, so broadcasts are only handled while the
		// screen is started.
		this.registerReceiver(mReceiver, BtFilter);

	}
	
	private void initView() 
	{    
		// Each bar starts at 20; setBatteryBar later sets a bar to 0 once the charge reaches that
		// bar's threshold and back to 20 below it.
		rsocPgBarL5 = (ProgressBar) findViewById(R.id.dp_batpgbar_l5);
		rsocPgBarL5.setProgress(20);	
		rsocPgBarL4 = (ProgressBar) findViewById(R.id.dp_batpgbar_l4);
		rsocPgBarL4.setProgress(20);	
		rsocPgBarL3 = (ProgressBar) findViewById(R.id.dp_batpgbar_l3);
		rsocPgBarL3.setProgress(20);	
		rsocPgBarL2 = (ProgressBar) findViewById(R.id.dp_batpgbar_l2);
		rsocPgBarL2.setProgress(20);	
		rsocPgBarL1 = (ProgressBar) findViewById(R.id.dp_batpgbar_l1);
		rsocPgBarL1.setProgress(20);	
		
		timeTv = (TextView) findViewById(R.id.dp_time_tv);
		cityTv = (TextView) findViewById(R.id.dp_city_tv);
		
		info1Tv = (TextView) findViewById(R.id.dp_info1_tv);
		value1Tv = (TextView) findViewById(R.id.dp_value1_tv);
		unit1Tv = (TextView) findViewById(R.id.dp_unit1_tv);
		info2Tv = (TextView) findViewById(R.id.dp_info2_tv);
		value2Tv = (TextView) findViewById(R.id.dp_value2_tv);
		unit2Tv = (TextView) findViewById(R.id.dp_unit2_tv);
		info3Tv = (TextView) findViewById(R.id.dp_info3_tv);
		value3Tv = (TextView) findViewById(R.id.dp_value3_tv);
		unit3Tv = (TextView) findViewById(R.id.dp_unit3_tv);
		info4Tv = (TextView) findViewById(R.id.dp_info4_tv);
		value4Tv = (TextView) findViewById(R.id.dp_value4_tv);
		unit4Tv = (TextView) findViewById(R.id.dp_unit4_tv);
		
		lightIb = (ImageButton) findViewById(R.id.dp_light_ib);
		toolIb = (ImageButton) findViewById(R.id.dp_tool_ib);
		toolIb.setVisibility(View.INVISIBLE);
		alarmIb = (ImageButton) findViewById(R.id.dp_alarm_ib);
		alarmIb.setVisibility(View.INVISIBLE);
		weatherIb = (ImageButton) findViewById(R.id.dp_weather_ib);
		batchgIv = (ImageView) findViewById(R.id.dp_batchg_iv);
		batchgIv.setVisibility(View.INVISIBLE);
		
		mArcProgress = (ArcProgress) findViewById(R.id.dp_arc_progress);
		mArcProgress.setTextSize(230);
		
		// Restores the city, weather text and icon saved by the last onDestroy, so weatherShow
		// below can draw them before any new lookup.
		getSettingData(); //讀取儲存的設定值
		
		spUserInfo = this.getSharedPreferences("server_user_table", Context.MODE_PRIVATE);
		mUserInfo.getServerUserInfo(spUserInfo);
		
		MLog.i(TAG, "mUserInfo , userEmail = "+mUserInfo.userEmail+
				", userName = "+mUserInfo.userName+
				", userId = "+mUserInfo.userId+
				", userBikeId = "+mUserInfo.userBikeId);
		// Draws the restored weather right away; the repeating redraw starts 4 s later.
		weatherShow();
		
		mArcProgress.setTextColor(Color.rgb(255,255,255));
		mArcProgress.setBottomText("----");
		mArcProgress.setBottomTextSize(70);
		mArcProgress.setBottomTextColor(Color.rgb(255,255,255));
		mArcProgress.setSuffixText("km/h");
		mArcProgress.setSuffixTextSize(60);
		mArcProgress.setStrokeWidth(60);
		// Arc range 0 to 299 for the power value, drawn over 300 degrees.
		mArcProgress.setMax(299);
		mArcProgress.setArcAngle(300); 
		mArcProgress.setBottomTextColor(Color.rgb(109,110,118));
		mArcProgress.setUnfinishedStrokeColor(Color.rgb(109,110,118));//背景顏色
		
		// Starts the periodic tasks: clock every second from now, alarm blink every second after 1
		// s, location lookup every minute after 200 ms, weather redraw every 5 s after 4 s, and
		// server upload every 10 s after 10 s.
		clockHandler.postDelayed(clockRunnable,0);			
		alarmHandler.postDelayed(alarmRunnable,1000);
		gpsHandler.postDelayed(gpsRunnable, 200);
		weatherHandler.postDelayed(weatherShowRunnable, 4000);	
		serverHandler.postDelayed(serverRunnable, 10000);	
		myVibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);		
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
	}

	@Override
	protected void onStop() {
		super.onStop();
		MLog.i(TAG, "onStop");
		
		// Cancels every repeating task started in initView so none runs while the screen is
		// stopped.
		clockHandler.removeCallbacks(clockRunnable);
        alarmHandler.removeCallbacks(alarmRunnable);
        gpsHandler.removeCallbacks(gpsRunnable);
        weatherHandler.removeCallbacks(weatherShowRunnable);
		serverHandler.removeCallbacks(serverRunnable);
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MLog.i(TAG, "onDestroy");
		// Asks BleService to disconnect with the display set to master, then stops the login poll,
		// releases the wake lock taken in initGps and persists the weather data.
		disconnectDispBt();
		bikeInfoHandler.removeCallbacks(bikeInfoRunnable);
		mWakeLock.release();
		saveSettingData();
		// the location manager is only set up when GPS and network were enabled
		if(gpsListener != null && mLocationManager != null)
		 mLocationManager.removeGpsStatusListener(gpsListener);
		if(mLocationListener != null && mLocationManager != null)
		 mLocationManager.removeUpdates(mLocationListener);
	}
	
	@Override
	public void onBackPressed() 
	{ 
		if (exitFlag)
		{
			super.onBackPressed();
			MLog.i(TAG, "onBackPressed");
            // Requests master mode 10 ms after the activity starts finishing.
            setDispToMaster(10);
		}
		else
		{
			// Without exitFlag a back press only opens the confirmation dialog.
			dialogUserExit();
		} 
	} 
	
	/**
	 * Sets exitFlag first so onBackPressed finishes without the exit dialog.
	 */
	public void backToMainActivity() {
		MLog.i(TAG, "backToMainActivity");
		exitFlag = true;
		onBackPressed();
	}

	/**
	 * A vertical swipe longer than 50 px broadcasts an up or down key request; any other release,
	 * including a tap or horizontal swipe, toggles the info tiles locally. Example: down at y=400
	 * and up at y=320 with little x change gives y1-y2=80, which sends KEYINFO_Up. A mostly
	 * vertical swipe of 50 px or less does nothing. Each handled gesture vibrates for
	 * myVibratorTime ms.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
       	if (event.getAction() == MotionEvent.ACTION_DOWN) { 
       		x1 = event.getX(); 
       		y1 = event.getY();
       	} 
       	if (event.getAction() == MotionEvent.ACTION_UP) { 
       		x2 = event.getX(); 
       		y2 = event.getY();
           	if(Math.abs(y1-y2) > Math.abs(x1-x2))
           	{
	           	if (y1 - y2 > 50) {      
	           		myVibrator.vibrate(myVibratorTime);
					Intent intent  = new Intent();
					intent.putExtra("KEYINFO_Up", 1);
					intent.setAction("action.request.display.keyinfo");
					sendBroadcast(intent);	           		
	           	} else if (y2 - y1 > 50) {        	   		
	           		myVibrator.vibrate(myVibratorTime);
					Intent intent  = new Intent();
					intent.putExtra("KEYINFO_Down", 1);
					intent.setAction("action.request.display.keyinfo");
					sendBroadcast(intent);	           		
	           	}
           	}
           	else 
   			{
               	myVibrator.vibrate(myVibratorTime);
				// The bitwise complement turns 0 into -1 and back; the next display broadcast
				// overwrites info_mode with the device's value.
				info_mode = ~info_mode;
				informationSwitch();
   			}
       	} 
		return super.onTouchEvent(event);
	}	
	
	public void disconnectDispBt() {
		Intent intent = new Intent(this, BleService.class);
        intent.putExtra("request_action", "action.request.disconnect.bt");
        intent.putExtra("display_mode", Constants.DISP_SET_TO_MASTER);
        MLog.i(TAG, "startService => ACTION_REQUEST_DISCONNECT_BT");
        startService(intent);
	}
	
	/**
	 * Posts the master-mode request to BleService after timeDelay ms, on a new Handler tied to the
	 * calling thread's looper.
	 */
	public void setDispToMaster(int timeDelay) {
        Handler handler = new Handler();  
        handler.postDelayed(new Runnable() {

   			@Override
   			public void run() {	   				
		   		Intent intent = new Intent(DisplayActivity.this, BleService.class);
		   		intent.putExtra("request_action", "action.request.sw.display.matser");
		   		intent.putExtra("display_mode", Constants.DISP_SET_TO_MASTER);
		   		MLog.i(TAG, "startService => ACTION_REQUEST_SW_DISP_MASTER");
		   		startService(intent);             				
   			}
               
        }, timeDelay);
	}
	
	/**
	 * Asks BleService to put the display in slave mode; it is sent immediately.
	 */
	public void setDispToSlave() {
		Intent intent = new Intent(this, BleService.class);
	    intent.putExtra("request_action", "action.request.sw.display.slave");
	    intent.putExtra("display_mode", Constants.DISP_SET_TO_SLAVE);
	    MLog.i(TAG, "startService => ACTION_REQUEST_SW_DISP_SLAVE");
	    startService(intent);
	}
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			MLog.i("_DisplayActivityBroadcastReceiver => onReceive : ",action);

		    if ("action.request.sw.display.slave".equals(action)) 
		    {
		    	MLog.i(TAG,"_______SLAVE______");
		    }
		    else if ("action.request.sw.display.matser".equals(action))  
		    {
		    	MLog.i(TAG,"_______MASTER______");   
		    }
		    else if (action.equals("action.bt.connect.state.change")) 
		    {//得知BluetoothLeService物件狀態
		    	// Any connection state change, whatever its value, sends the user back to
		    	// PairingActivity and closes this screen.
		    	int btState = intent.getIntExtra("bt_connect_state", 0);
		    	MLog.i(TAG,"BT_CONNECT_STATE => STATE_DISCONNECTED , btState = "+btState);
		    	Intent intent1 = new Intent(context, PairingActivity.class);
		    	startActivity(intent1);
		    	
		    	finish();
		    	overridePendingTransition(R.anim.zoomin,R.anim.zoomout); //轉場動畫 
		    }
		    else if ("action.response.get.framenumber".equals(action)) 
	    	{
		    	MLog.i(TAG,"ACTION_RESPONSE_GET_FRAMENUMBER");
		    	// Moves bikeInfoSchedule to the login step and marks the bike as new, so the login
		    	// or sign-up that follows also creates the bike record with this frame number.
		    	bikeInfoCnt = 2;
		    	newBikeFlag = 1;	
		    	mUserInfo.userBikeId = intent.getStringExtra("frame_number");
				setDispToMaster(100);
		    	MLog.i(TAG, "mUserInfo_2 , userId = "+mUserInfo.userId+", userBikeId = "+mUserInfo.userBikeId);
	    	}
		    else if ("action.show.display.information".equals(action))
			{
				ast_mode = intent.getIntExtra("DISPINFO_AstMode",0);
				info_mode = intent.getIntExtra("DISPINFO_InfoMode",0);
				light = intent.getIntExtra("DISPINFO_Light",0);
				avgspd = intent.getIntExtra("DISPINFO_AvgSpeed",0);
				range = intent.getIntExtra("DISPINFO_Range",0);
				power = intent.getIntExtra("DISPINFO_Power",0);
				maxspd = intent.getIntExtra("DISPINFO_MaxSpeed",0);
				ttmin = intent.getIntExtra("DISPINFO_TripTime",0);
				td = intent.getIntExtra("DISPINFO_TripDistance",0);
				odo = intent.getIntExtra("DISPINFO_ODO",0);
				dispMt = intent.getIntExtra("DISPINFO_Maintain",0);
				dispError = intent.getIntExtra("DISPINFO_Error",0);
				
				// Counts messages up to a cap of 5; for the first four, preInfoMode copies the
				// incoming info_mode, so only from the fifth message on can a change call
				// informationSwitch. Example: modes 0,0,0,0,0 and then 1 switch the tiles on the
				// sixth message.
				cntInfoMode++;
				if(cntInfoMode >= 5)
					cntInfoMode = 5;
				else
					preInfoMode = info_mode;
			    
				if(preInfoMode != info_mode)
				{
					informationSwitch();
					preInfoMode = info_mode;			
				}
		        // ast_mode selects the label resource and the colour for the arc's bottom text and
		        // filled stroke; any value not listed falls back to the off label in grey.
		        if(ast_mode==8) 
		         {
		        	mArcProgress.setBottomText(getResources().getString(R.string.dashboard_astmode_sport));
		        	mArcProgress.setBottomTextColor(Color.rgb(255,0,0));
		        	mArcProgress.setFinishedStrokeColor(Color.rgb(255,0,0));
		         }
		         else if(ast_mode==7) 
		         {
		        	mArcProgress.setBottomText(getResources().getString(R.string.dashboard_astmode_tour_plus));
		        	mArcProgress.setBottomTextColor(Color.rgb(255,200,0));
		        	mArcProgress.setFinishedStrokeColor(Color.rgb(255,200,0));
		         }
		         else if(ast_mode==5) 
		         {
		        	mArcProgress.setBottomText(getResources().getString(R.string.dashboard_astmode_tour));
		        	mArcProgress.setBottomTextColor(Color.rgb(255,200,0));
		        	mArcProgress.setFinishedStrokeColor(Color.rgb(255,200,0));
		         }
		         else if(ast_mode==3) 
		         {
		        	mArcProgress.setBottomText(getResources().getString(R.string.dashboard_astmode_eco_plus));
		        	mArcProgress.setBottomTextColor(Color.rgb(112,202,0));
		        	mArcProgress.setFinishedStrokeColor(Color.rgb(112,202,0));
		         }
		         else if(ast_mode==1) 
		         {
		        	mArcProgress.setBottomText(getResources().getString(R.string.dashboard_astmode_eco));
		        	mArcProgress.setBottomTextColor(Color.rgb(112,202,0));
		        	mArcProgress.setFinishedStrokeColor(Color.rgb(112,202,0));
		         }
		         else if(ast_mode==9) 
		         {
		        	mArcProgress.setBottomText(getResources().getString(R.string.dashboard_astmode_auto));
		        	mArcProgress.setBottomTextColor(Color.rgb(71,186,171));
		        	mArcProgress.setFinishedStrokeColor(Color.rgb(71,186,171));
		         }
		         else 
		         {
		        	mArcProgress.setBottomText(getResources().getString(R.string.dashboard_astmode_off));
		        	mArcProgress.setBottomTextColor(Color.rgb(109,110,118));
		        	mArcProgress.setFinishedStrokeColor(Color.rgb(109,110,118));
		         }

				// Only light value 1 shows the lit icon; every other value shows it off.
				if(light==1) 
				{
					lightIb.setImageResource(R.drawable.light_on);
				}
				else 
				{
					lightIb.setImageResource(R.drawable.light_off);
				}

				// Refreshes only the tiles of the page now showing: trip distance, odometer,
				// average speed and range when infoMode is true, else trip time and max speed,
				// while rpm and torque on that page come from the driver broadcast.
				if(infoMode) 
				{
					// Values above 9999 are shown as whole numbers by integer division, smaller
					// ones with one decimal. Example: td=12345 shows 1234, td=987 shows 98.7.
					if(td > 9999)
					{
						value1Tv.setText(String.valueOf(td/10));
					}
					else
					{
						value1Tv.setText(String.valueOf((double) td / 10.0));
					}
					
					if(odo > 9999)
					{
						value2Tv.setText(String.valueOf(odo/10));
					}
					else
					{
						value2Tv.setText(String.valueOf((double) odo / 10.0));
					}

					value3Tv.setText(String.valueOf( (double) avgspd / 10.0));  
					// Range shows --- while ast_mode is 0, matching the off label on the arc.
					if(ast_mode==0)
					{					
						value4Tv.setText("---");
					}
					else
					{
						value4Tv.setText(String.valueOf(range/10));
					}
				}
				else 
				{
				    // Example: ttmin=75 gives hour 1 and min 15, shown as 01:15.
				    int hour = ttmin/60; 
				    int min = ttmin % 60;
				    String timeHourStr, timeMinStr;
				    if(hour < 10)
				    	timeHourStr = "0" + hour;
				    else
				    	timeHourStr = String.valueOf(hour);
				    if(min < 10)
				    	timeMinStr = "0" + min;
				    else
				    	timeMinStr = String.valueOf(min);
					tripTimeStr = String.valueOf(timeHourStr+":"+timeMinStr); 
					value1Tv.setText(tripTimeStr);

					value3Tv.setText(String.valueOf((double) maxspd / 10.0));  
				}		

		         // Power values below 3 are drawn as an empty arc.
		         if(power<3) 
		         {
		         	power = 0;
		         }
		         mArcProgress.setProgress(power);	

			}
		    else if ("action.show.driver.information".equals(action))
			{
		    	speed = intent.getIntExtra("DRVINFO_Speed",0);
		    	current = intent.getIntExtra("DRVINFO_Current",0);
		    	rpm = intent.getIntExtra("DRVINFO_Rpm", 0);
		    	drsoc = intent.getIntExtra("DRVINFO_Drsoc", 0);
		    	torque = intent.getIntExtra("DRVINFO_Torq",0);
		    	
		    	// rpm and torque tiles exist only on the page where infoMode is false.
		    	if(!infoMode) 
				{
					value2Tv.setText(String.valueOf(rpm));  	
					value4Tv.setText(String.valueOf( (float)  torque / 10.0f));  
				}

		        // Uses the driver's drsoc only until a battery broadcast sets rsoc; from then on
		        // setBatteryBar is fed from rsoc alone.
		        if(rsoc==-1) {
					setBatteryBar(drsoc);
		        }
				mArcProgress.setTextValue(speed);
			}
		    else if ("action.show.error.message".equals(action))
			{
				drvError = intent.getIntExtra("ERRMSG_Error",0);
			}				
			else if ("action.show.battery.information".equals(action)) 
			{
				// rc is kept only for the server upload as battPerc.
				rsoc = intent.getIntExtra("BATCAP_Rsoc",0);
				rc = intent.getIntExtra("BATCAP_Rc",0);
				setBatteryBar(rsoc);
			}    
			else if ("action.show.battery.information.chg".equals(action)) 
			{
				// Any nonzero charge value makes alarmShow blink the charge image.
				batchg = intent.getIntExtra("BATINFO_Bat_Chg",0);

			}    		        
		}
    };
   
    /**
     * Swaps the four tiles between the two pages and flips infoMode, then fades every tile in over
     * 500 ms. It is called by a tap and by the display broadcast when the mode changes, and the
     * receiver then keeps the values of the page now showing up to date.
     */
    public void informationSwitch() {      
        if(infoMode) 
        {
        	info1Tv.setText(getResources().getString(R.string.dashboard_trip_time));      	
        	value1Tv.setText(tripTimeStr);
        	unit1Tv.setText(" ");
        	
        	info2Tv.setText(getResources().getString(R.string.dashboard_rpm));      	
        	value2Tv.setText(String.valueOf(rpm));
        	unit2Tv.setText("");       	

        	info3Tv.setText(getResources().getString(R.string.dashboard_max_spd));        	
        	value3Tv.setText(String.valueOf((double) maxspd / 10.0));  
        	unit3Tv.setText("km/h");       	
        	
        	info4Tv.setText(getResources().getString(R.string.dashboard_torque));        	
        	value4Tv.setText(String.valueOf((float) torque / 10.0f)); 
        	unit4Tv.setText("V"); 
        	
        	infoMode = false;
        }
        else 
        {    
        	info1Tv.setText(getResources().getString(R.string.dashboard_trip_dist));
			if(td > 9999)
			{
				value1Tv.setText(String.valueOf(td/10));
			}
			else
			{
	     	   	value1Tv.setText(String.valueOf((double) td / 10.0));
			}
        	unit1Tv.setText("km");        	
			
        	info2Tv.setText(getResources().getString(R.string.dashboard_odo));
			if(odo > 9999)
			{
				value2Tv.setText(String.valueOf(odo/10));
			}
			else
			{
		     	value2Tv.setText(String.valueOf((double) odo / 10.0));
			}
        	unit2Tv.setText("km");
        	
        	info3Tv.setText(getResources().getString(R.string.dashboard_avg_spd));        	
        	value3Tv.setText(String.valueOf((double) avgspd / 10.0));
        	unit3Tv.setText("km/h");
        	
        	info4Tv.setText(getResources().getString(R.string.dashboard_range));
			if(ast_mode==0)
			{
				value4Tv.setText("---");
			}
			else
			{
				value4Tv.setText(String.valueOf(range/10));
			}			
        	unit4Tv.setText("km");   
        	
        	infoMode = true;
        } 
        //動畫 淡入
        animationViewFadeIn(info1Tv,500);
        animationViewFadeIn(value1Tv,500);
        animationViewFadeIn(unit1Tv,500);      
        animationViewFadeIn(info2Tv,500);
        animationViewFadeIn(value2Tv,500);
        animationViewFadeIn(unit2Tv,500);    
        animationViewFadeIn(info3Tv,500);
        animationViewFadeIn(value3Tv,500);
        animationViewFadeIn(unit3Tv,500);    
        animationViewFadeIn(info4Tv,500);
        animationViewFadeIn(value4Tv,500);
        animationViewFadeIn(unit4Tv,500);
    };
    
    /**
     * Animates the view's alpha from 0 to 1 over time ms.
     */
    public void animationViewFadeIn(Object view,int time) {
    	ObjectAnimator.ofFloat(view, "alpha", new float[]{0f, 1f}).setDuration(time).start();
    }
 
    private Runnable clockRunnable = new Runnable() {
        @Override
        public void run() {
        	clockShow();
        	clockHandler.postDelayed(this,1000);
        }
    };
    /**
     * Reads the current time and, when the system setting is "12", converts to 12-hour time with
     * AM or PM. Example: 13:05 becomes 01:05 PM and 0:30 becomes 12:30 AM. If reading the setting
     * throws, the stack trace is printed and the 24-hour value is shown without a suffix.
     */
    public void clockShow() {
    	 Calendar c = Calendar.getInstance();
    	 timeHour = c.get(Calendar.HOUR_OF_DAY); 
    	 timeMin = c.get(Calendar.MINUTE);
    	 String ampmStr = "";
    	 try {    	
    		 if(Settings.System.getString(getContentResolver(), Settings.System.TIME_12_24).equals("12")){   // 12 or 24 hour 				 
    			 if(timeHour >= 12) // 12 ~ 23
    			 {
    				 ampmStr = "PM";
    			 }
    			 else // 0 ~ 11
    			 {
    				 ampmStr = "AM";
    			 }

    			 if(timeHour >= 13) // 13 ~ 23
    			 {
    				 timeHour -= 12;
    			 }
    			 else if(timeHour == 0) // 0 is 12 AM
    			 {
    				 timeHour = 12;
    			 }
    		 }
    	 } catch (Exception e) {
    		 e.printStackTrace();
    	 }

    	 String timeHourStr, timeMinStr;
		 if(timeHour < 10)
		   	timeHourStr = "0" + timeHour;
		 else
		   	timeHourStr = String.valueOf(timeHour);
		 if(timeMin < 10)
		   	timeMinStr = "0" + timeMin;
		 else
		   	timeMinStr = String.valueOf(timeMin);
    	// Hours and minutes are zero-padded to two digits, so 9:05 shows as 09:05.
    	timeTv.setText(timeHourStr + ":" + timeMinStr + " "+ampmStr);   	
    }
    
    private Runnable alarmRunnable = new Runnable() {  
        @Override
        public void run() {            
        	alarmShow();
        	alarmHandler.postDelayed(this,1000);
        }
    };   
    /**
     * Called every second. On alternate calls it shows each icon whose source value is nonzero and
     * on the others hides all three, so active icons blink with a two-second period.
     */
    public void alarmShow() {
		  if(alarmFlash) {   		  
          		if(dispMt == 0) {
        			toolIb.setVisibility(View.INVISIBLE);
          		} else {
          			toolIb.setVisibility(View.VISIBLE);
          		}
          		if(dispError == 0 && drvError == 0) {
          			alarmIb.setVisibility(View.INVISIBLE);
          		} else {
          			alarmIb.setVisibility(View.VISIBLE);
          		}
          		if(batchg == 0) {
        			batchgIv.setVisibility(View.INVISIBLE);
          		} else {
          			batchgIv.setVisibility(View.VISIBLE);
          		}
          		
                alarmFlash = false;
          } else {    
        	  	toolIb.setVisibility(View.INVISIBLE);
        	  	alarmIb.setVisibility(View.INVISIBLE);  
        	  	batchgIv.setVisibility(View.INVISIBLE);  
                alarmFlash = true;
          }	
    }  
    
    /**
     * Shows the stored city, weather text and coordinates, then starts a fresh address and weather
     * lookup.
     */
    public void d_weather_click(View v) 
    {    
    	Toast.makeText(this, 
	     		myAccuCity + "\n" + 
		    	myCityWeather + "\n" + 
	     		"Lat. = " + mLat + "\n" + 
	     		"Lng. = " + mLng,
	     		Toast.LENGTH_SHORT).show();
    	getAddress();
    }   
    /**
     * Broadcasts a light key request; the light icon changes only when the next display broadcast
     * reports the new light value.
     */
    public void d_light_click(View v) 
    {  
    	Intent intent  = new Intent();
        intent.putExtra("KEYINFO_Light", 1);
		intent.setAction("action.request.display.keyinfo");
		sendBroadcast(intent);
    }
    
    public void d_alarm_click(View v) 
    {  
    	Intent intent = new Intent(DisplayActivity.this, ErrorActivity.class); 
    	startActivity(intent);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out); //轉場動畫
    } 

    /**
     * Colours the title divider and title text of a dialog by looking up the platform view ids by
     * name; dialogUserExit calls it after show() so the views exist.
     */
    public final static void dialogTitleLineColor(Dialog dialog, int color) {
        Context context = dialog.getContext();
        int divierId = context.getResources().getIdentifier("android:id/titleDivider",
                null, null);
        int textViewId = context.getResources().getIdentifier("android:id/alertTitle",
                null, null);
        View divider = dialog.findViewById(divierId);
        TextView tv = (TextView) dialog.findViewById(textViewId);
        divider.setBackgroundColor(color);
        tv.setTextColor(color);    
    }    
    
    /**
     * Every minute, once any location is known, refreshes the area name and starts a weather
     * fetch.
     */
    private Runnable gpsRunnable = new Runnable() {
        @Override
        public void run() 
        {
        	if(mLocation != null)
        	{
        		getAddress();
        	}
        	gpsHandler.postDelayed(this,60000);
        }
    };
    
    /**
     * Exit confirmation; Exit sets exitFlag and calls onBackPressed again so the activity
     * finishes, while No only closes the dialog.
     */
    public void dialogUserExit() 
    {    
    	AlertDialog mExitAlertDialog= new AlertDialog.Builder(this, 
    			R.style.Theme_Map_Dialog_Alert)
	        .setTitle("Exit Hyena APP?")
	        .setPositiveButton("Exit", new DialogInterface.OnClickListener() {  
	            @Override  
	            public void onClick(DialogInterface arg0, int arg1) {  
					exitFlag = true;
	            	onBackPressed();
	            }  
	        }).setNegativeButton("No", new DialogInterface.OnClickListener() {  
	            @Override  
	            public void onClick(DialogInterface arg0, int arg1) {  
	            }  
	        }).show(); 

	    dialogTitleLineColor(mExitAlertDialog, getResources().getColor(R.color.color_hyena));
    } 
    
    /**
     * Builds the login dialog prefilled with stored credentials and the error text of the last
     * attempt. Log In stores the typed values and starts QueryUserProfileAsync under a new
     * spinner; Sign Up switches to the sign-up dialog, and each failure reopens one of the two
     * dialogs.
     */
    public void dialogUserLogIn(String resultMsg) 
    {
		final View mDialogLogIn = LayoutInflater.from(this).inflate(R.layout.dialog_login, null);
		final EditText email = (EditText) mDialogLogIn.findViewById(R.id.dLoginEmail);
		final EditText password = (EditText) mDialogLogIn.findViewById(R.id.dLoginPassword);
		final TextView errorMsg = (TextView) mDialogLogIn.findViewById(R.id.dLoginErrorMsg);
		
		email.setText(mUserInfo.userEmail);
		password.setText(mUserInfo.userPassword);
		errorMsg.setText(resultMsg);
		
		new AlertDialog.Builder(this).setTitle("Please Enter You Email & Password").setView(mDialogLogIn)
			.setPositiveButton("Log In", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final EditText email = (EditText) mDialogLogIn.findViewById(R.id.dLoginEmail);
					final EditText password = (EditText) mDialogLogIn.findViewById(R.id.dLoginPassword);
					// Empty fields leave the stored values unchanged because SetUserInfo skips
					// empty strings.
					SetUserInfo("", email.getText().toString(), password.getText().toString(),""); 
					new QueryUserProfileAsync().execute();
					
					progressDialog = new ProgressDialog(DisplayActivity.this);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progressDialog.setMessage(getResources().getString(R.string.user_logging_hint));
					progressDialog.setCanceledOnTouchOutside(false);
					progressDialog.show();
				}
			}).setNegativeButton("Sign Up", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// user signup
					dialogUserSignUp("");
				}
			}).show();
    }  
    
    /**
     * Builds the sign-up dialog prefilled with stored name, email and password; Sign Up stores the
     * typed values and starts SignUpAsync under a new spinner, Back returns to the login dialog.
     */
    public void dialogUserSignUp(String resultMsg) 
    {
		final View mDialogSignUp = LayoutInflater.from(this).inflate(R.layout.dialog_signup, null);
		final EditText username = (EditText) mDialogSignUp.findViewById(R.id.dSignName);
		final EditText email = (EditText) mDialogSignUp.findViewById(R.id.dSignEmail);
		final EditText password = (EditText) mDialogSignUp.findViewById(R.id.dSignPassword);
		final TextView errorMsg = (TextView) mDialogSignUp.findViewById(R.id.dSignErrorMsg);
		
		username.setText(mUserInfo.userName);
		email.setText(mUserInfo.userEmail);
		password.setText(mUserInfo.userPassword);
		errorMsg.setText(resultMsg);
		
		new AlertDialog.Builder(this).setTitle("Please Enter Your Username, Email & Password").setView(mDialogSignUp) 
			.setPositiveButton("Sign Up", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    progressDialog = new ProgressDialog(DisplayActivity.this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getResources().getString(R.string.user_signup_hint));
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
					
					final EditText username = (EditText) mDialogSignUp.findViewById(R.id.dSignName);
					final EditText email = (EditText) mDialogSignUp.findViewById(R.id.dSignEmail);
					final EditText password = (EditText) mDialogSignUp.findViewById(R.id.dSignPassword);
					SetUserInfo(username.getText().toString(), email.getText().toString(), password.getText().toString(), ""); 
					new SignUpAsync().execute();
				} 
			}).setNegativeButton("Back", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					// user login
					dialogUserLogIn("");
				}
			}).show();
    } 
    
    /**
     * Overwrites only the fields given as non-empty strings, so callers pass "" to keep a stored
     * value; a null argument would throw NullPointerException from equals.
     */
    private void SetUserInfo(String username, String email, String password, String userId)
    {
    	if(!username.equals("")) mUserInfo.userName = username; 
    	if(!email.equals("")) mUserInfo.userEmail = email; 
    	if(!password.equals("")) mUserInfo.userPassword = password;
    	if(!userId.equals("")) mUserInfo.userId = userId; 
		MLog.i(TAG, "ServerApiAsync,"+mUserInfo.userName+","
				+ mUserInfo.userEmail+","
				+ mUserInfo.userId);
    }
    
    /**
     * Takes the user id from the "id" field of the JSON in result.Data; on a parse failure the
     * stack trace is printed and the previous id is kept.
     */
    private void UpdateLocalUserID(ServerApiResult result)
    {
  		try {
  			JSONObject json = new JSONObject(result.Data);
  			mUserInfo.userId = json.getString("id");
  			MLog.i(TAG, "ServerApiAsync, userId = "+mUserInfo.userId);
  		} catch (Exception e) {
  			e.printStackTrace();
  		}
    }
            
    /**
     * Copies the current telemetry and position into mBikeUserData and starts an upload, but only
     * while speed is at least 30. Example: at speed 29 this tick sends nothing.
     */
    public void pushBikeUserData()
    {    	
      	MLog.i(TAG, "ServerApiAsync, saveBikeUserData");
      	if(speed >= 30)//車著動才送資料
      	{        		
      		mBikeUserData.speed = speed;
      		mBikeUserData.current = current;
      		mBikeUserData.rpm = rpm;
      		mBikeUserData.torque = torque;
      		mBikeUserData.latitude = (float) mLat;
      		mBikeUserData.longitude = (float) mLng;     		
      		mBikeUserData.assistLevel = ast_mode;
      		mBikeUserData.informationSetting = info_mode;
      		mBikeUserData.batt = rsoc;
      		mBikeUserData.battPerc = rc;
      		
        	new UpdateBikeUserAsync().execute();
      	}    	
    }
    
    /**
     * Tries an upload every 10 s; pushBikeUserData decides whether anything is sent.
     */
    private Runnable serverRunnable = new Runnable() {
        @Override
        public void run() 
        {
        	pushBikeUserData();
        	serverHandler.postDelayed(this, 10000);
        }
    };
    
    /**
     * Posts mBikeUserData with the stored credentials, user id and frame number, trying at most
     * twice. OK and CREATED are silent and any other code shows a toast.
     */
    private class UpdateBikeUserAsync extends AsyncTask<Object, Void, ServerApiResult> {

        @Override
        protected ServerApiResult doInBackground(Object... parameter) {
        	ServerApiResult result = new ServerApiResult();
        	
        	//try 2 times
        	for(int i = 0; i < 2; i++) {
    			try {
    				result = ServerApiBikeManagement.postUpdateBikeUserData(
    	        			mUserInfo.userEmail,
    	        			mUserInfo.userPassword,
    	        			mUserInfo.userId,
    	        			mUserInfo.userBikeId,
    	        			mBikeUserData);
    				// Leaves the loop on the first call that returns, so the second try runs only
    				// after an exception.
    				break;
    			} catch (Exception e) {
    				try {
    					// Marks the result as Exception before the retry or return, so
    					// onPostExecute sees a failure code instead of an unset one.
    					result.Code = ServerApiResult.Exception;
        				e.printStackTrace();
    				} catch (Exception e1) {
    					e1.printStackTrace();
    				}
    			}
    		}      	
  			MLog.i(TAG, "ServerApiAsync, result.Code = "+result.Code+", result.Data = "+result.Data);
            return result;
        }

        @Override
        protected void onPostExecute(ServerApiResult result) {
        	switch(result.Code)
			{		        
				case ServerApiResult.OK:
				{					 
					break;
				}
				case ServerApiResult.CREATED:
				{
					break;
				}
				default://other error
				{
					Toast.makeText(DisplayActivity.this, "UpdateBikeUserAsync\n" +
							"result.Code = " + result.Code , 
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
        }
    }    
    
    /**
     * Registers the frame number with the user on the server, using the same two-try loop; every
     * code other than OK is shown in a toast.
     */
    private class CreateBikeInfoAsync extends AsyncTask<Object, Void, ServerApiResult> {

        @Override
        protected ServerApiResult doInBackground(Object... parameter) {
      	MLog.i(TAG, "ServerApiAsync, CreateBikeInfoAsync");
        ServerApiResult result = new ServerApiResult();
        	
        	//try 2 times
        	for(int i = 0; i < 2; i++) {
    			try {
    				result = ServerApiBikeManagement.putCreateBikeInfoData(
    	        			mUserInfo.userEmail,
    	        			mUserInfo.userPassword,
    	        			mUserInfo.userId,
    	        			mUserInfo.userBikeId);
    				break;
    			} catch (Exception e) {
    				try {
    					result.Code = ServerApiResult.Exception;
        				e.printStackTrace();
    				} catch (Exception e1) {
    					e1.printStackTrace();
    				}
    			}
    		}
        	
  			MLog.i(TAG, "ServerApiAsync, result.Code = "+result.Code+", result.Data = "+result.Data);
            return result;
        }

        @Override
        protected void onPostExecute(ServerApiResult result) {
			switch(result.Code) {		        
				case ServerApiResult.OK:
				{
					break;
				}
				case ServerApiResult.BAD_REQUEST:
				{
					Toast.makeText(DisplayActivity.this, "CreateBikeInfoAsync\n" +
							"result.Code = " + result.Code , 
							Toast.LENGTH_SHORT).show();
					break;
				}
				case ServerApiResult.NOT_AUTHORIZED:
				{
					Toast.makeText(DisplayActivity.this, "CreateBikeInfoAsync\n" +
							"result.Code = " + result.Code , 
							Toast.LENGTH_SHORT).show();
					break;
				}
				case ServerApiResult.FORBIDDEN:
				{
					Toast.makeText(DisplayActivity.this, "CreateBikeInfoAsync\n" +
							"result.Code = " + result.Code , 
							Toast.LENGTH_SHORT).show();
					break;
				}
				case ServerApiResult.INTERNAL_SERVER_ERROR:
				{
					Toast.makeText(DisplayActivity.this, "CreateBikeInfoAsync\n" +
							"result.Code = " + result.Code , 
							Toast.LENGTH_SHORT).show();
					break;
				}
				default://other error
				{
					Toast.makeText(DisplayActivity.this, "CreateBikeInfoAsync\n" +
							"result.Code = " + result.Code , 
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
        }
    }
    
    /**
     * Logs in by fetching the profile once, without retry. On OK it stores the returned id, saves
     * the user info and creates the bike record if a new frame number arrived; on any other code
     * it reopens the login dialog with the code and data.
     */
    private class QueryUserProfileAsync extends AsyncTask<Object, Void, ServerApiResult> {

        @Override
        protected ServerApiResult doInBackground(Object... parameter) {
      	MLog.i(TAG, "ServerApiAsync, QueryUserProfileAsync");
      	ServerApiResult result = new ServerApiResult();

		try {
			result = ServerApiAccountManagement.getQueryUserProfile(
					mUserInfo.userEmail,
					mUserInfo.userPassword);
		} catch (Exception e) {
			try {
				result.Code = ServerApiResult.Exception;
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
  			MLog.i(TAG, "ServerApiAsync, result.Code = "+result.Code+", result.Data = "+result.Data);
            return result;
        }

        @Override
        protected void onPostExecute(ServerApiResult result) {
        	// Dismisses the spinner started in onCreate or by the login dialog before acting on
        	// the result.
        	if(progressDialog!=null&&progressDialog.isShowing()) 
        	progressDialog.dismiss();
			switch(result.Code) {		        
				case ServerApiResult.OK:
				{
					UpdateLocalUserID(result);
					mUserInfo.saveServerUserInfo(spUserInfo);//寫入 SP
					if(newBikeFlag == 1)
						{new CreateBikeInfoAsync().execute();}
					break;
				}
				default://other error
				{
					// user login
					dialogUserLogIn("Error: "+result.Code+", "+result.Data);
					Toast.makeText(DisplayActivity.this, "QueryUserProfileAsync\n" +
							"result.Code = " + result.Code , 
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
        }
    }
    
    /**
     * Signs the user up with the stored email, password and name, trying at most twice. Only
     * CREATED counts as success: it stores the id, saves the user info and creates the bike record
     * for a new frame number; any other code reopens the sign-up dialog with the error.
     */
    private class SignUpAsync extends AsyncTask<Object, Void, ServerApiResult> {

        @Override
        protected ServerApiResult doInBackground(Object... parameter) {
        	ServerApiResult result = new ServerApiResult();
        	
        	//try 2 times
        	for(int i = 0; i < 2; i++) {
    			try {
    				result = ServerApiAccountManagement.postSignUp(mUserInfo.userEmail, mUserInfo.userPassword, mUserInfo.userName);
    				break;
    			} catch (Exception e) {
    				try {
    					result.Code = ServerApiResult.Exception;
        				e.printStackTrace();
    				} catch (Exception e1) {
    					e1.printStackTrace();
    				}
    			}
    		}
  			MLog.i(TAG, "ServerApiAsync, result.Code = "+result.Code+", result.Data = "+result.Data);
            return result;
        }

        @Override
        protected void onPostExecute(ServerApiResult result) {
        	if(progressDialog!=null&&progressDialog.isShowing()) 
        		progressDialog.dismiss();
			switch(result.Code) {		        
				case ServerApiResult.CREATED:
				{
					UpdateLocalUserID(result);
					mUserInfo.saveServerUserInfo(spUserInfo);//寫入 SP
					if(newBikeFlag == 1)
					{new CreateBikeInfoAsync().execute();}
					break;
				}
				default://other error
				{
					// user signup
					dialogUserSignUp("Error: "+result.Code+", "+result.Data);
					Toast.makeText(DisplayActivity.this, "SignUpAsync\n" +
							"result.Code = " + result.Code , 
							Toast.LENGTH_SHORT).show();
					break;
				}
			}
        }
    }
    
    /**
     * Persists the city name, weather text and icon code to dashboard_data_table; called from
     * onDestroy and read back by getSettingData in initView.
     */
    public void saveSettingData() 
    {        
   	MLog.i(TAG, "saveSettingData");
   	
    spDisplaySetting = getSharedPreferences("dashboard_data_table",0);
    spDisplaySetting.edit()
	.putString("dashboard_data_city", myAccuCity) 
	.putString("dashboard_data_weather", myCityWeather)
	.putString("dashboard_data_weather_icon", myCityWeatherIcon)
	.commit(); 
    }	
    
    public void getSettingData() 
    {      	
      	MLog.i(TAG, "readSettingData");
      	
    	spDisplaySetting = getSharedPreferences("dashboard_data_table",0);
    	
		// Missing keys give an empty city and weather text and icon "0", which weatherShow draws
		// with the fallback icon.
		myAccuCity = spDisplaySetting.getString("dashboard_data_city", "");
		myCityWeather = spDisplaySetting.getString("dashboard_data_weather", "");
		myCityWeatherIcon = spDisplaySetting.getString("dashboard_data_weather_icon", "0");
    } 
    
    /**
     * Sets each of the five bars from the charge value. L2 to L5 use thresholds 20, 40, 60 and 80,
     * taking progress 0 at or above them and 20 below; L1 is 0 above 3, and at 3 or below follows
     * alarmFlash, alternating on each update. Example: 45 sets L1 to L3 to 0 and L4 and L5 to 20.
     */
    public void setBatteryBar(int batrsoc) {
        if(batrsoc > 3) { 
        	rsocPgBarL1.setProgress(0);
     	} else if(alarmFlash){  
        	rsocPgBarL1.setProgress(0);
     	} else {
     		rsocPgBarL1.setProgress(20);
     	}
		if(batrsoc >= 20) {
			rsocPgBarL2.setProgress(0);
    	} else {
    		rsocPgBarL2.setProgress(20);
    	}
		if(batrsoc >= 40) {
			rsocPgBarL3.setProgress(0);
    	} else {
    		rsocPgBarL3.setProgress(20);
    	}
		if(batrsoc >= 60) {
			rsocPgBarL4.setProgress(0);
    	} else {
    		rsocPgBarL4.setProgress(20);
    	}
		if(batrsoc >= 80) {
			rsocPgBarL5.setProgress(0);
    	} else {
    		rsocPgBarL5.setProgress(20);
    	}
    } 
    
    // ----- weather ----- 
    private Runnable weatherShowRunnable = new Runnable() {
        @Override
        public void run() {
        	// Redraws from the stored fields every 5 s, so results from the weather thread appear
        	// within that time.
        	weatherShow();
        	weatherHandler.postDelayed(this,5000);
        }
    }; 
    
    // maps the AccuWeather icon number to a drawable
    public void weatherShow() {   	
		// Parses the stored icon code; the city label is redrawn from myAccuCity on every call.
		int weatherIconNum = Integer.valueOf(myCityWeatherIcon);
		cityTv.setText(myAccuCity);
		if( weatherIconNum >= 1 && weatherIconNum <= 5)
		{
			weatherIb.setImageResource(R.drawable.weather_a);
		}
		else if( weatherIconNum >= 6 && weatherIconNum <= 11)
		{
			weatherIb.setImageResource(R.drawable.weather_b);
		}
		else if( weatherIconNum == 12 || weatherIconNum == 18)
		{
			weatherIb.setImageResource(R.drawable.weather_c);
		}
		else if( weatherIconNum == 13 ||weatherIconNum == 14)
		{
			weatherIb.setImageResource(R.drawable.weather_d);
		}
		else if ( weatherIconNum == 15)
		{
			weatherIb.setImageResource(R.drawable.weather_e);
		}
		else if (weatherIconNum == 16 ||weatherIconNum == 17)
		{
			weatherIb.setImageResource(R.drawable.weather_f);
		}
		else if (weatherIconNum == 19 ||weatherIconNum == 22 ||weatherIconNum == 25 ||weatherIconNum == 29)
		{
			weatherIb.setImageResource(R.drawable.weather_g);
		}
		else if (weatherIconNum == 20 ||weatherIconNum == 21 ||weatherIconNum == 23)
		{
			weatherIb.setImageResource(R.drawable.weather_h);
		}
		else if (weatherIconNum == 24)
		{
			weatherIb.setImageResource(R.drawable.weather_i);
		}
		else if (weatherIconNum == 30)
		{
			weatherIb.setImageResource(R.drawable.weather_j);
		}
		else if (weatherIconNum == 31)
		{
			weatherIb.setImageResource(R.drawable.weather_k);
		}
		else if (weatherIconNum == 32)
		{
			weatherIb.setImageResource(R.drawable.weather_l);
		}
		else if ( weatherIconNum == 33 ||weatherIconNum == 34)
		{
			weatherIb.setImageResource(R.drawable.weather_m);
		}
		else if (weatherIconNum >= 34 && weatherIconNum <= 38)
		{
			weatherIb.setImageResource(R.drawable.weather_n);
		}
		else if (weatherIconNum == 39 ||weatherIconNum == 40)
		{
			weatherIb.setImageResource(R.drawable.weather_o);
		}
		else if (weatherIconNum == 41 ||weatherIconNum == 42)
		{
			weatherIb.setImageResource(R.drawable.weather_p);
		}
		else if (weatherIconNum == 43 ||weatherIconNum == 44)
		{
			weatherIb.setImageResource(R.drawable.weather_q);
		}
		else if (weatherIconNum == 26)
		{
			weatherIb.setImageResource(R.drawable.weather_r);
		}
		else if (weatherIconNum == 999)
		{
			weatherIb.setImageResource(R.drawable.weather_noconnection);
		}
		else
		{
			weatherIb.setImageResource(R.drawable.weather_a);
		}
    }
	// ----- weather -----   
	// ----- gps -----
    private String bestProvider;
    
	// 初始化
    private void initLocationProvider() 
    {
    	// Picks the best enabled fine-accuracy provider, then seeds mLat and mLng from the last
    	// GPS fix, else from a network fix, else from the default coordinates, before registering
    	// the status listener and updates every 2 s or 5 m.
    	mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);	// 获取LocationManager
     	Criteria criteria = new Criteria();
     	criteria.setAccuracy(Criteria.ACCURACY_FINE);

    	bestProvider = mLocationManager.getBestProvider(criteria, true);   
     	if (mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null)	// GPS
    	{
    		mLocation = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);	
    		mLat = mLocation.getLatitude(); 
    		mLng = mLocation.getLongitude();
    	} 
     	else if (mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) != null)	// NETWORK
    	{
         	// Polls the best provider's last fix; after 1000 tries it takes the network fix, which
         	// the enclosing check found non-null.
         	short i = 0; 
         	while (mLocation == null)
         	{
             	mLocation = mLocationManager.getLastKnownLocation(bestProvider); 
         		if (i==1000)
             	{ 
             		mLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                 	break;
             	}
             	i++;
             }
         	mLat = mLocation.getLatitude();
         	mLng = mLocation.getLongitude();
         }
     	else
     	{
         	// default position
        	mLat = 25.0402555;
    		mLng = 121.512377;
     	}
     	mLocationManager.addGpsStatusListener(gpsListener);
    	mLocationManager.requestLocationUpdates(bestProvider, 2000, 5, mLocationListener);
    }

	// 获取定位地点的名字
    public void getAddress() 
    {
    	// Reverse-geocodes the current coordinates twice, once in the device locale for the
    	// displayed name and once in English for the weather query, then fetches weather on a new
    	// thread. An empty result list throws IndexOutOfBoundsException, which like an IOException
    	// sets icon 999 and an error text instead.
    	double[] tempGPS = new double[]{mLat, mLng};
    	try{
			Locale locale = getResources().getConfiguration().locale; // 系统語言
	    	Geocoder mGeocoder_locale = new Geocoder(this, locale);	// 實例化一个Geocoder
			myAccuCity = mGeocoder_locale.getFromLocation(tempGPS[0], tempGPS[1], 1).get(0).getAdminArea();
			
			Geocoder mGeocoder = new Geocoder(this, Locale.ENGLISH);	// 實例化一个Geocoder 
    		accuCity = mGeocoder.getFromLocation(tempGPS[0], tempGPS[1], 1).get(0).getAdminArea();		
    		// 启动线程
    		new Thread(weatherRunnable).start();
    	}
    	catch(IOException | IndexOutOfBoundsException e)
    	{ 
   			myCityWeatherIcon = "999";
    		myCityWeather = "Please Open GPS & Network !";
    	}
    }

	// 启动线程
    private Runnable weatherRunnable = new Runnable() 
    {
	    @Override
	    public void run() 
	    {  
    		// Runs off the main thread: it looks up the area's location key, then the current
    		// conditions for that key, reading each response whole and parsing it as a JSON array.
    		// When several entries come back, the last one wins. If the first request fails,
    		// myCityKey keeps its previous value for the second request.
    		HttpClient client = new DefaultHttpClient();
    		/*----- City Key -----*/
    		accuCity = accuCity.replace(" ", "%20");
    		urlJSONLocation = "http://apidev.accuweather.com/locations/v1/search?q="+
    				accuCity+"&apikey="+accuApiKey;	
    			
			HttpGet getCityKey = new HttpGet(urlJSONLocation);
			try 
			{
				HttpResponse response = client.execute(getCityKey);
				BufferedReader br = new BufferedReader(
				new InputStreamReader(response.getEntity().getContent()));	// 实例化输入流，并获取网页代码   
				String s = "";
				String temp = "";
				while((s = br.readLine()) != null)  
				{  
					temp = temp + s +"\n";	
				}
				JSONArray jsonArray = new JSONArray(temp);
				for(int i = 0; i < jsonArray.length(); i++) 
				{
					JSONObject jsonObject = jsonArray.getJSONObject(i);		 
					myCityKey = jsonObject.getString("Key");
				}
	        }
			catch (Exception e) 
			{
                e.printStackTrace();          
	       	}
	/*------ City Weather  -----*/   
            urlJSONWeather = "http://apidev.accuweather.com/currentconditions/v1/"+
            		myCityKey+".json?language=en&apikey="+accuApiKey;				
			HttpGet getWeather = new HttpGet(urlJSONWeather);
			try 
			{
				HttpResponse response1 = client.execute(getWeather);
				BufferedReader br1 = new BufferedReader(
				new InputStreamReader(response1.getEntity().getContent()));	// 实例化输入流，并获取网页代码   
				String s1 = "";
				String temp1 = "";
				while((s1 = br1.readLine()) != null)  
				{  
					temp1 = temp1 + s1 +"\n";	
				}
				JSONArray jsonArray1 = new JSONArray(temp1);
				for(int i = 0; i < jsonArray1.length(); i++) 
				{
					JSONObject jsonObject1 = jsonArray1.getJSONObject(i);		 
					myCityWeather = jsonObject1.getString("WeatherText");
					myCityWeatherIcon = jsonObject1.getString("WeatherIcon");
				}
            }
			catch (Exception e) 
			{
   		    	e.printStackTrace(); 	   		    	
			}
			// Closes the client's connections after both requests, whether they succeeded or not.
			client.getConnectionManager().shutdown();
        }
    };

	// 位置改变时更新经纬度
    private void updateWithNewLocation(Location location) 
    {
		// Null locations are ignored, so the last coordinates stay in place.
		if (location != null)
		{
			mLat = location.getLatitude(); 
			mLng = location.getLongitude();
		}
    }
    
    /**
     * Logs GPS engine events and shows a toast on the first fix; it changes no state.
     */
    GpsStatus.Listener gpsListener = new GpsStatus.Listener() {
        public void onGpsStatusChanged(int event) {
    		switch (event) {

			case GpsStatus.GPS_EVENT_STARTED:  
                MLog.d(TAG, "GPS_EVENT_STARTED");   
                break;   
                
			case GpsStatus.GPS_EVENT_STOPPED:  
                MLog.d(TAG, "GPS_EVENT_STOPPED");   
				break; 

			case GpsStatus.GPS_EVENT_FIRST_FIX:  
                MLog.d(TAG,"GPS_EVENT_FIRST_FIX");   
                Toast.makeText(DisplayActivity.this, "GPS_EVENT_FIRST_FIX", 
	 				Toast.LENGTH_SHORT).show();
                break;   

			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:  
                MLog.d(TAG,"GPS_EVENT_SATELLITE_STATUS");   
                break; 
                
			default:
                break;
            }
        }
    };

	// 当GPS定位信息发生改变时，更新位置
    LocationListener mLocationListener = new LocationListener() {

    	@Override 
    	public void onLocationChanged(Location location) {
    		// Each update replaces mLat and mLng, which the next gpsRunnable run geocodes and the
    		// next server upload sends.
    		updateWithNewLocation(location);
    	}
    	
    	@Override
    	public void onProviderDisabled(String provider) 
    	{
    	}
    	
    	@Override
    	public void onProviderEnabled(String provider) 
    	{
    		// Only the gps and network providers produce a toast when enabled.
    		if(provider.equals("gps")){
    			Toast.makeText(DisplayActivity.this, 
    					"onProviderEnabled : " + provider, 
    					Toast.LENGTH_SHORT).show();
    		}
    		
    		if(provider.equals("network")){
    			Toast.makeText(DisplayActivity.this, 
    					"onProviderEnabled : " + provider, 
    					Toast.LENGTH_SHORT).show();
    		}
    	}
    	
    	@Override
    	public void onStatusChanged(String provider, int status, Bundle extras) 
    	{
    		// Provider status changes are only logged.
    		switch (status) {
    		
			case LocationProvider.OUT_OF_SERVICE:
				MLog.v(TAG, "Status Changed: Out of Service");
				break;
				
			case LocationProvider.TEMPORARILY_UNAVAILABLE:
				MLog.v(TAG, "Status Changed: Temporarily Unavailable");
				break;
				
			case LocationProvider.AVAILABLE:
				MLog.v(TAG, "Status Changed: Available");
				break;
				
			default:
				break;
			}	
    	}
    };	
    
    //----message----    
    private Runnable messageRunnable = new Runnable() {
        @Override
        public void run() {
        	messageShow();
        	messageHandler.postDelayed(this,30000);
        }
    };     
    /**
     * Shows a long toast near the top of the screen, 150 px below the top edge.
     */
    public void messageShow() {    	
    	Toast toast = Toast.makeText(this, "Hello, Alex! \nYou have been reached 50km!", Toast.LENGTH_LONG);
    	toast.setGravity(Gravity.TOP|Gravity.CENTER_HORIZONTAL, 0, 150); //設置吐司顯示的位置
    	toast.show();
    }
    //----message----	
}
