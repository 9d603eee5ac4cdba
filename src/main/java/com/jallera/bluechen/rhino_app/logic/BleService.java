/*
 * Keeps a Bluetooth LE link to a device, turns app requests into command frames, and turns device
 * frames into broadcasts. Callers start the service with a "request_action" extra. onStartCommand
 * maps each action to a message for ServiceHandler, which runs every request in order on one
 * background thread and writes a command, broadcasts a result, or both. Notifications arrive in
 * mGattCallback, where collectCommand feeds bytes to checkCommand until an FF FF framed packet
 * with a valid checksum sits in rx_buf; commandDecode then routes it by control and opcode to a
 * parser that broadcasts the decoded values. Multi-step exchanges, such as reading or writing the
 * info record field by field and sending a parameter file line by line, advance by posting the
 * next message from the answer handler. They therefore rely on shared state: record, setInfoFlag,
 * send_count, file_text_byte_line_list and the receive fields.
 */
package com.jallera.bluechen.rhino_app.logic;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import com.jallera.bluechen.rhino_app.ServerComm.BikeErrorData;
import com.jallera.bluechen.rhino_app.object.InfoRecord;
import com.jallera.bluechen.rhino_app.util.Constants;
import com.jallera.bluechen.rhino_app.util.MLog;
import com.jallera.bluechen.rhino_app.util.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BleService extends Service {
	private static final String TAG = "_BleService";

	/**
	 * REQUEST
	 *
	 */
	private static final int REQUEST_CONNECT_BT = 0x00;
	/**
	 * Message codes carried in msg.what to ServiceHandler. REQUEST_ codes mostly make the handler
	 * write a command frame, and RESPONSE_ codes mostly make it broadcast a result. Every value
	 * used as a case label in handleMessage must differ from every other label, or the switch does
	 * not compile.
	 */
	private static final int REQUEST_DISCONNECT_BT = 0x01;
	private static final int REQUEST_RECONNECT_BT = 0x04;
	private static final int BT_CONNECT_CHECK = 0x05;
	private static final int REQUEST_GET_USERNAME = 0x06;
	private static final int RESPONSE_GET_USERNAME = 0x07;
	private static final int REQUEST_GET_FW_DISPLAY = 0x08;
	private static final int RESPONSE_GET_FW_DISPLAY = 0x09;
	private static final int REQUEST_GET_FW_DRIVER = 0x0a;
	private static final int RESPONSE_GET_FW_DRIVER = 0x0b;
	private static final int REQUEST_GET_FW_BATTERY = 0x0c;
	private static final int RESPONSE_GET_FW_BATTERY = 0x0d;
	private static final int REQUEST_GET_ERROR_CODE = 0x0e;
	private static final int RESPONSE_GET_ERROR_CODE = 0x0f;
	private static final int REQUEST_UPDATE_ALL_1 = 0xBB8;
	private static final int REQUEST_GET_RETAILER_PHONE = 0x10;
	private static final int RESPONSE_GET_RETAILER_PHONE = 0x11;
	/**
	 * Posted from mGattCallback with the new STATE_ value in arg1, so connection changes are
	 * reported from the handler thread.
	 */
	private static final int BT_CONNECT_STATE_CHANGE = 2;
	/**
	 * Posted by commandTstcfgRead; the handler sleeps one second before broadcasting the
	 * slave-state change.
	 */
	private static final int BT_STATE_CHANGE_SLAVE = 3;
	private static final int REQUEST_GET_INFO = 0x12;
	private static final int RESPONSE_GET_INFO = 0x13;
	private static final int REQUEST_SET_INFO = 0x14;
	private static final int RESPONSE_SET_INFO = 0x15;
	private static final int RESPONSE_SET_DISPLAY_SLAVE = 0x16;
	private static final int RESPONSE_SET_DISPLAY_MASTER = 0x17;
	private static final int REQUEST_GET_FRAMENUMBER = 0x1e;
	private static final int RESPONSE_GET_FRAMENUMBER = 0x1f;
	private static final int REQUEST_GET_DISP_VERSION = 0x20;
	private static final int RESPONSE_GET_DISP_VERSION = 0x21;
	private static final int REQUEST_GET_DRV_VERSION = 0x22;
	private static final int RESPONSE_GET_DRV_VERSION = 0x23;
	private static final int REQUEST_GET_BAT_VERSION = 0x24;
	private static final int RESPONSE_GET_BAT_VERSION = 0x25;
	private static final int REQUEST_GET_DISP_SPORT = 0x26;
	private static final int REQUEST_GET_DISP_TOUR = 0x27;
	private static final int REQUEST_GET_DISP_ECO = 0x28;
	private static final int REQUEST_GET_DISP_AUTO = 0x29;
	private static final int REQUEST_SET_DRV_CLI_L8 = 0x32;
	private static final int REQUEST_SET_DRV_CLI_L5 = 0x33;
	private static final int REQUEST_SET_DRV_TRE_L8 = 0x34;
	private static final int REQUEST_SET_DRV_TRE_L5 = 0x35;
	private static final int REQUEST_SET_DRV_DOT_L8 = 0x36;
	private static final int REQUEST_SET_DRV_DOT_L5 = 0x37;
	private static final int REQUEST_GET_FAC_DISP_SPORT = 0x2a;
	private static final int REQUEST_GET_FAC_DISP_TOUR = 0x2b;
	private static final int REQUEST_GET_FAC_DISP_ECO = 0x2c;
	private static final int REQUEST_GET_FAC_DISP_AUTO = 0x2d;
	private static final int REQUEST_GET_BAT_REC = 0x2e;
	private static final int REQUEST_GET_BAT_CAP = 0x30;
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Runs on the HandlerThread created in onCreate, so every message-driven request is handled
	 * one at a time in posting order.
	 */
	private ServiceHandler mServiceHandler;
	/**
	 * Current connection object, created by connectBt and released by close. While it is null,
	 * writeCharacteristic and setCharacteristicNotification return without doing anything.
	 */
	private BluetoothGatt mBluetoothGatt;
	private final static String HYENA_GATT_SERVICE_UUID = "0000ffe0-0000-1000-8000-00805f9b34fb"; // Hyena ble
	private final static String HYENA_GATT_CHARACTERISTIC_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";
	/**
	 * getHyenaCharacteristic checks the service UUID and the characteristic UUID separately
	 * against both pairs, so a service from one pair holding the characteristic UUID of the other
	 * pair is also accepted.
	 */
	private final static String YAK_GATT_SERVICE_UUID = "3a1bc6e0-fb06-11e1-b9c2-0002a5d5c51b";
	private final static String YAK_GATT_CHARACTERISTIC_UUID = "cc330a40-fb09-11e1-a84d-0002a5d5c51b";
	/**
	 * Address of the last attempt that created a GATT object. connectBt reuses mBluetoothGatt when
	 * asked for this same address, and REQUEST_RECONNECT_BT connects to it again.
	 */
	private String mBluetoothDeviceAddress;
	/**
	 * Values sent in the "bt_connect_state" extra and in arg1 of BT_CONNECT_STATE_CHANGE;
	 * STATE_SERVICES_DISCOVERED reaches the handler but produces no broadcast.
	 */
	public static final int STATE_DISCONNECTED = 0;
	public static final int STATE_CONNECTING = 1;
	public static final int STATE_CONNECTED = 2;
	public static final int STATE_SERVICES_DISCOVERED = 3;

	/**
	 * REQUEST
	 *
	 */
	private static final int REQUEST_WRITE_MODE = 0x64;
	/**
	 * Steps of the parameter-file write. REQUEST_WRITE_MODE answers the start request,
	 * REQUEST_WRITE_MODE_SEND sends the next collected line, RESPONSE_WRITE_MODE writes
	 * B_GET_PREF_STATE once all lines are out, and RESPONSE_WRITE_MODE_SUCCESS broadcasts the
	 * outcome.
	 */
	private static final int RESPONSE_WRITE_MODE = 0x65;
	private static final int REQUEST_WRITE_MODE_SEND = 0x66;
	private static final int RESPONSE_WRITE_MODE_SUCCESS = 0x67;

	/**
	 * The one characteristic used for every write and for notifications. getHyenaCharacteristic
	 * sets it after discovery, and close does not clear it. While it is null, writeCharacteristic
	 * drops every command.
	 */
	private BluetoothGattCharacteristic mGattCharacteristic = null;
	private byte[] mLongCmd;
	private boolean isLongCmd = false;
	private int mCmdLen = 0; // byte
	private int mCmdInd = 0; // byte
	private int delaysecond = 500;
	/**
	 * Lines collected by GET_FILE_PATH; only lines containing RECEIVE or SEND are kept, in file
	 * order, and send_count indexes into this list. It is cleared by a write-mode request and at
	 * the start of each file load.
	 */
	private ArrayList<String> file_text_byte_line_list = new ArrayList<String>();

	/**
	 * UPDATE_START
	 *
	 */
	private static final int UPDATE_START = 0x03e8;
	/**
	 * Update-flow codes. handleCommand posts the RESPONSE_UPDATE_STATUS_ codes when matching
	 * answers arrive, and the handler turns each one into an update_display broadcast.
	 */
	private static final int UPDATE_START1 = 0x03eb;
	private static final int UPDATE_TEXT = 0x03e9;
	private static final int UPDATE_END = 0x03ea;
	private static final int RESPONSE_UPDATE_STATUS_START = 0x07D0;
	private static final int RESPONSE_UPDATE_STATUS_TEXT = 0x07D1;
	private static final int RESPONSE_UPDATE_STATUS_END = 0x07D2;
	/**
	 * Loads the file that matches fileName into file_text_byte_line_list.
	 */
	private static final int GET_FILE_PATH = 0x03E7;

	boolean allUpdateFlag = false;
	/**
	 * Index of the next line of file_text_byte_line_list to send. Each send advances it by two,
	 * and handleCommand resets it to zero when an update start is accepted.
	 */
	int send_count = 0;
	int recevier_count = 0;
	int drive_count = 2;

	/**
	 * Mode from the last start command. commandDecode uses it to choose between live-frame
	 * handling (DISP_SET_TO_MASTER) and request/answer handling.
	 */
	int display_mode = 0;
	/**
	 * Record filled field by field by the REQUEST_GET_INFO chain, or loaded from preferences for
	 * the REQUEST_SET_INFO chain. Each get.info or set.info request replaces it.
	 */
	private InfoRecord record;

	/**
	 * Selectors passed to parameterGetDispLevelData. DISP_TRIP_MODE and DISP_ASSTIST_ECO_MODE
	 * share the value 1, but they fill different parameters, so the two never get compared with
	 * each other.
	 */
	private static final int DISP_TOTAL_MODE = 0x00;
	private static final int DISP_TRIP_MODE = 0x01;
	private static final int DISP_ASSTIST_ECO_MODE = 0x01;
	private static final int DISP_ASSTIST_TOUR_MODE = 0x05;
	private static final int DISP_ASSTIST_SPORT_MODE = 0x08;
	private static final int DISP_ASSTIST_AUTO_MODE = 0x09;

	/**
	 * Pending key presses set by mReceiver. commandKeyInfoRead sends at most one per key-info
	 * frame and clears that flag; only the value 1 counts as pending.
	 */
	int keyinfo_light = 0;
	int keyinfo_up = 0;
	int keyinfo_down = 0;
	/**
	 * GET_FILE_PATH matches file names against this, and the "410F2B000C" answer in handleCommand
	 * picks its expected payload by it.
	 */
	String fileName = "";
	/**
	 * Names the record field that the REQUEST_SET_INFO chain is writing; handleSetCmd advances it
	 * in a fixed order on each acknowledgement.
	 */
	String setInfoFlag = "";

	/**
	 * Init
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// All requests run on this single background thread. A blocking write or sleep in one case
		// therefore delays every message queued behind it.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler
		mServiceHandler = new ServiceHandler(thread.getLooper());
		// Key presses arrive as broadcasts and only set flags; the actual key command goes out
		// when the next key-info frame is decoded.
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.request.display.keyinfo");
		registerReceiver(mReceiver, filter);
		if (mBluetoothManager == null) {
			mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
			if (mBluetoothManager == null) {
				MLog.e(TAG, "Unable to initialize BluetoothManager.");
			}
		}

		// If no adapter is available, mBluetoothAdapter stays null; connectBt then answers FAIL
		// and writeCharacteristic drops writes.
		mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			MLog.e(TAG, "Unable to obtain a BluetoothAdapter.");
		}

	}

	@Override
	public void onDestroy() {
		MLog.i(TAG, "Service destroy");
		// The GATT object is closed before the looper quits. quitSafely still delivers messages
		// that are already due, but later posts are not handled.
		close();
		unregisterReceiver(mReceiver);
		mServiceHandler.getLooper().quitSafely();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Binding is not offered. Clients drive the service only through start commands and
		// receive every result as a broadcast.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// When the system restarts this sticky service, the intent is null. The exception is then
		// caught, action stays empty, display_mode keeps its old value, and no branch below runs.
		String action = "";
		try {
			action = intent.getStringExtra("request_action");
			// Every start command resets display_mode, falling back to DISP_DEFAULT when the extra
			// is absent. Callers that need master mode must therefore pass it on every start.
			display_mode = intent.getIntExtra("display_mode", Constants.DISP_DEFAULT);
		} catch (Exception e) {
			e.printStackTrace();
		}

		MLog.i(TAG, "onStartCommand() action=" + action + ", display_mode = " + display_mode);
		// Each action only posts a message. The work and any reply happen later on the handler
		// thread, in the order the start commands arrived.
		if ("action.request.sw.display.slave".equals(action)) {
			mServiceHandler.sendEmptyMessage(RESPONSE_SET_DISPLAY_SLAVE);
		} else if ("action.request.sw.display.matser".equals(action)) {
			mServiceHandler.sendEmptyMessage(RESPONSE_SET_DISPLAY_MASTER);
		} else if ("action.request.connect.bt".equals(action)) {
			// The address travels in msg.obj. A missing extra gives null, and connectBt then
			// answers FAIL.
			mServiceHandler.obtainMessage(REQUEST_CONNECT_BT, intent.getStringExtra("mac_address")).sendToTarget();
		} else if ("action.request.reconnect.bt".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_RECONNECT_BT);
		} else if ("action.request.check.bt".equals(action)) {
			mServiceHandler.sendEmptyMessage(BT_CONNECT_CHECK);
		} else if ("action.request.get.framenumber".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_GET_FRAMENUMBER);
		} else if ("action.request.get.display.version".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_GET_DISP_VERSION);
		} else if ("action.request.get.driver.version".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_GET_DRV_VERSION);
		} else if ("action.request.get.battery.version".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_GET_BAT_VERSION);
		} else if ("action.request.get.display.sport".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_GET_DISP_SPORT);
		} else if ("action.request.get.display.tour".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_GET_DISP_TOUR);
		} else if ("action.request.get.display.eco".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_GET_DISP_ECO);
		} else if ("action.request.get.display.auto".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_GET_DISP_AUTO);
		} else if ("action.request.get.battery.rec".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_GET_BAT_REC);
		} else if ("action.request.get.battery.cap".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_GET_BAT_CAP);
		} else if ("action.request.get.fac.display.sport".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_GET_FAC_DISP_SPORT);
		} else if ("action.request.get.fac.display.tour".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_GET_FAC_DISP_TOUR);
		} else if ("action.request.get.fac.display.eco".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_GET_FAC_DISP_ECO);
		} else if ("action.request.get.fac.display.auto".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_GET_FAC_DISP_AUTO);
		} else if ("action.request.set.driver.climbing.l8".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_SET_DRV_CLI_L8);
		} else if ("action.request.set.driver.climbing.l5".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_SET_DRV_CLI_L5);
		} else if ("action.request.set.driver.trekking.l8".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_SET_DRV_TRE_L8);
		} else if ("action.request.set.driver.trekking.l5".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_SET_DRV_TRE_L5);
		} else if ("action.request.set.driver.downtown.l8".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_SET_DRV_DOT_L8);
		} else if ("action.request.set.driver.downtown.l5".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_SET_DRV_DOT_L5);
		} else if ("action.request.get.username".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_GET_USERNAME);
		} else if ("action.request.get.retailer.phone".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_GET_RETAILER_PHONE);
		} else if ("action.request.disconnect.bt".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_DISCONNECT_BT);
		} else if ("action.request.get.error.code".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_GET_ERROR_CODE);
		} else if ("action.request.write.mode".equals(action)) {
			// Clearing the list here means the file lines must be loaded again before any line can
			// be sent.
			file_text_byte_line_list.clear();
			mServiceHandler.obtainMessage(REQUEST_WRITE_MODE, intent.getStringExtra("mode.txt.param")).sendToTarget();
		} else if ("action.request.get.fw.display".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_GET_FW_DISPLAY);
		} else if ("action.request.get.fw.drive".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_GET_FW_DRIVER);
		} else if ("action.request.get.fw.battery".equals(action)) {
			mServiceHandler.sendEmptyMessage(REQUEST_GET_FW_BATTERY);
		} else if ("action.request.get.info".equals(action)) {
			// REQUEST_GET_INFO requests the first field of this record that is null or empty, so
			// the chain starts from whatever state the new record begins in.
			record = new InfoRecord();
			mServiceHandler.sendEmptyMessage(REQUEST_GET_INFO);
		} else if ("action.request.set.info".equals(action)) {
			// Values come from the "info_table" preferences that the get-info chain writes. A
			// field never read falls back to a zero string of the width used here.
			SharedPreferences sp = getSharedPreferences("info_table", MODE_PRIVATE);
			String unit = sp.getString("unit", "00");
			String km = sp.getString("km", "00000000");
			String time = sp.getString("time", "00000000");
			String all_speed = sp.getString("all_speed", "0000");
			String all_rpm = sp.getString("all_rpm", "00");
			String speed = sp.getString("speed", "0000");
			String avg_speed = sp.getString("avg_speed", "0000");
			String rpm = sp.getString("rpm", "00");
			String avg_rpm = sp.getString("avg_rpm", "00");
			String torsion = sp.getString("torsion", "0000");
			String sport = sp.getString("sport", "00000000");
			String tour = sp.getString("tour", "00000000");
			String eco = sp.getString("eco", "00000000");
			record = new InfoRecord(unit, km, time, all_speed, all_rpm, speed, avg_speed, rpm, avg_rpm, torsion, sport, tour, eco);
			// Starting at "unit", handleSetCmd moves this flag through the fields in order, one
			// field per acknowledgement.
			setInfoFlag = "unit";
			mServiceHandler.sendEmptyMessage(REQUEST_SET_INFO);
		} else if ("action.request.update_all_1".equals(action)) {
			MLog.i(TAG, " FtpConnect => ACTION_REQUEST_UPDATE_ALL_1");
		} else if ("action.request.update_display_1".equals(action)) {
			MLog.i(TAG, " FtpConnect => ACTION_REQUEST_UPDATE_DISPLAY_1");
		} else if ("action.request.update_display_2".equals(action)) {
			MLog.i(TAG, " FtpConnect => ACTION_REQUEST_UPDATE_DISPLAY_2");
		} else if ("action.request.update_display_3".equals(action)) {
			MLog.i(TAG, " FtpConnect => ACTION_REQUEST_UPDATE_DISPLAY_3");
		}
		// START_STICKY asks the system to recreate the service after it is killed; that is when
		// the null-intent case above occurs.
		return Service.START_STICKY;
	}


	/**
	 * Starts or resumes a connection and returns the broadcast the handler should send. It does
	 * not wait for the link; the real outcome arrives later through mGattCallback as
	 * BT_CONNECT_STATE_CHANGE.
	 */
	public Intent connectBt(String address) {
		Intent intent = null;
		// FAIL is returned at once when Bluetooth is unavailable or no address was given, for
		// example on a reconnect before any connect.
		if (mBluetoothAdapter == null || address == null) {
			MLog.i("_BleService_bluelog", "connectBt_1 => BluetoothAdapter not initialized or unspecified address.");
			intent = obtainIntent("action.response.connect.bt", Constants.FAIL);
			return intent;
		}

		// Previously connected device.  Try to reconnect.
		if (mBluetoothDeviceAddress != null && address.equals(mBluetoothDeviceAddress)
				&& mBluetoothGatt != null) {
			MLog.i("_BleService_bluelog", "connectBt_2 => Trying to use an existing mBluetoothGatt for connection.");
			// connect() only asks the existing object to reconnect. true means the request was
			// accepted, not that the link is up, hence STATE_CONNECTING.
			if (mBluetoothGatt.connect()) {
				intent = obtainIntent("action.bt.connect.state.change", Constants.PASS);
				intent.putExtra("bt_connect_state", STATE_CONNECTING);
				return intent;
			} else {
				intent = obtainIntent("action.response.connect.bt", Constants.FAIL);
				return intent;
			}
		}

		final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		if (device == null) {
			MLog.i("_BleService_bluelog", "connectBt_3 => Device not found.  Unable to connect.");
			intent = obtainIntent("action.response.connect.bt", Constants.FAIL);
			return intent;
		}
		// We want to directly connect to the device, so we are setting the autoConnect
		// parameter to false.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		MLog.i("_BleService_bluelog", "connectBt_4 => Trying to create a new connection.");
		// The address is stored only after a GATT object exists for it, so a later request for the
		// same address takes the reuse path above.
		mBluetoothDeviceAddress = address;
		intent = obtainIntent("action.bt.connect.state.change", Constants.PASS);
		intent.putExtra("bt_connect_state", STATE_CONNECTING);
		return intent;
	}

	/**
	 * Disconnects and releases the GATT object, then clears the reference so the next connectBt
	 * creates a new one. mGattCharacteristic and mBluetoothDeviceAddress are left as they are.
	 */
	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * Every broadcast built here carries the outcome in the int extra "result_code", either
	 * Constants.PASS or Constants.FAIL.
	 */
	private Intent obtainIntent(String action, int result_code) {
		Intent intent = new Intent(action);
		intent.putExtra("result_code", result_code);
		return intent;
	}

	void startRepeatingTask() {
		mStatusChecker.run();
	}

	void stopRepeatingTask() {
		mServiceHandler.removeCallbacks(mStatusChecker);
	}

	Runnable mStatusChecker = new Runnable() {
		@Override
		public void run() {
		}
	};

	/**
	 * These callbacks run on a Bluetooth binder thread, not on the handler thread. Connection
	 * changes are forwarded as messages, but notifications are parsed right here, so the receive
	 * fields and decode methods run on this thread.
	 */
	private final BluetoothGattCallback mGattCallback =
			new BluetoothGattCallback() {
				@Override
				public void onConnectionStateChange(BluetoothGatt gatt, int status,
						int newState) {
					MLog.i("_BleService_bluelog", "onConnectionStateChange() status=" + status + ", newState=" + newState);
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						// The connected state is posted first, then discovery is started; its
						// result arrives in onServicesDiscovered.
						mServiceHandler.obtainMessage(BT_CONNECT_STATE_CHANGE, STATE_CONNECTED, -1).sendToTarget();
						MLog.i("_BleService_bluelog", "Attempting to start service discovery:" +
								mBluetoothGatt.discoverServices());
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						MLog.i("_BleService_bluelog", "Disconnected from GATT server.");
						mServiceHandler.obtainMessage(BT_CONNECT_STATE_CHANGE, STATE_DISCONNECTED, -1).sendToTarget();
					}
				}

				@Override
				public void onServicesDiscovered(BluetoothGatt gatt, int status) {
					MLog.i("_BleService_bluelog", "onServicesDiscovered() status=" + status);
					if (status == BluetoothGatt.GATT_SUCCESS) {
						MLog.i("_BleService_bluelog", "onServicesDiscovered() status=0");
						// The handler receives this state but broadcasts nothing for it.
						mServiceHandler.obtainMessage(BT_CONNECT_STATE_CHANGE, STATE_SERVICES_DISCOVERED, -1).sendToTarget();
						MLog.i("_BleService_bluelog_gatt", gatt.getDevice().getName() + " : " + gatt.getDevice().getAddress());
						// The lookup must follow successful discovery. If nothing matches,
						// mGattCharacteristic keeps its previous value.
						getHyenaCharacteristic(mBluetoothGatt.getServices());
						if (mGattCharacteristic != null) {
							// Notifications must be turned on for this characteristic for device
							// frames to reach onCharacteristicChanged.
							setCharacteristicNotification(mGattCharacteristic, true);
						}
					} else {
						MLog.i("_BleService_bluelog", "onServicesDiscovered() status=" + status);
					}
				}

				@Override
				public void onCharacteristicRead(BluetoothGatt gatt,
						BluetoothGattCharacteristic characteristic,
						int status) {
					MLog.i("_BleService_bluelog", "onCharacteristicRead() status=" + status + ", RCV=" +
							Tools.bytesToHex(characteristic.getValue()));
				}

				@Override
				public void onCharacteristicWrite(BluetoothGatt gatt,
						BluetoothGattCharacteristic characteristic, int status) {
					// Write completions are only logged. writeCharacteristic does not wait for
					// them and paces packets with a fixed sleep instead.
					MLog.i("_BleService_bluelog", "onCharacteristicWrite() status=" + status + ", RCV=" +
							Tools.bytesToHex(characteristic.getValue()));
				}

				@Override
				public void onCharacteristicChanged(BluetoothGatt gatt,
						BluetoothGattCharacteristic characteristic) {
					// A notification can hold part of a frame or more than one frame.
					// collectCommand keeps the parser state between calls, so frames may span
					// notifications.
					byte[] data = characteristic.getValue();
					collectCommand(data);
				}

			};

	/**
	 * Executes requests and turns answers into broadcasts. Any case that leaves intent non-null
	 * has it broadcast once, after the switch.
	 */
	private class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			MLog.i(TAG, "ServiceHandler.handleMessage => (msg.what):" + msg.what);
			Intent intent = null;
			switch (msg.what) {
				case REQUEST_CONNECT_BT:
					intent = connectBt((String) msg.obj);
					break;
				case REQUEST_DISCONNECT_BT:
					// A disconnect is requested only if a characteristic was found. Either way
					// stopSelf ends the service, and onDestroy then closes the GATT object.
					if (mGattCharacteristic != null) {
						MLog.i(TAG, "handleMessage => mBluetoothGatt.disconnect");
						mBluetoothGatt.disconnect();
						stopSelf();
					} else {
						stopSelf();
					}
					break;
				case BT_CONNECT_STATE_CHANGE:
					MLog.i(TAG, "ServiceHandler.handleMessage => (msg.arg1):" + msg.arg1);
					// A disconnect is broadcast with FAIL and a connect with PASS, both under the
					// same action.
					if (msg.arg1 == STATE_DISCONNECTED) {
						intent = obtainIntent("action.bt.connect.state.change", Constants.FAIL);
						intent.putExtra("bt_connect_state", STATE_DISCONNECTED);
						MLog.i(TAG, "BT_CONNECT_STATE => STATE_DISCONNECTED");
					} else if (msg.arg1 == STATE_CONNECTED) {
						intent = obtainIntent("action.bt.connect.state.change", Constants.PASS);
						intent.putExtra("bt_connect_state", STATE_CONNECTED);
						MLog.i(TAG, "BT_CONNECT_STATE => STATE_CONNECTED");
					} else if (msg.arg1 == STATE_SERVICES_DISCOVERED) {
						MLog.i(TAG, "ServiceHandler.handleMessage => BluetoothGatt.GATT_SUCCESS");
					}
					break;
				case BT_STATE_CHANGE_SLAVE:
					// The one-second sleep blocks the handler thread, so every queued request
					// waits behind it.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					MLog.i(TAG, "ServiceHandler.handleMessage => ACTION_BT_STATE_CHANGE_SLAVE");
					intent = obtainIntent("action.bt.state.change.slave", Constants.PASS);
					break;
				case REQUEST_RECONNECT_BT:
					// Reconnects to the last stored address; if none is stored, connectBt answers
					// FAIL.
					intent = connectBt(mBluetoothDeviceAddress);
					break;
				case BT_CONNECT_CHECK:
					// PASS only means the adapter, address and GATT object exist, not that the
					// link is currently up.
					if (mBluetoothAdapter == null || mBluetoothDeviceAddress == null || mBluetoothGatt == null) {
						MLog.d(TAG, "BT_CONNECT_CHECK null");
						intent = obtainIntent("action.response.check.bt", Constants.FAIL);
					} else {
						MLog.d(TAG, "BT_CONNECT_CHECK no null");
						intent = obtainIntent("action.response.check.bt", Constants.PASS);
					}
					break;
				case REQUEST_GET_USERNAME:
					// Get requests only write a fixed command. The answer comes later as a
					// notification, and handleCommand or a parameter parser broadcasts it. With no
					// characteristic, the request is dropped and no answer follows.
					writeCharacteristic(mGattCharacteristic, Constants.B_GET_USERNAME);
					break;
				case RESPONSE_GET_USERNAME:
					intent = obtainIntent("action.response.get.username", Constants.PASS);
					// msg.obj holds the text that handleCommand extracted from the answer frame.
					intent.putExtra("user_name", (String) msg.obj);
					break;
				case REQUEST_GET_FRAMENUMBER:
					writeCharacteristic(mGattCharacteristic, Constants.B_GET_FRAMENUMBER);
					break;
				case REQUEST_GET_DISP_VERSION:
					writeCharacteristic(mGattCharacteristic, Constants.B_GET_DISP_VERSION);
					break;
				case REQUEST_GET_DRV_VERSION:
					writeCharacteristic(mGattCharacteristic, Constants.B_GET_DRV_VERSION);
					break;
				case REQUEST_GET_BAT_VERSION:
					writeCharacteristic(mGattCharacteristic, Constants.B_GET_BAT_VERSION);
					break;
				case REQUEST_GET_DISP_SPORT:
					writeCharacteristic(mGattCharacteristic, Constants.B_GET_DISP_SPORT);
					break;
				case REQUEST_GET_DISP_TOUR:
					writeCharacteristic(mGattCharacteristic, Constants.B_GET_DISP_TOUR);
					break;
				case REQUEST_GET_DISP_ECO:
					writeCharacteristic(mGattCharacteristic, Constants.B_GET_DISP_ECO);
					break;
				case REQUEST_GET_DISP_AUTO:
					writeCharacteristic(mGattCharacteristic, Constants.B_GET_DISP_AUTO);
					break;
				case REQUEST_GET_BAT_REC:
					writeCharacteristic(mGattCharacteristic, Constants.B_GET_BAT_REC);
					break;
				case REQUEST_GET_BAT_CAP:
					writeCharacteristic(mGattCharacteristic, Constants.B_GET_BAT_CAP);
					break;
				case REQUEST_GET_FAC_DISP_SPORT:
					writeCharacteristic(mGattCharacteristic, Constants.B_GET_FAC_DISP_SPORT);
					break;
				case REQUEST_GET_FAC_DISP_TOUR:
					writeCharacteristic(mGattCharacteristic, Constants.B_GET_FAC_DISP_TOUR);
					break;
				case REQUEST_GET_FAC_DISP_ECO:
					writeCharacteristic(mGattCharacteristic, Constants.B_GET_FAC_DISP_ECO);
					break;
				case REQUEST_GET_FAC_DISP_AUTO:
					writeCharacteristic(mGattCharacteristic, Constants.B_GET_FAC_DISP_AUTO);
					break;
				case REQUEST_SET_DRV_CLI_L8:
					writeCharacteristic(mGattCharacteristic, Constants.B_SET_DRV_CLI_L8);
					break;
				case REQUEST_SET_DRV_CLI_L5:
					writeCharacteristic(mGattCharacteristic, Constants.B_SET_DRV_CLI_L5);
					break;
				case REQUEST_SET_DRV_TRE_L8:
					writeCharacteristic(mGattCharacteristic, Constants.B_SET_DRV_TRE_L8);
					break;
				case REQUEST_SET_DRV_TRE_L5:
					writeCharacteristic(mGattCharacteristic, Constants.B_SET_DRV_TRE_L5);
					break;
				case REQUEST_SET_DRV_DOT_L8:
					writeCharacteristic(mGattCharacteristic, Constants.B_SET_DRV_DOT_L8);
					break;
				case REQUEST_SET_DRV_DOT_L5:
					writeCharacteristic(mGattCharacteristic, Constants.B_SET_DRV_DOT_L5);
					break;
				case REQUEST_GET_FW_DISPLAY:
					writeCharacteristic(mGattCharacteristic, Constants.B_GET_FW_DISPLAY);
					break;
				case REQUEST_GET_FW_DRIVER:
					writeCharacteristic(mGattCharacteristic, Constants.B_GET_FW_DRIVER);
					break;
				case REQUEST_GET_FW_BATTERY:
					writeCharacteristic(mGattCharacteristic, Constants.B_GET_FW_BATTERY);
					break;
				case RESPONSE_GET_FW_DISPLAY:
					intent = obtainIntent("action.response.get.fw.display", Constants.PASS);
					intent.putExtra("FW_Display_Version", (String) msg.obj);
					break;
				case RESPONSE_GET_FW_DRIVER:
					intent = obtainIntent("action.response.get.fw.drive", Constants.PASS);
					intent.putExtra("FW_Drive_Version", (String) msg.obj);
					break;
				case RESPONSE_GET_FW_BATTERY:
					intent = obtainIntent("action.response.get.fw.battery", Constants.PASS);
					intent.putExtra("FW_Battery_Version", (String) msg.obj);
					break;
				case REQUEST_GET_ERROR_CODE:
					writeCharacteristic(mGattCharacteristic, Constants.B_GET_ERROR_CODE);
					break;
				case RESPONSE_GET_ERROR_CODE:
					intent = obtainIntent("action.response.get.error.code", Constants.PASS);
					intent.putExtra("ERROR_CODE", (String) msg.obj);
					break;
				case REQUEST_GET_RETAILER_PHONE:
					writeCharacteristic(mGattCharacteristic, Constants.B_GET_RETAILER_PHONE);
					break;
				case RESPONSE_GET_RETAILER_PHONE:
					intent = obtainIntent("action.response.get.retailer.phone", Constants.PASS);
					intent.putExtra("retailer_phone", (String) msg.obj);
					break;
				case UPDATE_START1:
					writeCharacteristic(mGattCharacteristic, Constants.B_UPDATA_DATAPHONE2DEVICE_1);
					break;
				// Each info answer stored by handleCommand posts REQUEST_GET_INFO again, so the
				// chain advances one field per round trip. For example, after the unit answer the
				// unit field is non-empty and km is requested next.
				case REQUEST_GET_INFO:
					// request the first field of the record that has not been read yet
					if (record.getUnit() == null || record.getUnit().equals("")) {
						writeCharacteristic(mGattCharacteristic, Constants.B_GET_INFO_UNIT);  // 0
					} else if (record.getKm() == null || record.getKm().equals("")) { // 1
						writeCharacteristic(mGattCharacteristic, Constants.B_GET_INFO_KM);
					} else if (record.getTime() == null || record.getTime().equals("")) { // 2
						writeCharacteristic(mGattCharacteristic, Constants.B_GET_INFO_TIME);
					} else if (record.getAllSpeed() == null || record.getAllSpeed().equals("")) { // 3
						writeCharacteristic(mGattCharacteristic, Constants.B_GET_INFO_ALL_SPEED);
					} else if (record.getAllRpm() == null || record.getAllRpm().equals("")) { // 4
						writeCharacteristic(mGattCharacteristic, Constants.B_GET_INFO_ALL_RPM);
					} else if (record.getSpeed() == null || record.getSpeed().equals("")) { // 5
						writeCharacteristic(mGattCharacteristic, Constants.B_GET_INFO_SPEED);
					} else if (record.getAvgSpeed() == null || record.getAvgSpeed().equals("")) { // 6
						writeCharacteristic(mGattCharacteristic, Constants.B_GET_INFO_AVG_SPEED);
					} else if (record.getRpm() == null || record.getRpm().equals("")) { // 7
						writeCharacteristic(mGattCharacteristic, Constants.B_GET_INFO_RPM);
					} else if (record.getAvgRpm() == null || record.getAvgRpm().equals("")) { // 8
						writeCharacteristic(mGattCharacteristic, Constants.B_GET_INFO_AVG_RPM);
					} else if (record.getTorsion() == null || record.getTorsion().equals("")) { // 9
						writeCharacteristic(mGattCharacteristic, Constants.B_GET_INFO_TOR);
					} else if (record.getSport() == null || record.getSport().equals("")) { // 10
						writeCharacteristic(mGattCharacteristic, Constants.B_GET_INFO_SPORT);
					} else if (record.getTour() == null || record.getTour().equals("")) { // 11
						writeCharacteristic(mGattCharacteristic, Constants.B_GET_INFO_TOUR);
					} else if (record.getEco() == null || record.getEco().equals("")) { // 12
						// Once every field is filled, no command is sent, so a repeated
						// REQUEST_GET_INFO on a full record does nothing; the eco answer ends the
						// chain with RESPONSE_GET_INFO instead.
						writeCharacteristic(mGattCharacteristic, Constants.B_GET_INFO_ECO);
					}
					break;
				case REQUEST_SET_INFO:
					// Builds the write frame for the field named by setInfoFlag: the field's fixed
					// prefix, its value bytes, then a checksum byte. handleSetCmd posts this
					// message again after each acknowledgement with the flag moved on, and an
					// unknown flag sends nothing.
					if (setInfoFlag.equals("unit")) {
						// One-byte fields use the prefix plus two slots: the value converted by
						// Tools.HexString, then the checksum taken over every byte before it.
						byte[] bytes = new byte[Constants.B_SET_INFO_UNIT.length + 2];
						System.arraycopy(Constants.B_SET_INFO_UNIT, 0, bytes, 0, Constants.B_SET_INFO_UNIT.length);
						bytes[Constants.B_SET_INFO_UNIT.length] = Tools.HexString(record.getUnit());
						bytes[Constants.B_SET_INFO_UNIT.length + 1] = Tools.checksum(Arrays.copyOfRange(bytes, 0, bytes.length - 1));
						writeCharacteristic(mGattCharacteristic, bytes);
					} else if (setInfoFlag.equals("km")) {
						// Multi-byte fields decode the stored hex string and size the frame to fit
						// it, with one extra slot for the checksum.
						byte[] kmbytes = Tools.fromHexString(record.getKm());
						byte[] bytes = new byte[Constants.B_SET_INFO_KM.length + kmbytes.length + 1];
						System.arraycopy(Constants.B_SET_INFO_KM, 0, bytes, 0, Constants.B_SET_INFO_KM.length);
						System.arraycopy(kmbytes, 0, bytes, Constants.B_SET_INFO_KM.length, kmbytes.length);
						// Unlike the unit case, this checksum is taken over the whole array while
						// its final slot is still zero.
						bytes[bytes.length - 1] = Tools.checksum(Arrays.copyOfRange(bytes, 0, bytes.length));
						Tools.print(Tools.bytesToHex(bytes));
						writeCharacteristic(mGattCharacteristic, bytes);
					} else if (setInfoFlag.equals("time")) {
						byte[] timebytes = Tools.fromHexString(record.getTime());
						byte[] bytes = new byte[Constants.B_SET_INFO_TIME.length + timebytes.length + 1];
						System.arraycopy(Constants.B_SET_INFO_TIME, 0, bytes, 0, Constants.B_SET_INFO_TIME.length);
						System.arraycopy(timebytes, 0, bytes, Constants.B_SET_INFO_TIME.length, timebytes.length);
						bytes[bytes.length - 1] = Tools.checksum(Arrays.copyOfRange(bytes, 0, bytes.length));
						Tools.print(Tools.bytesToHex(bytes));
						writeCharacteristic(mGattCharacteristic, bytes);
					} else if (setInfoFlag.equals("all_speed")) {
						byte[] speedbytes = Tools.fromHexString(record.getAllSpeed());
						byte[] bytes = new byte[Constants.B_SET_INFO_ALL_SPEED.length + speedbytes.length + 1];
						System.arraycopy(Constants.B_SET_INFO_ALL_SPEED, 0, bytes, 0, Constants.B_SET_INFO_ALL_SPEED.length);
						System.arraycopy(speedbytes, 0, bytes, Constants.B_SET_INFO_ALL_SPEED.length, speedbytes.length);
						bytes[bytes.length - 1] = Tools.checksum(Arrays.copyOfRange(bytes, 0, bytes.length));
						Tools.print(Tools.bytesToHex(bytes));
						writeCharacteristic(mGattCharacteristic, bytes);
					} else if (setInfoFlag.equals("all_rpm")) {
						byte[] bytes = new byte[Constants.B_SET_INFO_ALL_RPM.length + 2];
						System.arraycopy(Constants.B_SET_INFO_ALL_RPM, 0, bytes, 0, Constants.B_SET_INFO_ALL_RPM.length);
						// The value goes in the second-to-last slot, as for unit, but the checksum
						// range includes the still-zero final slot.
						bytes[bytes.length - 2] = Tools.HexString(record.getAllRpm());
						bytes[bytes.length - 1] = Tools.checksum(Arrays.copyOfRange(bytes, 0, bytes.length));
						Tools.print(Tools.bytesToHex(bytes));
						writeCharacteristic(mGattCharacteristic, bytes);
					} else if (setInfoFlag.equals("speed")) {
						byte[] speedbytes = Tools.fromHexString(record.getSpeed());
						byte[] bytes = new byte[Constants.B_SET_INFO_SPEED.length + speedbytes.length + 1];
						System.arraycopy(Constants.B_SET_INFO_SPEED, 0, bytes, 0, Constants.B_SET_INFO_SPEED.length);
						System.arraycopy(speedbytes, 0, bytes, Constants.B_SET_INFO_SPEED.length, speedbytes.length);
						bytes[bytes.length - 1] = Tools.checksum(Arrays.copyOfRange(bytes, 0, bytes.length));
						Tools.print(Tools.bytesToHex(bytes));
						writeCharacteristic(mGattCharacteristic, bytes);
					} else if (setInfoFlag.equals("avg_speed")) {
						byte[] speedbytes = Tools.fromHexString(record.getAvgSpeed());
						byte[] bytes = new byte[Constants.B_SET_INFO_AVG_SPEED.length + speedbytes.length + 1];
						System.arraycopy(Constants.B_SET_INFO_AVG_SPEED, 0, bytes, 0, Constants.B_SET_INFO_AVG_SPEED.length);
						System.arraycopy(speedbytes, 0, bytes, Constants.B_SET_INFO_AVG_SPEED.length, speedbytes.length);
						bytes[bytes.length - 1] = Tools.checksum(Arrays.copyOfRange(bytes, 0, bytes.length));
						Tools.print(Tools.bytesToHex(bytes));
						writeCharacteristic(mGattCharacteristic, bytes);
					} else if (setInfoFlag.equals("rpm")) {
						byte[] bytes = new byte[Constants.B_SET_INFO_RPM.length + 2];
						System.arraycopy(Constants.B_SET_INFO_RPM, 0, bytes, 0, Constants.B_SET_INFO_RPM.length);
						bytes[bytes.length - 2] = Tools.HexString(record.getRpm());
						bytes[bytes.length - 1] = Tools.checksum(Arrays.copyOfRange(bytes, 0, bytes.length));
						Tools.print(Tools.bytesToHex(bytes));
						writeCharacteristic(mGattCharacteristic, bytes);
					} else if (setInfoFlag.equals("avg_rpm")) {
						byte[] bytes = new byte[Constants.B_SET_INFO_AVG_RPM.length + 2];
						System.arraycopy(Constants.B_SET_INFO_AVG_RPM, 0, bytes, 0, Constants.B_SET_INFO_AVG_RPM.length);
						bytes[bytes.length - 2] = Tools.HexString(record.getAvgRpm());
						bytes[bytes.length - 1] = Tools.checksum(Arrays.copyOfRange(bytes, 0, bytes.length));
						Tools.print(Tools.bytesToHex(bytes));
						writeCharacteristic(mGattCharacteristic, bytes);
					} else if (setInfoFlag.equals("torsion")) {
						byte[] torbytes = Tools.fromHexString(record.getTorsion());
						byte[] bytes = new byte[Constants.B_SET_INFO_TOR.length + torbytes.length + 1];
						System.arraycopy(Constants.B_SET_INFO_TOR, 0, bytes, 0, Constants.B_SET_INFO_TOR.length);
						System.arraycopy(torbytes, 0, bytes, Constants.B_SET_INFO_TOR.length, torbytes.length);
						bytes[bytes.length - 1] = Tools.checksum(Arrays.copyOfRange(bytes, 0, bytes.length));
						Tools.print(Tools.bytesToHex(bytes));
						writeCharacteristic(mGattCharacteristic, bytes);
					} else if (setInfoFlag.equals("sport")) {
						byte[] sportbytes = Tools.fromHexString(record.getSport());
						byte[] bytes = new byte[Constants.B_SET_INFO_SPORT.length + sportbytes.length + 1];
						System.arraycopy(Constants.B_SET_INFO_SPORT, 0, bytes, 0, Constants.B_SET_INFO_SPORT.length);
						System.arraycopy(sportbytes, 0, bytes, Constants.B_SET_INFO_SPORT.length, sportbytes.length);
						bytes[bytes.length - 1] = Tools.checksum(Arrays.copyOfRange(bytes, 0, bytes.length));
						Tools.print(Tools.bytesToHex(bytes));
						writeCharacteristic(mGattCharacteristic, bytes);
					} else if (setInfoFlag.equals("tour")) {
						byte[] tourbytes = Tools.fromHexString(record.getTour());
						byte[] bytes = new byte[Constants.B_SET_INFO_TOUR.length + tourbytes.length + 1];
						System.arraycopy(Constants.B_SET_INFO_TOUR, 0, bytes, 0, Constants.B_SET_INFO_TOUR.length);
						System.arraycopy(tourbytes, 0, bytes, Constants.B_SET_INFO_TOUR.length, tourbytes.length);
						bytes[bytes.length - 1] = Tools.checksum(Arrays.copyOfRange(bytes, 0, bytes.length));
						Tools.print(Tools.bytesToHex(bytes));
						writeCharacteristic(mGattCharacteristic, bytes);
					} else if (setInfoFlag.equals("eco")) {
						byte[] tourbytes = Tools.fromHexString(record.getEco());
						byte[] bytes = new byte[Constants.B_SET_INFO_ECO.length + tourbytes.length + 1];
						System.arraycopy(Constants.B_SET_INFO_ECO, 0, bytes, 0, Constants.B_SET_INFO_ECO.length);
						System.arraycopy(tourbytes, 0, bytes, Constants.B_SET_INFO_ECO.length, tourbytes.length);
						bytes[bytes.length - 1] = Tools.checksum(Arrays.copyOfRange(bytes, 0, bytes.length));
						Tools.print(Tools.bytesToHex(bytes));
						writeCharacteristic(mGattCharacteristic, bytes);
					}
					break;
				case RESPONSE_SET_INFO:
					// Posted by handleSetCmd once the eco field is acknowledged, or when the flag
					// names no known field.
					intent = obtainIntent("action.response.set.info", Constants.PASS);
					break;
				case RESPONSE_GET_INFO:
					// Posted by handleCommand after the eco answer is stored, ending the get-info
					// chain.
					intent = obtainIntent("action.response.get.info", Constants.PASS);
					break;
				case RESPONSE_SET_DISPLAY_SLAVE:
					// Sends no command; it only echoes the slave request as a broadcast.
					intent = obtainIntent("action.request.sw.display.slave", Constants.PASS);
					break;
				case RESPONSE_SET_DISPLAY_MASTER:
					// Writes the master request and broadcasts straight away, without waiting for
					// the device to answer.
					writeCharacteristic(mGattCharacteristic, Constants.B_SET_DEVICE_MASTER_REQUEST);
					intent = obtainIntent("action.request.sw.display.matser", Constants.PASS);
					break;
				case RESPONSE_UPDATE_STATUS_START:
					// msg.obj is the fileName value that handleCommand passed along.
					fileName = (String) msg.obj;
					intent = obtainIntent("action.reponse.update_display_1", Constants.PASS);
					// Reports how many lines are queued for sending in file_text_byte_line_list.
					intent.putExtra("update.txt.size", file_text_byte_line_list.size());
					MLog.i("_BleServicemy list size: ", file_text_byte_line_list.size() + "");
					break;
				case RESPONSE_UPDATE_STATUS_TEXT:
					intent = obtainIntent("action.reponse.update_display_2", Constants.PASS);
					break;
				case UPDATE_TEXT:
					// Sends the collected line at send_count. The text from its first "FF" up to
					// three characters before its end is hex-decoded and a checksum byte is
					// appended. The checksum is then recomputed over the array that holds the
					// first one and written into the same slot, and send_count moves on by two.
					if (send_count < file_text_byte_line_list.size()) {
						// A line with no "FF" gives -1 here, and the substring call below then
						// throws.
						int first_FF = file_text_byte_line_list.get(send_count).indexOf("FF");
						MLog.i("first ff", "" + first_FF);
						int strlen = file_text_byte_line_list.get(send_count).length();
						String strNum = file_text_byte_line_list.get(send_count).substring(first_FF, strlen - 3).trim();
						MLog.i("strNum", strNum + "trim");
						// A line whose hex part is blank is skipped without advancing send_count,
						// so the same line is picked again on the next send.
						if (strNum.length() > 0) {
							MLog.i("send byte", strNum);
							byte[] commond = Tools.fromHexString(strNum);
							byte checksum = Tools.checksum(commond);
							byte[] updata = new byte[commond.length + 1];
							for (int j = 0; j < updata.length; j++) {
								if (j < commond.length) {
									updata[j] = commond[j];
								} else {
									updata[j] = checksum;
								}
							}
							checksum = Tools.checksum(updata);
							updata[updata.length - 1] = checksum;
							MLog.i("real common", Tools.bytesToHex(updata));
							MLog.i("send", send_count + " count");
							send_count = send_count + 2; // next send
							MLog.i("send++2", send_count + " count");
							MLog.i("content length", updata.length + "");
							writeCharacteristic(mGattCharacteristic, updata);
						}
					}
					break;
				case RESPONSE_UPDATE_STATUS_END:
					intent = obtainIntent("action.reponse.update_display_3", Constants.PASS);
					break;
				case GET_FILE_PATH:
					file_text_byte_line_list.clear();
					// Files are looked up in the hyenaApp folder on external storage. The filter
					// accepts any name that contains ".txt" anywhere, not only names ending with
					// it.
					File file = new File(Environment.getExternalStorageDirectory() + "/hyenaApp");
					FilenameFilter fileExtensionFilter_mediafilefilter = new FilenameFilter() {
						private String[] filter = {".txt"};

						public boolean accept(File dir, String name) {
							for (int i = 0; i < filter.length; i++) {
								int indexno = name.indexOf(filter[i]);
								if (indexno != -1) {
									return true;
								}
							}
							return false;
						}
					};
					File[] hyenaDir = file.listFiles(fileExtensionFilter_mediafilefilter);
					String name = "";
					SharedPreferences sp = getSharedPreferences("file_table", BleService.MODE_PRIVATE);
					for (int i = 0; i < hyenaDir.length; i++) {
						// The listing only confirms that some file name contains fileName. The
						// name actually opened is a value from the "file_table" preferences that
						// contains fileName, so the file must also be registered there; with
						// several matches, the map's iteration order decides.
						if (hyenaDir[i].getName().contains(fileName)) {
							Map<String, ?> m = sp.getAll();
							Iterator<String> iter = m.keySet().iterator();
							while (iter.hasNext()) {
								String key = iter.next();
								String value = (String) m.get(key);
								if (value.contains(fileName)) {
									name = value;
									break;
								}
							}
							// only the first matching file is looked up
							break;
						}
					}
					FileReader fileReader;
					try {
						// If no preference value matched, name is empty and the path points at the
						// folder itself. Opening then fails, the exception is logged below, and
						// the list stays empty.
						fileReader = new FileReader(file.getPath() + "/" + name);
						BufferedReader bufferedReader = new BufferedReader(fileReader);
						MLog.i("_BleService", file.getPath() + "/" + name);
						try {
							String str = null;
							while ((str = bufferedReader.readLine()) != null) {
								// Only lines with RECEIVE or SEND are kept, in file order; the
								// sending cases later step through them two at a time.
								if (str.indexOf("RECEIVE") != -1 || str.indexOf("SEND") != -1) {
									file_text_byte_line_list.add(str);
								}
							}
						} catch (IOException e) {
							MLog.e(TAG, e.getMessage(), e);
						}
					} catch (FileNotFoundException e) {
						MLog.e(TAG, e.getMessage(), e);
					} finally {
						MLog.d(TAG, file_text_byte_line_list.size() + "");
					}
					break;
				case REQUEST_WRITE_MODE:
					// Only answers the start request. Sending begins when handleSetCmd sees a
					// frame whose control byte is 92 and posts REQUEST_WRITE_MODE_SEND.
					intent = obtainIntent("action.response.write.mode", Constants.PASS);
					break;
				case RESPONSE_WRITE_MODE:
					// Posted by handleSetCmd when send_count has reached the list size.
					writeCharacteristic(mGattCharacteristic, Constants.B_GET_PREF_STATE);
					break;
				case REQUEST_WRITE_MODE_SEND:
					// Same line extraction and double checksum as UPDATE_TEXT. handleSetCmd posts
					// this for each 92-control acknowledgement until send_count equals the list
					// size.
					if (send_count < file_text_byte_line_list.size()) {
						int first_FF = file_text_byte_line_list.get(send_count).indexOf("FF");
						MLog.i("first ff", "" + first_FF);
						int strlen = file_text_byte_line_list.get(send_count).length();
						String strNum1 = file_text_byte_line_list.get(send_count).substring(first_FF, strlen - 3).trim();
						MLog.i("strNum", strNum1 + "trim");
						if (strNum1.length() > 0) {
							MLog.i("send byte", strNum1);
							byte[] commond = Tools.fromHexString(strNum1);
							byte checksum = Tools.checksum(commond);
							byte[] updata = new byte[commond.length + 1];
							for (int j = 0; j < updata.length; j++) {
								if (j < commond.length) {
									updata[j] = commond[j];
								} else {
									updata[j] = checksum;
								}
							}
							checksum = Tools.checksum(updata);
							updata[updata.length - 1] = checksum;
							MLog.i("real common", Tools.bytesToHex(updata));
							MLog.i("send", send_count + " count");
							send_count = send_count + 2; // next send
							MLog.i("send++2", send_count + " count");
							MLog.i("content length", updata.length + "");
							writeCharacteristic(mGattCharacteristic, updata);
						}
					}
					break;
				case RESPONSE_WRITE_MODE_SUCCESS:
					intent = obtainIntent("action.response.write.mode", Constants.PASS);
					break;
			}
			// Cases that only write a command leave intent null, so nothing is broadcast for them.
			if (intent != null) {
				MLog.i("_BleService", "handleMessage => sendBroadcast(intent)");
				sendBroadcast(intent);
			}
		}
	}

	/**
	 * Scans every discovered service for one of the two known service UUIDs and, inside it, for
	 * one of the two known characteristic UUIDs. The last match found wins.
	 */
	private void getHyenaCharacteristic(List<BluetoothGattService> gattServices) {
		for (BluetoothGattService gattService : gattServices) {
			if (!HYENA_GATT_SERVICE_UUID.equals(gattService.getUuid().toString())
					&& !YAK_GATT_SERVICE_UUID.equals(gattService.getUuid().toString())) {
				continue;
			}
			List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
			for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
				if (!HYENA_GATT_CHARACTERISTIC_UUID.equals(gattCharacteristic.getUuid().toString())
						&& !YAK_GATT_CHARACTERISTIC_UUID.equals(gattCharacteristic.getUuid().toString())) {
					continue;
				}

				mGattCharacteristic = gattCharacteristic;
			}
		}
	}

	private void setCharacteristicNotification(BluetoothGattCharacteristic characteristic,
			boolean enabled) {
		// Does nothing until both the adapter and a GATT object exist, which in practice means
		// after connectBt has created one.
		if (mBluetoothAdapter == null || mBluetoothGatt == null) {
			MLog.w(TAG, "BluetoothAdapter not initialized");
			return;
		}
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
	}

	/**
	 * Sends value in packets of at most 20 bytes and pauses 150 ms after each one, on the calling
	 * thread. That is the handler thread for requests and the Bluetooth callback thread for
	 * commandKeyInfoRead and commandTstcfgRead. It returns silently when the adapter, GATT object
	 * or characteristic is missing.
	 */
	private void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
		if (mBluetoothAdapter == null || mBluetoothGatt == null || characteristic == null) {
			MLog.w(TAG, "BluetoothAdapter not initialized or no characteristic");
			return;
		}
		MLog.i(TAG, "writeCharacteristic => preValue  RCV=" + Tools.bytesToHex(characteristic.getValue()));
		MLog.i(TAG, "value length:" + value.length);  // full byte
		int max_length = 20; // 20 bytes
		int total = value.length;
		int count = 0;
		byte[] updata_1 = null;
		// This local int shadows the byte field cmd_cs used by checkCommand, so sending never
		// disturbs the receive checksum. It adds up unsigned byte values across all packets.
		int cmd_cs = 0;
		// send in packets of at most 20 bytes; the last byte of a shorter final packet gets the running checksum
		while (total > 0) {
			MLog.i("total", "" + total);
			// A full packet is copied unchanged. If the length is a multiple of 20, every packet
			// is full and no byte is rewritten; for example, a 40-byte value goes out as two
			// unchanged packets.
			if (total >= max_length) {
				updata_1 = new byte[max_length];
				for (int i = 0; i < max_length; i++) {
					updata_1[i] = value[i + count];
					cmd_cs += updata_1[i] & 0xff;
				}
			} else {
				// A shorter final packet keeps all but its last byte. The last byte becomes 254
				// minus the sum of every byte sent before it, modulo 256, replacing whatever
				// checksum the caller put there. For a 25-byte value, packet one is bytes 0 to 19;
				// packet two copies bytes 20 to 23 and rewrites byte 24, and if those 24 bytes sum
				// to 16 it becomes 238.
				updata_1 = new byte[total];  // last packet
				for (int i = 0; i < total - 1; i++) {
					updata_1[i] = value[i + count];
					cmd_cs += updata_1[i] & 0xff;
				}
				cmd_cs = ((~cmd_cs + 1) + 256 + 254) & 0xff;
				updata_1[total - 1] = (byte) cmd_cs;
			}
			characteristic.setValue(updata_1);
			MLog.i(TAG, "mBluetoothGatt.writeCharacteristic => newValue RCV=" + Tools.bytesToHex(characteristic.getValue()));
			mBluetoothGatt.writeCharacteristic(characteristic);
			// On the last step total may go to zero or below, which ends the loop.
			count += max_length;
			total -= max_length;
			try {
				// delay between packets
				Thread.sleep(150);
			} catch (InterruptedException e) {
			}
		}
		MLog.i(TAG, "writeCharacteristic => setValue END");
	}

	/**
	 * Receive state shared by checkCommand and collectCommand across notifications. rec_data and
	 * pre_rec_data are the current and previous byte used to spot the FF FF header. rec_cnt is the
	 * write position in rx_buf, hdr_chk is 1 while inside a frame, and get_cmd is 1 once a frame
	 * has passed its checksum.
	 */
	int rec_data = 0;
	int pre_rec_data = 0;
	int rec_cnt = 0;
	int hdr_chk = 0;
	int get_cmd = 0;
	/**
	 * Declared as a byte, so the running sum wraps modulo 256 as bytes are added.
	 */
	byte cmd_cs = 0;
	/**
	 * Holds one frame, starting with its two FF bytes; its size of 256 is also the count at which
	 * checkCommand abandons a frame in progress.
	 */
	byte[] rx_buf = new byte[256];
	/**
	 * Control, opcode and length of the last frame collectCommand passed on. commandDecode,
	 * parameterReadCommand and commandErrorMsgRead read these fields rather than the data array.
	 */
	int cmd_ctl, cmd_opc, cmd_len;

	/**
	 * Byte-at-a-time frame parser. A frame starts with FF FF and is complete when rec_cnt reaches
	 * the byte at index 4 plus 6. The last byte must equal the two's complement of the sum of the
	 * bytes from index 2 up to the one before it. Example: a length byte of 3 gives a 9-byte
	 * frame; if bytes 2 to 7 sum to 0x1F4, the sum wraps to 0xF4 and the final byte must be 0x0C.
	 */
	private void checkCommand(byte buf) {
		rec_data = buf & 0xff;
		// Resets before rx_buf could be indexed past its end. A length byte of 0x80 or more reads
		// negative as a signed byte, so such a frame never reaches its end count and is abandoned
		// here.
		if (rec_cnt >= 256) {
			hdr_chk = 0;
			rec_cnt = 0;
			cmd_cs = 0;
		}

		// Runs before the header check. The FF that opens a frame sets hdr_chk only after this
		// block has been skipped, so that byte is not stored twice.
		if (hdr_chk == 1) {
			rx_buf[rec_cnt] = (byte) rec_data;
			rec_cnt += 1;

			// Compared after the increment, so the byte just stored at the end position is the
			// checksum and is never added to cmd_cs.
			if (rec_cnt == (rx_buf[4] + 6)) {
				int checksum = cmd_cs & 0xff;
				checksum = (~checksum + 1) & 0xff;
				if (checksum == rec_data) {
					hdr_chk = 0;
					rec_cnt = 0;
					cmd_cs = 0;
					get_cmd = 1;
				} else {
					// On a mismatch the frame is dropped without any log, and parsing goes back to
					// looking for a header.
					hdr_chk = 0;
					rec_cnt = 0;
					cmd_cs = 0;
				}
				rec_data = 0; // a checksum of 0xFF must not pair with the next frame's first 0xFF
			} else {
				cmd_cs += rec_data;
			}
		}

		// Also runs right after a frame completes in the same call, since hdr_chk was just reset.
		// With rec_data cleared, the else branch only resets the counters again.
		if (hdr_chk == 0) {
			// Two consecutive FF bytes outside a frame open a new one: rx_buf receives the header
			// and rec_cnt becomes 2. Any other byte keeps the parser idle.
			if ((pre_rec_data == 0xFF) && (rec_data == 0xFF)) {
				hdr_chk = 1;
				rx_buf[0] = -1;
				rx_buf[1] = -1;
				rec_cnt = 2;
			} else {
				hdr_chk = 0;
				rec_cnt = 0;
				cmd_cs = 0;
			}
		}

		// Kept across calls and across notifications, so a header split between two notifications
		// is still found.
		pre_rec_data = rec_data;
	}

	/**
	 * Feeds one notification through checkCommand, then decodes at most one frame: the one in
	 * rx_buf when the loop stops.
	 */
	private void collectCommand(byte[] params_data) {
		Tools.print(params_data);
		for (int i = 0; i < params_data.length; i++) {
			checkCommand(params_data[i]);

			// A display-info frame stops the loop at once with get_cmd still set, so any bytes
			// after it in this notification are not parsed.
			if ((get_cmd == 1) &&
					(Constants.CTL_DSIP_TO_DRV == (rx_buf[Constants.COMMAND_CTL] & 0xff)) &&
					(Constants.OPC_DISPINFO_W == (rx_buf[Constants.COMMAND_OPC] & 0xff))) {
				break;
			}
			// Driver-info and battery-capacity frames with these display-side control values are
			// discarded here by clearing get_cmd, so they never reach commandDecode.
			if ((get_cmd == 1) &&
					(Constants.CTL_DSIP_TO_DRV == (rx_buf[Constants.COMMAND_CTL] & 0xff)) &&
					(Constants.OPC_DRVINFO_R == (rx_buf[Constants.COMMAND_OPC] & 0xff))) {
				get_cmd = 0;
			} else if ((get_cmd == 1) &&
					(Constants.CTL_DSIP_TO_BAT == (rx_buf[Constants.COMMAND_CTL] & 0xff)) &&
					(Constants.OPC_BATCAP_R == (rx_buf[Constants.COMMAND_OPC] & 0xff))) {
				get_cmd = 0;
			}
		}

		MLog.i(TAG, "_________ get_cmd = " + get_cmd);
		// cmd_ctl, cmd_opc and cmd_len are stored in fields before decoding, because commandDecode
		// and the parsers read them from there.
		if (get_cmd != 0) {
			cmd_ctl = (rx_buf[Constants.COMMAND_CTL] & 0xff);
			cmd_opc = (rx_buf[Constants.COMMAND_OPC] & 0xff);
			cmd_len = (rx_buf[Constants.COMMAND_LEN] & 0xff);
			get_cmd = 0;
			MLog.i(TAG, "cmd_ctl = " + cmd_ctl + " ,cmd_opc = " + cmd_opc + " ,cmd_len = " + cmd_len);
			// Frame size is the payload length plus 6, the same total checkCommand counts to; for
			// cmd_len 18 the copy is 24 bytes.
			int total_len = 6 + cmd_len;
			// cmd_len can be up to 255, making 261, while rx_buf holds 256 bytes; lengths above
			// 250 are therefore rejected here.
			if (total_len > rx_buf.length) {
				MLog.w(TAG, "collectCommand, length out of range: " + total_len);
				return;
			}
			byte[] data = new byte[total_len];
			for (int i = 0; i < total_len; i++) {
				data[i] = rx_buf[i];
			}

			String myString = Tools.bytesToHex(data);
			MLog.i(TAG, "collectCommand , rx_buf => " + myString);
			commandDecode(data);
		}
	}

	/**
	 * Guard the parsers use before indexing fixed offsets. It logs and returns false for null or
	 * short data.
	 */
	private boolean hasLength(byte[] data, int length) {
		if (data == null || data.length < length) {
			MLog.w(TAG, "Packet too short: " + (data == null ? 0 : data.length) + " < " + length);
			return false;
		}
		return true;
	}

	/**
	 * Routes a parameter-read answer to the parser for its block, using the start address (low and
	 * high byte), the parameter count, and the frame's control value. An answer with no matching
	 * entry produces nothing here, but commandDecode still passes the same frame to handleCommand.
	 */
	public void parameterReadCommand(byte[] data) {
		if (!hasLength(data, 9)) {
			return;
		}

		int psadr8l = (data[Constants.COMMAND_PSADRL] & 0xff);
		int psadr8h = (data[Constants.COMMAND_PSADRH] & 0xff);
		int param_num = (data[Constants.COMMAND_PNUM] & 0xff);
		MLog.i(TAG, "paraData, psadr8l:" + psadr8l +
				" ,psadr8h:" + psadr8h +
				" ,paraNum:" + param_num);
		// The payload text runs from COMMAND_PDATA to just before the final checksum byte and is
		// only logged.
		String paraData = Tools.bytesToHex(Arrays.copyOfRange(data, Constants.COMMAND_PDATA, data.length - 1));
		MLog.i(TAG, "paraData:" + paraData);

		// Reads the cmd_ctl field set by collectCommand, so this is only meaningful while decoding
		// the frame that set it.
		if (Constants.CTL_BT_TO_DISP_ACK == cmd_ctl) {
			if ((psadr8l == 0x27) && (psadr8h == 0x00) && (param_num == 0x10)) {
				parameterGetFrameNum(data);
			} else if ((psadr8l == 0x09) && (psadr8h == 0x00) && (param_num == 4)) {
				parameterGetDispVer(data);
			} else if ((psadr8l == 0xA8) && (psadr8h == 0x01) && (param_num == 20)) {
				// Trip and total blocks for every assist mode share one parser; its two selectors
				// choose the action and extra names.
				parameterGetDispLevelData(data, DISP_TRIP_MODE, DISP_ASSTIST_SPORT_MODE);
			} else if ((psadr8l == 0x6C) && (psadr8h == 0x01) && (param_num == 20)) {
				parameterGetDispLevelData(data, DISP_TRIP_MODE, DISP_ASSTIST_TOUR_MODE);
			} else if ((psadr8l == 0x1C) && (psadr8h == 0x01) && (param_num == 20)) {
				parameterGetDispLevelData(data, DISP_TRIP_MODE, DISP_ASSTIST_ECO_MODE);
			} else if ((psadr8l == 0xBC) && (psadr8h == 0x01) && (param_num == 20)) {
				parameterGetDispLevelData(data, DISP_TRIP_MODE, DISP_ASSTIST_AUTO_MODE);
			} else if ((psadr8l == 0xE0) && (psadr8h == 0x00) && (param_num == 20)) {
				parameterGetDispLevelData(data, DISP_TOTAL_MODE, DISP_ASSTIST_SPORT_MODE);
			} else if ((psadr8l == 0xA4) && (psadr8h == 0x00) && (param_num == 20)) {
				parameterGetDispLevelData(data, DISP_TOTAL_MODE, DISP_ASSTIST_TOUR_MODE);
			} else if ((psadr8l == 0x54) && (psadr8h == 0x00) && (param_num == 20)) {
				parameterGetDispLevelData(data, DISP_TOTAL_MODE, DISP_ASSTIST_ECO_MODE);
			} else if ((psadr8l == 0xF4) && (psadr8h == 0x00) && (param_num == 20)) {
				parameterGetDispLevelData(data, DISP_TOTAL_MODE, DISP_ASSTIST_AUTO_MODE);
			} else if ((psadr8l == 0x98) && (psadr8h == 0x02) && (param_num == 54)) {
				parameterGetErrorCode(data);
			} else if ((psadr8l == 0x7E) && (psadr8h == 0x03) && (param_num == 84)) {
				parameterGetRetailer(data);
			}
		} else if (Constants.CTL_BT_TO_DRV_ACK == cmd_ctl) {
			if ((psadr8l == 0x09) && (psadr8h == 0x00) && (param_num == 4)) {
				parameterGetDrvVer(data);
			}
		} else if (Constants.CTL_BT_TO_BAT_ACK == cmd_ctl) {
			if ((psadr8l == 0x09) && (psadr8h == 0x00) && (param_num == 4)) {
				parameterGetBatVer(data);
			}
		}
	}

	/**
	 * Needs bytes 8 to 23, a 16-byte text field. It counts the printable ASCII bytes (space to
	 * tilde) anywhere in the field, then takes that many bytes from the start. Trailing padding is
	 * therefore dropped only when the text is contiguous at the front: "AB12" followed by twelve
	 * zero bytes counts 4 and yields AB12.
	 */
	public void parameterGetFrameNum(byte[] data) {
		if (!hasLength(data, 24)) {
			return;
		}

		int cntASCII = 0;
		for (int i = 8; i < 24; i++) {
			if ((data[i] >= (byte) ' ')
					&& (data[i] <= (byte) '~')) {
				cntASCII++;
			}
		}
		String frame_number = Tools.bytesToASCII(Arrays.copyOfRange(data, 8, cntASCII + 8));

		MLog.i(TAG, "paraData, FrameNumber:" + frame_number +
				", cntASCII = " + cntASCII);

		Intent intent = obtainIntent("action.response.get.framenumber", Constants.PASS);
		intent.putExtra("frame_number", frame_number);
		sendBroadcast(intent);
	}

	/**
	 * Builds version strings from bytes 8 to 11: the first byte of each pair as two decimal digits
	 * and the second as two lowercase hex digits. Bytes 1 and 0x2A give "01.2a". A second byte of
	 * 0xFF prints as "ff", because the %x conversion treats a negative Byte as unsigned.
	 */
	public void parameterGetDispVer(byte[] data) {
		if (!hasLength(data, 12)) {
			return;
		}

		int swVer_D = (data[8] & 0xff);
		byte swVer_H = data[9];
		int hwVer_D = (data[10] & 0xff);
		byte hwVer_H = data[11];
		String swVer = String.format("%02d", swVer_D) + "." + String.format("%02x", swVer_H);
		String hwVer = String.format("%02d", hwVer_D) + "." + String.format("%02x", hwVer_H);
		MLog.i(TAG, "paraData, swVer:" + swVer + " ,hwVer:" + hwVer);

		Intent intent = obtainIntent("action.response.get.display.version", Constants.PASS);
		intent.putExtra("disp_sw_ver", swVer);
		intent.putExtra("disp_hw_ver", hwVer);
		sendBroadcast(intent);
	}

	/**
	 * Same layout and formatting as parameterGetDispVer; only the action and extra names differ.
	 */
	public void parameterGetDrvVer(byte[] data) {
		if (!hasLength(data, 12)) {
			return;
		}

		int swVer_D = (data[8] & 0xff);
		byte swVer_H = data[9];
		int hwVer_D = (data[10] & 0xff);
		byte hwVer_H = data[11];
		String swVer = String.format("%02d", swVer_D) + "." + String.format("%02x", swVer_H);
		String hwVer = String.format("%02d", hwVer_D) + "." + String.format("%02x", hwVer_H);
		MLog.i(TAG, "paraData, swVer:" + swVer + " ,hwVer:" + hwVer);

		Intent intent = obtainIntent("action.response.get.driver.version", Constants.PASS);
		intent.putExtra("drv_sw_ver", swVer);
		intent.putExtra("drv_hw_ver", hwVer);
		sendBroadcast(intent);
	}


	/**
	 * Same layout and formatting as parameterGetDispVer, broadcast under battery names.
	 */
	public void parameterGetBatVer(byte[] data) {
		if (!hasLength(data, 12)) {
			return;
		}

		int swVer_D = (data[8] & 0xff);
		byte swVer_H = data[9];
		int hwVer_D = (data[10] & 0xff);
		byte hwVer_H = data[11];
		String swVer = String.format("%02d", swVer_D) + "." + String.format("%02x", swVer_H);
		String hwVer = String.format("%02d", hwVer_D) + "." + String.format("%02x", hwVer_H);
		MLog.i(TAG, "paraData, swVer:" + swVer + " ,hwVer:" + hwVer);

		Intent intent = obtainIntent("action.response.get.battery.version", Constants.PASS);
		intent.putExtra("bat_sw_ver", swVer);
		intent.putExtra("bat_hw_ver", hwVer);
		sendBroadcast(intent);
	}


	/**
	 * Decodes a block from bytes 8 to 27, all big-endian, and broadcasts it under names chosen by
	 * the assist mode. Trip data adds preformatted strings, while total data goes out under the
	 * fac action with the raw values only.
	 */
	public void parameterGetDispLevelData(byte[] data, int data_mode, int assit_mode) {
		if (!hasLength(data, 28)) {
			return;
		}

		int dist_h = data[8] & 0xff;
		int dist_mh = data[9] & 0xff;
		int dist_ml = data[10] & 0xff;
		int dist_l = data[11] & 0xff;
		// The 32-bit value is divided by 10000 with integer division, and the string divides once
		// more by 10. For example, 1,234,567 gives 123 and "12.3". A first byte of 0x80 or more
		// makes the int negative.
		int dist = (((dist_h << 24) | (dist_mh << 16) | (dist_ml << 8) | dist_l)) / 10000;
		String dist_str = String.valueOf((double) dist / 10);

		int time_h = data[12] & 0xff;
		int time_mh = data[13] & 0xff;
		int time_ml = data[14] & 0xff;
		int time_l = data[15] & 0xff;
		// Time in seconds is split into hours, minutes and seconds; 3725 gives "1H 2M 5S".
		int time = (time_h << 24) | (time_mh << 16) | (time_ml << 8) | time_l;
		int time_sec = time % 60;
		int time_temp = time / 60;
		int time_min = time_temp % 60;
		int time_hour = time_temp / 60;
		String time_str = time_hour + "H " + time_min + "M " + time_sec + "S";

		int avgcur_h = data[16] & 0xff;
		int avgcur_l = data[17] & 0xff;
		int avgcur = (avgcur_h << 8) | avgcur_l;

		int maxspd_h = data[18] & 0xff;
		int maxspd_l = data[19] & 0xff;
		int maxspd = (maxspd_h << 8) | maxspd_l;

		int avgrpm = data[20] & 0xff;
		int maxrpm = data[21] & 0xff;

		int avgtor_h = data[22] & 0xff;
		int avgtor_l = data[23] & 0xff;
		int avgtor = (avgtor_h << 8) | avgtor_l;

		int maxtor_h = data[24] & 0xff;
		int maxtor_l = data[25] & 0xff;
		int maxtor = (maxtor_h << 8) | maxtor_l;

		int avgspd_h = data[26] & 0xff;
		int avgspd_l = data[27] & 0xff;
		int avgspd = (avgspd_h << 8) | avgspd_l;
		// Average speed has one implied decimal place, so 253 gives "25.3".
		String avgspd_str = String.valueOf((double) avgspd / 10);

		Intent intent;
		// Any assist mode other than sport, tour and eco falls into the auto branch.
		if (assit_mode == DISP_ASSTIST_SPORT_MODE) {
			if (data_mode == DISP_TRIP_MODE) {
				MLog.i(TAG, "Display Trip Sport, distance:" + dist_str +
						" ,time:" + time_str +
						" ,avgspd:" + avgspd_str);
				intent = obtainIntent("action.response.get.display.sport", Constants.PASS);
				intent.putExtra("disp_sport_dist_str", dist_str);
				intent.putExtra("disp_sport_time_str", time_str);
				intent.putExtra("disp_sport_avg_spd_str", avgspd_str);
			} else {
				MLog.i(TAG, "Display Total Sport, distance:" + dist_str +
						" ,time:" + time_str +
						" ,avgspd:" + avgspd_str);
				intent = obtainIntent("action.response.get.fac.display.sport", Constants.PASS);
			}
			// The integer extras are added for both trip and total data, under the same keys.
			intent.putExtra("disp_sport_dist", dist);
			intent.putExtra("disp_sport_time", time);
			intent.putExtra("disp_sport_acur", avgcur);
			intent.putExtra("disp_sport_hspd", maxspd);
			intent.putExtra("disp_sport_arpm", avgrpm);
			intent.putExtra("disp_sport_hrpm", maxrpm);
			intent.putExtra("disp_sport_ator", avgtor);
			intent.putExtra("disp_sport_htor", maxtor);
			intent.putExtra("disp_sport_aspd", avgspd);
		} else if (assit_mode == DISP_ASSTIST_TOUR_MODE) {
			if (data_mode == DISP_TRIP_MODE) {
				MLog.i(TAG, "Display Trip Tour, distance:" + dist_str +
						" ,time:" + time_str +
						" ,avgspd:" + avgspd_str);
				intent = obtainIntent("action.response.get.display.tour", Constants.PASS);
				intent.putExtra("disp_tour_dist_str", dist_str);
				intent.putExtra("disp_tour_time_str", time_str);
				intent.putExtra("disp_tour_avg_spd_str", avgspd_str);
			} else {
				MLog.i(TAG, "Display Total Tour, distance:" + dist_str +
						" ,time:" + time_str +
						" ,avgspd:" + avgspd_str);
				intent = obtainIntent("action.response.get.fac.display.tour", Constants.PASS);
			}
			intent.putExtra("disp_tour_dist", dist);
			intent.putExtra("disp_tour_time", time);
			intent.putExtra("disp_tour_acur", avgcur);
			intent.putExtra("disp_tour_hspd", maxspd);
			intent.putExtra("disp_tour_arpm", avgrpm);
			intent.putExtra("disp_tour_hrpm", maxrpm);
			intent.putExtra("disp_tour_ator", avgtor);
			intent.putExtra("disp_tour_htor", maxtor);
			intent.putExtra("disp_tour_aspd", avgspd);
		} else if (assit_mode == DISP_ASSTIST_ECO_MODE) {
			if (data_mode == DISP_TRIP_MODE) {
				MLog.i(TAG, "Display Trip ECO, distance:" + dist_str +
						" ,time:" + time_str +
						" ,avgspd:" + avgspd_str);
				intent = obtainIntent("action.response.get.display.eco", Constants.PASS);
				intent.putExtra("disp_eco_dist_str", dist_str);
				intent.putExtra("disp_eco_time_str", time_str);
				intent.putExtra("disp_eco_avg_spd_str", avgspd_str);
			} else {
				MLog.i(TAG, "Display Total ECO, distance:" + dist_str +
						" ,time:" + time_str +
						" ,avgspd:" + avgspd_str);
				intent = obtainIntent("action.response.get.fac.display.eco", Constants.PASS);
			}
			intent.putExtra("disp_eco_dist", dist);
			intent.putExtra("disp_eco_time", time);
			intent.putExtra("disp_eco_acur", avgcur);
			intent.putExtra("disp_eco_hspd", maxspd);
			intent.putExtra("disp_eco_arpm", avgrpm);
			intent.putExtra("disp_eco_hrpm", maxrpm);
			intent.putExtra("disp_eco_ator", avgtor);
			intent.putExtra("disp_eco_htor", maxtor);
			intent.putExtra("disp_eco_aspd", avgspd);
		} else {
			if (data_mode == DISP_TRIP_MODE) {
				MLog.i(TAG, "Display Trip Auto, distance:" + dist_str +
						" ,time:" + time_str +
						" ,avgspd:" + avgspd_str);
				intent = obtainIntent("action.response.get.display.auto", Constants.PASS);
				intent.putExtra("disp_auto_dist_str", dist_str);
				intent.putExtra("disp_auto_time_str", time_str);
				intent.putExtra("disp_auto_avg_spd_str", avgspd_str);
			} else {
				MLog.i(TAG, "Display Total Auto, distance:" + dist_str +
						" ,time:" + time_str +
						" ,avgspd:" + avgspd_str);
				intent = obtainIntent("action.response.get.fac.display.auto", Constants.PASS);
			}
			intent.putExtra("disp_auto_dist", dist);
			intent.putExtra("disp_auto_time", time);
			intent.putExtra("disp_auto_acur", avgcur);
			intent.putExtra("disp_auto_hspd", maxspd);
			intent.putExtra("disp_auto_arpm", avgrpm);
			intent.putExtra("disp_auto_hrpm", maxrpm);
			intent.putExtra("disp_auto_ator", avgtor);
			intent.putExtra("disp_auto_htor", maxtor);
			intent.putExtra("disp_auto_aspd", avgspd);
		}

		sendBroadcast(intent);
	}

	/**
	 * Reads eight 5-byte entries starting at byte 8: one code byte, then a big-endian 32-bit
	 * distance divided by 10000. Entry i starts at 8 + 5(i-1), so entry 8 covers bytes 43 to 47.
	 * The tail from byte 48 up to the checksum is also sent as hex in ERROR_CODE.
	 */
	public void parameterGetErrorCode(byte[] data) {
		if (!hasLength(data, 49)) {
			return;
		}

		String error_code = Tools.bytesToHex(Arrays.copyOfRange(data, 48, data.length - 1));

		Intent intent = obtainIntent("action.response.get.error.code", Constants.PASS);
		intent.putExtra("ERROR_CODE", error_code);

		BikeErrorData mBikeErrorData = new BikeErrorData();
		// Slots 1 to 8 of the BikeErrorData arrays are written, so those arrays need at least nine
		// entries; slot 0 is left untouched.
		for (int i = 1; i <= 8; i++) {
			mBikeErrorData.errorCode[i] = String.valueOf(data[8 + (i - 1) * 5] & 0xff);
			int dist_h = data[9 + (i - 1) * 5] & 0xff;
			int dist_mh = data[10 + (i - 1) * 5] & 0xff;
			int dist_ml = data[11 + (i - 1) * 5] & 0xff;
			int dist_l = data[12 + (i - 1) * 5] & 0xff;
			mBikeErrorData.odo[i] = (((dist_h << 24) | (dist_mh << 16) | (dist_ml << 8) | dist_l)) / 10000;
			intent.putExtra("ERROR_CODE_L" + i, mBikeErrorData.errorCode[i]);
			intent.putExtra("ERROR_CODE_ODO_L" + i, mBikeErrorData.odo[i]);
		}
		sendBroadcast(intent);
	}

	/**
	 * Splits the frame at byte 64. Bytes 8 to 63 become the name text, and bytes 64 up to the
	 * checksum become the phone text; the two are joined with a comma. The checksum byte is not
	 * copied, so the phone array's last slot stays zero. Both texts are decoded with the platform
	 * default charset.
	 */
	public void parameterGetRetailer(byte[] data) {
		if (!hasLength(data, 64)) {
			return;
		}

		byte[] name = new byte[64];
		// For a frame of exactly 64 bytes the phone array is empty, so the phone text is empty
		// too.
		byte[] phone = new byte[(data.length - name.length)];
		for (int i = 0; i < data.length - 1; i++) {
			if (i < name.length) {
				name[i] = data[i];
			} else {
				phone[i - name.length] = data[i];
			}
		}
		String n = new String(name, 8, name.length - 8);
		String p = new String(phone, 0, phone.length);
		MLog.i(TAG, "name = " + n + ", phone = " + p);
		String retailer_phone = n + "," + p;
		Intent intent = obtainIntent("action.response.get.retailer.phone", Constants.PASS);
		intent.putExtra("retailer_phone", retailer_phone);
		sendBroadcast(intent);
	}

	/**
	 * Interprets parameter-read answers by matching text. cmd_string is the hex of bytes 3 to 7,
	 * CTL the hex of byte 2, and return_hex the whole frame. It posts handler messages for the
	 * username, update flow, error code, retailer, firmware and info-record answers, and for the
	 * write-mode check.
	 */
	private void handleCommand(byte[] cmd) {
		MLog.d(TAG, "RCV:" + Tools.bytesToHex(cmd));
		// Frames that do not start with FF FF are ignored entirely.
		if (-1 == cmd[0] && -1 == cmd[1]) {
			byte checksum = 0x00;
			for (int i = 2; i < cmd.length - 1; i++) {
				checksum += cmd[i];
			}
			// A checksum mismatch is only logged; the matching below still runs.
			checksum = (byte) (~checksum + 1 & 0xFF);
			if (checksum != cmd[cmd.length - 1]) {
				MLog.i(TAG, "handleCommand() checksum fail. Expect checksum=" + Tools.byteToHex(checksum));
			}
			String cmd_string = "";
			// For a 7-byte frame, copyOfRange pads the missing fifth byte with zero.
			if (cmd.length > 6) {
				cmd_string = Tools.bytesToHex(Arrays.copyOfRange(cmd, 3, 8));
			}
			MLog.i(TAG, "handleCommand() => CMD: " + cmd_string);
			MLog.i(TAG, "CMD:" + cmd_string);
			String source_hex_string = "";
			// Payload hex: bytes 8 up to, but not including, the checksum.
			if (cmd.length > 9) {
				source_hex_string = Tools.bytesToHex(Arrays.copyOfRange(cmd, 8, cmd.length - 1));
				MLog.i(TAG, "source_hex_string:" + source_hex_string);
			}
			String return_hex = Tools.bytesToHex(cmd);
			MLog.i("bytetohex", return_hex);

			String CTL = Tools.bytesToHex(Arrays.copyOfRange(cmd, 2, 3));
			MLog.i("CTL:", CTL);
			// These literals are uppercase hex with no separators, so they match only if
			// bytesToHex produces the same form.
			if ("41235E0320".equals(cmd_string)) {
				int misslen = 3;
				// The name length is byte 4 read unsigned minus 3, and the text starts at byte 8.
				int nameLen = Tools.convertByteToUnsignedInt(cmd[4]) - misslen;
				MLog.i(TAG + "_UserNameLen = ", "" + nameLen);
				String username = new String(cmd, 8, nameLen);
				MLog.i(TAG, username);
				mServiceHandler.obtainMessage(RESPONSE_GET_USERNAME, username).sendToTarget();
			} else if (CTL.equals("91") && return_hex.contains("FFFF914200")) {
				stopRepeatingTask();
				// Resetting send_count makes the next send start again from the first collected
				// line.
				send_count = 0;
				MLog.i("CTL", "91 : " + return_hex);
				// Starting the service again only delivers an update_display action to
				// onStartCommand, which logs it.
				Intent intent = new Intent(getApplicationContext(), BleService.class);
				intent.putExtra("request_action", "action.request.update_display_2");
				startService(intent);
				mServiceHandler.obtainMessage(RESPONSE_UPDATE_STATUS_START, fileName).sendToTarget();
			} else if (CTL.equals("91") && return_hex.contains("914308")) {
				stopRepeatingTask();
				Intent intent = new Intent(getApplicationContext(), BleService.class);
				intent.putExtra("request_action", "action.request.update_display_3");
				startService(intent);
				mServiceHandler.obtainMessage(RESPONSE_UPDATE_STATUS_TEXT, send_count + "").sendToTarget();
			} else if (CTL.equals("92") && return_hex.contains("924200")) {
				if (drive_count == 0) {
					MLog.i("Thread.sleep(500)", "Thread.sleep(500)");
					try {
						// The sleep runs on the Bluetooth callback thread and holds up further
						// notifications meanwhile.
						Thread.sleep(500);
					} catch (InterruptedException e) {
					}
					MLog.i("Thread.sleep(500)", "Thread.sleep(500)");
					mServiceHandler.sendEmptyMessage(UPDATE_START);
					drive_count = 1;
				} else {
					MLog.i("drive_count = 1", "drive_count = 1");
					if (drive_count == 1) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						drive_count = 2;
					}
					send_count = 0;
					MLog.i("CTL", "92 : " + return_hex);
					Intent intent = new Intent(getApplicationContext(), BleService.class);
					intent.putExtra("request_action", "action.request.update_display_3");
					startService(intent);
					mServiceHandler.obtainMessage(RESPONSE_UPDATE_STATUS_START, fileName).sendToTarget();
					mServiceHandler.obtainMessage(RESPONSE_UPDATE_STATUS_TEXT, send_count + "").sendToTarget();
				}
			} else if (CTL.equals("92") && return_hex.contains("FFFF924A00")) {
				mServiceHandler.sendEmptyMessage(RESPONSE_UPDATE_STATUS_END);
			} else if (CTL.equals("91") && return_hex.contains("FFFF914A00")) {
				mServiceHandler.sendEmptyMessage(RESPONSE_UPDATE_STATUS_END);
			} else if ((CTL.equals("91") || CTL.equals("92") || CTL.equals("94")) && send_count > 0) {
				Intent intent = new Intent(getApplicationContext(), BleService.class);
				intent.putExtra("request_action", "action.request.update_display_3");
				startService(intent);
				mServiceHandler.obtainMessage(RESPONSE_UPDATE_STATUS_TEXT, file_text_byte_line_list.size() + "").sendToTarget();
			} else {
				// Frames matching no update pattern are matched on cmd_string, or on return_hex
				// for version answers.
				if (cmd_string.equals("4111C0020E")) {
					String native_error_code = Tools.bytesToHex(Arrays.copyOfRange(cmd, 8, cmd.length - 1));
					mServiceHandler.obtainMessage(RESPONSE_GET_ERROR_CODE, native_error_code).sendToTarget();
				} else if ("41537E0350".equals(cmd_string)) {
					// Same 64-byte split as parameterGetRetailer.
					byte[] name = new byte[64];
					byte[] phone = new byte[(cmd.length - name.length)];
					for (int i = 0; i < cmd.length - 1; i++) {
						if (i < name.length) {
							name[i] = cmd[i];
						} else {
							phone[i - name.length] = cmd[i];
						}
					}
					String n = new String(name, 8, name.length - 8);
					MLog.i(TAG, n);
					String p = new String(phone, 0, phone.length);
					MLog.i(TAG, p);
					mServiceHandler.obtainMessage(RESPONSE_GET_RETAILER_PHONE, n + "," + p).sendToTarget();
					// The firmware checks below run only inside this retailer branch; the separate
					// "090002" branch handles version answers otherwise.
					stopRepeatingTask();
					if (CTL.equals("A1")) {
						// cmd[8] is concatenated as a signed byte, so 0x81 shows as -127, while
						// cmd[9] goes through byteToHex.
						mServiceHandler.obtainMessage(RESPONSE_GET_FW_DISPLAY, cmd[8] + "." + Tools.byteToHex(cmd[9])).sendToTarget();
					} else if (CTL.equals("A2")) {
						mServiceHandler.obtainMessage(RESPONSE_GET_FW_DRIVER, cmd[8] + "." + Tools.byteToHex(cmd[9])).sendToTarget();
					} else if (CTL.equals("A4")) {
						mServiceHandler.obtainMessage(RESPONSE_GET_FW_BATTERY, cmd[8] + "." + Tools.byteToHex(cmd[9])).sendToTarget();
					}
				} else if (return_hex.contains("090002")) {

					if (CTL.equals("A1")) {
						mServiceHandler.obtainMessage(RESPONSE_GET_FW_DISPLAY, cmd[8] + "." + Tools.byteToHex(cmd[9])).sendToTarget();
					} else if (CTL.equals("A2")) {
						mServiceHandler.obtainMessage(RESPONSE_GET_FW_DRIVER, cmd[8] + "." + Tools.byteToHex(cmd[9])).sendToTarget();
					} else if (CTL.equals("A4")) {
						mServiceHandler.obtainMessage(RESPONSE_GET_FW_BATTERY, cmd[8] + "." + Tools.byteToHex(cmd[9])).sendToTarget();
					}
				} else if ("4104D40201".equals(cmd_string)) {
					record.setUnit(Tools.bytesToHex(Arrays.copyOfRange(cmd, 8, cmd.length - 1)));
					SharedPreferences sp = getSharedPreferences("info_table", MODE_PRIVATE);
					SharedPreferences.Editor et = sp.edit();
					et.putString("unit", record.getUnit());
					et.commit();
					mServiceHandler.obtainMessage(REQUEST_GET_INFO).sendToTarget();
				} else if ("4107400004".equals(cmd_string)) {
					record.setKm(Tools.bytesToHex(Arrays.copyOfRange(cmd, 8, cmd.length - 1)));
					SharedPreferences sp = getSharedPreferences("info_table", MODE_PRIVATE);
					SharedPreferences.Editor et = sp.edit();
					et.putString("km", record.getKm());
					et.commit();
					mServiceHandler.obtainMessage(REQUEST_GET_INFO).sendToTarget();
				} else if ("4107440004".equals(cmd_string)) {
					record.setTime(Tools.bytesToHex(Arrays.copyOfRange(cmd, 8, cmd.length - 1)));
					SharedPreferences sp = getSharedPreferences("info_table", MODE_PRIVATE);
					SharedPreferences.Editor et = sp.edit();
					et.putString("time", record.getTime());
					et.commit();
					mServiceHandler.obtainMessage(REQUEST_GET_INFO).sendToTarget();
				} else if ("41054A0002".equals(cmd_string)) {
					record.setAllSpeed(Tools.bytesToHex(Arrays.copyOfRange(cmd, 8, cmd.length - 1)));
					SharedPreferences sp = getSharedPreferences("info_table", MODE_PRIVATE);
					SharedPreferences.Editor et = sp.edit();
					et.putString("all_speed", record.getAllSpeed());
					et.commit();
					mServiceHandler.obtainMessage(REQUEST_GET_INFO).sendToTarget();
				} else if ("41044D0001".equals(cmd_string)) {
					record.setAllRpm(Tools.bytesToHex(Arrays.copyOfRange(cmd, 8, cmd.length - 1)));
					SharedPreferences sp = getSharedPreferences("info_table", MODE_PRIVATE);
					SharedPreferences.Editor et = sp.edit();
					et.putString("all_rpm", record.getAllRpm());
					et.commit();
					mServiceHandler.obtainMessage(REQUEST_GET_INFO).sendToTarget();
				} else if ("4105DA0102".equals(cmd_string)) {
					record.setSpeed(Tools.bytesToHex(Arrays.copyOfRange(cmd, 8, cmd.length - 1)));
					SharedPreferences sp = getSharedPreferences("info_table", MODE_PRIVATE);
					SharedPreferences.Editor et = sp.edit();
					et.putString("speed", record.getSpeed());
					et.commit();
					mServiceHandler.obtainMessage(REQUEST_GET_INFO).sendToTarget();
				} else if ("4105E20102".equals(cmd_string)) {
					record.setAvgSpeed(Tools.bytesToHex(Arrays.copyOfRange(cmd, 8, cmd.length - 1)));
					SharedPreferences sp = getSharedPreferences("info_table", MODE_PRIVATE);
					SharedPreferences.Editor et = sp.edit();
					et.putString("avg_speed", record.getAvgSpeed());
					et.commit();
					mServiceHandler.obtainMessage(REQUEST_GET_INFO).sendToTarget();
				} else if ("4104DD0101".equals(cmd_string)) {
					record.setRpm(Tools.bytesToHex(Arrays.copyOfRange(cmd, 8, cmd.length - 1)));
					SharedPreferences sp = getSharedPreferences("info_table", MODE_PRIVATE);
					SharedPreferences.Editor et = sp.edit();
					et.putString("rpm", record.getRpm());
					et.commit();
					mServiceHandler.obtainMessage(REQUEST_GET_INFO).sendToTarget();
				} else if ("4104DC0101".equals(cmd_string)) {
					record.setAvgRpm(Tools.bytesToHex(Arrays.copyOfRange(cmd, 8, cmd.length - 1)));
					SharedPreferences sp = getSharedPreferences("info_table", MODE_PRIVATE);
					SharedPreferences.Editor et = sp.edit();
					et.putString("avg_rpm", record.getAvgRpm());
					et.commit();
					mServiceHandler.obtainMessage(REQUEST_GET_INFO).sendToTarget();
				} else if ("4105DE0102".equals(cmd_string)) {
					record.setTorsion(Tools.bytesToHex(Arrays.copyOfRange(cmd, 8, cmd.length - 1)));
					SharedPreferences sp = getSharedPreferences("info_table", MODE_PRIVATE);
					SharedPreferences.Editor et = sp.edit();
					et.putString("torsion", record.getTorsion());
					et.commit();
					mServiceHandler.obtainMessage(REQUEST_GET_INFO).sendToTarget();
				} else if ("4107700204".equals(cmd_string)) {
					record.setSport(Tools.bytesToHex(Arrays.copyOfRange(cmd, 8, cmd.length - 1)));
					SharedPreferences sp = getSharedPreferences("info_table", MODE_PRIVATE);
					SharedPreferences.Editor et = sp.edit();
					et.putString("sport", record.getSport());
					et.commit();
					mServiceHandler.obtainMessage(REQUEST_GET_INFO).sendToTarget();
				} else if ("4107340204".equals(cmd_string)) {
					record.setTour(Tools.bytesToHex(Arrays.copyOfRange(cmd, 8, cmd.length - 1)));
					SharedPreferences sp = getSharedPreferences("info_table", MODE_PRIVATE);
					SharedPreferences.Editor et = sp.edit();
					et.putString("tour", record.getTour());
					et.commit();
					mServiceHandler.obtainMessage(REQUEST_GET_INFO).sendToTarget();
				} else if ("4107E40104".equals(cmd_string)) {
					record.setEco(Tools.bytesToHex(Arrays.copyOfRange(cmd, 8, cmd.length - 1)));
					SharedPreferences sp = getSharedPreferences("info_table", MODE_PRIVATE);
					SharedPreferences.Editor et = sp.edit();
					et.putString("eco", record.getEco());
					et.commit();
					// eco is the last field, so its answer ends the chain with RESPONSE_GET_INFO
					// instead of another request.
					mServiceHandler.obtainMessage(RESPONSE_GET_INFO).sendToTarget();
				} else if ("410F2B000C".equals(cmd_string)) {
					// The answer is compared with a fixed expected payload for the current
					// fileName; any other file name posts nothing.
					if ("Para_Drv_Set1.txt".equals(fileName)) {
						if ("2E0ADF084C3AB8507D606E05".equals(source_hex_string)) {
							// 寫入成功
							mServiceHandler.obtainMessage(RESPONSE_WRITE_MODE_SUCCESS, Constants.PASS).sendToTarget();
						} else { // 寫入失敗
							mServiceHandler.obtainMessage(RESPONSE_WRITE_MODE_SUCCESS, Constants.FAIL).sendToTarget();
						}
					} else if ("Para_Drv_Set2.txt".equals(fileName)) {
						if ("20A0D191C90905B6E2E3DD38".equals(source_hex_string)) {
							// 寫入成功
							mServiceHandler.obtainMessage(RESPONSE_WRITE_MODE_SUCCESS, Constants.PASS).sendToTarget();
						} else { // 寫入失敗
							mServiceHandler.obtainMessage(RESPONSE_WRITE_MODE_SUCCESS, Constants.FAIL).sendToTarget();
						}
					} else if ("Para_Drv_Set3.txt".equals(fileName)) {
						if ("B817CDBA63573C18A988E3A0".equals(source_hex_string)) {
							// 寫入成功
							mServiceHandler.obtainMessage(RESPONSE_WRITE_MODE_SUCCESS, Constants.PASS).sendToTarget();
						} else { // 寫入失敗
							mServiceHandler.obtainMessage(RESPONSE_WRITE_MODE_SUCCESS, Constants.FAIL).sendToTarget();
						}
					} else if ("Para_Drv_Set4.txt".equals(fileName)) {
						if ("588F9C0B0F567111C2AC2C9E".equals(source_hex_string)) {
							// 寫入成功
							mServiceHandler.obtainMessage(RESPONSE_WRITE_MODE_SUCCESS, Constants.PASS).sendToTarget();
						} else { // 寫入失敗
							mServiceHandler.obtainMessage(RESPONSE_WRITE_MODE_SUCCESS, Constants.FAIL).sendToTarget();
						}
					} else if ("Para_Drv_Set5.txt".equals(fileName)) {
						if ("364415C4BA9781B64BDD067E".equals(source_hex_string)) {
							// 寫入成功
							mServiceHandler.obtainMessage(RESPONSE_WRITE_MODE_SUCCESS, Constants.PASS).sendToTarget();
						} else { // 寫入失敗
							mServiceHandler.obtainMessage(RESPONSE_WRITE_MODE_SUCCESS, Constants.FAIL).sendToTarget();
						}
					} else if ("Para_Drv_Set6.txt".equals(fileName)) {
						if ("1CB6D37B2A6F21532665E285".equals(source_hex_string)) {
							// 寫入成功
							mServiceHandler.obtainMessage(RESPONSE_WRITE_MODE_SUCCESS, Constants.PASS).sendToTarget();
						} else { // 寫入失敗
							mServiceHandler.obtainMessage(RESPONSE_WRITE_MODE_SUCCESS, Constants.FAIL).sendToTarget();
						}
					} else if ("Para_Drv_Set7.txt".equals(fileName)) {
						if ("14C9E2F738AE3B8CBDCFC00F".equals(source_hex_string)) {
							// 寫入成功
							mServiceHandler.obtainMessage(RESPONSE_WRITE_MODE_SUCCESS, Constants.PASS).sendToTarget();
						} else { // 寫入失敗
							mServiceHandler.obtainMessage(RESPONSE_WRITE_MODE_SUCCESS, Constants.FAIL).sendToTarget();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles parameter-write acknowledgements; here cmd_string is only bytes 3 to 5. A "40001F"
	 * acknowledgement advances setInfoFlag and posts REQUEST_SET_INFO, or posts RESPONSE_SET_INFO
	 * after eco or for any unlisted flag. A frame whose control byte is 92 drives the line-by-line
	 * parameter-file send instead.
	 */
	private void handleSetCmd(byte[] cmd) {
		MLog.d(TAG, "RCV:" + Tools.bytesToHex(cmd));
		if (-1 == cmd[0] && -1 == cmd[1]) {
			byte checksum = 0x00;
			for (int i = 2; i < cmd.length - 1; i++) {
				checksum += cmd[i];
			}
			checksum = (byte) (~checksum + 1 & 0xFF);
			// A mismatch is logged as an error, but the frame is still processed.
			if (checksum != cmd[cmd.length - 1]) {
				MLog.e(TAG, "handleCommand() checksum fail. Expect checksum=" + Tools.byteToHex(checksum));
			}
			String cmd_string = "";
			if (cmd.length >= 6) {
				cmd_string = Tools.bytesToHex(Arrays.copyOfRange(cmd, 3, 6));
				MLog.d(TAG, cmd_string);
			}
			MLog.i(TAG, "CMD:" + cmd_string);
			if (cmd.length > 9) {
				String source_hex_string = Tools.bytesToHex(Arrays.copyOfRange(cmd, 8, cmd.length - 1));
				MLog.i(TAG, "source_hex_string:" + source_hex_string);
			}
			String return_hex = Tools.bytesToHex(cmd);
			MLog.i("bytetohex", return_hex);
			String CTL = Tools.bytesToHex(Arrays.copyOfRange(cmd, 2, 3));
			MLog.i("CTL:", CTL);
			// The order unit, km, time, all_speed, all_rpm, speed, avg_speed, rpm, avg_rpm,
			// torsion, sport, tour, eco must match the branches of REQUEST_SET_INFO, which builds
			// the frame for whichever flag is set.
			if (cmd_string.equals("40001F")) {
				if (setInfoFlag.equals("unit")) {
					setInfoFlag = "km";
					mServiceHandler.obtainMessage(REQUEST_SET_INFO).sendToTarget();
				} else if (setInfoFlag.equals("km")) {
					setInfoFlag = "time";
					mServiceHandler.obtainMessage(REQUEST_SET_INFO).sendToTarget();
				} else if (setInfoFlag.equals("time")) {
					setInfoFlag = "all_speed";
					mServiceHandler.obtainMessage(REQUEST_SET_INFO).sendToTarget();
				} else if (setInfoFlag.equals("all_speed")) {
					setInfoFlag = "all_rpm";
					mServiceHandler.obtainMessage(REQUEST_SET_INFO).sendToTarget();
				} else if (setInfoFlag.equals("all_rpm")) {
					setInfoFlag = "speed";
					mServiceHandler.obtainMessage(REQUEST_SET_INFO).sendToTarget();
				} else if (setInfoFlag.equals("speed")) {
					setInfoFlag = "avg_speed";
					mServiceHandler.obtainMessage(REQUEST_SET_INFO).sendToTarget();
				} else if (setInfoFlag.equals("avg_speed")) {
					setInfoFlag = "rpm";
					mServiceHandler.obtainMessage(REQUEST_SET_INFO).sendToTarget();
				} else if (setInfoFlag.equals("rpm")) {
					setInfoFlag = "avg_rpm";
					mServiceHandler.obtainMessage(REQUEST_SET_INFO).sendToTarget();
				} else if (setInfoFlag.equals("avg_rpm")) {
					setInfoFlag = "torsion";
					mServiceHandler.obtainMessage(REQUEST_SET_INFO).sendToTarget();
				} else if (setInfoFlag.equals("torsion")) {
					setInfoFlag = "sport";
					mServiceHandler.obtainMessage(REQUEST_SET_INFO).sendToTarget();
				} else if (setInfoFlag.equals("sport")) {
					setInfoFlag = "tour";
					mServiceHandler.obtainMessage(REQUEST_SET_INFO).sendToTarget();
				} else if (setInfoFlag.equals("tour")) {
					setInfoFlag = "eco";
					mServiceHandler.obtainMessage(REQUEST_SET_INFO).sendToTarget();
				} else {
					mServiceHandler.obtainMessage(RESPONSE_SET_INFO).sendToTarget();
				}
			} else if (CTL.equals("92")) {
				MLog.d(TAG, "CTL: " + CTL + ", send_count: " + send_count + ", file_text_byte_line_list" + file_text_byte_line_list.size());
				if (send_count == file_text_byte_line_list.size()) {
					mServiceHandler.obtainMessage(RESPONSE_WRITE_MODE).sendToTarget();
				} else {
					mServiceHandler.obtainMessage(REQUEST_WRITE_MODE_SEND).sendToTarget();
				}
			}
		}
	}

	/**
	 * Routes a checked frame by cmd_ctl and cmd_opc. In DISP_SET_TO_MASTER mode only live frames
	 * are handled: display info, driver info with at least 18 payload bytes, error message,
	 * battery capacity, battery charge and key info. In any other mode it handles test
	 * configuration, parameter writes and reads, and battery record and capacity answers.
	 */
	public void commandDecode(byte[] data) {
		if (display_mode == Constants.DISP_SET_TO_MASTER) {
			if (Constants.CTL_DSIP_TO_DRV == cmd_ctl && Constants.OPC_DISPINFO_W == cmd_opc) {
				commandDispInfoWrite(data); // display information write
			} else if (Constants.CTL_DSIP_TO_DRV_ACK == cmd_ctl && Constants.OPC_DRVINFO_R == cmd_opc && cmd_len >= 18) {
				commandDrvInfoRead(data); // driver information read
			} else if (Constants.CTL_DSIP_TO_DRV_ACK == cmd_ctl && Constants.OPC_ERRMSG_R == cmd_opc) {
				commandErrorMsgRead(data); // error message read
			} else if (Constants.CTL_DSIP_TO_BAT_ACK == cmd_ctl && Constants.OPC_BATCAP_R == cmd_opc) {
				commandBatCapRead(data); // battery information read
			} else if (Constants.CTL_DSIP_TO_BAT_ACK == cmd_ctl && Constants.OPC_BATINFO_R == cmd_opc) {
				commandBatInfoRead(data); // battery charge information read
			} else if (Constants.CTL_DSIP_TO_TST == cmd_ctl && Constants.OPC_KEYINFO_R == cmd_opc) {
				commandKeyInfoRead(data); // key information read
			}
		} else {
			MLog.i(TAG, "collectCommand");
			if (Constants.CTL_DSIP_TO_TST == cmd_ctl && Constants.OPC_TSTCFG_R == cmd_opc) {
				commandTstcfgRead(data);
			} else if (Constants.CTL_DSIP_TO_TST == cmd_ctl && Constants.OPC_TSTCFG_W == cmd_opc) {
				commandTstcfgWrite(data);
			} else if (Constants.CTL_BT_TO_DRV_ACK == cmd_ctl && Constants.OPC_PARARW_W == cmd_opc) {
				Intent intent = obtainIntent("action.response.set.driver.setting.pass", Constants.PASS);
				sendBroadcast(intent);
			} else if (Constants.OPC_PARARW_W == cmd_opc) {
				MLog.i("collectCommand", "B_WRITE");
				handleSetCmd(data);
			} else {
				MLog.i(TAG, "parameterReadCommand");
				// Both the address-based parser and the text-based handleCommand see each read
				// answer, so one frame can lead to broadcasts from each of them.
				if (Constants.OPC_PARARW_R == cmd_opc) {
					parameterReadCommand(data);
					handleCommand(data); // username, firmware and info answers
				} else if (Constants.CTL_BT_TO_BAT_ACK == cmd_ctl && Constants.OPC_BATREC_R == cmd_opc) {
					commandGetBatRec(data); // read battery recording
				} else if (Constants.CTL_BT_TO_BAT_ACK == cmd_ctl && Constants.OPC_BATCAP_R == cmd_opc) {
					commandGetBatCap(data); // battery capacity
				}
			}
		}
	}

	/**
	 * Decodes bytes 7 to 32. Byte 7 holds the assist mode in its low 4 bits and the info mode in
	 * bits 4 to 6, so 0x35 gives assist 5 and info 3. Light is bit 3 of byte 8. The rest are
	 * little-endian: 16-bit at 13-14, 17-18, 19-20 and 21-22, and 24-bit at 23-25, 26-28 and
	 * 29-31.
	 */
	public void commandDispInfoWrite(byte[] data) {
		if (!hasLength(data, 33)) {
			return;
		}

		int ast_mode = data[7] & 0xff;
		ast_mode = ast_mode & 0x0f;
		int info_mode = (data[7] & 0xff);
		info_mode = (info_mode & 0x70) >> 4;
		int light = (data[8] & 0xff);
		light = (light >> 3) & 0x01;

		int aspd2h = (data[14] & 0xff);
		int aspd = (aspd2h << 8) | (data[13] & 0xff);
		int rng8h = (data[18] & 0xff);
		int range = (rng8h << 8) | (data[17] & 0xff);
		int pwrc8h = (data[20] & 0xff);
		int power = (pwrc8h << 8) | (data[19] & 0xff);
		int mspd8h = (data[22] & 0xff);
		int mspd = (mspd8h << 8) | (data[21] & 0xff);
		int ttmin8h = (data[25] & 0xff);
		int ttmin8m = (data[24] & 0xff);
		int ttmin = (ttmin8h << 16) | (ttmin8m << 8) | (data[23] & 0xff);
		int td8h = (data[28] & 0xff);
		int td8m = (data[27] & 0xff);
		int td = (td8h << 16) | (td8m << 8) | (data[26] & 0xff);
		int odo8h = (data[31] & 0xff);
		int odo8m = (data[30] & 0xff);
		int odo = (odo8h << 16) | (odo8m << 8) | (data[29] & 0xff);
		// In byte 32, bit 0 is the maintenance flag, and any of bits 1 to 4 collapses to error 1.
		// 0x03 gives maintain 1 and error 1; 0x01 gives maintain 1 and error 0.
		int disp_error = (data[32] & 0xff);
		int disp_mt = (disp_error & 0x01);
		if ((disp_error & 0x1e) > 0) {
			disp_error = 1;
		} else {
			disp_error = 0;
		}

		Intent intent = new Intent();
		intent.putExtra("DISPINFO_AstMode", ast_mode);
		intent.putExtra("DISPINFO_InfoMode", info_mode);
		intent.putExtra("DISPINFO_Light", light);
		intent.putExtra("DISPINFO_AvgSpeed", aspd);
		intent.putExtra("DISPINFO_Range", range);
		intent.putExtra("DISPINFO_Power", power);
		intent.putExtra("DISPINFO_MaxSpeed", mspd);
		intent.putExtra("DISPINFO_TripTime", ttmin);
		intent.putExtra("DISPINFO_TripDistance", td);
		intent.putExtra("DISPINFO_ODO", odo);
		intent.putExtra("DISPINFO_Maintain", disp_mt);
		intent.putExtra("DISPINFO_Error", disp_error);
		intent.setAction("action.show.display.information");
		sendBroadcast(intent);
	}

	/**
	 * Little-endian values: speed from bytes 6-7, current from 10-11, torque from 14-15 divided by
	 * 10 (raw 500 gives 50), rpm from byte 16 and Drsoc from byte 21.
	 */
	public void commandDrvInfoRead(byte[] data) {
		if (!hasLength(data, 22)) {
			return;
		}

		int spd2h = (data[7] & 0xff);
		int speed = (spd2h << 8) | (data[6] & 0xff);
		int acur2h = (data[11] & 0xff);
		int current = (acur2h << 8) | (data[10] & 0xff);
		int torq5h = (data[15] & 0xff);
		int torq = ((torq5h << 8) | (data[14] & 0xff)) / 10;
		int rpm = (data[16] & 0xff);
		int drsoc = (data[21] & 0xff);

		Intent intent = new Intent();
		intent.putExtra("DRVINFO_Speed", speed);
		intent.putExtra("DRVINFO_Current", current);
		intent.putExtra("DRVINFO_Torq", torq);
		intent.putExtra("DRVINFO_Rpm", rpm);
		intent.putExtra("DRVINFO_Drsoc", drsoc);
		intent.setAction("action.show.driver.information");
		sendBroadcast(intent);
	}

	/**
	 * Reports only whether the frame had a payload: a cmd_len of 1 or more gives 1 and an empty
	 * payload gives 0. The payload bytes themselves are not read.
	 */
	public void commandErrorMsgRead(byte[] data) {
		int drv_error;
		if (cmd_len >= 1) {
			drv_error = 1;
		} else {
			drv_error = 0;
		}
		Intent intent = new Intent();
		intent.putExtra("ERRMSG_Error", drv_error);
		intent.setAction("action.show.error.message");
		sendBroadcast(intent);
	}

	/**
	 * Byte 5 is sent as Rsoc, and bytes 6-7 as a little-endian Rc value.
	 */
	public void commandBatCapRead(byte[] data) {
		if (!hasLength(data, 8)) {
			return;
		}
		int rsoc = (data[5] & 0xff);
		int rc8h = (data[7] & 0xff);
		int rc = (rc8h << 8) | (data[6] & 0xff);

		Intent intent = new Intent();
		intent.putExtra("BATCAP_Rsoc", rsoc);
		intent.putExtra("BATCAP_Rc", rc);
		intent.setAction("action.show.battery.information");
		sendBroadcast(intent);
	}

	/**
	 * Only bit 0 of byte 5 is kept, as the charge flag.
	 */
	public void commandBatInfoRead(byte[] data) {
		if (!hasLength(data, 6)) {
			return;
		}
		int batchg = (data[5] & 0xff);
		batchg = batchg & 0x01;

		Intent intent = new Intent();
		intent.putExtra("BATINFO_Bat_Chg", batchg);
		intent.setAction("action.show.battery.information.chg");
		sendBroadcast(intent);
	}

	/**
	 * Sends at most one pending key per key-info frame, in the priority down, up, light; a
	 * lower-priority key waits for a later frame. The write and its packet pauses run on the
	 * Bluetooth callback thread.
	 */
	public void commandKeyInfoRead(byte[] data) {
		if (keyinfo_down == 1) {
			writeCharacteristic(mGattCharacteristic, Constants.B_KEYINFO_DOWN);
			keyinfo_down = 0;
		} else if (keyinfo_up == 1) {
			writeCharacteristic(mGattCharacteristic, Constants.B_KEYINFO_UP);
			keyinfo_up = 0;
		} else if (keyinfo_light == 1) {
			writeCharacteristic(mGattCharacteristic, Constants.B_KEYINFO_LIGHT);
			keyinfo_light = 0;
		}
	}

	/**
	 * Acts only in DISP_DEFAULT mode, where it disconnects and stops the service.
	 */
	public void commandTstcfgWrite(byte[] data) {
		if (display_mode == Constants.DISP_DEFAULT) {
			MLog.i(TAG, "collectCommand => mBluetoothGatt.disconnect");
			mBluetoothGatt.disconnect();
			stopSelf();
		}
	}

	/**
	 * Outside master mode, it asks the device to become slave and posts BT_STATE_CHANGE_SLAVE,
	 * whose handler waits a second before broadcasting.
	 */
	public void commandTstcfgRead(byte[] data) {
		if (display_mode != Constants.DISP_SET_TO_MASTER) {
			writeCharacteristic(mGattCharacteristic, Constants.B_SET_DEVICE_SLAVE_REQUEST);
			mServiceHandler.sendEmptyMessage(BT_STATE_CHANGE_SLAVE);
			MLog.i("collectCommand", "BT_STATE_CHANGE_SLAVE");
		}
	}

	/**
	 * Little-endian counts from bytes 5-6 and 9-10, each sent both as a string and as an int.
	 */
	public void commandGetBatRec(byte[] data) {
		if (!hasLength(data, 11)) {
			return;
		}
		int chgfc_h = (data[6] & 0xff);
		int chgfc = (chgfc_h << 8) | (data[5] & 0xff);
		int chgc_h = (data[10] & 0xff);
		int chgc = (chgc_h << 8) | (data[9] & 0xff);

		Intent intent = new Intent();
		intent.putExtra("bat_rec_chgc", String.valueOf(chgc));
		intent.putExtra("bat_rec_chgfc", String.valueOf(chgfc));
		intent.putExtra("bat_rec_chgc_int", chgc);
		intent.putExtra("bat_rec_chgfc_int", chgfc);
		intent.setAction("action.response.get.battery.rec");
		sendBroadcast(intent);
	}

	/**
	 * Computes bat_cap_fcc_old as 100 minus fcc*100/fcci with integer division; fcc 9000 and fcci
	 * 10000 give 10. An fcci of zero throws ArithmeticException.
	 */
	public void commandGetBatCap(byte[] data) {
		if (!hasLength(data, 12)) {
			return;
		}
		int fcc_h = (data[9] & 0xff);
		int fcc = (fcc_h << 8) | (data[8] & 0xff);
		int fcci_h = (data[11] & 0xff);
		int fcci = (fcci_h << 8) | (data[10] & 0xff);

		int bat_old = 100 - (fcc * 100 / fcci);

		Intent intent = new Intent();
		intent.putExtra("bat_cap_fcc_int", fcc);
		intent.putExtra("bat_cap_fcci_int", fcci);
		intent.putExtra("bat_cap_fcc", String.valueOf(fcc));
		intent.putExtra("bat_cap_fcci", String.valueOf(fcci));
		intent.putExtra("bat_cap_fcc_old", String.valueOf(bat_old));
		intent.setAction("action.response.get.battery.cap");
		sendBroadcast(intent);
	}

	/**
	 * Registered in onCreate and runs on the main thread, where it only stores the three flags. A
	 * missing extra resets its flag to 0, and any value other than 1 leaves that key unsent.
	 */
	public BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();

			MLog.i("_BleService_BleService BroadcastReceiver => onReceive : ", action);
			if ("action.request.display.keyinfo".equals(action)) {
				keyinfo_down = intent.getIntExtra("KEYINFO_Down", 0);
				keyinfo_up = intent.getIntExtra("KEYINFO_Up", 0);
				keyinfo_light = intent.getIntExtra("KEYINFO_Light", 0);
			}
		}

	};

}
