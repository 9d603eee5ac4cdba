/*
 * Runs a bike screen with a navigation drawer and three fragment tabs; on opening it pulls a fixed
 * series of readings from the bike through BleService and then uploads them to the server.
 * initView sets the step counter to 1 and posts mBikeInfoRunnable, which re-posts itself every 200
 * ms and calls bikeInfoSchedule to send the request for the current step. mReceiver stores each
 * response in mBikeInfoData and moves the counter to the next step. A step with no reply is
 * skipped after ten ticks; step 15 starts the UpdateBikeInfoAsync upload, and any later step stops
 * the ticks and dismisses the progress dialog. onStart registers the receiver and switches the
 * display to slave mode, while onPause and onBackPressed switch it back to master.
 */
package com.jallera.bluechen.rhino_app;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.jallera.bluechen.rhino_app.ServerComm.BikeInfoData;
import com.jallera.bluechen.rhino_app.ServerComm.ServerApiBikeManagement;
import com.jallera.bluechen.rhino_app.ServerComm.ServerApiResult;
import com.jallera.bluechen.rhino_app.ServerComm.UserInfo;
import com.jallera.bluechen.rhino_app.fragment.EnergyFragment;
import com.jallera.bluechen.rhino_app.fragment.RidingFragment;
import com.jallera.bluechen.rhino_app.fragment.SystemFragment;
import com.jallera.bluechen.rhino_app.logic.BleService;
import com.jallera.bluechen.rhino_app.util.Constants;
import com.jallera.bluechen.rhino_app.util.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The handler ticks and mReceiver share bikeInfoCnt_ and syncCnt_. Both run on the main thread,
 * because the Handler is built there and the receiver is registered without its own handler, so
 * neither counter is touched by two threads at once.
 */
public class BikeActivity extends FragmentActivity {

	private final String TAG = "_BikeActivity" ;

	/**
	 * Drawer panel opened by openLeftMenu; each of the five menu entries closes it through
	 * drawerLayout, its parent.
	 */
	RelativeLayout	leftRL;
	DrawerLayout	drawerLayout;
	private ListView bikeDrawerMenuLv;
	private SimpleAdapter menuSimpleAdapter;
	/**
	 * Icons for the drawer entries, paired by index with mFunctionName. initMenu loops over
	 * mFunctionName.length and indexes this array as well, so both arrays must keep the same
	 * length or the loop throws ArrayIndexOutOfBoundsException.
	 */
	private static final int[] mfFunctionIcon = {
		R.drawable.drawer_menu_01, R.drawable.drawer_menu_02,
		R.drawable.drawer_menu_03, R.drawable.drawer_menu_04,
		R.drawable.drawer_menu_05};

	/**
	 * Label string ids in drawer order; the length of this array decides how many rows initMenu
	 * builds and which position maps to which click branch.
	 */
	private static final int[] mFunctionName = {
		R.string.menu_function_01, R.string.menu_function_02,
		R.string.menu_function_03, R.string.menu_function_04,
		R.string.menu_function_05, };

	/**
	 * Set up in initView; the tab listener, the tab-id broadcast and setCurrentTabId all switch
	 * tabs through it by tag.
	 */
	private FragmentTabHost tabHost;

	/**
	 * Created on the main thread as the activity is built, so mBikeInfoRunnable also runs on that
	 * thread.
	 */
	private Handler bikeInfoHandler_ = new Handler();
	/**
	 * Current step of the bike-info sequence. Steps 1 to 14 send a BleService request, 15 starts
	 * the upload, and 16 or above stops polling. initView sets it to 1, and mReceiver or the
	 * timeout in bikeInfoSchedule moves it forward.
	 */
	private int bikeInfoCnt_ = 0;
	/**
	 * Ticks since the current step began or since its last response. mReceiver resets it to 0, and
	 * bikeInfoSchedule skips the step once it reaches 10.
	 */
	private int syncCnt_ = 0;

	/**
	 * Spinner shown from initView until the sequence ends or onStop runs.
	 */
	private ProgressDialog progressDialog_;
	private Vibrator myVibrator;
	/**
	 * Vibration length in milliseconds, used by backToMainActivity.
	 */
	private int myVibratorTime_ = 100;

	/**
	 * Opened in initView on the server_user_table preferences and read into mUserInfo.
	 */
	public SharedPreferences spUserInfo;

