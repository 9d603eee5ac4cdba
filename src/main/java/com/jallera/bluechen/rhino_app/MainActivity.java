/*
 * Main menu screen shown once a display device is connected over Bluetooth. It lists six features
 * and gates some of them on the live speed. It also drives a startup sequence. A self-reposting
 * runnable asks BleService for the bike frame number. The frame-number broadcast from the receiver
 * advances that sequence. The runnable then either logs in with stored credentials or shows a
 * login dialog. Login, sign-up and bike registration run as AsyncTasks on the server API. They
 * share the mUserInfo object and the progressDialog field, and each successful login or sign-up is
 * persisted to shared preferences. A language button cycles the app locale and rebuilds the menu
 * labels.
 */
package com.jallera.bluechen.rhino_app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.jallera.bluechen.rhino_app.ServerComm.ServerApiAccountManagement;
import com.jallera.bluechen.rhino_app.ServerComm.ServerApiBikeManagement;
import com.jallera.bluechen.rhino_app.ServerComm.ServerApiResult;
import com.jallera.bluechen.rhino_app.ServerComm.UserInfo;
import com.jallera.bluechen.rhino_app.logic.BleService;
import com.jallera.bluechen.rhino_app.util.Constants;
import com.jallera.bluechen.rhino_app.util.MLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Menu activity that also acts as the click listener for its own function list, so onItemClick
 * positions map directly to the entries built from the icon and name arrays.
 */
public class MainActivity extends Activity implements AdapterView.OnItemClickListener{
    private final String TAG = "_MainActivity";

    private ListView functionLv;
    private SimpleAdapter mSimpleAdapter;
    private TextView deviceNameTv;
    private String btDeviceName = "";
    /**
     * Bound to the main thread's looper because the activity is created there; btCheckRunnable is
     * removed from it in onStop.
     */
    private Handler btCheckHandler = new Handler();
    private Vibrator myVibrator;
    /**
     * Vibration length in milliseconds for menu taps.
     */
    private int myVibratorTime = 100;
    /**
     * Backing data for the SimpleAdapter: one map per menu entry, keyed by the icon and function
     * keys below.
     */
    private List<Map<String, Object>> functionList = new ArrayList<Map<String, Object>>();
    /**
     * Parallel to mFunctionName: entry i of each array forms menu item i, so both arrays must keep
     * the same length and order; onItemClick relies on that order for positions 0 to 5.
     */
    private static final int[] mfFunctionIcon = {R.drawable.main_dashboard, R.drawable.main_map,
            R.drawable.main_diagnostics, R.drawable.main_bikeprofile, R.drawable.main_settings,
            R.drawable.main_update};
    private static final int[] mFunctionName = {R.string.main_function_01, R.string.main_function_02,
            R.string.main_function_03, R.string.main_function_04, R.string.main_function_05,
            R.string.main_function_06};
    /**
     * Map keys shared by the list-building loops and the adapter's from-array; renaming one
     * without the other leaves list cells empty.
     */
    private final String icon = "icon";
    private final String function = "function";

    private TextView mFrameNumTv;
    public Button mLangBtn;
    public SharedPreferences spUserInfo;
    /**
     * Shared account and bike state, read by the server tasks on background threads and written on
     * the main thread by dialogs, the receiver and result handlers.
     */
    UserInfo mUserInfo = new UserInfo();
    /**
     * Replaced by each login or sign-up click; the task callbacks dismiss whichever instance the
     * field holds when they finish.
     */
    private ProgressDialog progressDialog;
    private Handler bikeInfoHandler = new Handler();
    /**
     * Startup step for bikeInfoSchedule: 1 means keep requesting the frame number, 2 means the
     * frame number arrived and login should start, and any other value stops the runnable.
     */
    private int bikeInfoCnt = 0;
    /**
     * Set to 1 once a frame number has been received; a successful login or sign-up then registers
     * that bike on the server.
     */
    public int newBikeFlag = 0;
    public boolean exitFlag = false;
    /**
     * Index into the locale cycle used by mLanguageClick: 0 → Traditional Chinese, 1 → French, 2 →
     * German, 3 → English, then back to 0.
     */
    public int languageNum = 0;

