/*
 * Shows the frame number and the hardware and software versions of the display, drive and battery,
 * all read from the hosting BikeActivity, and turns horizontal swipes into tab changes.
 * onActivityCreated finds the TextViews and starts a runnable that refills them and then schedules
 * itself again every 2000 ms. The polling loop runs until onStop removes the runnable, and onStop
 * also unregisters the touch listener that onCreateView registered.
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

public class SystemFragment extends Fragment {

    private final String TAG = "_SystemFragment";

    /**
     * Assigned in initView; the refresh loop needs them to be set before its first run.
     */
    private TextView frameNumberTv, dispHwVerTv, dispSwVerTv, drvHwVerTv,
            drvSwVerTv, batHwVerTv, batSwVerTv;

    private Handler textViewHandler = new Handler();
    BikeActivity bikeActivity;
    /**
     * Filled by the touch listener, from ACTION_DOWN and then ACTION_UP.
     */
    float x1 = 0, x2 = 0, y1 = 0, y2 = 0;


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        MLog.i(TAG, "onAttach");
        bikeActivity = (BikeActivity)activity;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MLog.i(TAG, "onCreate");
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MLog.i(TAG, "onCreateView");

        final View myInflaterView = inflater.inflate(R.layout.frg_system, container, false);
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

        frameNumberTv = (TextView) getView().findViewById(R.id.fsys_fn_tv);

        dispHwVerTv = (TextView) getView().findViewById(R.id.fsys_disphw_tv);
        dispSwVerTv = (TextView) getView().findViewById(R.id.fsys_dispsw_tv);

        drvHwVerTv = (TextView) getView().findViewById(R.id.fsys_drvhw_tv);
        drvSwVerTv = (TextView) getView().findViewById(R.id.fsys_drvsw_tv);

        batHwVerTv = (TextView) getView().findViewById(R.id.fsys_bathw_tv);
        batSwVerTv = (TextView) getView().findViewById(R.id.fsys_batsw_tv);

        // Starts the refresh loop right away; every run schedules the next one.
        textViewHandler.postDelayed(textViewRunnable, 0);
    }


    private void textViewShow(){
        // Appending " " turns each getter result into a String before it reaches setText.
        frameNumberTv.setText(bikeActivity.getSystemFrameNumber() + " ");

        dispHwVerTv.setText(bikeActivity.getSystemDispHwVer() + " ");
        dispSwVerTv.setText(bikeActivity.getSystemDispSwVer() + " ");

        drvHwVerTv.setText(bikeActivity.getSystemDrvHwVer() + " ");
        drvSwVerTv.setText(bikeActivity.getSystemDrvSwVer() + " ");

        batHwVerTv.setText(bikeActivity.getSystemBatHwVer() + " ");
        batSwVerTv.setText(bikeActivity.getSystemBatSwVer() + " ");
    }


    private Runnable textViewRunnable = new Runnable() {
        @Override
        public void run() {
            textViewShow();
            MLog.i(TAG,"textViewRunnable");

            // Posting itself again keeps the refresh going every 2 seconds. Without the
            // removeCallbacks call in onStop, the loop would keep updating views after the
            // fragment stops.
            textViewHandler.postDelayed(this, 2000);
        }
    };


    private BikeActivity.MyTouchListener mTouchListener = new BikeActivity.MyTouchListener(){
        @Override
        public void onTouchEvent(MotionEvent motionEvent) {

            String currentTab = "System";

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                x1 = motionEvent.getX();
                y1 = motionEvent.getY();
            }

            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                x2 = motionEvent.getX();
                y2 = motionEvent.getY();

                // A swipe needs more than 100 pixels in x. Right-to-left selects "Energy" and
                // left-to-right selects "Riding", so with the other two fragments the tabs form a
                // cycle of Energy, Riding and System in both directions.
                if (x1 - x2 > 100){
                    //right to left sweep
                    currentTab = "Energy";
                }else if (x2 - x1 > 100){
                    //left to right sweep
                    currentTab = "Riding";
                }

                // Also runs for a tap, passing "System" unchanged.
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
        // This is the only thing that stops the 2-second loop; initView starts it again when the
        // view is rebuilt.
        textViewHandler.removeCallbacks(textViewRunnable);

        // Pairs with the registration in onCreateView.
        bikeActivity.unRegisterMyTouchListener(mTouchListener);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        MLog.i(TAG, "onDestroy");
    }
}
