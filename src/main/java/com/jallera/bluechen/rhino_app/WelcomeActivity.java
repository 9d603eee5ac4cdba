/*
 * Launch screen that looks for a stored bike over Bluetooth LE and either connects to it or hands
 * off to pairing. onStart loads stored devices and registers the receiver; onResume starts a
 * three-second scan and schedules autoPairing two seconds later, while scan results are sorted
 * into known and unknown adapters. With exactly one known device found, BleService is asked to
 * connect and the slave broadcast then opens DisplayActivity; otherwise PairingActivity opens at
 * once. The receiver lives from onStart to onStop, so broadcasts arriving while stopped are
 * missed.
 */
package com.jallera.bluechen.rhino_app;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.jallera.bluechen.rhino_app.database.DataAccess;
import com.jallera.bluechen.rhino_app.logic.BleService;
import com.jallera.bluechen.rhino_app.object.Device;
import com.jallera.bluechen.rhino_app.util.Constants;
import com.jallera.bluechen.rhino_app.util.MLog;
import com.jallera.bluechen.rhino_app.view.DeviceAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WelcomeActivity extends Activity {
	private final String TAG =  "_WelcomeActivity";
	private static final int REQUEST_ENABLE_BT = 1;
	private String btDeviceName="";
	
	private boolean mScanning = false;
	/**
	 * Scan length in ms; longer than the 2000 ms autoPairing delay, so matching happens while the
	 * scan is still live.
	 */
	private static final long SCAN_PERIOD = 3000;
	private BluetoothAdapter mBluetoothAdapter;
	
	/**
	 * Stored devices from DataAccess, reloaded each onStart and compared against every scan
	 * result.
	 */
	List<Device> deviceList = new ArrayList<Device>();
	DeviceAdapter connAdapter;			// for BLE scan
	DeviceAdapter unconnAdapter;	// for BLE scan
	/**
	 * Counts callbacks whose device matched no stored entry; it is only logged.
	 */
	int btAdapterCnt = 0;
	
	private Handler nextHandler = new Handler();
	private Handler btScanHandler= new Handler();
	private Handler autoPairingHandler = new Handler();
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		MLog.i(TAG,"onCreate");
		
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // Forces English resources for this configuration whatever the phone's locale.
        conf.locale = Locale.ENGLISH;
        DisplayMetrics dm = res.getDisplayMetrics();
        res.updateConfiguration(conf, dm);
	}
	
	@Override
    protected void onStart() {
		super.onStart();
		MLog.i(TAG,"onStart");
		// Called on the same singleton before queryData below.
		DataAccess.getInstance().getsqlhelper(this);
		connAdapter = new DeviceAdapter(this);
		unconnAdapter = new DeviceAdapter(this);
		deviceList = DataAccess.getInstance().queryData();
		
		IntentFilter inf = new IntentFilter();
		inf.addAction("action.bt.state.change.slave");
		inf.addAction("action.bt.connect.state.change");
		registerReceiver(mReceiver, inf);
		
	    initBle();
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		MLog.i(TAG,"onResume");
		// mBluetoothAdapter is set by initBle in onStart, which runs before each onResume.
		if (!mBluetoothAdapter.isEnabled()) {
			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
		}else{
			scanLeDevice(true);
			
			// Two seconds into the three-second scan, autoPairing decides from whatever has been
			// matched so far.
			autoPairingHandler.postDelayed(autoPairingRunnable, 2000);
		}
	}
	
	@Override
    protected void onPause() {
		super.onPause();
		MLog.i(TAG,"onPause");
		scanLeDevice(false);
		// Empties the known-device list so a later resume judges only devices seen in its new
		// scan.
		connAdapter.clear();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Cancels a pending auto-pairing and move to PairingActivity so neither runs after the
		// user has left.
		autoPairingHandler.removeCallbacks(autoPairingRunnable);
		nextHandler.removeCallbacks(postRunnable);
	}
	
	@Override
    protected void onStop() {
		super.onStop();
		MLog.i(TAG,"onStop");
		unregisterReceiver(mReceiver);
	}
	@Override
    protected void onDestroy() {
		super.onDestroy();
		MLog.i(TAG,"onDestroy");
		
	}
	
	private void initBle(){
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			finish();
		}
		
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        } 
	}
	
	/**
	 * true starts a scan that stops itself after SCAN_PERIOD; false stops it at once. Each enable
	 * call removes an earlier call's pending stop, so it cannot stop a newer scan early.
	 */
	private void scanLeDevice(final boolean enable) {
        if (enable) {
            btScanHandler.removeCallbacksAndMessages(null);
            btScanHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mScanning = false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            }, SCAN_PERIOD);
            
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            MLog.i(TAG, "startLeScan END");
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
	    @Override
	    public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
	    	runOnUiThread(new Runnable() {
	    		@Override
	    		public void run() {
	    			MLog.i(TAG, device.getName() + ", " + device.getAddress());
	    			boolean cmpStatus= false;
	    			// The first stored Device whose checkDevice accepts the result puts it in
	    			// connAdapter; no match sends it to unconnAdapter.
	    			for(int i=0; i<deviceList.size(); i++){
	    				if (deviceList.get(i).checkDevice(device)){
	    					connAdapter.addDevice(device);
	    					cmpStatus = true;
	    					break;
	    				}
	    			}
	    			if(!cmpStatus){
	    				unconnAdapter.addDevice(device);
	    				btAdapterCnt++;
	    				MLog.i(TAG, "btAdapterCnt = " + btAdapterCnt);
	    			}
	    		}
	    	});
	    }
	};
	
	/**
	 * Opens PairingActivity and finishes this screen, so back does not return here.
	 */
	private Runnable postRunnable = new Runnable() {
		@Override
		public void run() {
		    Intent intent = new Intent(WelcomeActivity.this, PairingActivity.class);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		}
	};
	private Runnable autoPairingRunnable = new Runnable() {
		@Override
		public void run() {
			autoPairing();
			autoPairingHandler.removeCallbacks(autoPairingRunnable);
		}
	};
	
	/**
	 * Example: one stored bike in range gives a count of 1 and a connect request to BleService;
	 * zero or two give PairingActivity. The scan stops first if still running, and btDeviceName is
	 * kept for the later DisplayActivity handoff.
	 */
	public void autoPairing(){
		if(connAdapter.getCount()==1){
			BluetoothDevice bleDevice = connAdapter.getItem(0);
			if (bleDevice != null) {
				Intent i = new Intent(WelcomeActivity.this, BleService.class);
		        i.putExtra("request_action", "action.request.connect.bt");
				i.putExtra("bt_connect_device_name", bleDevice.getName());
				i.putExtra("mac_address", bleDevice.getAddress());
				i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				btDeviceName = bleDevice.getName();
				if(mScanning){
					scanLeDevice(false);
				}
				startService(i);
			}
		}else{
			// Posted rather than run directly, on the same handler whose callbacks onBackPressed
			// removes.
			nextHandler.postDelayed(postRunnable, 0);
		}
	}
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
    		MLog.i(TAG,"BroadcastReceiver => onReceive");
    		MLog.i(TAG,action);
    		
    		// The slave-state broadcast opens DisplayActivity with the name saved in autoPairing
    		// and closes this screen.
    		if("action.bt.state.change.slave".equals(action)){
    			MLog.i(TAG,"BroadcastReceiver => Set Display to slave");
    			
    			Intent intentSwith = new Intent(context, DisplayActivity.class);
    			intentSwith.putExtra("bt_connect_device_name", btDeviceName);
    	        startActivity(intentSwith);
    	        finish();
    			overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
    		}else if(action.equals("action.bt.connect.state.change")){
    			// FAIL is the default when the extra is absent, so a missing code reads the same as
    			// a FAIL result.
    			int resultCode = intent.getIntExtra("result_code", Constants.FAIL);
    			if(resultCode==Constants.FAIL) {
    			
    			}
    		}
        }  
    };
	
	
}
