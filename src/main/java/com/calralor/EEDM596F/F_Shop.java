/*
 * Shows the selected shop record from tb_shop (name, address and email) in editable fields and
 * writes edits back to it. onCreateView builds the view, opens the database through DBHelper and
 * registers a local broadcast receiver. onResume then refills the fields through getShop. The
 * Apply button updates the same selected row, and Close asks Frame to pop the back stack.
 * onDestroyView closes the cursor, database and helper and unregisters the receiver, so it must
 * stay paired with onCreateView; the receiver itself only logs connection events.
 */
package com.calralor.EEDM596F;

import android.app.Activity;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Iterator;

/**
 * Both listener interfaces are implemented so that button clicks and list-row clicks come back
 * into onClick and onItemClick here.
 */
public class F_Shop extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * TAG
     */
    public static final String TAG = "F_Shop";

    private static final byte Hstatus2 = 	(byte) 0xff;

    private static final byte Bstatus2 = 	0x00;

    /**
     * Hidden in onCreateView; this class never shows it again.
     */
    TextView mTxt_NoData;

    /*
     * log list view
     */
    ListView mLv_LogList;
    TextView mTxt_title_shop_name, mTxt_title_shop_address, mTxt_title_shop_email;
    EditText mTxt_value_shop_name,mTxt_value_shop_address,mTxt_value_shop_email;
    Button mBtn_Apply, mBtn_Close, mBtn_Update;

    // database helper, connection, cursor and list adapter
    DBHelper mHelper = null;
    /**
     * Opened in initDB and shared by getShop and onClick until onDestroyView closes it, so neither
     * may run after the view is destroyed.
     */
    SQLiteDatabase mDB = null;
    Cursor mCursor = null;
    LogListCustomAdapter mAdapter_LogList = null;

    String sql;
    /*
     * global variables
     */
    String cmd1 = "";
    String cmd2 = "";
    String cmd3 = "";
    int bblock = 0;
    int int_cmd3 = 0;
    String tempcf = "";
    String velocity = "";
    String volume = "";
    String velUnit = "";
    String tempUnit = "";
    String volUnit = "";

    /**
     * Filled by getShop from the selected row and only copied into the EditTexts; Apply reads the
     * EditTexts, not these fields.
     */
    String selected_shop_name="";
    String selected_shop_address="";
    String selected_shop_email ="";
    /**
     * bindView writes logid by cursor position and onItemClick reads it by list position, so the
     * array needs at least as many entries as the list has rows.
     */
    int mem_id[];
    String name[];
    int logid[];
    String logname[];

	@Override
    public void onAttach(Activity activity) {
        Log.e(TAG, "onAttach()");
        super.onAttach(activity);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate()");
    	// The saved keys are only logged; no state is restored from the Bundle.
    	if(savedInstanceState != null){
    		//any extra

    		Iterator<String> it = savedInstanceState.keySet().iterator();
    		while(it.hasNext()){
    			String key = it.next();
    			Log.i(TAG, "bundle key : " + key);
    		}
    	}
        super.onCreate(savedInstanceState);
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView()");

        View view = inflater.inflate(R.layout.f_shop, null);
        // Forces portrait each time the view is created.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        mLv_LogList = (ListView) view.findViewById(R.id.lv_loglist);
        // In normal transcript mode the list scrolls to new items only when it is already showing
        // the last row.
        mLv_LogList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL); 	// ListView auto-scrolling (last item)
        mLv_LogList.setOnItemClickListener(this);     							// listner for click event

        mTxt_NoData = (TextView) view.findViewById(R.id.txt_nodata);
        // INVISIBLE rather than GONE keeps the text's space in the layout.
        mTxt_NoData.setVisibility(View.INVISIBLE);

        mTxt_title_shop_name= (TextView)view.findViewById(R.id.title_shop_name);
        mTxt_title_shop_address= (TextView)view.findViewById(R.id.title_shop_address);
        mTxt_title_shop_email= (TextView)view.findViewById(R.id.title_shop_email);

        mTxt_value_shop_name= (EditText)view.findViewById(R.id.value_shop_name);
        mTxt_value_shop_address= (EditText)view.findViewById(R.id.value_shop_address);
        mTxt_value_shop_email= (EditText)view.findViewById(R.id.value_shop_email);


        mBtn_Apply = (Button)view.findViewById(R.id.btn_apply);
        mBtn_Apply.setOnClickListener(this);
        mBtn_Close = (Button)view.findViewById(R.id.btn_close);
        mBtn_Close.setOnClickListener(this);
        // Must run before onResume calls getShop, which reads through mDB; onCreateView always
        // precedes onResume.
        initDB(); 	  // Database
        initFragment(); 	  //  BLE receiver
        return view;
    }

    /* 선언된 BLEService 클래스가 보내주는 BLE 정보를 수신하는 Receiver */
    private void initFragment(){
    	 // Registered with LocalBroadcastManager, so only in-process broadcasts sent through the
    	 // same manager arrive; onDestroyView removes it.
    	 LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBLEReceiver, makeBLEIntentFilter());
    }

    /**
     * The seven actions here are exactly the ones the receiver compares against.
     */
    private static IntentFilter makeBLEIntentFilter(){
    	IntentFilter intentFilter = new IntentFilter();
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
    		//any extra

    		Iterator<String> it = savedInstanceState.keySet().iterator();
    		while(it.hasNext()){
    			String key = it.next();
    			Log.v(TAG, "savedInstanceState key : " + key);
    		}
    	}
        super.onActivityCreated(savedInstanceState);

    }

    /**
     * getReadableDatabase normally returns the same writable connection as getWritableDatabase,
     * which the Apply update depends on.
     */
    private void initDB() {
    	mHelper = new DBHelper(getActivity());
    	mDB = mHelper.getReadableDatabase();

    }


    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");
        super.onResume();

        // Frame.onBackPressed acts only while this flag is 0, so resetting it keeps the back key
        // working on this screen.
        F_Main.backkey_status = 0;
        // Reloads on every resume, so unapplied edits are replaced by the stored values when the
        // user returns.
        getShop();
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

        if(mCursor != null) mCursor.close();
        mDB.close();
        mHelper.close();
        // getActivity is still attached here, which the unregister call needs.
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

    /*
     * on click listener
     */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {

			case R.id.btn_apply:

                // Values are bound as parameters, and every row with sel = 'Y' is updated.
                sql = "update tb_shop set name = ?," +
                        " address = ?,"+
                        " email = ?"+
                        " where sel = 'Y'";
                mDB.execSQL(sql, new Object[] {
                        mTxt_value_shop_name.getText().toString(),
                        mTxt_value_shop_address.getText().toString(),
                        mTxt_value_shop_email.getText().toString() });

                // execSQL returns nothing, so the toast shows even when no row matched.
                Toast.makeText(getActivity(), "Applied!!", Toast.LENGTH_SHORT).show();
				break;

            case R.id.btn_close:
                // Frame.outBackPressed resets its current index to -1 but pops only when the back
                // stack holds more than one entry.
                Frame.outBackPressed();
                break;
		}
	}

    private void getShop()
    {
        // Uses the same sel = 'Y' filter as Apply. When several rows match, the first one is shown
        // while all of them get updated. Column 0 is _id, so indexes 1 to 3 map to name, address
        // and email.
        Cursor cursor = mDB.rawQuery("SELECT _id, name, address, email FROM tb_shop where sel= 'Y'", null);
        cursor.moveToFirst();
        selected_shop_name=cursor.getString(1);
        selected_shop_address=cursor.getString(2);
        selected_shop_email=cursor.getString(3);

        mTxt_value_shop_name.setText(selected_shop_name);
        mTxt_value_shop_address.setText(selected_shop_address);
        mTxt_value_shop_email.setText(selected_shop_email);

        cursor.close();

    }


    public class LogListCustomAdapter extends CursorAdapter {
        public LogListCustomAdapter(Context context, Cursor cursor) {
            // Passing false turns off automatic requery, so the list changes only when a new
            // cursor is supplied.
            super(context, cursor, false);
        }

        @Override
        public void bindView(View v, Context context, Cursor cursor) {
            Log.e(TAG, "bindView called");

            // get a log id (String type) and put it into a corresponding TextView
            logid[cursor.getPosition()] = cursor.getInt(1);
            TextView text_logid = (TextView)v.findViewById(R.id.txt_logid);
            text_logid.setText("" + cursor.getInt(1)); // automatically converted from int to String

            // get a log name and put it into a corresponding TextView
            logname[cursor.getPosition()] = cursor.getString(2);
            TextView text_logname = (TextView)v.findViewById(R.id.txt_logname);
            text_logname.setText(cursor.getString(2));
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // attachToRoot is false because the ListView adds each row itself.
            return inflater.inflate(R.layout.f_loglist_detail, parent, false);
        }
    }

    /************************************************************
     * on click listener for list view item
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Frame.showFragment ignores the call when F_LOGDATA is already current; otherwise it
        // builds F_LogData with this id and pushes it onto the back stack.
        Frame.showFragment(Frame.F_LOGDATA, logid[position]);  	// Show F_LogData fragment for the clicked log
    }

	public interface OnFragmentReplaceListener {
		void fragmentReplace(int clickedIndex);
	}

    public void updateUI()
    {

    }

    /*
     * updating data received from BLEService
     */
 	private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() {
 		@Override
 		public void onReceive(Context context, Intent intent) {

 			// Comparing each literal against the action means a null action matches no branch.
 			final String action = intent.getAction();
 			if("com.calralor.temp200.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
 				Log.e(TAG, "onReceive() : ACTION_GATT_CONNECTED");
 			}
 			else if("com.calralor.temp200.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
 				Log.e(TAG, "onReceive() : ACTION_GATT_DISCONNECTED");
 			}
 			else if("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
 				Log.e(TAG, "onReceive() : ACTION_GATT_SERVICES_DISCOVERED");
 			}
 			else if("com.calralor.eedm596f.REAL_DATA".equals(action) ||
 					"com.calralor.temp200.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action) ||
 					"com.calralor.temp200.bluetooth.le.ACTION_DATA_WRITTEN".equals(action)) {

 			}
 			else if("com.calralor.eedm596f.KIND_CHANGE".equals(action)){
 				Log.e(TAG, "onReceive() : KIND_CHANGE");

 			}
 		}
 	};

}
