/*
 * Shows the bike's stored error codes and its dealer's name and phone, uploads the error log to
 * the server, and offers a side drawer that opens the app's other screens. On each start it
 * registers a receiver for two BLE responses, asks BleService to switch the display to slave, and
 * starts a handler loop whose counter bikeInfoCnt moves through steps: request the retailer phone,
 * request the error codes, push the log, then stop. The receiver advances that counter as each
 * response arrives, so the loop resends a request until its answer comes back. Error codes are
 * parsed from hex, looked up in string resources and listed, with a blinking warning when any
 * exist. Pausing or going back switches the display to master, and onStop tears down the loops,
 * receiver and dialog and finishes the activity.
 */
package com.jallera.bluechen.rhino_app;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jallera.bluechen.rhino_app.ServerComm.BikeErrorData;
import com.jallera.bluechen.rhino_app.ServerComm.ServerApiBikeManagement;
import com.jallera.bluechen.rhino_app.ServerComm.ServerApiResult;
import com.jallera.bluechen.rhino_app.ServerComm.UserInfo;
import com.jallera.bluechen.rhino_app.logic.BleService;
import com.jallera.bluechen.rhino_app.util.Constants;
import com.jallera.bluechen.rhino_app.util.MLog;
import com.jallera.bluechen.rhino_app.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the schedule state, parsed error rows and dealer contact as fields shared by the two
 * handler loops, the broadcast receiver and the upload task.
 */
public class ErrorActivity extends Activity implements View.OnClickListener {

    private final String TAG = "_ErrorActivity";

    private ImageButton alarmIb;
    private TextView alarmTv;
    private ListView errorLv;
    private SimpleAdapter mSimpleAdapter;
    /**
     * Rows for the error list, each holding a code under the key in error and its text under mean.
     * initView binds a new adapter to this same list on every start, and the receiver clears and
     * refills it in place.
     */
    private List<Map<String, String>> errorList = new ArrayList<>();
    private final String error = "error";
    private final String mean = "mean";
    private Button eDealerBtn, eTelBtn;
    /**
     * Both stay empty until the retailer-phone response arrives, so onClick does nothing before
     * then.
     */
    private String dealer = "";
    private String telephone = "";
    /**
     * Tick counter for alarmRunnable; its parity picks fade-out on odd ticks and fade-in on even
     * ones.
     */
    private int alarmCnt = 0;

    private Handler alarmHandler = new Handler(), bikeInfoHandler = new Handler();
    /**
     * Step of the query schedule: 1 requests the retailer phone, 2 the error codes, 3 pushes the
     * log, and any other value stops the loop. initView sets 1, the receiver sets 2 and 3, and
     * bikeInfoSchedule sets 4.
     */
    private int bikeInfoCnt = 0;
    private ProgressDialog progressDialog;

    private Vibrator myVibrator;
    /**
     * Vibration length in milliseconds used by backToMainActivity.
     */
    private int myVibratorTime = 100;
    public SharedPreferences spUserInfo;

    /**
     * Filled by the error-code response on the main thread, then read by UpdateBikeLogAsync on a
     * background thread; the push happens only after the receiver has filled it and set step 3.
     */
    BikeErrorData mBikeErrorData = new BikeErrorData();
    /**
     * Loaded from the server_user_table preferences in initView; its email, password and ids are
     * sent with the log upload.
     */
    UserInfo mUserInfo = new UserInfo();

    /**
     * Parallel to mFunctionName: index i gives the icon and label of drawer row i, and that row's
     * position picks the screen in initMenu's click handler.
     */
    private static final int[] mfFunctionIcon = {
            R.drawable.drawer_menu_01,
            R.drawable.drawer_menu_02,
            R.drawable.drawer_menu_03,
            R.drawable.drawer_menu_04,
            R.drawable.drawer_menu_05
    };

    private static final int[] mFunctionName = {
            R.string.menu_function_01,
            R.string.menu_function_02,
            R.string.menu_function_03,
            R.string.menu_function_04,
            R.string.menu_function_05
    };

