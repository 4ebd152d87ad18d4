/*
 * Shows the minimum, maximum and average int_temp recorded under the current F_Main.logid and lets
 * the user keep or discard that recording. onCreateView registers a local broadcast receiver,
 * opens the database through DBHelper and then runs the aggregate query, which needs mDB already
 * open. onDestroyView closes the database and helper and unregisters the receiver. The two buttons
 * act only while BLEService reports a state other than disconnected. Each re-enables the F_Main
 * controls and clears F_Main.backkey_status; retest then deletes the log's rows and goes back,
 * while save keeps them and opens the customer screen.
 */
package com.calralor.EEDM596F;

import android.app.Activity;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.Iterator;

public class F_Rec_save extends Fragment implements View.OnClickListener {

	public static final String 			TAG = "F_Rec_save";
	    /**
	     * Formats the average with at least one integer digit and exactly two decimals, so 5
	     * becomes 5.00 and 23.456 becomes 23.46; it is static and shared by every instance.
	     */
	    private static DecimalFormat df2 = new DecimalFormat("0.00");
	TextView mTxt_vmax, mTxt_vmin, mTxt_vavg;
	TextView mTxt_max, mTxt_min, mTxt_avg;
	/**
	 * Hold the query results as text; min and max are shown as SQLite returns them, and only the
	 * average is reformatted.
	 */
	String selected_min="", selected_max="", selected_avg="";
	Button mBtn_rec_save, mBtn_rec_retest;
	DBHelper mHelper = null;
	SQLiteDatabase mDB = null;
	Cursor mCursor = null;

	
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
		View rootView = inflater.inflate(R.layout.f_rec_save, null);
		this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		mTxt_vmin = (TextView) rootView.findViewById(R.id.txt_vmin);
		mTxt_vmax = (TextView) rootView.findViewById(R.id.txt_vmax);
		mTxt_vavg = (TextView) rootView.findViewById(R.id.txt_vavg);		
		mTxt_min = (TextView) rootView.findViewById(R.id.txt_min);
		mTxt_max = (TextView) rootView.findViewById(R.id.txt_max);
		mTxt_avg = (TextView) rootView.findViewById(R.id.txt_avg);
		mBtn_rec_save = (Button) rootView.findViewById(R.id.btn_rec_save);
		mBtn_rec_save.setOnClickListener(this);
		mBtn_rec_retest = (Button) rootView.findViewById(R.id.btn_rec_retest);
		mBtn_rec_retest.setOnClickListener(this);
		
		
		// Order matters: getmax reads through mDB, which initDB opens, so initDB must run before
		// it.
		initFragment();
		initDB();
		getmax();
		return rootView;

	
	}

	/**
	 * Runs one aggregate query over tb_log for the current log id and writes the three results
	 * into the value TextViews. An aggregate without GROUP BY returns exactly one row even when no
	 * row matches, so moveToFirst always lands on a row; with no matching rows all three columns
	 * are null.
	 */
	private void getmax(){
		String sql = "SELECT min(int_temp), max(int_temp), avg(int_temp) FROM tb_log where logid = ?";
		// The log id is bound as a string parameter rather than concatenated into the SQL text.
		Cursor c = mDB.rawQuery(sql, new String[] { String.valueOf(F_Main.logid) });
		c.moveToFirst();
		selected_min = c.getString(0);
		selected_max = c.getString(1);
		selected_avg = c.getString(2);
        
        // The average comes back as text such as 23.456, which is parsed and shown as 23.46; a
        // null average, when the log has no rows, is shown as 00.00 instead, while min and max
        // stay null.
        if(selected_avg != null && !selected_avg.equals(""))
            selected_avg =  df2.format(Double.parseDouble(selected_avg));
        else
            selected_avg = "00.00";
		
		mTxt_vmin.setText(selected_min);
		mTxt_vmax.setText(selected_max);
		mTxt_vavg.setText(selected_avg);
			
		c.close();

	}
	
	private void initFragment(){
		// Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
		// as the view.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBLEReceiver, makeBLEIntentFilter());
	}

	// Logs BLE connection state and kind change broadcasts
	private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// Of the seven actions in the filter, only these four are logged; data, write and
			// real-data broadcasts reach this method but fall through every branch.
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

	/**
	 * Builds the filter for the app's BLE and meter broadcast actions; it is static because it
	 * reads no fragment state.
	 */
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
	
		private void initDB() {
		// The helper and database opened here are closed together in onDestroyView.
		mHelper = new DBHelper(getActivity());
		mDB = mHelper.getReadableDatabase();
	}


	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause()");
		super.onPause();
	}

	@Override
	public void onStop() {
		
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Log.e(TAG, "onDestroyView()");
		// Releases in reverse order of acquisition: the database and helper opened in initDB, then
		// the receiver registered earlier in initFragment.
		if(mCursor != null) mCursor.close();  
	    mDB.close();  
	    mHelper.close();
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

	@Override
	public void onClick(View v) {
		
		// Both buttons share this listener and are told apart by view id.
		switch(v.getId()){
		case R.id.btn_rec_retest :
			// Only STATE_DISCONNECTED blocks the action with a toast; any other value of the
			// connection state lets it proceed.
			if(BLEService.mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
			Toast.makeText(getActivity(),
					R.string.pconnect, Toast.LENGTH_SHORT).show();
			}
			else {
                // Re-enables the eight F_Main controls before this screen is left.
                F_Main.mBtn_Graph.setEnabled(true);
                F_Main.mBtn_rng.setEnabled(true);
                F_Main.mBtn_rec.setEnabled(true);
                F_Main.mBtn_rel.setEnabled(true);
                F_Main.mBtn_ac.setEnabled(true);
                F_Main.mBtn_peak.setEnabled(true);
                F_Main.mBtn_hold.setEnabled(true);
                F_Main.mBtn_func.setEnabled(true);
                
                String sql=null;
                // Discards the recording: its rows in both tb_log and tb_loglist, each matched on
                // the current logid.
                sql="delete from tb_log where logid = ?";  
                mDB.execSQL(sql, new Object[] { String.valueOf(F_Main.logid) });
                sql="delete from tb_loglist where logid = ?";  
                mDB.execSQL(sql, new Object[] { String.valueOf(F_Main.logid) });
                
                // The back-key flag is cleared before navigating back through
                // Frame.outBackPressed.
                F_Main.backkey_status = 0;
                Frame.outBackPressed();
                
			}
			break;
		case R.id.btn_rec_save:
			// Same connection check as retest.
			if(BLEService.mConnectionState == BluetoothProfile.STATE_DISCONNECTED) {
			Toast.makeText(getActivity(),
					R.string.pconnect, Toast.LENGTH_SHORT).show();
			}
			else {
                F_Main.mBtn_Graph.setEnabled(true);
                F_Main.mBtn_rng.setEnabled(true);
                F_Main.mBtn_rec.setEnabled(true);
                F_Main.mBtn_rel.setEnabled(true);
                F_Main.mBtn_ac.setEnabled(true);
                F_Main.mBtn_peak.setEnabled(true);
                F_Main.mBtn_hold.setEnabled(true);
                F_Main.mBtn_func.setEnabled(true);
                // Unlike retest, save keeps the tb_log and tb_loglist rows and moves on to the
                // F_CUSTOMER screen with argument 0.
                F_Main.backkey_status = 0;
    			Frame.showFragment(Frame.F_CUSTOMER, 0);
			}
			break; 
			
		}
	}
}