	/**
	 * Filled one field at a time by mReceiver, read by the getters, and sent as a whole by
	 * UpdateBikeInfoAsync.
	 */
	BikeInfoData	mBikeInfoData = new BikeInfoData();
	/**
	 * Credentials and ids loaded in initView and passed to the server upload.
	 */
	UserInfo		mUserInfo = new UserInfo();

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bike);

		MLog.i(TAG, "onCreate");

		// init left navigation drawer menu
		initMenu();
		// Builds the tabs and also starts the bike-info polling and the progress dialog; the first
		// poll runs one second later.
		initView();

	}

	/**
	 * Rows for the drawer adapter, one map per entry keyed by icon and function. initMenu appends
	 * to this list, so calling it a second time would add the five rows again.
	 */
	private List<Map<String, Object>> functionList = new ArrayList<Map<String, Object>>();
	private final String icon = "icon";
	private final String function = "function";
	/**
	 * Looks up the drawer views, fills functionList and binds it to the list. It must run before
	 * openLeftMenu, which uses drawerLayout and leftRL.
	 */
	public void initMenu() {
		leftRL = (RelativeLayout) findViewById(R.id.bikeDrawerMenu);
		drawerLayout = (DrawerLayout) findViewById(R.id.bikeDrawerLayout);

		// Each row holds the icon resource id and the resolved label string, which SimpleAdapter
		// places into drawerMenuIv and drawerMenuTv.
		for (int i = 0; i < mFunctionName.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put(icon, mfFunctionIcon[i]);
			item.put(function, getResources().getString(mFunctionName[i]));
			functionList.add(item);
		}

		bikeDrawerMenuLv = (ListView) findViewById(R.id.bikeDrawerMenuLv);

		menuSimpleAdapter = new SimpleAdapter(this, functionList,
				R.layout.list_item_drawer_menu, new String[] { icon, function },
				new int[] { R.id.drawerMenuIv, R.id.drawerMenuTv });

		bikeDrawerMenuLv.setAdapter(menuSimpleAdapter);

		bikeDrawerMenuLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Only clicks on the drawer list navigate, and each position follows the order of
				// mFunctionName.
				if (parent.getId() == bikeDrawerMenuLv.getId()) {
					// Entries 0, 1, 3 and 4 close the drawer and open another activity with the
					// push-left animation; entry 2 only closes the drawer and leaves the user on
					// this screen.
					if (position == 0) {
						drawerLayout.closeDrawer(leftRL);
						Intent intent = new Intent(BikeActivity.this, DisplayActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					} else if (position == 1) {
						drawerLayout.closeDrawer(leftRL);
						Intent intent = new Intent(BikeActivity.this, MapsActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					} else if (position == 2) {
						drawerLayout.closeDrawer(leftRL);
					} else if (position == 3) {
						drawerLayout.closeDrawer(leftRL);
						Intent intent = new Intent(BikeActivity.this, SettingActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					} else if (position == 4) {
						drawerLayout.closeDrawer(leftRL);
						Intent intent = new Intent(BikeActivity.this, AboutActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
					}
				}
			}
		});
	}

	/**
	 * Takes a View so it can serve as a click handler; the view itself is ignored.
	 */
	public void openLeftMenu(View view) {
		drawerLayout.openDrawer(leftRL);
	}

	@Override
	protected void onStart() {
		super.onStart();
		MLog.i(TAG, "onStart");
		// Registered in every onStart and unregistered in onStop, so the two calls must stay
		// paired. The filter holds one response action per BLE step plus the tab-switch action.
		IntentFilter intentFilter = new IntentFilter();
		// 註冊廣播接收者狀態更改時的意圖
		intentFilter.addAction("action.response.get.framenumber");
		intentFilter.addAction("action.response.get.display.version");
		intentFilter.addAction("action.response.get.driver.version");
		intentFilter.addAction("action.response.get.battery.version");
		intentFilter.addAction("action.response.get.display.sport");
		intentFilter.addAction("action.response.get.display.tour");
		intentFilter.addAction("action.response.get.display.eco");
		intentFilter.addAction("action.response.get.display.auto");
		intentFilter.addAction("action.response.get.fac.display.sport");
		intentFilter.addAction("action.response.get.fac.display.tour");
		intentFilter.addAction("action.response.get.fac.display.eco");
		intentFilter.addAction("action.response.get.fac.display.auto");
		intentFilter.addAction("action.response.get.battery.rec");
		intentFilter.addAction("action.response.get.battery.cap");
		intentFilter.addAction("action.bike.profile.tabid");
		BikeActivity.this.registerReceiver(mReceiver, intentFilter);
		// Asks BleService to put the display into slave mode while this screen is shown; onPause
		// and onBackPressed send the matching master request.
		setDispToSlave ();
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
		// Returns the display to master mode whenever the screen loses focus, not only when it
		// closes.
		setDispToMaster();
	}

	@Override
	protected void onStop() {
		super.onStop();
		MLog.i(TAG, "onStop");
		// Stops the polling so no request goes out after the screen is hidden; removing callbacks
		// is harmless if the sequence has already ended.
		bikeInfoHandler_.removeCallbacks(mBikeInfoRunnable);
		// Pairs with the register call in onStart; unregistering a receiver that is not registered
		// throws IllegalArgumentException.
		unregisterReceiver(mReceiver);
		if (progressDialog_ != null && progressDialog_.isShowing()) {
			progressDialog_.dismiss();
		}
		// Finishing here means the activity does not survive being hidden, even when a drawer
		// entry opens another screen. Coming back creates a new instance, whose onCreate runs the
		// whole sync again.
		finish();
	}

	@Override
	public void onBackPressed() {
		// Sent before super.onBackPressed so the master request goes out while the activity is
		// still running; onPause then sends it a second time.
		setDispToMaster();
		super.onBackPressed();
		// Replaces the exit animation with a slide to the right.
		this.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
		MLog.i(TAG, "onBackPressed");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		MLog.i(TAG, "onDestroy");
    }

	/**
	 * =========================================================
	 * View
	 * =========================================================
	 */
	private void initView () {
		tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		// realtabcontent is the container the fragments are placed in. The tags System, Riding and
		// Energy are the ids that setCurrentTabByTag and the tab-id broadcast must use.
		tabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		tabHost.addTab(tabHost.newTabSpec("System").setIndicator( getResources().getString(R.string.bike_system)), SystemFragment.class,null);
		tabHost.addTab(tabHost.newTabSpec("Riding").setIndicator( getResources().getString(R.string.bike_riding)), RidingFragment.class,null);
		tabHost.addTab(tabHost.newTabSpec("Energy").setIndicator( getResources().getString(R.string.bike_energy)), EnergyFragment.class,null);

		updateTab(tabHost);
		tabHost.setOnTabChangedListener(new OnTabChangedListener());

		// BLE task
		bikeInfoCnt_ = 1;
		// The first tick comes after one second, then one every 200 ms as the runnable re-posts
		// itself.
		bikeInfoHandler_.postDelayed(mBikeInfoRunnable, 1000);

		progressDialog_ = new ProgressDialog(this);
		progressDialog_.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog_.setMessage(getResources().getString(R.string.sync_setting_hint));
		// Only touches outside the dialog are ignored; the back key can still cancel it, and
		// cancelling does not stop the polling.
		progressDialog_.setCanceledOnTouchOutside(false);
		progressDialog_.show();

		myVibrator = (Vibrator)getApplication().getSystemService(Context.VIBRATOR_SERVICE);

		spUserInfo = getSharedPreferences("server_user_table", MODE_PRIVATE);
		// Loads the stored credentials that UpdateBikeInfoAsync sends at step 15, well after this
		// call.
		mUserInfo.getServerUserInfo(spUserInfo);
	}

	/**
	 * Handles user tab taps by selecting the tab again by its tag and then restyling the titles.
	 */
	class OnTabChangedListener implements TabHost.OnTabChangeListener {
        @Override
        public void onTabChanged(String tabId) {
        	tabHost.setCurrentTabByTag(tabId);
        	updateTab(tabHost);
        }
    }

	/**
	 * Walks every tab indicator and finds its label by android.R.id.title, the id the default
	 * indicator layout gives a string label.
	 */
	private void updateTab(TabHost tabHost) {
		for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
			TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
			if (tabHost.getCurrentTab() == i) {
				tv.setTextColor(this.getResources().getColor(R.color.color_hyena));

			} else {
				tv.setTextColor(this.getResources().getColor(R.color.color_hyena));
			}
		}
	}

	/**
	 * =========================================================
	 * BLE service
	 * =========================================================
	 */
	private void bikeInfoSchedule() {

		MLog.i(TAG, "bikeInfoRunnable_ = " + bikeInfoCnt_ + ", syncCnt_ = " + syncCnt_);

		// move on to the next request after 10 ticks without a response
		syncCnt_++;
		// Worked trace: with no reply to step 1, ticks 1 to 9 each resend the frame-number
		// request. On tick 10 the counter reaches 10, resets to 0, and step 2 is sent in the same
		// call, so an unanswered step costs about two seconds.
		if (syncCnt_ >= 10) {
			syncCnt_ = 0;
			bikeInfoCnt_++;
		}

		// Steps 1 to 14 resend their request on every tick until a reply or the timeout moves the
		// step on. The request_action extra picks the query BleService runs, and mReceiver waits
		// for the matching action.response broadcast.
		if (bikeInfoCnt_ == 1) {
			Intent intent = new Intent(BikeActivity.this, BleService.class);
			intent.putExtra("request_action", "action.request.get.framenumber");
			startService(intent);

		} else if (bikeInfoCnt_ == 2) {
			Intent intent = new Intent(BikeActivity.this, BleService.class);
			intent.putExtra("request_action", "action.request.get.display.version");
			startService(intent);

		} else if (bikeInfoCnt_ == 3) {
			Intent intent = new Intent(BikeActivity.this, BleService.class);
			intent.putExtra("request_action", "action.request.get.driver.version");
			startService(intent);

		} else if (bikeInfoCnt_ == 4) {
			Intent intent = new Intent(BikeActivity.this, BleService.class);
			intent.putExtra("request_action", "action.request.get.battery.version");
			startService(intent);

		} else if (bikeInfoCnt_ == 5) {
			Intent intent = new Intent(BikeActivity.this, BleService.class);
			intent.putExtra("request_action", "action.request.get.display.sport");
			startService(intent);

		} else if (bikeInfoCnt_ == 6) {
			Intent intent = new Intent(BikeActivity.this, BleService.class);
			intent.putExtra("request_action", "action.request.get.display.tour");
			startService(intent);

		} else if (bikeInfoCnt_ == 7) {
			Intent intent = new Intent(BikeActivity.this, BleService.class);
			intent.putExtra("request_action", "action.request.get.display.eco");
			startService(intent);

		} else if (bikeInfoCnt_ == 8) {
			Intent intent = new Intent(BikeActivity.this, BleService.class);
			intent.putExtra("request_action", "action.request.get.display.auto");
			startService(intent);

		} else if (bikeInfoCnt_ == 9) {
			Intent intent = new Intent(BikeActivity.this, BleService.class);
			intent.putExtra("request_action", "action.request.get.fac.display.sport");
			startService(intent);

		} else if (bikeInfoCnt_ == 10) {
			Intent intent = new Intent(BikeActivity.this, BleService.class);
			intent.putExtra("request_action", "action.request.get.fac.display.tour");
			startService(intent);

		} else if (bikeInfoCnt_ == 11) {
			Intent intent = new Intent(BikeActivity.this, BleService.class);
			intent.putExtra("request_action", "action.request.get.fac.display.eco");
			startService(intent);

		} else if (bikeInfoCnt_ == 12) {
			Intent intent = new Intent(BikeActivity.this, BleService.class);
			intent.putExtra("request_action", "action.request.get.fac.display.auto");
			startService(intent);

		} else if (bikeInfoCnt_ == 13) {
			Intent intent = new Intent(BikeActivity.this, BleService.class);
			intent.putExtra("request_action", "action.request.get.battery.rec");
			startService(intent);

		} else if (bikeInfoCnt_ == 14) {
			Intent intent = new Intent(BikeActivity.this, BleService.class);
			intent.putExtra("request_action", "action.request.get.battery.cap");
			startService(intent);

		} else if (bikeInfoCnt_ == 15) {
			// Step 15 starts the upload once and jumps to 16 at once, so the next tick does not
			// start a second upload.
			pushBikeInfoData();
			bikeInfoCnt_ = 16;

		} else {
			// Any step past 15 ends the sequence. This works because run() re-posts before calling
			// here, so this removal cancels that fresh post and no further tick follows.
			bikeInfoHandler_.removeCallbacks(mBikeInfoRunnable);
			if (null != progressDialog_) {
				if (progressDialog_.isShowing()) {
					progressDialog_.dismiss();
				}
			}
		}
	}

	private Runnable mBikeInfoRunnable = new Runnable() {
		@Override
		public void run() {
			// Posting before bikeInfoSchedule is what lets its removeCallbacks cancel the next
			// tick. With the two lines swapped, the removal would find nothing pending and the new
			// post would keep the ticks going forever.
			bikeInfoHandler_.postDelayed(this, 200);
			bikeInfoSchedule();
		}
	};

	/**
	 * =========================================================
	 * Broadcast
	 * =========================================================
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// Each response branch stores its extras, sets the step to the one after its own
			// whatever step is current, and resets syncCnt_, so the next tick sends the following
			// request. A missing int extra reads as 0 and a missing string extra as null.
			String action = intent.getAction();
			MLog.i("_BikeActivityaction", action);
			if ("action.response.get.framenumber".equals(action)) {
				mBikeInfoData.frameNumber = intent.getStringExtra("frame_number");
				// next
				bikeInfoCnt_ = 2;
				syncCnt_ = 0;
			} else if ("action.response.get.display.version".equals(action)) {
				mBikeInfoData.dispHwVer = intent.getStringExtra("disp_hw_ver");
				mBikeInfoData.dispSwVer = intent.getStringExtra("disp_sw_ver");
				// next
				bikeInfoCnt_ = 3;
				syncCnt_ = 0;
			} else if ("action.response.get.driver.version".equals(action)) {
				mBikeInfoData.drvHwVer = intent.getStringExtra("drv_hw_ver");
				mBikeInfoData.drvSwVer = intent.getStringExtra("drv_sw_ver");
				// next
				bikeInfoCnt_ = 4;
				syncCnt_ = 0;
			} else if ("action.response.get.battery.version".equals(action)) {
				mBikeInfoData.batHwVer = intent.getStringExtra("bat_hw_ver");
				mBikeInfoData.batSwVer = intent.getStringExtra("bat_sw_ver");
				// next
				bikeInfoCnt_ = 5;
				syncCnt_ = 0;
			} else if ("action.response.get.display.sport".equals(action)) {
				// The trip values for this mode go into slot 8 of each trip array; the tour, eco
				// and auto branches use slots 5, 1 and 9. The fac branches below fill the same
				// slots of the non-trip arrays.
				mBikeInfoData.tripSportDist = intent.getStringExtra("disp_sport_dist_str");
				mBikeInfoData.tripSportTime = intent.getStringExtra("disp_sport_time_str");
				mBikeInfoData.tripSportAvgSpd = intent.getStringExtra("disp_sport_avg_spd_str");
				mBikeInfoData.tripOdo[8] = intent.getIntExtra("disp_sport_dist", 0);
				mBikeInfoData.tripOdoTime[8] = intent.getIntExtra("disp_sport_time", 0);
				mBikeInfoData.tripAvgBattCurrent[8] = intent.getIntExtra("disp_sport_acur", 0);
				mBikeInfoData.tripMaxSpeed[8] = intent.getIntExtra("disp_sport_hspd", 0);
				mBikeInfoData.tripAvgSpeed[8] = intent.getIntExtra("disp_sport_aspd", 0);
				mBikeInfoData.tripMaxRpm[8] = intent.getIntExtra("disp_sport_hrpm", 0);
				mBikeInfoData.tripAvgRpm[8] = intent.getIntExtra("disp_sport_arpm", 0);
				mBikeInfoData.tripMaxPedalTorque[8] = intent.getIntExtra("disp_sport_htor", 0);
				mBikeInfoData.tripAvgPedalTorque[8] = intent.getIntExtra("disp_sport_ator", 0);
				// next
				bikeInfoCnt_ = 6;
				syncCnt_ = 0;
			} else if ("action.response.get.display.tour".equals(action)) {
				mBikeInfoData.tripTourDist = intent.getStringExtra("disp_tour_dist_str");
				mBikeInfoData.tripTourTime = intent.getStringExtra("disp_tour_time_str");
				mBikeInfoData.tripTourAvgSpd = intent.getStringExtra("disp_tour_avg_spd_str");
				mBikeInfoData.tripOdo[5] = intent.getIntExtra("disp_tour_dist", 0);
				mBikeInfoData.tripOdoTime[5] = intent.getIntExtra("disp_tour_time", 0);
				mBikeInfoData.tripAvgBattCurrent[5] = intent.getIntExtra("disp_tour_acur", 0);
				mBikeInfoData.tripMaxSpeed[5] = intent.getIntExtra("disp_tour_hspd", 0);
				mBikeInfoData.tripAvgSpeed[5] = intent.getIntExtra("disp_tour_aspd", 0);
				mBikeInfoData.tripMaxRpm[5] = intent.getIntExtra("disp_tour_hrpm", 0);
				mBikeInfoData.tripAvgRpm[5] = intent.getIntExtra("disp_tour_arpm", 0);
				mBikeInfoData.tripMaxPedalTorque[5] = intent.getIntExtra("disp_tour_htor", 0);
				mBikeInfoData.tripAvgPedalTorque[5] = intent.getIntExtra("disp_tour_ator", 0);
				// next
				bikeInfoCnt_ = 7;
				syncCnt_ = 0;
			} else if ("action.response.get.display.eco".equals(action)) {
				mBikeInfoData.tripEcoDist = intent.getStringExtra("disp_eco_dist_str");
				mBikeInfoData.tripEcoTime = intent.getStringExtra("disp_eco_time_str");
				mBikeInfoData.tripEcoAvgSpd = intent.getStringExtra("disp_eco_avg_spd_str");
				mBikeInfoData.tripOdo[1] = intent.getIntExtra("disp_eco_dist", 0);
				mBikeInfoData.tripOdoTime[1] = intent.getIntExtra("disp_eco_time", 0);
				mBikeInfoData.tripAvgBattCurrent[1] = intent.getIntExtra("disp_eco_acur", 0);
				mBikeInfoData.tripMaxSpeed[1] = intent.getIntExtra("disp_eco_hspd", 0);
				mBikeInfoData.tripAvgSpeed[1] = intent.getIntExtra("disp_eco_aspd", 0);
				mBikeInfoData.tripMaxRpm[1] = intent.getIntExtra("disp_eco_hrpm", 0);
				mBikeInfoData.tripAvgRpm[1] = intent.getIntExtra("disp_eco_arpm", 0);
				mBikeInfoData.tripMaxPedalTorque[1] = intent.getIntExtra("disp_eco_htor", 0);
				mBikeInfoData.tripAvgPedalTorque[1] = intent.getIntExtra("disp_eco_ator", 0);
				// next
				bikeInfoCnt_ = 8;
				syncCnt_ = 0;
			} else if ("action.response.get.display.auto".equals(action)) {
				mBikeInfoData.tripAutoDist = intent.getStringExtra("disp_auto_dist_str");
				mBikeInfoData.tripAutoTime = intent.getStringExtra("disp_auto_time_str");
				mBikeInfoData.tripAutoAvgSpd = intent.getStringExtra("disp_auto_avg_spd_str");
				mBikeInfoData.tripOdo[9] = intent.getIntExtra("disp_auto_dist", 0);
				mBikeInfoData.tripOdoTime[9] = intent.getIntExtra("disp_auto_time", 0);
				mBikeInfoData.tripAvgBattCurrent[9] = intent.getIntExtra("disp_auto_acur", 0);
				mBikeInfoData.tripMaxSpeed[9] = intent.getIntExtra("disp_auto_hspd", 0);
				mBikeInfoData.tripAvgSpeed[9] = intent.getIntExtra("disp_auto_aspd", 0);
				mBikeInfoData.tripMaxRpm[9] = intent.getIntExtra("disp_auto_hrpm", 0);
				mBikeInfoData.tripAvgRpm[9] = intent.getIntExtra("disp_auto_arpm", 0);
				mBikeInfoData.tripMaxPedalTorque[9] = intent.getIntExtra("disp_auto_htor", 0);
				mBikeInfoData.tripAvgPedalTorque[9] = intent.getIntExtra("disp_auto_ator", 0);
				// next
				bikeInfoCnt_ = 9;
				syncCnt_ = 0;

			} else if ("action.response.get.fac.display.sport".equals(action)) {
				// Reads the same extra keys as the display.sport branch but writes odo, maxSpeed
				// and the other non-trip arrays.
				mBikeInfoData.odo[8] = intent.getIntExtra("disp_sport_dist", 0);
				mBikeInfoData.odoTime[8] = intent.getIntExtra("disp_sport_time", 0);
				mBikeInfoData.avgBattCurrent[8] = intent.getIntExtra("disp_sport_acur", 0);
				mBikeInfoData.maxSpeed[8] = intent.getIntExtra("disp_sport_hspd", 0);
				mBikeInfoData.avgSpeed[8] = intent.getIntExtra("disp_sport_aspd", 0);
				mBikeInfoData.maxRpm[8] = intent.getIntExtra("disp_sport_hrpm", 0);
				mBikeInfoData.avgRpm[8] = intent.getIntExtra("disp_sport_arpm", 0);
				mBikeInfoData.maxPedalTorque[8] = intent.getIntExtra("disp_sport_htor", 0);
				mBikeInfoData.avgPedalTorque[8] = intent.getIntExtra("disp_sport_ator", 0);
				// next
				bikeInfoCnt_ = 10;
				syncCnt_ = 0;
			} else if ("action.response.get.fac.display.tour".equals(action)) {
				mBikeInfoData.odo[5] = intent.getIntExtra("disp_tour_dist", 0);
				mBikeInfoData.odoTime[5] = intent.getIntExtra("disp_tour_time", 0);
				mBikeInfoData.avgBattCurrent[5] = intent.getIntExtra("disp_tour_acur", 0);
				mBikeInfoData.maxSpeed[5] = intent.getIntExtra("disp_tour_hspd", 0);
				mBikeInfoData.avgSpeed[5] = intent.getIntExtra("disp_tour_aspd", 0);
				mBikeInfoData.maxRpm[5] = intent.getIntExtra("disp_tour_hrpm", 0);
				mBikeInfoData.avgRpm[5] = intent.getIntExtra("disp_tour_arpm", 0);
				mBikeInfoData.maxPedalTorque[5] = intent.getIntExtra("disp_tour_htor", 0);
				mBikeInfoData.avgPedalTorque[5] = intent.getIntExtra("disp_tour_ator", 0);
				// next
				bikeInfoCnt_ = 11;
				syncCnt_ = 0;
			} else if ("action.response.get.fac.display.eco".equals(action)) {
				mBikeInfoData.odo[1] = intent.getIntExtra("disp_eco_dist", 0);
				mBikeInfoData.odoTime[1] = intent.getIntExtra("disp_eco_time", 0);
				mBikeInfoData.avgBattCurrent[1] = intent.getIntExtra("disp_eco_acur", 0);
				mBikeInfoData.maxSpeed[1] = intent.getIntExtra("disp_eco_hspd", 0);
				mBikeInfoData.avgSpeed[1] = intent.getIntExtra("disp_eco_aspd", 0);
				mBikeInfoData.maxRpm[1] = intent.getIntExtra("disp_eco_hrpm", 0);
				mBikeInfoData.avgRpm[1] = intent.getIntExtra("disp_eco_arpm", 0);
				mBikeInfoData.maxPedalTorque[1] = intent.getIntExtra("disp_eco_htor", 0);
				mBikeInfoData.avgPedalTorque[1] = intent.getIntExtra("disp_eco_ator", 0);
				// next
				bikeInfoCnt_ = 12;
				syncCnt_ = 0;
			} else if ("action.response.get.fac.display.auto".equals(action)) {
				mBikeInfoData.odo[9] = intent.getIntExtra("disp_auto_dist", 0);
				mBikeInfoData.odoTime[9] = intent.getIntExtra("disp_auto_time", 0);
				mBikeInfoData.avgBattCurrent[9] = intent.getIntExtra("disp_auto_acur", 0);
				mBikeInfoData.maxSpeed[9] = intent.getIntExtra("disp_auto_hspd", 0);
				mBikeInfoData.avgSpeed[9] = intent.getIntExtra("disp_auto_aspd", 0);
				mBikeInfoData.maxRpm[9] = intent.getIntExtra("disp_auto_hrpm", 0);
				mBikeInfoData.avgRpm[9] = intent.getIntExtra("disp_auto_arpm", 0);
				mBikeInfoData.maxPedalTorque[9] = intent.getIntExtra("disp_auto_htor", 0);
				mBikeInfoData.avgPedalTorque[9] = intent.getIntExtra("disp_auto_ator", 0);
				// next
				bikeInfoCnt_ = 13;
				syncCnt_ = 0;

			} else if ("action.response.get.battery.rec".equals(action)) {
				mBikeInfoData.batChgc = intent.getStringExtra("bat_rec_chgc");
				mBikeInfoData.batChgfc = intent.getStringExtra("bat_rec_chgfc");
				// Keeps both the text form and the int form of each count.
				mBikeInfoData.battChargeCount = intent.getIntExtra("bat_rec_chgc_int", 0);
				mBikeInfoData.battChargeFcciCount = intent.getIntExtra("bat_rec_chgfc_int", 0);
				// next
				bikeInfoCnt_ = 14;
				syncCnt_ = 0;
			} else if ("action.response.get.battery.cap".equals(action)) {
				mBikeInfoData.batFccOld = intent.getStringExtra("bat_cap_fcc_old");
				mBikeInfoData.batFcc = intent.getStringExtra("bat_cap_fcc");
				mBikeInfoData.batFcci = intent.getStringExtra("bat_cap_fcci");
				mBikeInfoData.battAfterFullCharge = intent.getIntExtra("bat_cap_fcc_int", 0);
				mBikeInfoData.battAfterInitFullCharge = intent.getIntExtra("bat_cap_fcci_int", 0);
				// next
				bikeInfoCnt_ = 15;
				syncCnt_ = 0;

			} else if ("action.bike.profile.tabid".equals(action)) {
				// Switches tabs from a broadcast; the tag must be System, Riding or Energy, and
				// the step counters are left as they are.
				String tabId = intent.getStringExtra("bike_tab_id");

				tabHost.setCurrentTabByTag(tabId);
				updateTab(tabHost);

			}
	    }
    };

    /**
     * Each getter returns a field as mReceiver last set it. Before its response arrives, the value
     * is whatever BikeInfoData starts with; after a response that lacked the extra, it is null.
     */
    public String getSystemFrameNumber() {
        return mBikeInfoData.frameNumber;
    }
    public String getSystemDispHwVer() {
        return mBikeInfoData.dispHwVer;
    }
    public String getSystemDispSwVer() {
        return mBikeInfoData.dispSwVer;
    }
    public String getSystemDrvHwVer() {
        return mBikeInfoData.drvHwVer;
    }
    public String getSystemDrvSwVer() {
        return mBikeInfoData.drvSwVer;
    }
    public String getSystemBatHwVer() {
        return mBikeInfoData.batHwVer;
    }
    public String getSystemBatSwVer() {
        return mBikeInfoData.batSwVer;
    }
    public String getRidingSportDist() {
        return mBikeInfoData.tripSportDist;
    }
    public String getRidingSportTime() {
        return mBikeInfoData.tripSportTime;
    }
    public String getRidingSportAvgSpd() {
        return mBikeInfoData.tripSportAvgSpd;
    }
    public String getRidingTourDist() {
        return mBikeInfoData.tripTourDist;
    }
    public String getRidingTourTime() {
        return mBikeInfoData.tripTourTime;
    }
    public String getRidingTourAvgSpd() {
        return mBikeInfoData.tripTourAvgSpd;
    }
    public String getRidingEcoDist() {
        return mBikeInfoData.tripEcoDist;
    }
    public String getRidingEcoTime() {
        return mBikeInfoData.tripEcoTime;
    }
    public String getRidingEcoAvgSpd() {
        return mBikeInfoData.tripEcoAvgSpd;
    }
    public String getRidingAutoDist() {
        return mBikeInfoData.tripAutoDist;
    }
    public String getRidingAutoTime() {
        return mBikeInfoData.tripAutoTime;
    }
    public String getRidingAutoAvgSpd() {
        return mBikeInfoData.tripAutoAvgSpd;
    }
    public String getEnergyBatChgc() {
        return mBikeInfoData.batChgc;
    }
    public String getEnergyBatChgfc() {
        return mBikeInfoData.batChgfc;
    }
    /**
     * Reads batFccOld, filled from the bat_cap_fcc_old extra of the battery.cap response.
     */
    public String getEnergyBatFcc() {
        return mBikeInfoData.batFccOld;
    }
    public String getEnergyBatFcci() {
        return mBikeInfoData.batFcci;
    }

    /**
     * =========================================================
     * BikeInfo Interface
     * =========================================================
     */
    public void setCurrentTabId(String strTabId) {
	    // Has the same effect as the tab-id broadcast, for callers that hold the activity.
	    tabHost.setCurrentTabByTag(strTabId);
	    updateTab(tabHost);
    }

    /**
     * =========================================================
     * BLE Interface
     * =========================================================
     */
	public void setDispToMaster () {
		// BleService reads request_action to pick the command and display_mode to pick the target
		// mode; setDispToSlave builds the same intent with the slave values.
		Intent intent = new Intent(BikeActivity.this, BleService.class);
		intent.putExtra("request_action", "action.request.sw.display.matser");
		intent.putExtra("display_mode", Constants.DISP_SET_TO_MASTER);
		MLog.i(TAG, "startService => ACTION_REQUEST_SW_DISP_MASTER");
		startService(intent);
	}

	public void setDispToSlave () {
		Intent intent = new Intent(BikeActivity.this, BleService.class);
		intent.putExtra("request_action", "action.request.sw.display.slave");
		intent.putExtra("display_mode", Constants.DISP_SET_TO_SLAVE);
		MLog.i(TAG, "startService => ACTION_REQUEST_SW_DISP_SLAVE");
		startService(intent);
	}

    public void backToMainActivity(View v) {
        MLog.i(TAG, "backToMainActivity");
        // Gives a short haptic tap, then takes the normal back path, which also sends the master
        // request.
        myVibrator.vibrate(myVibratorTime_);
        onBackPressed();
    }

    /**
     * =========================================================
     * Public function
     * =========================================================
     */
    private ArrayList<MyTouchListener> myTouchListeners = new ArrayList<MyTouchListener>();
    /**
     * Listeners see every touch event that reaches the activity, before the view tree does.
     */
    public interface MyTouchListener {
        public void onTouchEvent(MotionEvent event);
    }
    public void registerMyTouchListener(MyTouchListener listener) {
        // Duplicates are allowed, so a listener added twice is called twice;
        // unRegisterMyTouchListener removes one copy.
        myTouchListeners.add(listener);
    }
    public void unRegisterMyTouchListener(MyTouchListener listener) {
        myTouchListeners.remove(listener);
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Listeners cannot consume the event; the return value comes only from the normal
        // dispatch.
        for (MyTouchListener listener : myTouchListeners) {
            listener.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    public void pushBikeInfoData() {
		// Each call starts a new task; bikeInfoSchedule calls it once, at step 15.
		new UpdateBikeInfoAsync().execute();
    }

	/**
	 * Runs the upload off the main thread and reports the outcome on it; mBikeInfoData and
	 * mUserInfo are read from the worker thread.
	 */
	private class UpdateBikeInfoAsync extends AsyncTask<Object, Void, ServerApiResult> {
		protected ServerApiResult doInBackground(Object... number) {
			MLog.i(TAG, "ServerApiAsync, UpdateBikeInfoAsync");
			int i;
			ServerApiResult result = new ServerApiResult();
			// up to two attempts
			for (i = 0; i < 2; i++) {
				try {
					try {
						// A successful call breaks out at once. An exception marks the result as
						// ServerApiResult.Exception and the loop tries once more, so there are at
						// most two calls and the last outcome is returned.
						result = ServerApiBikeManagement.putUpdateBikeInfoData(mUserInfo.userEmail, mUserInfo.userPassword,mUserInfo.userId, mUserInfo.userBikeId, mBikeInfoData);
						break;
					} catch (Exception e) {
						result.Code = ServerApiResult.Exception;
						e.printStackTrace();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			MLog.i(TAG, "ServerApiAsync, result.Code = " + result.Code + ", result.Data = " + result.Data);
			return result;
		}
		protected void onPostExecute(ServerApiResult result) {
			// OK and CREATED pass silently; any other code, including Exception after two failed
			// tries, shows a short toast with the code.
			switch (result.Code) {
				case ServerApiResult.OK:
				case ServerApiResult.CREATED:
					break;
				default:
					Toast.makeText(BikeActivity.this, "UpdateBikeInfoAsync" + "\nresult.Code = " + result.Code, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	}
}
