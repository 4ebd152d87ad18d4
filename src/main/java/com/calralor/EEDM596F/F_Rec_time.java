/*
 * Shows elapsed time as mm:ss on a portrait screen, counting from zero each time the fragment
 * resumes. onResume calls testStart, which schedules a TimerTask every second on a new
 * java.util.Timer thread. Each tick calls Update, which posts a Runnable through the fragment's
 * Handler, so the counters and the TextView change on the main thread. onPause cancels that Timer,
 * so a later resume starts again at 00:00. A local broadcast receiver registered in onCreateView
 * and unregistered in onDestroyView logs BLE connection and kind change events.
 */
package com.calralor.EEDM596F;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class F_Rec_time extends Fragment implements View.OnClickListener {

	
	public interface OnFragmentReplaceListener {
		void fragmentReplace(final int index);
	}
    
	/**
	 * Period in milliseconds between ticks, so each tick adds one second to the display.
	 */
	private static final int HRTIMER_REFRESH_INTERVAL = 1000;  

	public static final String TAG = "F_Rec_time";
	TextView mTxt_start_time;
    TextView mTxt_gre;
    private TextView timer_text;    
    private final Handler handler = new Handler();
    private TimerTask second; 
    /**
     * testStart zeroes these; timer_min is recomputed from timer_sec on each tick rather than
     * counted on its own.
     */
    int timer_sec = 0;
    int timer_reset = 0;
    int timer_min = 0;
	int count = 0;
	/**
	 * Replaced by each testStart; onPause cancels it and relies on it being set, which holds
	 * because onResume always calls testStart first.
	 */
	private Timer HMTimer = null;
	private TimerTask HMTimer_Task = null; 

    long now = System.currentTimeMillis(); 
	

    Date date = new Date(now); 
	SimpleDateFormat sdfNow = new SimpleDateFormat("mm:ss"); 
	
	
	
	
	@Override
	public void onAttach(Activity activity) {
		Log.e(TAG, "onAttach()");
		super.onAttach(activity);
		
		
	}
	@Override
	public void onCreate(Bundle savedInstanceState){
		Log.e(TAG, "onCreate()");
		if(savedInstanceState != null){
			Iterator<String> iBundle = savedInstanceState.keySet().iterator();
			while (iBundle.hasNext()) {
				String key = iBundle.next();
				Log.i(TAG, "bundle key : " + key);
			}
		}
		super.onCreate(savedInstanceState);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e(TAG, "onCreateView()");
		// Inflated with no parent, so the layout root's own layout parameters are not applied.
		View rootView = inflater.inflate(R.layout.f_rec_time, null);
		this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mTxt_start_time = (TextView) rootView.findViewById(R.id.start_time);

		initFragment();
		

	
		return rootView;
	
	}

    public void testStart(){
	    // Zeroing before scheduling makes every resume restart the display at 00:00.
	    timer_sec = 0;
	    timer_reset = 0;
	    count  = 0;
	    // Stop the task of an earlier start so only one counts
	    if (second != null) {
	    	second.cancel();
	    }
		// Runs on the Timer's own thread. The first run has delay 0; the display it posts shows
		// the counters before they are incremented, so 00:00 shows at once.
		second = new TimerTask() { 
			 @Override 
			 public void run() { 
			    Log.i( "Test","Timer start"); 
			    Update(); 
			 } 
			}; 		 
			// Each call starts its own Timer thread. onPause cancels it.
			HMTimer = new Timer(); 
			HMTimer.schedule(second, 0, HRTIMER_REFRESH_INTERVAL); 
    }		
    /**
     * Called on the Timer thread; it changes no view or counter itself and only posts that work to
     * the Handler.
     */
    protected void Update(){ 
	    Runnable updater = new Runnable(){ 
		    public void run(){
			    // Example: when timer_sec is 125, the minute is 2 and timer_reset holds 5, so the
			    // text reads 02:05.
			    timer_min = timer_sec/60;
			    
			    // At each whole minute the within-minute count restarts, so 60 seconds shows as
			    // 01:00 and not 00:60.
			    if(timer_sec % 60 == 0) {
			    	timer_reset = 0;	
			    } 

		    	// %02d pads to two digits but does not cap, so minute 100 shows as 100:00.
		    	mTxt_start_time.setText(String.format("%02d:%02d", timer_min,timer_reset));
			    // timer_sec counts total seconds. timer_reset counts seconds within the current
			    // minute. Both change only here, on the main thread, which reads them.
			    timer_sec++;
			    timer_reset++;
		    }
		    
	    }; 
		    handler.post(updater); 
		     
    }
	
	
	private void initFragment() {
        
        // Paired with the unregister in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBLEReceiver, makeBLEIntentFilter());
        
    }


	// Logs BLE connection state and kind change broadcasts
	private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() {
		
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Only four of the seven filtered actions are logged; the rest are received and
			// ignored.
			if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				Log.e(TAG, "onReceive() : ACTION_GATT_CONNECTED");	
	        } else if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.e(TAG, "onReceive() : ACTION_GATT_DISCONNECTED");
			} else if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.e(TAG, "onReceive() : ACTION_GATT_SERVICES_DISCOVERED");
			} else if ("com.calralor.eedm596f.KIND_CHANGE".equals(action)) {
				Log.e(TAG, "onReceive() : KIND_CHANGE");
			} 
		}
	};

	
	private static IntentFilter makeBLEIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.calralor.temp200.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.calralor.temp200.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.calralor.temp200.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.calralor.temp200.bluetooth.le.ACTION_DATA_WRITTEN");
        intentFilter.addAction("com.calralor.eedm596f.REAL_DATA");
        intentFilter.addAction("com.calralor.eedm596f.KIND_CHANGE");
        return intentFilter;
    }	

	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.e(TAG, "onActivityCreated()");
		if(savedInstanceState != null){
			Iterator<String> iBundle = savedInstanceState.keySet().iterator();
			while (iBundle.hasNext()) {
				String key = iBundle.next();
				Log.v(TAG, "savedInstanceState key : " + key);
			}
		}
		super.onActivityCreated(savedInstanceState);
	}
	

	
	@Override
	public void onResume() {
        // Starts the timer before the superclass call, so each resume restarts the count from
        // zero.
        testStart(); 		
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause()");
		// Stops the Timer thread together with its scheduled ticks.
		HMTimer.cancel();
		super.onPause();
	}

	@Override
	public void onStop() {
		
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Log.e(TAG, "onDestroyView()");
		// Undoes the registration made in initFragment.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBLEReceiver);
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestory()");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Log.e(TAG, "onDetach()");
		super.onDetach();
	}

	private void initDB() {
	

	}

	@Override
	public void onClick(View v) {
	
	}
}
