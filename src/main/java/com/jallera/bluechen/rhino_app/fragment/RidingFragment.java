/*
 * Shows distance, time and average speed for four riding modes (sport, tour, eco and auto), all
 * read from the hosting BikeActivity, and turns horizontal swipes into tab changes. onAttach keeps
 * the activity, and onCreateView registers a touch listener with it. onActivityCreated finds the
 * twelve TextViews and posts a runnable that fills them a single time, without refreshing. onStop
 * cancels that post if it is still pending and unregisters the listener, and the next onCreateView
 * registers it again.
 */
package com.jallera.bluechen.rhino_app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallera.bluechen.rhino_app.BikeActivity;
import com.jallera.bluechen.rhino_app.R;
import com.jallera.bluechen.rhino_app.util.MLog;

public class RidingFragment extends Fragment {

    private final String TAG = "RidingFragment";

    /**
     * Three views per mode in the same order: distance, time and average speed. All are null until
     * initView assigns them.
     */
    private TextView sportDistTv, sportTimeTv, sportAvgSpdTv,
            tourDistTv, tourTimeTv, tourAvgSpdTv,
            ecoDistTv, ecoTimeTv, ecoAvgSpdTv,
            autoDistTv, autoTimeTv, autoAvgSpdTv;

    private Handler textViewHandler = new Handler();
    BikeActivity bikeActivity;
    /**
     * Touch start and end points. Only the x values decide a swipe.
     */
    float x1 = 0, x2 = 0, y1 = 0, y2 = 0;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        MLog.i(TAG, "onAttach");
        bikeActivity = (BikeActivity) activity;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MLog.i(TAG, "onCreate");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MLog.i(TAG, "onCreateView");

        // Registering here means every new view registers again, which relies on onStop having
        // unregistered the earlier one.
        final View myInflaterView = inflater.inflate(R.layout.frg_riding, container, false);
        ((BikeActivity) getActivity()).registerMyTouchListener(mTouchListener);

        return myInflaterView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MLog.i(TAG, "onActivityCreated");
        initView();
    }


    private void initView() {
        MLog.i(TAG, "initView");

        sportDistTv = (TextView) getView().findViewById(R.id.fride_sprdist_tv);
        sportTimeTv = (TextView) getView().findViewById(R.id.fride_sprtime_tv);
        sportAvgSpdTv = (TextView) getView().findViewById(R.id.fride_spravgspd_tv);

        tourDistTv = (TextView) getView().findViewById(R.id.fride_tourdist_tv);
        tourTimeTv = (TextView) getView().findViewById(R.id.fride_tourtime_tv);
        tourAvgSpdTv = (TextView) getView().findViewById(R.id.fride_touravgspd_tv);

        ecoDistTv = (TextView) getView().findViewById(R.id.fride_ecodist_tv);
        ecoTimeTv = (TextView) getView().findViewById(R.id.fride_ecotime_tv);
        ecoAvgSpdTv = (TextView) getView().findViewById(R.id.fride_ecoavgspd_tv);

        autoDistTv = (TextView) getView().findViewById(R.id.fride_autodist_tv);
        autoTimeTv = (TextView) getView().findViewById(R.id.fride_autotime_tv);
        autoAvgSpdTv = (TextView) getView().findViewById(R.id.fride_autoavgspd_tv);

        // Posted rather than called directly, so the texts are filled after this method returns,
        // on the handler's looper.
        textViewHandler.postDelayed(textViewRunnable, 0);
    }


    private void textViewShow(){
        sportDistTv.setText(bikeActivity.getRidingSportDist() + " km");
        // Time values are passed to setText unchanged, with no unit, while distances get " km" and
        // speeds get " km/h" appended.
        sportTimeTv.setText(bikeActivity.getRidingSportTime());
        sportAvgSpdTv.setText(bikeActivity.getRidingSportAvgSpd() + " km/h");

        tourDistTv.setText(bikeActivity.getRidingTourDist() + " km");
        tourTimeTv.setText(bikeActivity.getRidingTourTime());
        tourAvgSpdTv.setText(bikeActivity.getRidingTourAvgSpd() + " km/h");

        ecoDistTv.setText(bikeActivity.getRidingEcoDist() + " km");
        ecoTimeTv.setText(bikeActivity.getRidingEcoTime());
        ecoAvgSpdTv.setText(bikeActivity.getRidingEcoAvgSpd() + " km/h");

        autoDistTv.setText(bikeActivity.getRidingAutoDist() + " km");
        autoTimeTv.setText(bikeActivity.getRidingAutoTime());
        autoAvgSpdTv.setText(bikeActivity.getRidingAutoAvgSpd() + " km/h");
    }


    /**
     * Runs once per post and does not reschedule itself.
     */
    private Runnable textViewRunnable = new Runnable() {
        @Override
        public void run() {
            textViewShow();
            MLog.i(TAG,"textViewRunnable");
        }
    };


    private BikeActivity.MyTouchListener mTouchListener = new BikeActivity.MyTouchListener(){
        @Override
        public void onTouchEvent(MotionEvent motionEvent) {

            String currentTab = "Riding";

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                x1 = motionEvent.getX();
                y1 = motionEvent.getY();
            }

            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                x2 = motionEvent.getX();
                y2 = motionEvent.getY();

                // Past 100 pixels in x: a right-to-left move from 500 to 300 gives 200 and selects
                // "System", while a left-to-right move of the same size selects "Energy". A move
                // of 100 or less leaves "Riding".
                if (x1 - x2 > 100){
                    //right to left sweep
                    currentTab = "System";
                }else if (x2 - x1 > 100){
                    //left to right sweep
                    currentTab = "Energy";
                }

                // Called on every ACTION_UP, so a plain tap sets the tab to "Riding".
                bikeActivity.setCurrentTabId(currentTab);

            }
        }
    };


    @Override
    public void onStart() {
        super.onStart();
        MLog.i(TAG, "onStart");
    }


    @Override
    public void onStop() {
        super.onStop();
        MLog.i(TAG, "onStop");
        // Removes the posted runnable in case the fragment stops before it runs.
        textViewHandler.removeCallbacks(textViewRunnable);

        // Needed so the activity stops forwarding touches to a stopped fragment; onCreateView
        // registers it again later.
        bikeActivity.unRegisterMyTouchListener(mTouchListener);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        MLog.i(TAG, "onDestroy");
    }
}
