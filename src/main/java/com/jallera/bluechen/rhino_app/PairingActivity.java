/*
 * Lists nearby Bluetooth LE devices in two lists and asks BleService to connect to the one the
 * user picks. The list of known devices comes from DataAccess; each scan result goes to the
 * connected-devices list if it matches a stored device, otherwise to the other list. onStart
 * registers the broadcast receiver and builds the lists, onResume starts a scan and a repeating
 * auto-pairing check, and onPause and onStop undo these steps. When BleService broadcasts the
 * slave state, the receiver stores the newly chosen device, opens DisplayActivity and closes this
 * screen.
 */
package com.jallera.bluechen.rhino_app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.jallera.bluechen.rhino_app.database.DataAccess;
import com.jallera.bluechen.rhino_app.logic.BleService;
import com.jallera.bluechen.rhino_app.object.Device;
import com.jallera.bluechen.rhino_app.util.Constants;
import com.jallera.bluechen.rhino_app.util.MLog;
import com.jallera.bluechen.rhino_app.view.DeviceAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides UI for the Pairing Activity.
 */
public class   PairingActivity extends Activity implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener{
    private final String  TAG="_PairingActivity";
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Name of the device in the most recent connect request; the receiver passes it to
     * DisplayActivity as an extra.
     */
    private String btDeviceName ="";
    /**
     * True from startLeScan until either stop path runs; the connect paths read it so a running
     * scan is stopped before a connection is requested.
     */
    private boolean mScanning=false;
    /**
     * Scan length in milliseconds; scanLeDevice posts the stop this long after starting.
     */
    private static final long SCAN_PERIOD= 3000;
    /**
     * Stored devices loaded again in initView; onLeScan and the delete dialog match scan results
     * against this list with checkDevice.
     */
    List<Device> deviceList = new ArrayList<Device>();
    /**
     * Incremented on every scan callback that matches no stored device, so repeated reports of one
     * device are each counted.
     */
    int btAdapterCnt=0;
    private Handler btScanHandler = new Handler();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Shared by the three connect paths, each of which replaces it; the receiver and onStop
     * dismiss whichever one was created last.
     */
    ProgressDialog progressDialog;
    DeviceAdapter connAdapter;
    DeviceAdapter unconnAdapter;
    ListView connList;
    ListView unConnList;
    ProgressBar pScanPb;
    AlertDialog alertDialog;
    private Handler autoPairingHandler = new Handler();//自動配對
    /**
     * Set only by the unconnected-list click and cleared when that dialog is cancelled; the slave
     * broadcast saves it to the database.
     */
    private Device selectDevice;

    //震動
    private Vibrator myVibrator;//震動效果
    private int myVibratorTime=100;//震動時間(毫秒)

    //以下是導覽列
    private ListView pairingDrawerMenuLv;//導覽列listview
    private SimpleAdapter mSimpleAdapter;
    private List<Map<String,Object>> functionList=new ArrayList<Map<String,Object>>();//導覽列文字及圖示
    private final String icon   ="icon";
    private final String function  ="function";
    /**
     * Parallel to mFunctionName: index i gives the icon and title of drawer item i, so both arrays
     * need the same length.
     */
    private static final int[] mfFunctionIcon = {//存放圖示
            R.drawable.drawer_menu_01,
            R.drawable.drawer_menu_02,
            R.drawable.drawer_menu_03,
            R.drawable.drawer_menu_04,
            R.drawable.drawer_menu_05
    };
    private static final int[] mFunctionName = {//存放標題
            R.string.menu_function_01,
            R.string.menu_function_02,
            R.string.menu_function_03,
            R.string.menu_function_04,
            R.string.menu_function_05,
    };
    RelativeLayout leftRL;//導覽列(左邊)
    DrawerLayout drawerLayout;
    /**
     * Has the public void (View) signature that a layout onClick attribute requires.
     */
    public void onLeft(View v){
        drawerLayout.openDrawer(leftRL);
    }

    /* init destroy&create  */
    @Override
    protected  void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        MLog.i(TAG,"onCreate");
        setContentView(R.layout.activity_pairing);