    /**
     * Last speed reported by the driver-information broadcast; any non-zero value blocks the
     * diagnostics, bike profile and settings entries.
     */
    public int speed = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // device name passed in by the launching activity
        btDeviceName = getIntent().getStringExtra("bt_connect_device_name");

        MLog.i(TAG, "onCreate");

        // Labels are resolved now against the current locale, so a locale change needs this loop
        // to run again, as mLanguageClick does.
        for (int i = 0; i < mFunctionName.length; i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put(icon, mfFunctionIcon[i]);
            item.put(function, getResources().getString(mFunctionName[i]));
            functionList.add(item);
        }

        spUserInfo = getSharedPreferences("server_user_table", Context.MODE_PRIVATE);
        // Loads any previously saved account into mUserInfo; bikeInfoSchedule later checks whether
        // the email and password it read are non-empty.
        mUserInfo.getServerUserInfo(spUserInfo);

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getResources().getString(R.string.user_logging_hint));
        progressDialog.setCanceledOnTouchOutside(false); // Set dialog impenetrable
        // This spinner stays up through the frame-number wait and is only dismissed by the login
        // step: bikeInfoSchedule when no credentials are stored, or QueryUserProfileAsync when the
        // query finishes.
        progressDialog.show();

        bikeInfoCnt = 1;
        // Starts the startup state machine one second after creation in state 1.
        bikeInfoHandler.postDelayed(bikeInfoRunnable, 1000);

        LocationManager status =
                (LocationManager) (this.getSystemService(Context.LOCATION_SERVICE));
        // The settings screen opens if either provider is off, not only when both are off.
        if (!status.isProviderEnabled(LocationManager.GPS_PROVIDER) || !status
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            Toast.makeText(this, "Please Open GPS & Network", Toast.LENGTH_LONG).show();
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        MLog.i(TAG, "onStart");
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.response.check.bt");
        filter.addAction("action.response.get.framenumber");
        filter.addAction("action.bt.connect.state.change");
        filter.addAction("action.show.driver.information");
        // On API 33 and later a runtime-registered receiver must declare its export state; not
        // exported keeps these action broadcasts limited to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }

        // Runs on every start, so the adapter is recreated and the frame-number label is reset
        // from mUserInfo each time the activity becomes visible.
        initView();
    }

    private void initView() {
        functionLv = (ListView) findViewById(R.id.mFunctionLv);
        // Binds each map's icon key to the image view and its function key to the text view of
        // list_item_function.
        mSimpleAdapter = new SimpleAdapter(this, functionList, R.layout.list_item_function,
                new String[]{icon, function}, new int[]{R.id.functionLIv, R.id.functionTv});
        functionLv.setAdapter(mSimpleAdapter);
        functionLv.setOnItemClickListener(this);
        deviceNameTv = (TextView) findViewById(R.id.m_name_tv);
        deviceNameTv.setText(btDeviceName);
        mFrameNumTv = (TextView) findViewById(R.id.mFrameNumTv);
        // Shows the stored bike id until the startup sequence overwrites it with "----" and later
        // with the received frame number.
        mFrameNumTv.setText(mUserInfo.userBikeId);
        mLangBtn = (Button) findViewById(R.id.mLangBtn);
        // Fetched from the application context; onItemClick uses it for the short tap feedback.
        myVibrator = (Vibrator) getApplication().getSystemService(getApplication().VIBRATOR_SERVICE);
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

    /**
     * Unregistering here pairs with the registration in onStart; skipping either side unbalances
     * the receiver and makes unregisterReceiver throw.
     */
    @Override
    protected void onStop() {
        super.onStop();
        MLog.i(TAG, "onStop");
        btCheckHandler.removeCallbacks(btCheckRunnable);
        unregisterReceiver(mReceiver);
    }

    @Override
    public void onBackPressed() {
        if (exitFlag) {
            super.onBackPressed();
            MLog.i(TAG, "onBackPressed");
            setDispToMaster(0);
        } else {
            dialogUserExit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MLog.i(TAG, "onDestroy");
        // Asks the service to drop the display link and sets master display mode in the same
        // request.
        disconnectDispBt();
        // Stops the startup runnable so it cannot post service intents or touch views after the
        // activity is gone.
        bikeInfoHandler.removeCallbacks(bikeInfoRunnable);
    }

    public void disconnectDispBt() {
        Intent intent = new Intent(this, BleService.class);
        intent.putExtra("request_action", "action.request.disconnect.bt");
        intent.putExtra("display_mode", Constants.DISP_SET_TO_MASTER);
        MLog.i(TAG, "startService => ACTION_REQUEST_DISCONNECT_BT");
        startService(intent);
    }

    /**
     * Sends the switch-to-master request after timeDelay milliseconds on a new handler bound to
     * the calling thread's looper; a delay of 0 still runs it on a later loop pass, not inline.
     */
    public void setDispToMaster(int timeDelay) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                Intent intent = new Intent(MainActivity.this, BleService.class);
                intent.putExtra("request_action",
                        "action.request.sw.display.matser");
                intent.putExtra("display_mode", Constants.DISP_SET_TO_MASTER);
                MLog.i(TAG, "startService => ACTION_REQUEST_SW_DISP_MASTER");
                startService(intent);
            }
        }, timeDelay);
    }

    /**
     * Same service request as setDispToMaster with the slave action and mode, but sent immediately
     * with no delay.
     */
    public void setDispToSlave() {
        Intent intent = new Intent(this, BleService.class);
        intent.putExtra("request_action",
                "action.request.sw.display.slave");
        intent.putExtra("display_mode", Constants.DISP_SET_TO_SLAVE);
        MLog.i(TAG, "startService => ACTION_REQUEST_SW_DISP_SLAVE");
        startService(intent);
    }

    /**
     * Handles the BleService replies registered in onStart; it runs on the main thread, so it can
     * update views directly.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any connect-state change, whatever bt_connect_state holds, sends the user back to
            // pairing and closes this screen.
            if (action.equals("action.bt.connect.state.change")) {
                int btState = intent.getIntExtra("bt_connect_state", 0);
                MLog.i(TAG, "BT_CONNECT_STATE => STATE_DISCONNECTED , btState = " + btState);
                Intent newIntent = new Intent(context, PairingActivity.class);
                startActivity(newIntent);
                finish();
                overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
            } else if ("action.response.get.framenumber".equals(action)) {
                MLog.i(TAG, "ACTION_RESPONSE_GET_FRAMENUMBER");
                // Moves the startup sequence to its login step, so the next bikeInfoRunnable tick
                // stops asking for the frame number.
                bikeInfoCnt = 2;
                newBikeFlag = 1;
                mUserInfo.userBikeId = intent.getStringExtra("frame_number");
                mFrameNumTv.setText(mUserInfo.userBikeId);
                // Waits 100 ms before switching the display back to master, after the frame-number
                // exchange.
                setDispToMaster(100);
                MLog.i(TAG, "mUserInfo_2 , userId = " + mUserInfo.userId +
                        ", userBikeId = " + mUserInfo.userBikeId);
            } else if ("action.show.driver.information".equals(action)) {
                // Get bike realtime data
                speed = intent.getIntExtra("DRVINFO_Speed", 0);
                MLog.i(TAG, "bike_speed = " + speed);
            }
        }
    };

    /**
     * Polls the service for Bluetooth status every 5 seconds by re-posting itself; onStop removes
     * it.
     */
    private Runnable btCheckRunnable = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(MainActivity.this, BleService.class);
            intent.putExtra("request_action", "action.request.check.bt");
            startService(intent);
            btCheckHandler.postDelayed(this, 5000);
        }
    };

    /**
     * Re-posts itself before running a step so the cycle continues at 300 ms intervals.
     * bikeInfoSchedule's removeCallbacks then cancels this fresh post to end the cycle. Reversing
     * the two calls would let the final step post one more tick after the removal.
     */
    private Runnable bikeInfoRunnable = new Runnable() {
        @Override
        public void run() {
            bikeInfoHandler.postDelayed(this, 300);
            bikeInfoSchedule();
            MLog.i(TAG, "bikeInfoRunnable_" + bikeInfoCnt);
        }
    };

    /**
     * In state 1 a frame-number request is re-sent on every tick, about every 300 ms, until the
     * receiver sets state 2. State 2 then runs once and moves to 3, and the next tick in state 3
     * stops the runnable.
     */
    private void bikeInfoSchedule() {
        if (bikeInfoCnt == 1) {
            Intent intent = new Intent(MainActivity.this, BleService.class);
            intent.putExtra("request_action",
                    "action.request.get.framenumber");
            startService(intent);
            mFrameNumTv.setText("----");
        } else if (bikeInfoCnt == 2) {
            bikeInfoCnt++;
            // Both saved fields must be non-empty to log in silently; otherwise the spinner is
            // closed and the user enters credentials manually.
            if (mUserInfo.userEmail.length() >= 1 && mUserInfo.userPassword.length() >= 1) {
                new QueryUserProfileAsync().execute();
            } else {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                dialogUserLogIn("");
            }
        } else {
            bikeInfoHandler.removeCallbacks(bikeInfoRunnable);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MLog.i(TAG, "onItemClick, position = " + position);
        // Positions follow the order of mFunctionName: 0 dashboard, 1 map, 2 diagnostics, 3 bike
        // profile, 4 settings, 5 update.
        if (position == 0) {
            myVibrator.vibrate(myVibratorTime);
            Intent intent = new Intent(this, DisplayActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else if(position == 1) {
            myVibrator.vibrate(myVibratorTime);
            Intent intent = new Intent(this, MapsActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
        } else if(position == 2) {
            // The diagnostics, bike profile and settings screens open only while the last reported
            // speed is 0; otherwise a riding hint toast is shown instead.
            if (speed == 0) {
                myVibrator.vibrate(myVibratorTime);
                Intent intent = new Intent(this, ErrorActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            } else {
                Toast.makeText(this, getResources().getString(R.string.main_ride_hint), Toast.LENGTH_LONG).show();
            }
        } else if(position == 3) {
            if (speed == 0) {
                myVibrator.vibrate(myVibratorTime);
                Intent intent = new Intent(this, BikeActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            } else {
                Toast.makeText(this, getResources().getString(R.string.main_ride_hint), Toast.LENGTH_LONG).show();
            }
        } else if(position == 4) {
            if (speed == 0) {
                myVibrator.vibrate(myVibratorTime);
                Intent intent = new Intent(this, SettingActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            } else {
                Toast.makeText(this, getResources().getString(R.string.main_ride_hint), Toast.LENGTH_LONG).show();
            }
        } else if(position == 5) {
            Toast.makeText(this, "To be developed.", Toast.LENGTH_LONG).show();
        }
    }

    public void dialogUserExit() {
        new AlertDialog.Builder(this)
                .setTitle("Exit Hyena APP?")
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before finish() so that any later back press takes the exiting path
                        // in onBackPressed.
                        exitFlag = true;
                        finish();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * Shows a login form prefilled from mUserInfo with resultMsg as its error line.
     * QueryUserProfileAsync reopens it with the server code and data after a failed login.
     */
    public void dialogUserLogIn(String resultMsg) {
        final View mDialogLogIn = LayoutInflater.from(this).inflate(R.layout.dialog_login, null);
        EditText email = (EditText) mDialogLogIn.findViewById(R.id.dLoginEmail);
        EditText password = (EditText) mDialogLogIn.findViewById(R.id.dLoginPassword);
        TextView errorMsg  = (TextView) mDialogLogIn.findViewById(R.id.dLoginErrorMsg);
        email.setText(mUserInfo.userEmail);
        password.setText(mUserInfo.userPassword);
        errorMsg.setText(resultMsg);
        new AlertDialog.Builder(this)
                .setTitle("Please Enter You Email & Password")
                .setView(mDialogLogIn)
                .setPositiveButton("Log In", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        EditText email = (EditText) mDialogLogIn.findViewById(R.id.dLoginEmail);
                        EditText password = (EditText) mDialogLogIn.findViewById(R.id.dLoginPassword);
                        // Empty username and id are passed so SetUserInfo keeps the stored values;
                        // only email and password come from the form.
                        SetUserInfo("", email.getText().toString(),
                                password.getText().toString(), "");
                        // The task's onPostExecute runs on the main thread only after this click
                        // handler returns. By then the progress dialog created below is showing
                        // and can be dismissed.
                        new QueryUserProfileAsync().execute();

                        progressDialog = new ProgressDialog(MainActivity.this);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage(getResources().getString(R.string.user_logging_hint));
                        progressDialog.setCanceledOnTouchOutside(false); // Set dialog impenetrable
                        progressDialog.show();
                    }
                })
                .setNegativeButton("Sign Up", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogUserSignUp("");
                    }
                })
                .show();
    }

    /**
     * Sign-up form prefilled from mUserInfo; SignUpAsync reopens it with the error text when the
     * server does not answer CREATED.
     */
    public void dialogUserSignUp(String resultMsg) {
        final View mDialogSignUp = LayoutInflater.from(this).inflate(R.layout.dialog_signup, null);
        EditText username = (EditText) mDialogSignUp.findViewById(R.id.dSignName);
        EditText email = (EditText) mDialogSignUp.findViewById(R.id.dSignEmail);
        EditText password = (EditText) mDialogSignUp.findViewById(R.id.dSignPassword);
        TextView errorMsg  = (TextView)  mDialogSignUp.findViewById(R.id.dSignErrorMsg);
        username.setText(mUserInfo.userName);
        email.setText(mUserInfo.userEmail);
        password.setText(mUserInfo.userPassword);
        errorMsg.setText(resultMsg);
        new AlertDialog.Builder(this)
                .setTitle("Please Enter Your Username, Email & Password")
                .setView(mDialogSignUp)
                .setPositiveButton("Sign Up", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Assigned to the shared field so SignUpAsync can dismiss this spinner
                        // when the request finishes.
                        progressDialog = new ProgressDialog(MainActivity.this);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage(getResources().getString(R.string.user_signup_hint));
                        progressDialog.setCanceledOnTouchOutside(false); // Set dialog impenetrable
                        progressDialog.show();

                        EditText username = (EditText) mDialogSignUp.findViewById(R.id.dSignName);
                        EditText email = (EditText) mDialogSignUp.findViewById(R.id.dSignEmail);
                        EditText password = (EditText) mDialogSignUp.findViewById(R.id.dSignPassword);
                        SetUserInfo(username.getText().toString(), email.getText().toString(),
                                password.getText().toString(), "");

                        new SignUpAsync().execute();
                    }
                })
                .setNegativeButton("Back", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialogUserLogIn("");
                    }
                })
                .show();
    }

    private void SetUserInfo(String username, String email,  String password, String userId ) {
        if (!username.equals("")) {
            mUserInfo.userName = username;
        }
        if (!email.equals("")) {
            mUserInfo.userEmail = email;
        }
        if (!password.equals("")) {
            mUserInfo.userPassword = password;
        }
        if (!userId.equals("")) {
            mUserInfo.userId = userId;
        }
        MLog.i(TAG, "ServerApiAsync," + mUserInfo.userName + "," +
                mUserInfo.userEmail + "," + mUserInfo.userId);
    }

    /**
     * Reads the id field from the JSON object in result.Data; if Data is not such an object or
     * lacks id, the exception is printed and userId stays unchanged.
     */
    private void UpdateLocalUserID(ServerApiResult result) {
        try {
            JSONObject json = new JSONObject(result.Data);
            mUserInfo.userId = json.getString("id");
            MLog.i(TAG, "ServerApiAsync, userId = " + mUserInfo.userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs in by querying the profile with the email and password held in mUserInfo. On success it
     * stores the returned id and registers a newly received bike.
     */
    private class QueryUserProfileAsync extends AsyncTask<Object, Void, ServerApiResult> {
        @Override
        protected ServerApiResult doInBackground(Object... parameter) {
            MLog.i(TAG, "ServerApiAsync, QueryUserProfileAsync");
            ServerApiResult result = new ServerApiResult();
            try {
                result = ServerApiAccountManagement.getQueryUserProfile(mUserInfo.userEmail, mUserInfo.userPassword);
            } catch (Exception e) {
                try {
                    result.Code = ServerApiResult.Exception;
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            MLog.i(TAG, "ServerApiAsync, result.Code = " + result.Code + ", result.Data = "
                    + result.Data);
            return result;
        }

        @Override
        protected void onPostExecute(ServerApiResult result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Only OK counts as success; every other code, including the exception marker, reopens
            // the login dialog with the code and data shown.
            switch(result.Code) {
                case ServerApiResult.OK:
                    UpdateLocalUserID(result);
                    mUserInfo.saveServerUserInfo(spUserInfo);
                    // Bike registration needs the user id just saved, which is why it is chained
                    // here rather than started from the receiver.
                    if (newBikeFlag == 1) {
                        new CreateBikeInfoAsync().execute();
                    }
                    break;
                default:
                    dialogUserLogIn("Error: " + result.Code + ", " + result.Data);
                    Toast.makeText(MainActivity.this, "QueryUserProfileAsync\n" +
                            "result.Code = " + result.Code, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Creates the account from mUserInfo's email, password and username, accepting only CREATED as
     * success.
     */
    private class SignUpAsync extends AsyncTask<Object, Void, ServerApiResult> {
        @Override
        protected ServerApiResult doInBackground(Object... parameter) {
            ServerApiResult result = new ServerApiResult();
            int i = 0;
            // Makes at most two attempts: any returned result ends the loop at the first try
            // whatever its code, and only a thrown exception triggers the second attempt.
            while (i < 2) {
                try {
                    result = ServerApiAccountManagement.postSignUp(mUserInfo.userEmail,
                            mUserInfo.userPassword, mUserInfo.userName);
                    break;
                } catch (Exception e) {
                    try {
                        result.Code = ServerApiResult.Exception;
                        e.printStackTrace();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
                i++;
            }
            MLog.i(TAG, "ServerApiAsync, result.Code = " + result.Code + ", result.Data = "
                    + result.Data);
            return result;
        }

        @Override
        protected void onPostExecute(ServerApiResult result) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // On CREATED the same steps as a successful login follow: store the id from the
            // response, persist the account, and register a pending bike.
            switch(result.Code) {
                case ServerApiResult.CREATED:
                    UpdateLocalUserID(result);
                    mUserInfo.saveServerUserInfo(spUserInfo);
                    if (newBikeFlag == 1) {
                        new CreateBikeInfoAsync().execute();
                    }
                    break;
                default:
                    dialogUserSignUp("Error: " + result.Code + ", " + result.Data);
                    Toast.makeText(MainActivity.this, "SignUpAsync\n" +
                            "result.Code = " + result.Code, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Registers the received frame number as the user's bike, sending email, password, user id and
     * bike id from mUserInfo.
     */
    private class CreateBikeInfoAsync extends AsyncTask<Object, Void, ServerApiResult> {
        @Override
        protected ServerApiResult doInBackground(Object... parameter) {
            MLog.i(TAG, "ServerApiAsync, CreateBikeInfoAsync");
            ServerApiResult result = new ServerApiResult();
            int i = 0;
            // Same two-attempt pattern as sign-up: a returned result ends the loop, a thrown
            // exception retries once and leaves Code set to Exception if both attempts fail.
            while (i < 2) {
                try {
                    result = ServerApiBikeManagement.putCreateBikeInfoData(mUserInfo.userEmail,
                            mUserInfo.userPassword, mUserInfo.userId, mUserInfo.userBikeId);
                    break;
                } catch (Exception e) {
                    result.Code = ServerApiResult.Exception;
                    e.printStackTrace();
                }
                i++;
            }
            MLog.i(TAG, "ServerApiAsync, result.Code = "
                    + result.Code + ", result.Data = " + result.Data);
            return result;
        }

        @Override
        protected void onPostExecute(ServerApiResult result) {
            // OK is silent; every other code, named or not, shows the same toast with the numeric
            // code.
            switch (result.Code) {
                case ServerApiResult.OK:

                    break;
                case ServerApiResult.BAD_REQUEST:
                    Toast.makeText(MainActivity.this, "CreateBikeInfoAsync\n" +
                            "result.Code = " + result.Code, Toast.LENGTH_SHORT).show();
                    break;
                case ServerApiResult.NOT_AUTHORIZED:
                    Toast.makeText(MainActivity.this, "CreateBikeInfoAsync\n" +
                            "result.Code = " + result.Code, Toast.LENGTH_SHORT).show();
                    break;
                case ServerApiResult.FORBIDDEN:
                    Toast.makeText(MainActivity.this, "CreateBikeInfoAsync\n" +
                            "result.Code = " + result.Code, Toast.LENGTH_SHORT).show();
                    break;
                case ServerApiResult.INTERNAL_SERVER_ERROR:
                    Toast.makeText(MainActivity.this, "CreateBikeInfoAsync\n" +
                            "result.Code = " + result.Code, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    Toast.makeText(MainActivity.this, "CreateBikeInfoAsync\n" +
                            "result.Code = " + result.Code, Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    }

    /**
     * Each tap advances languageNum one step and applies that locale to the app resources. For
     * example, from 1 it sets French, labels the button FR and stores 2. The menu list is then
     * rebuilt so its labels are read again in the new locale.
     */
    public void mLanguageClick(View v) {
        // Cleared first because the loop below appends; without this each tap would add another
        // six entries.
        functionList.clear();
        if (languageNum == 0) {
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            conf.locale = Locale.TRADITIONAL_CHINESE;
            mLangBtn.setText("ZH");
            DisplayMetrics dm = res.getDisplayMetrics();
            // Pushes the changed locale into the resources so the getString calls below resolve in
            // the new language.
            res.updateConfiguration(conf, dm);
            languageNum = 1;
        } else if (languageNum == 1) {
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            conf.locale = Locale.FRANCE;
            mLangBtn.setText("FR");
            DisplayMetrics dm = res.getDisplayMetrics();
            res.updateConfiguration(conf, dm);
            languageNum = 2;
        } else if (languageNum == 2) {
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            conf.locale = Locale.GERMAN;
            mLangBtn.setText("DE");
            DisplayMetrics dm = res.getDisplayMetrics();
            res.updateConfiguration(conf, dm);
            languageNum = 3;
        } else {
            Resources res = getResources();
            Configuration conf = res.getConfiguration();
            conf.locale = Locale.ENGLISH;
            mLangBtn.setText("EN");
            DisplayMetrics dm = res.getDisplayMetrics();
            res.updateConfiguration(conf, dm);
            languageNum = 0;
        }

        for (int i = 0; i < mFunctionName.length; i++) {
            Map<String, Object> item = new HashMap<String, Object>();
            item.put(icon, mfFunctionIcon[i]);
            item.put(function, getResources().getString(mFunctionName[i]));
            functionList.add(item);
        }
        // Recreates the adapter over the rebuilt list and rebinds the views so the menu shows the
        // new labels.
        initView();
    }
}
