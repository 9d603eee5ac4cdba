/*
 * Shows four battery values read from the hosting BikeActivity and turns horizontal swipes into
 * tab changes. onAttach keeps the activity, and onCreateView registers a touch listener with it.
 * onActivityCreated finds the four TextViews and posts a runnable that fills them once, so the
 * text shows the values as they were at that moment and does not refresh. onStop removes any
 * pending post and unregisters the listener, and a new onCreateView registers it again.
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

public class EnergyFragment extends Fragment {

    private final String TAG = "EnergyFragment";

    /**
     * These stay null until initView runs, so textViewShow must not run before onActivityCreated.
     */
    private TextView chgcTv, chgfcTv, batSpecTv, batOldTv;
    private Handler textViewHandler = new Handler();
    /**
     * Set in onAttach; the cast fails with ClassCastException if the host activity is not a
     * BikeActivity.
     */
    BikeActivity bikeActivity;
    /**
     * x1 and y1 come from ACTION_DOWN, and x2 and y2 from the ACTION_UP that follows.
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

        // The listener registered here is paired with the unregister call in onStop.
        final View myInflaterView = inflater.inflate(R.layout.frg_energy, container, false);
        ((BikeActivity) getActivity()).registerMyTouchListener(mTouchListener);

        return myInflaterView;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        MLog.i(TAG, "onActivityCreated");
        initView();
    }


    private void initView(){
        MLog.i(TAG, "initView");

        chgcTv = (TextView) getView().findViewById(R.id.feng_chgc_tv);
        chgfcTv = (TextView) getView().findViewById(R.id.feng_chgfc_tv);
        batSpecTv = (TextView) getView().findViewById(R.id.feng_batspec_tc);
        batOldTv = (TextView) getView().findViewById(R.id.feng_batold_tv);

        // A delay of 0 still goes through the handler's queue, so the text is filled on a later
        // pass of its looper, not inside this call.
        textViewHandler.postDelayed(textViewRunnable, 0);
    }


    private void textViewShow(){
        // Appending " " turns each getter result into a String before it reaches setText; the mAh
        // and % units are added the same way.
        chgcTv.setText(bikeActivity.getEnergyBatChgc() + " ");
        chgfcTv.setText(bikeActivity.getEnergyBatChgfc() + " ");
        batSpecTv.setText(bikeActivity.getEnergyBatFcci() + " mAh");
        batOldTv.setText(bikeActivity.getEnergyBatFcc() + " %");
    }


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

            String currentTab = "Energy";

            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                x1 = motionEvent.getX();
                y1 = motionEvent.getY();
            }

            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                x2 = motionEvent.getX();
                y2 = motionEvent.getY();

                // A swipe counts only past 100 pixels in x: going from 400 down to 250 gives 150,
                // which means "Riding", and going from 250 up to 400 means "System". A move of 100
                // or less keeps "Energy".
                if (x1 - x2 > 100){
                    //right to left sweep
                    currentTab = "Riding";
                }else if (x2 - x1 > 100){
                    //left to right sweep
                    currentTab = "System";
                }

                // Runs on every ACTION_UP, so even a tap sets the tab, passing the current
                // "Energy".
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
        // Cancels the single post if it has not run yet.
        textViewHandler.removeCallbacks(textViewRunnable);

        // Without this call the activity would keep sending touches to this fragment after it
        // stops.
        bikeActivity.unRegisterMyTouchListener(mTouchListener);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        MLog.i(TAG, "onDestroy");
    }
}
