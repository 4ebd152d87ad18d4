/*
 * Edits a single company record and reads the memory slots of a connected device into a list.
 * onResume loads the first tb_company row into five text fields, and Apply writes those fields
 * back. Update clears tb_mem and asks the BLE service for slot 0. REAL_DATA broadcasts then pass
 * through mBLEReceiver into rupdateUI, which requests each following slot up to 299, inserts a
 * tb_mem row per finished slot and refreshes the list through updateUI. The database and receiver
 * set up in onCreateView are released in onDestroyView, and cmd3 carries the slot number between
 * sending a request and handling its reply.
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

import java.util.Arrays;
import java.util.Iterator;

public class F_Company extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = "F_Company";
	
	ListView mLv_LogList;
	TextView mTxt_NoData;
	
	DBHelper mHelper = null;
	SQLiteDatabase mDB2 = null;
	
	Cursor mCursor2 = null;
	LogListCustomAdapter mAdapter_LogList = null;
	
	Button mBtn_Apply, mBtn_Update, mBtn_Close;
	
	private final static byte Bstatus2 = 0;
	private final static byte Hstatus2 = -1;
	String sql;
	/**
	 * cmd3 is the slot being read, kept as decimal text. It stays empty until Update is first
	 * pressed, which keeps the receiver from parsing frames before then.
	 */
	String cmd1="", cmd2="", cmd3="";
	int[] mem_id;
	/**
	 * bblock becomes 7 once a status frame with bytes 7 and 8 equal to 0xff and 0x07 arrives, and
	 * only then are key=value frames parsed. Nothing shown resets it.
	 */
	int bblock = 0;
	int int_cmd3 = 0;
	String[] name;
	/**
	 * These hold the latest value and unit for each key. They carry over from one slot to the next
	 * until a new frame for that key replaces them.
	 */
	String tempcf = "", velocity = "", volume = "";
	String velUnit = "", tempUnit = "", volUnit = "";
	String selected_name = "";
	String selected_address = "";
	String selected_email = "";
	String selected_technician = "";
	String selected_comment = "";
	
	public EditText mTxt_value_com_name;
	public EditText mTxt_value_com_address;
	public EditText mTxt_value_com_email;
	public EditText mTxt_value_com_technician;
	public EditText mTxt_value_com_comment;
	
	/**
	 * Filled by bindView: logid holds column 1 and logname holds column 2 of each bound row,
	 * indexed by list position.
	 */
	int[] logid;
	String[] logname;
	
	@Override
	public void onAttach(Activity activity) {
		Log.e(TAG, "onAttach()");
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate()");
		if (savedInstanceState != null) {
			Iterator<String> it = savedInstanceState.keySet().iterator();
			while(it.hasNext()) {
				Log.i(TAG, "bundle key : " + it.next());
			}
		}
		
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e(TAG, "onCreateView()");
		
		View view = inflater.inflate(R.layout.f_company, null);
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		//for Test_Log_List
		mLv_LogList = (ListView)view.findViewById(R.id.lv_loglist);
		mLv_LogList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		mLv_LogList.setOnItemClickListener(this);
		
		mTxt_NoData = (TextView)view.findViewById(R.id.txt_nodata);
		mTxt_NoData.setVisibility(View.INVISIBLE);
		
		mTxt_value_com_name =(EditText) view.findViewById (R.id.value_com_name);
		mTxt_value_com_address =(EditText) view.findViewById (R.id.value_com_address);
		mTxt_value_com_email =(EditText) view.findViewById (R.id.value_com_email);
		mTxt_value_com_technician =(EditText) view.findViewById (R.id.value_com_technician);
		mTxt_value_com_comment =(EditText) view.findViewById (R.id.value_com_comment);
		
		mBtn_Update = (Button)view.findViewById(R.id.title_logupdate);
		mBtn_Update.setOnClickListener(this);
		mBtn_Apply = (Button)view.findViewById(R.id.btn_apply);
		mBtn_Apply.setOnClickListener(this);
		mBtn_Close = (Button)view.findViewById(R.id.btn_close);
		mBtn_Close.setOnClickListener(this);
		
		// The database must be open before onResume calls getCompany. The receiver registered next
		// is removed in onDestroyView, so broadcasts reach this fragment only while its view
		// exists.
		initDB();

		initFragment();


		return view;
	}
	
	private void initFragment() {
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBLEReceiver, makeBLEIntentFilter());
	}
	
	/**
	 * ACTION_DATA_AVAILABLE and ACTION_DATA_WRITTEN are registered here, but no branch of
	 * onReceive handles them.
	 */
	private static IntentFilter makeBLEIntentFilter() {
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
		if (savedInstanceState != null) {
			Iterator<String> it = savedInstanceState.keySet().iterator();
			while(it.hasNext()) {
				Log.v(TAG, "savedInstanceState key : " + it.next());
			}
		}
		
		super.onActivityCreated(savedInstanceState);
	}
	
	private void initDB() {
		mHelper = new DBHelper(getActivity());
		mDB2 = mHelper.getReadableDatabase();
	}
	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
		
		super.onResume();
		// Reloads the stored record on each resume, so any unsaved edits in the fields are
		// replaced by what tb_company holds.
		getCompany();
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
		// getCompany closes its own cursor, but updateUI leaves its cursor open for the adapter,
		// so that cursor is closed here.
		if (mCursor2 != null) {
			mCursor2.close();
		}
		mDB2.close();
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
		switch(v.getId()) {
			case R.id.btn_apply:
				// There is no WHERE clause, so every row of tb_company gets the same values. The
				// parameters follow the SET order, with technician before email, unlike the column
				// order getCompany reads.
				sql = "update tb_company set name = ?" +
						", address  = ?" +
						", technician  = ?" +
						", comment  = ?" +
						", email  = ?";
				mDB2.execSQL(sql, new Object[] {
						mTxt_value_com_name.getText().toString(),
						mTxt_value_com_address.getText().toString(),
						mTxt_value_com_technician.getText().toString(),
						mTxt_value_com_comment.getText().toString(),
						mTxt_value_com_email.getText().toString() });
				
				Toast.makeText(getActivity(), "Applied!!", Toast.LENGTH_SHORT).show();
				// Reads the record back so the fields show what was actually stored.
				getCompany();
			break;
			
			case R.id.btn_close:
				Frame.outBackPressed();
			break;
			
			case R.id.title_logupdate:
				
				// Without a connection, nothing is deleted or sent.
				if( BLEService.mConnectionState == BLEService.STATE_DISCONNECTED ) {
					Toast.makeText( getActivity(), "Please connect", Toast.LENGTH_SHORT).show();
				} else {
					// Old slots are cleared before reading restarts at slot 0, so rows from an
					// earlier read are not mixed with the new ones.
					sql = "delete from tb_mem ;";
					mDB2.execSQL(sql);
					cmd1 = "get";
					cmd2 = "mem";
					cmd3 = "0";
					
					Frame.mBLEService.makeProtocol(cmd1, cmd2, cmd3, "", "", "");
				}
			break;
		}
	}
	
	private void getCompany(){
		// Only the first row is used. Columns 1 to 5 map to name, address, email, technician and
		// comment, in the order of the SELECT.
		mCursor2 = mDB2.rawQuery("SELECT _id, name, address, email, technician, comment FROM tb_company", null);
	
		mCursor2.moveToFirst();
		selected_name = mCursor2.getString(1);
		selected_address = mCursor2.getString(2);
		selected_email = mCursor2.getString(3);
		selected_technician = mCursor2.getString(4);
		selected_comment = mCursor2.getString(5);
		mTxt_value_com_name.setText(selected_name);
		mTxt_value_com_address.setText(selected_address);
		mTxt_value_com_email.setText(selected_email);
		mTxt_value_com_technician.setText(selected_technician);
		mTxt_value_com_comment.setText(selected_comment);
		mCursor2.close();
	}
	
	public void onBackPressed() {

	}

	private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				Log.e(TAG, "onReceive() : ACTION_GATT_CONNECTED");
			} else if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.e(TAG, "onReceive() : ACTION_GATT_DISCONNECTED");
			} else if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.e(TAG, "onReceive() : ACTION_GATT_SERVICES_DISCOVERED");
			} else if ("com.calralor.eedm596f.REAL_DATA".equals(action)) {
				// The extra arrives as a string, and getBytes turns it back into bytes with the
				// platform charset. The logged text leaves out the last byte.
				byte[] data = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA").getBytes();
				Log.e( TAG, Convert.byteArrayToHex(data) );
				Log.e( TAG, Convert.asciiBytesToString( Arrays.copyOfRange( data , 0 , (data.length-1) ) )	 );
				// A memory reply is a frame that starts 01 02 03, as makeProtocol's do; once Update
				// has asked for a slot, each one goes to the parser. Text lines are not frames.
				if( !cmd3.equals("") && data[0] == 1 ) {
					rupdateUI(data);
				}
			} else if ("com.calralor.eedm596f.KIND_CHANGE".equals(action)) {
				Log.e(TAG, "onReceive() : KIND_CHANGE");
				
				String st = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA").substring(0, 1);
				
				if( !st.equals("I") ) {
					Frame.mBLEService.stopRecord();
				}
			}
		}
	};
	
	/**
	 * Byte 7 selects the reply kind. 0xef reports an error and sends no further request, and 0x13
	 * means the slot is empty, so the next slot is requested. For example, with cmd3 "41" an empty
	 * reply sends get mem 42. With cmd3 "299", int_cmd3 becomes 300, and only Completed is shown.
	 */
	private void rupdateUI(byte[] data) {
		if(data[7] == (byte)0xef){
			Log.e(TAG, "Hblock error ");
			Toast.makeText( getActivity(), "Hblock error!!", Toast.LENGTH_SHORT).show();
		} else {
			if( data[7] == (byte)0x13 ) {
				Log.e(TAG, "No data ");
				int_cmd3 = Integer.parseInt(cmd3) + 1;
				if( int_cmd3 > 299 ) {
					Toast.makeText( getActivity(), "Completed!!", Toast.LENGTH_SHORT).show();
					return;
				} else if( int_cmd3 <= 299 ){
					cmd1 = "get";
					cmd2 = "mem";
					cmd3 = Integer.toString(int_cmd3);
					Log.e(TAG, "cmd3 " + cmd3);
					Frame.mBLEService.makeProtocol(cmd1, cmd2, cmd3, "", "", "");
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} 
			
			// A 0x13 reply still reaches these checks after its follow-up request has been sent.
			if(data[7] ==(byte)0xff && data[8] ==(byte)0x07){
				Log.e(TAG, " Hstatus OK ");
				bblock=7;
			} else if(data[7] !=(byte)0xff && data[8] !=(byte)0x00 && bblock==7){
				Log.e(TAG, Convert.asciiBytesToString( Arrays.copyOfRange( data , 0 , (data.length-1) ) )	 );
				// The text from byte 8 up to the byte before the last is a key=value pair. For
				// example, "VOL=12.5" gives MemV {"VOL","12.5"} and sets volume to "12.5".
				String int_temp = Convert.asciiBytesToString( Arrays.copyOfRange( data , 8 , (data.length-1) ) );
				String[] MemV =  int_temp.split("=");
				// Captures the slot before cmd3 advances, so the inserted row keeps the number of
				// the slot this reply answers.
				String memv = cmd3;
				
				if( MemV[0].equals("VEL") ) {
					velocity = MemV[1];
				} else if( MemV[0].equals("VOL") ) {
					volume = MemV[1];
				} else if( MemV[0].equals("velUnit") ) {
					velUnit = MemV[1];
				} else if( MemV[0].equals("tempUnit") ) {
					tempUnit = MemV[1];
				} else if( MemV[0].equals("volUnit") ) {
					volUnit = MemV[1];
				} else if( MemV[0].equals("TEMP") ) {
					tempcf = MemV[1];
				}
				Log.e(TAG, "int_temp=" + int_temp);
				Log.e(TAG, "MemV=" + MemV[0]);
				Log.e(TAG, "volume=" + volume);
				Log.e(TAG, "velocity=" + velocity);
				Log.e(TAG, "tempcf=" + tempcf);
				Log.e(TAG, "volUnit=" + volUnit);
				
				// A key containing a colon closes a slot, and the gathered values are joined with
				// their units and stored. For example, with slot "7", volume "12.5" and volUnit
				// "L", the row gets "7", "MEM_7" and "12.5 L" after the two nulls.
				if( MemV[0].contains(":") ) {
					sql = "INSERT INTO tb_mem VALUES " +
							"(null, null, ?, ?, ?, ?, ?, '')";
					mDB2.execSQL(sql, new Object[] { memv, "MEM_" + memv, volume +" "+volUnit, velocity +" "+velUnit, tempcf +" "+tempUnit });
					
					// request the next memory slot
					int_cmd3 = Integer.parseInt(cmd3)+1;
					// At slot 299 no further request is sent, and unlike the empty-slot path, no
					// Completed message appears.
					if( int_cmd3 <= 299 ){
						cmd1 = "get";
						cmd2 = "mem";
						cmd3 = Integer.toString(int_cmd3);
						Log.e(TAG, "cmd3 " + cmd3);
						Frame.mBLEService.makeProtocol(cmd1, cmd2, cmd3, "", "", "");
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// Refreshes the list after each stored slot, so rows appear while reading
					// continues.
					updateUI();
				}
			}
		}
	}
	
	public void updateUI(){
		// While recording, the list shows every log except the one being recorded, newest logid
		// first. Otherwise it shows the tb_mem rows by mem_id. Both queries put an id in column 1
		// and a name in column 2, which are the only columns bindView reads.
		if( BLEService.recordon ) {
			mCursor2 = mDB2.rawQuery("SELECT _id, logid, logname FROM tb_loglist WHERE logid != " + BLEService.logid + " ORDER BY logid DESC",	null);
		} else {
			mCursor2 = mDB2.rawQuery("SELECT _id, mem_id, name, date, volume, velocity, tempcf, duct_info FROM tb_mem ORDER BY mem_id ASC", null);
		}
		
		
		int cnt = mCursor2.getCount();
		Log.e(TAG, "cnt="+cnt);
		// With no rows, the empty message shows, but any adapter already on the list is left in
		// place.
		if( cnt == 0 ) {
			mTxt_NoData.setVisibility(View.VISIBLE);
			mCursor2.close();
		} else {
			// Arrays are sized to the row count and filled by bindView at each row's position.
			// onItemClick reads logid by that same position. The adapter reads the cursor while
			// the list shows, so it stays open.
			logid = new int[cnt];
			logname = new String[cnt];
			mTxt_NoData.setVisibility(View.INVISIBLE);
			mAdapter_LogList = new LogListCustomAdapter(getActivity(), mCursor2);
			mLv_LogList.setAdapter(mAdapter_LogList);
		}
	}
	
	/**
	 * Binds rows from the cursor given by updateUI. autoRequery is off, so showing new data takes
	 * a fresh adapter from updateUI.
	 */
	public class LogListCustomAdapter extends CursorAdapter {
		public LogListCustomAdapter(Context context, Cursor c) {
			super(context, c, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Log.e(TAG, "bindView called");
			
			// The arrays are filled by cursor position as rows are bound, so an entry is set only
			// after its row has been shown at least once.
			logid[cursor.getPosition()] = cursor.getInt(1);
			((TextView)view.findViewById(R.id.txt_logid)).setText(cursor.getInt(1)+"");
			
			logname[cursor.getPosition()] = cursor.getString(2);
			((TextView)view.findViewById(R.id.txt_logname)).setText(cursor.getString(2));

		}
		
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.f_loglist_detail, parent, false);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Opens the log data screen with the id stored for this position. When the list shows
		// tb_mem rows, that id is the mem_id column.
		Frame.showFragment(Frame.F_LOGDATA, logid[position]);
	}
	
	public interface OnFragmentReplaceListener {
		void fragmentReplace(int pagenum);
	}
}