        //以下是導覽列
        leftRL=(RelativeLayout)findViewById(R.id.pairingDrawerMenu);
        drawerLayout =(DrawerLayout)findViewById(R.id.pairingDrawerLayout);
        // Builds one map per drawer entry, keyed by icon and function, which the SimpleAdapter
        // below reads.
        for(int i=0;i<mFunctionName.length;i++) {//將要顯示的圖示、文字加到map
            Map<String, Object> item=new HashMap<String, Object>();
            item.put(icon, mfFunctionIcon[i]);
            item.put(function, getResources().getString(mFunctionName[i]));
            functionList.add(item);
        }
        pairingDrawerMenuLv=(ListView)findViewById(R.id.pairingDrawerMenuLv);
        // Maps the icon key to drawerMenuIv and the function key to drawerMenuTv in each row
        // layout.
        mSimpleAdapter=new SimpleAdapter(this, functionList, R.layout.list_item_drawer_menu, new String[]{icon, function}, new int[]{R.id.drawerMenuIv, R.id.drawerMenuTv});
        pairingDrawerMenuLv.setAdapter(mSimpleAdapter);//將layout顯示於listview
        pairingDrawerMenuLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id){//listview點個別項目
                if(parent.getId()==pairingDrawerMenuLv.getId()) {
                    // Only the first two drawer entries open an activity; tapping any other entry
                    // does nothing.
                    if(position==0) {//點第一項activity
                        startActivity(new Intent(PairingActivity.this, DisplayActivity.class));
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }else if(position==1){
                        startActivity(new Intent(PairingActivity.this, MapsActivity.class));
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed(){//返回事件
        super.onBackPressed();
        MLog.i(TAG, "onBackPressed");
    }

    /**
     * Runs autoPairing, which either connects or posts this runnable again, so the check repeats
     * every 2000 ms until it succeeds or onStop removes it.
     */
    private Runnable autoPairingRunnable = new Runnable(){//判斷是否有配對過的裝置
        @Override
        public void run(){
            autoPairing();
        }
    };

    @Override
    protected void onStart(){
        super.onStart();
        MLog.i(TAG, "onStart");
        // The receiver is registered here and unregistered in onStop, so broadcasts are handled
        // only while the activity is started.
        IntentFilter intentFilter=new IntentFilter();
        intentFilter.addAction("action.bt.state.change.slave");
        intentFilter.addAction("action.bt.connect.state.change");
        registerReceiver(mReceiver, intentFilter);
        // initBle sets mBluetoothAdapter and initView builds the adapters and progress bar;
        // onResume and onPause depend on both.
        initBle();
        initView();
    }

    @Override
    protected void onResume(){
        super.onResume();
        MLog.i(TAG,"onResume");
        // If Bluetooth is off, the system enable request is shown and no scan or auto-pairing
        // check is started.
        if(!mBluetoothAdapter.isEnabled()){//檢查藍芽是否開啟
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }else{
            scanLeDevice(true);//掃描所有藍芽裝置
            // Example: the scan starts at 0 ms and stops at 3000 ms, and the first check runs at
            // 2000 ms; if exactly one known device has been found by then, it connects, otherwise
            // it checks again at 4000 ms, 6000 ms and so on.
            autoPairingHandler.postDelayed(autoPairingRunnable, 2000);
        }
    }

    @Override
    protected void onPause(){
        super.onPause();
        MLog.i(TAG,"onPause");
        // Stops the scan and empties both lists so a later resume fills them from a fresh scan.
        scanLeDevice(false);
        connAdapter.clear();
        unconnAdapter.clear();
    }

    @Override
    protected void onStop(){
        super.onStop();
        MLog.i(TAG,"onStop");
        unregisterReceiver(mReceiver);
        // Stops the repeating auto-pairing check; without this it keeps posting itself after the
        // screen is hidden.
        autoPairingHandler.removeCallbacks(autoPairingRunnable);
        if(progressDialog !=null){
            if(progressDialog.isShowing())
                progressDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        MLog.i(TAG,"onDestroy");
    }

    //Init
    private void initView(){
        // Both adapters are rebuilt on every onStart, so rows from before a stop do not return.
        connAdapter = new DeviceAdapter(this);//新增兩個adapter
        unconnAdapter = new DeviceAdapter(this);
        // Reloading here picks up devices saved or deleted since the last start.
        deviceList = DataAccess.getInstance().queryData();
        connList =(ListView)findViewById(R.id.p_conn_lv);
        connList.setAdapter(connAdapter);
        connList.setOnItemClickListener(this);
        connList.setOnItemLongClickListener(this);
        unConnList =(ListView)findViewById(R.id.p_unconn_lv);
        unConnList.setAdapter(unconnAdapter);
        unConnList.setOnItemClickListener(this);
        pScanPb=(ProgressBar)findViewById(R.id.pScanPb);
        pScanPb.setVisibility(View.INVISIBLE);
        myVibrator=(Vibrator)getApplication().getSystemService(VIBRATOR_SERVICE);//震動效果
    }

    //BroadcastReceiver
    private final BroadcastReceiver mReceiver = new BroadcastReceiver(){//廣播接收者
        @Override
        public void onReceive(Context context, Intent intent){
            final String action=intent.getAction();
            MLog.i(TAG, "BroadcastReceiver => onReceive");
            MLog.i(TAG, action);
            // BleService sends this action when the connection reaches the slave state; this
            // screen then gives way to DisplayActivity.
            if("action.bt.state.change.slave".equals(action)){
                MLog.i(TAG, "BroadcastReceiver => Set Display to slave");
                // selectDevice is set only for devices chosen from the unconnected list, so they
                // become known devices for the next scan.
                if(selectDevice!=null)
                    DataAccess.getInstance().addData(selectDevice.getName(),selectDevice.getAddr());
                Intent i=new Intent(context,DisplayActivity.class);
                i.putExtra("bt_connect_device_name",btDeviceName);
                startActivity(i);
                // progressDialog is set by whichever connect path sent the request, if any.
                if(progressDialog!=null)
                    progressDialog.dismiss();
                // Finishing removes this screen, so going back from DisplayActivity does not
                // return here.
                finish();
                PairingActivity.this.overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
            }else if(action.equals("action.bt.connect.state.change")){
                // btState is read only for the log line; the dismiss decision uses result_code.
                int btState=intent.getIntExtra("bt_connect_state",0);
                MLog.i(TAG,"BT_CONNECT_STATE => STATE_DISCONNECTED"+" , btState = "+btState);
                // Only result code FAIL, which is also the default when the extra is missing,
                // closes the connecting dialog. Other codes leave it showing.
                if(intent.getIntExtra("result_code",Constants.FAIL)==Constants.FAIL){
                    if(progressDialog !=null){
                        if(progressDialog.isShowing()){
                            progressDialog.dismiss();
                        }
                    }
                }
            }
        }
    };

    //Ble init
    private void initBle(){//權限檢查
        // Shows a message and finishes when the device lacks Bluetooth LE support.
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
        mBluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth.
        if(mBluetoothAdapter==null){
            Toast.makeText(this,R.string.error_bluetooth_not_supported,Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /* 搜尋藍芽裝置 */
    private void scanLeDevice(final boolean enable){//掃描
        if(enable){
            pScanPb.setVisibility(View.VISIBLE);
            // An earlier scan's timed stop is removed, so it cannot end this scan early.
            btScanHandler.removeCallbacksAndMessages(null);
            // Stops the scan after SCAN_PERIOD; this also hides the progress bar, which is shown
            // only while a scan runs.
            btScanHandler.postDelayed(new Runnable(){
                @Override
                public void run(){
                    mScanning=false;
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);//停止搜尋
                    pScanPb.setVisibility(View.INVISIBLE);
                }
            }, SCAN_PERIOD);
            mScanning=true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
            MLog.i(TAG,"startLeScan END");
        }else{
            mScanning=false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            pScanPb.setVisibility(View.INVISIBLE);
        }
    }

    /* 掃描的回呼函式 */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback(){
        @Override

        //掃描到裝置則執行onLeScan
        public void onLeScan(final BluetoothDevice device,int rssi, byte[] scanRecord){
            // Runs on the UI thread because it changes the list adapters.
            runOnUiThread(new Runnable(){
                @Override
                public void run(){
                    MLog.i(TAG, device.getName() +", "+ device.getAddress());
                    boolean flag = false;
                    // A device goes to the connected list as soon as it matches the first stored
                    // entry; otherwise it goes to the unconnected list.
                    for (int i = 0; i < deviceList.size(); i++){
                        if (deviceList.get(i).checkDevice(device)){
                            connAdapter.addDevice(device);
                            flag = true;
                            break;
                        }
                    }
                    if (!flag){
                        unconnAdapter.addDevice(device);
                        btAdapterCnt++;
                            MLog.i(TAG,"btAdapterCnt = "+btAdapterCnt);
                        }
                }
            });
        }
    };

    //dialog
    private AlertDialog getAlertDialog(String title,String msg,final int position){
        // Built for a long press on the connected list; position indexes connAdapter.
        AlertDialog.Builder builder=new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.doit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The index steps back after remove(i), so adjacent matching entries all go.
                for (int i = 0; i < deviceList.size(); i++){
                    // Matches every stored entry against the device at the pressed position,
                    // deleting each one from the database and from deviceList.
                    if (deviceList.get(i).checkDevice(connAdapter.getItem(position))){
                        DataAccess.getInstance().deleteData(deviceList.get(i).getId());
                        deviceList.remove(i);
                        i--;
                    }
                }
                // The row is removed after the stored entries, because the loop reads the device
                // through connAdapter.getItem(position).
                connAdapter.removeDevice(position);
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        myVibrator.vibrate(myVibratorTime);//震動效果
        if (parent.getId() == connList.getId()) {
            // Taps are ignored while the delete dialog is showing, so a press that opened it does
            // not also start a connection.
            if (alertDialog == null || (!alertDialog.isShowing())) {
                BluetoothDevice device = connAdapter.getItem(position);
                if (device != null) {
                    // Asks BleService to connect to this device's MAC address; the outcome arrives
                    // later through the broadcast receiver.
                    final Intent intent = new Intent(this, BleService.class);
                    intent.putExtra("request_action",
                            "action.request.connect.bt");
                    intent.putExtra("mac_address",device.getAddress());
                    btDeviceName = device.getName(); //藍牙設備名稱
                    // The scan is stopped before the connect request is sent.
                    if (mScanning) {
                        scanLeDevice(false);
                    }
                    startService(intent);
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getResources().getString(R.string.connecting));
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.show();
                }
            }
        } else if (parent.getId() == unConnList.getId()) {
            if (alertDialog == null || (!alertDialog.isShowing())) {
                BluetoothDevice device = unconnAdapter.getItem(position);
                if (device != null) {
                    final Intent intent = new Intent(this, BleService.class);
                    intent.putExtra("request_action",
                            "action.request.connect.bt");
                    intent.putExtra("mac_address", device.getAddress());
                    btDeviceName = device.getName();
                    if (mScanning) {
                        scanLeDevice(false);
                    }
                    // Remembered so the device can be stored if the slave broadcast arrives; the
                    // connected-list path skips this because that device is already stored.
                    selectDevice = new Device(101, device.getName(), device.getAddress());
                    startService(intent);
                    progressDialog = new ProgressDialog(this);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setMessage(getResources().getString(R.string.connecting));
                    progressDialog.setCanceledOnTouchOutside(false);
                    // Cancelling the dialog, for example with the back key, asks BleService to
                    // disconnect and drops the pending device, so nothing is stored for it.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            Intent intent = new Intent(PairingActivity.this, BleService.class);
                            intent.putExtra("request_action", "action.request.disconnect.bt");
                            startService(intent);
                            selectDevice = null;
                        }
                    });
                    progressDialog.show();
                }
            }
        }
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id){
        // The dialog is kept in alertDialog so onItemClick can check whether it is showing.
        alertDialog=getAlertDialog(getResources().getString(R.string.system_hint), getResources().getString(R.string.delete_device), position);
        alertDialog.show();
        // Returning false does not consume the long press.
        return false;
    }

    public void autoPairing(){
        // Connects only when exactly one known device has been found; with none or several, the
        // choice is left to the user and the check is posted again.
        if(connAdapter.getCount()==1){
            BluetoothDevice device=connAdapter.getItem(0);
            if(device!=null){
                final Intent intent=new Intent(this, BleService.class);
                intent.putExtra("request_action","action.request.connect.bt");
                intent.putExtra("bt_connect_device_name", device.getName());
                intent.putExtra("mac_address", device.getAddress());
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT |Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                btDeviceName=device.getName();
                if(mScanning)
                    scanLeDevice(false);
                startService(intent);
                progressDialog =new ProgressDialog(this);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(getResources().getString(R.string.connecting));
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
                // Removes any queued check so no second connect request follows this one.
                autoPairingHandler.removeCallbacks(autoPairingRunnable);
            }
        }else{
            // Example: with two known devices in range, this runs every 2000 ms until one is
            // deleted or the activity stops.
            autoPairingHandler.postDelayed(autoPairingRunnable, 2000);
        }
    }
    //Action Bar events
    public void m_scanBtn_click(View view) {
        MLog.i(TAG, "m_scanBtn_click");
        myVibrator.vibrate(myVibratorTime);//震動效果
        boolean debug=false;
        if(debug){
            startActivity(new Intent(this,MainActivity.class));
            overridePendingTransition(R.anim.zoomin,R.anim.zoomout);
        }
        else{
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            } else {
                // The button toggles scanning: a running scan is stopped, otherwise both lists are
                // cleared and a new scan starts.
                if (mScanning) {
                    scanLeDevice(false);
                    MLog.i(TAG, " scanLeDevice(false)");
                } else {
                    // Clearing first means the new scan fills both lists again without old rows.
                    connAdapter.clear();
                    unconnAdapter.clear();
                    scanLeDevice(true);
                    MLog.i(TAG, " scanLeDevice(true)");
                }
            }
        }
    }
}