    RelativeLayout leftRL;
    DrawerLayout drawerLayout;
    private ListView errorDrawerMenuLv;
    private SimpleAdapter menuSimpleAdapter;
    private List<Map<String, Object>> functionList = new ArrayList<>();
    private final String icon = "icon";
    private final String function = "function";

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        // The drawer is built once here rather than in onStart, because initMenu appends to
        // functionList and a second call would duplicate every row.
        initMenu();
        MLog.i(TAG, "onCreate");
    }

    public void initMenu(){

        leftRL = (RelativeLayout) findViewById(R.id.errorDrawerMenu);
        drawerLayout = (DrawerLayout) findViewById(R.id.errorDrawerLayout);

        // The loop is bounded by mFunctionName's length and reads mfFunctionIcon at the same
        // index, so the icon array must be at least as long.
        for(int i = 0; i < mFunctionName.length; i++) {
            Map<String, Object> item = new HashMap<>();
            item.put(icon, mfFunctionIcon[i]);
            item.put(function, getResources().getString(mFunctionName[i]));

            functionList.add(item);
        }

        errorDrawerMenuLv = (ListView) findViewById(R.id.errorDrawerMenuLv);

        menuSimpleAdapter = new SimpleAdapter(this, functionList,
                R.layout.list_item_drawer_menu,
                new String[] { icon, function},
                new int[] { R.id.drawerMenuIv, R.id.drawerMenuTv});

        errorDrawerMenuLv.setAdapter(menuSimpleAdapter);
        errorDrawerMenuLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 opens DisplayActivity, 1 MapsActivity, 2 BikeActivity, 3
                // SettingActivity and 4 AboutActivity; each closes the drawer first and plays the
                // push_left animations. Any other position does nothing.
                if(parent.getId() == errorDrawerMenuLv.getId()){
                    if(position == 0){
                        drawerLayout.closeDrawer(leftRL);
                        startActivity(new Intent(ErrorActivity.this, DisplayActivity.class));
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }else if(position == 1){
                        drawerLayout.closeDrawer(leftRL);
                        startActivity(new Intent(ErrorActivity.this, MapsActivity.class));
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }else if(position == 2){
                        drawerLayout.closeDrawer(leftRL);
                        startActivity(new Intent(ErrorActivity.this, BikeActivity.class));
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }else if(position == 3){
                        drawerLayout.closeDrawer(leftRL);
                        startActivity(new Intent(ErrorActivity.this, SettingActivity.class));
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }else if(position == 4){
                        drawerLayout.closeDrawer(leftRL);
                        startActivity(new Intent(ErrorActivity.this, AboutActivity.class));
                        overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
                    }
                }
            }
        });
    }

    public void openLeftMenu(View view){
        drawerLayout.openDrawer(leftRL);
    }

    @Override
    protected void onStart() {
        super.onStart();
        MLog.i(TAG, "onStart");
        IntentFilter intentfilter = new IntentFilter();

        // Only these two actions reach mReceiver; onStop unregisters it, so each start registers
        // it exactly once.
        intentfilter.addAction("action.response.get.error.code");
        intentfilter.addAction("action.response.get.retailer.phone");
        registerReceiver(mReceiver, intentfilter);
        // The display acts as slave while this screen is shown; onPause and onBackPressed switch
        // it back to master.
        setDispToSlave();
        initView();
    }

    /**
     * This runs on every onStart. It rebinds the adapter to the same errorList, restarts the query
     * schedule at step 1, and shows a dialog that the end of the schedule, or onStop, dismisses.
     */
    private void initView(){
        alarmIb = (ImageButton) findViewById(R.id.e_alarm_ib);
        alarmIb.setVisibility(View.INVISIBLE);
        alarmTv = (TextView) findViewById(R.id.e_result_tv);
        alarmTv.setVisibility(View.INVISIBLE);

        eDealerBtn = (Button) findViewById(R.id.eDealerBtn);
        eTelBtn = (Button) findViewById(R.id.eTelBtn);
        eTelBtn.setOnClickListener(this);

        errorLv = (ListView) findViewById(R.id.e_error_lv);
        mSimpleAdapter = new SimpleAdapter(this,
                errorList,
                R.layout.list_item_syserror,
                new String[]{error, mean},
                new int[]{R.id.eli_error_tv, R.id.eli_mean_tv});
        errorLv.setAdapter(mSimpleAdapter);
        // The vibrator is fetched here, so backToMainActivity depends on onStart having run first.
        myVibrator = (Vibrator)getApplication().getSystemService(getApplication().VIBRATOR_SERVICE);

        spUserInfo = getSharedPreferences("server_user_table", MODE_PRIVATE);
        // User info is read before the schedule starts because the push at step 3 sends these
        // credentials.
        mUserInfo.getServerUserInfo(spUserInfo);

        // Restarting at step 1 on every start queries dealer and error data afresh; the first tick
        // runs after one second.
        bikeInfoCnt = 1;
        bikeInfoHandler.postDelayed(bikeInfoRunnable, 1000);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.sync_setting_hint));
        // Touches outside do not dismiss the spinner, so it covers the screen until the queries
        // finish.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private Runnable bikeInfoRunnable = new Runnable() {
        @Override
        public void run() {
            // The next tick is posted before the step runs so that step 4's removeCallbacks
            // cancels it; swapping these two lines would leave the loop running after it is meant
            // to stop. Ticks follow every 200 ms.
            bikeInfoHandler.postDelayed(this, 200);
            // start the schedule
            bikeInfoSchedule();
        }
    };

    private void bikeInfoSchedule(){
        MLog.i(TAG, "bikeInfoRunnable_" + bikeInfoCnt);

        // Steps 1 and 2 resend their request on every tick until the receiver answers and moves
        // the counter on, so a slow or lost reply just means another request 200 ms later.
        if(bikeInfoCnt == 1) {
            // send command to get retailer phone
            Intent intent = new Intent(this, BleService.class);
            intent.putExtra("request_action", "action.request.get.retailer.phone");
            startService(intent);
        }
        else if(bikeInfoCnt == 2) {
            // send command to get error code
            Intent intent = new Intent(this, BleService.class);
            intent.putExtra("request_action", "action.request.get.error.code");
            startService(intent);
        }
        else if(bikeInfoCnt == 3) {
            // Runs only once because the counter moves to 4 right after; the upload runs in the
            // background and the schedule does not wait for it.
            pushBikeErrorData();

            // done, stop the schedule on the next tick
            bikeInfoCnt = 4;
        }
        else {
            bikeInfoHandler.removeCallbacks(bikeInfoRunnable);

            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.dismiss();
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        MLog.i(TAG, "onResume");
    }

    @Override
    protected void onPause(){
        super.onPause();
        MLog.i(TAG, "onPause");

        // Switches the display back to master whenever this screen loses focus, including when the
        // drawer starts another activity.
        setDispToMaster();
    }

    @Override
    protected void onStop() {
        super.onStop();
        MLog.i(TAG, "onStop");
        // Both loops and the receiver are stopped before finish(), so no later tick or broadcast
        // touches this screen's views; unregistering pairs with the registration in onStart.
        bikeInfoHandler.removeCallbacks(bikeInfoRunnable);
        alarmHandler.removeCallbacks(alarmRunnable);
        unregisterReceiver(mReceiver);
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        // Finishing on every stop means leaving this screen, even for a drawer target, closes it,
        // and coming back goes through onCreate again.
        finish();
    }

    @Override
    public void onBackPressed(){
        // Master is sent here and again from onPause as the activity leaves.
        setDispToMaster();
        super.onBackPressed();
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        MLog.i(TAG, "onBackPressed");
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        MLog.i(TAG,"onDestroy");
    }

    /**
     * Registered without a handler, so it runs on the main thread and can change views and the
     * schedule counter directly.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            MLog.i(TAG + "action", action);

            if("action.response.get.retailer.phone".equals(action)){
                // The extra is a comma-separated pair: "Shop,0123" sets dealer to "Shop" and
                // telephone to "0123". It must contain at least one comma, since index 1 is read.
                String retailer_phone = intent.getStringExtra("retailer_phone");
                // extract dealer and telephone from string
                dealer = retailer_phone.split(",")[0];
                telephone = retailer_phone.split(",")[1];
                eDealerBtn.setText(getResources().getString(R.string.error_dealer_name) + dealer);
                eTelBtn.setText(getResources().getString(R.string.error_dealer_phone) + telephone);
                // Moving to step 2 stops the phone request and makes the next tick ask for error
                // codes.
                bikeInfoCnt = 2;
            }
            else if("action.response.get.error.code".equals(action)){
                // update mBikeErrorData
                for(int i = 1; i <= 8; i ++) {
                    mBikeErrorData.errorCode[i] =
                            intent.getStringExtra("ERROR_CODE_L" + i);

                    mBikeErrorData.odo[i] = intent.getIntExtra(
                            "ERROR_CODE_ODO_L" + i, 0);

                    MLog.i(TAG, "UpdateBikeUserAsync, errorCode = " + mBikeErrorData.errorCode[i]
                            + ", odo = " + mBikeErrorData.odo[i]);
                }

                String[][] svErrorCode;
                Map<String, String> sErrorCode;
                // The list is cleared and refilled in place so the adapter, which holds this same
                // list, sees the new rows.
                errorList.clear();

                String native_error_code = intent.getStringExtra("ERROR_CODE");

                // The raw ERROR_CODE extra becomes a grid of hex strings and then a map from
                // decimal code to its text, so a code reported twice yields one row; HashMap
                // order, not arrival order, sets the row order.
                svErrorCode = Tools.decodeByteToStringArray(native_error_code);
                sErrorCode = combineErrorCode(svErrorCode);
                for(String key : sErrorCode.keySet()){
                    MLog.i(TAG, key);
                    Map<String, String> diagnosis = new HashMap<>();
                    diagnosis.put(error, key);
                    diagnosis.put(mean, sErrorCode.get(key));
                    errorList.add(diagnosis);
                }

                // With any row, the warning icon is shown and the blink loop restarted; removing
                // the callback first keeps a repeated response from running two blink loops at
                // once.
                if(errorList.size() > 0){
                    mSimpleAdapter.notifyDataSetChanged();
                    alarmIb.setImageResource(R.drawable.error_alarm);
                    alarmTv.setText("WARNING");
                    alarmTv.setTextColor(getResources().getColor(R.color.color_red));

                    alarmHandler.removeCallbacks(alarmRunnable);
                    alarmHandler.postDelayed(alarmRunnable, 1000);
                }
                else {
                    alarmIb.setImageResource(R.drawable.error_allclear);
                    alarmTv.setText("ALL CLEAR");
                    alarmTv.setTextColor(getResources().getColor(R.color.color_hyena));
                }

                alarmIb.setVisibility(View.VISIBLE);
                alarmTv.setVisibility(View.VISIBLE);

                // Step 3 makes the next tick upload mBikeErrorData, which is now filled.
                bikeInfoCnt = 3;
            }
        }
    };

    /**
     * Each tick starts one-second alpha animations on the icon and text, alternating down to 0.1
     * and back to 1.0, then reposts itself after 1100 ms so each fade ends before the next begins.
     * It stops only in onStop.
     */
    private Runnable alarmRunnable = new Runnable(){
        public void run() {
            alarmCnt ++;
            ObjectAnimator animationFadeIn_alarmIb;
            ObjectAnimator animationFadeIn_alarmTv;
            // alarmCnt 1 fades out, 2 fades back in, 3 fades out again, and so on.
            if(alarmCnt % 2 == 0){
                animationFadeIn_alarmIb  = ObjectAnimator.ofFloat(alarmIb, "alpha", 0.1f, 1.0f);
                animationFadeIn_alarmTv  = ObjectAnimator.ofFloat(alarmTv, "alpha", 0.1f, 1.0f);
            }
            else{
                animationFadeIn_alarmIb  = ObjectAnimator.ofFloat(alarmIb, "alpha", 1.0f, 0.1f);
                animationFadeIn_alarmTv  = ObjectAnimator.ofFloat(alarmTv, "alpha", 1.0f, 0.1f);
            }
            animationFadeIn_alarmIb.setDuration(1000);
            animationFadeIn_alarmIb.start();
            animationFadeIn_alarmTv.setDuration(1000);
            animationFadeIn_alarmTv.start();

            alarmHandler.postDelayed(this, 1100);
        }
    };

    /**
     * Each non-null, non-empty cell is parsed as hex and stored under its decimal string with the
     * text from checkErrorCode: "21" becomes key "33", and "2A" becomes key "42" with the nodata
     * text. Equal codes collapse to one key, and a cell that is not hex makes parseInt throw
     * NumberFormatException. strings only holds the current cell.
     */
    private Map<String, String> combineErrorCode(String[][] s){
        Map<String, String> errorCodeList = new HashMap<>();

        String[] strings = new String[s.length];
        for (int i = 0; i < s.length; i++) {
            for(int j = 0; j < s.length; j++){
                if(s[i][j] != null) {
                    strings[i] = s[i][j];
                    if (!strings[i].equals(""))
                        errorCodeList.put(String.valueOf(Integer.parseInt(strings[i], 16)), checkErrorCode(Integer.parseInt(strings[i], 16)));
                }
            }
        }
        return errorCodeList;
    }

    /**
     * Codes are matched as ints, and each listed case returns the string resource named after its
     * decimal value, for example 0x40 (64) returns e64. Code 0x71 appends the warning text on a
     * second line, and any unlisted code returns the nodata text.
     */
    private String checkErrorCode(int i){
        String mean;
        switch (i){
            case 0x10:
                mean = getResources().getString(R.string.e16);
                break;
            case 0x11:
                mean = getResources().getString(R.string.e17);
                break;
            case 0x12:
                mean = getResources().getString(R.string.e18);
                break;
            case 0x13:
                mean = getResources().getString(R.string.e19);
                break;
            case 0x20:
                mean = getResources().getString(R.string.e32);
                break;
            case 0x21:
                mean = getResources().getString(R.string.e33);
                break;
            case 0x22:
                mean = getResources().getString(R.string.e34);
                break;
            case 0x23:
                mean = getResources().getString(R.string.e35);
                break;
            case 0x24:
                mean = getResources().getString(R.string.e36);
                break;
            case 0x25:
                mean = getResources().getString(R.string.e37);
                break;
            case 0x26:
                mean = getResources().getString(R.string.e38);
                break;
            case 0x27:
                mean = getResources().getString(R.string.e39);
                break;
            case 0x30:
                mean = getResources().getString(R.string.e48);
                break;
            case 0x31:
                mean = getResources().getString(R.string.e49);
                break;
            case 0x40:
                mean = getResources().getString(R.string.e64);
                break;
            case 0x41:
                mean = getResources().getString(R.string.e65);
                break;
            case 0x42:
                mean = getResources().getString(R.string.e66);
                break;
            case 0x43:
                mean = getResources().getString(R.string.e67);
                break;
            case 0x44:
                mean = getResources().getString(R.string.e68);
                break;
            case 0x50:
                mean = getResources().getString(R.string.e80);
                break;
            case 0x51:
                mean = getResources().getString(R.string.e81);
                break;
            case 0x52:
                mean = getResources().getString(R.string.e82);
                break;
            case 0x53:
                mean = getResources().getString(R.string.e83);
                break;
            case 0x54:
                mean = getResources().getString(R.string.e84);
                break;
            case 0x55:
                mean = getResources().getString(R.string.e85);
                break;
            case 0x56:
                mean = getResources().getString(R.string.e86);
                break;
            case 0x60:
                mean = getResources().getString(R.string.e96);
                break;
            case 0x61:
                mean = getResources().getString(R.string.e97);
                break;
            case 0x62:
                mean = getResources().getString(R.string.e98);
                break;
            case 0x63:
                mean = getResources().getString(R.string.e99);
                break;
            case 0x64:
                mean = getResources().getString(R.string.e100);
                break;
            case 0x70:
                mean = getResources().getString(R.string.e112);
                break;
            case 0x71:
                mean = getResources().getString(R.string.e113) + "\n" + getResources().getString(R.string.warning);
                break;
            case 0x72:
                mean = getResources().getString(R.string.e114);
                break;
            case 0x73:
                mean = getResources().getString(R.string.e115);
                break;
            default:
                mean = getResources().getString(R.string.nodata);
                break;
        }
        return mean;
    }

    @Override
    public void onClick(View v) {
        // Only eTelBtn has this listener. ACTION_DIAL opens the dialer with the number filled in
        // but does not place the call.
        if(v.getId() == eTelBtn.getId()){
            if(!telephone.isEmpty()) {
                String url = "tel:" + telephone;
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            }
        }
    }

    /**
     * Both display-mode methods hand BleService a request_action and a display_mode constant
     * through startService and return at once, without waiting for the service.
     */
    public void setDispToMaster(){
        // send BLE command to set as MASTER
        Intent intent = new Intent(this, BleService.class);
        intent.putExtra("request_action", "action.request.sw.display.matser");
        intent.putExtra("display_mode", Constants.DISP_SET_TO_MASTER);
        MLog.i(TAG, "startService => ACTION_REQUEST_SW_DISP_MASTER");
        startService(intent);
    }

    public void setDispToSlave(){
        // send BLE command to set as SLAVE
        Intent intent = new Intent(this, BleService.class);
        intent.putExtra("request_action", "action.request.sw.display.slave");
        intent.putExtra("display_mode", Constants.DISP_SET_TO_SLAVE);
        MLog.i(TAG, "startService => ACTION_REQUEST_SW_DISP_SLAVE");
        startService(intent);
    }

    /**
     * Vibrates briefly, then takes the same path as the system back key, including the switch to
     * master.
     */
    public void backToMainActivity(View v){
        MLog.i(TAG, "backToMainActivity");
        myVibrator.vibrate(myVibratorTime);

        onBackPressed();
    }

    /**
     * A new task is made on each call because an AsyncTask instance can be executed only once.
     */
    public void pushBikeErrorData(){
        UpdateBikeLogAsync mUpdateBikeLogAsync = new UpdateBikeLogAsync();
        mUpdateBikeLogAsync.execute();
    }

    private class UpdateBikeLogAsync extends AsyncTask<Object, Void, ServerApiResult>{

        @Override
        protected ServerApiResult doInBackground(Object... parameter) {
            MLog.i(TAG, "ServerApiAsync, UpdateBikeLogAsync");

            ServerApiResult result = new ServerApiResult();
            int syncTryCount = 0;

            // At most two attempts. A thrown exception counts as a failure and marks the result
            // with ServerApiResult.Exception, while a returned result ends the loop at once
            // whatever its code, so only thrown errors are retried. After two failures the marked
            // result is returned.
            while(syncTryCount < 2){
                try{
                    try{
                        result = ServerApiBikeManagement.postUpdateBikeLog(
                                mUserInfo.userEmail, mUserInfo.userPassword, mUserInfo.userId, mUserInfo.userBikeId, mBikeErrorData);
                        break;
                    }
                    catch (Exception e){
                        result.Code = ServerApiResult.Exception;
                        e.printStackTrace();
                        syncTryCount ++;
                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }

            MLog.i(TAG, "ServerApiAsync, result.Code = " + result.Code + ", result.Data = " + result.Data);
            return result;
        }

        @Override
        protected void onPostExecute(ServerApiResult result){
            // Runs on the main thread; OK and CREATED pass silently, and any other code, including
            // Exception after two failed tries, shows a toast with the code.
            switch (result.Code){
                case ServerApiResult.OK:
                case ServerApiResult.CREATED:
                    break;
                default:
                    Toast.makeText(ErrorActivity.this, "UpdateBikeLogAsync\nresult.Code = " + result.Code, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }
}
