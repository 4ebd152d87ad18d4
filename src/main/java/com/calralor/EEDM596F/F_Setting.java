/*
 * Shows and edits the stored company settings, and fetches device memory records over a BLE link
 * into the local database. onCreateView opens the database and registers a local broadcast
 * receiver; onDestroyView closes the cursor, database and helper and unregisters it. onResume
 * fills the form from tb_company and tb_customer, and Apply writes grill, ak and duct type back. A
 * memory fetch clears tb_mem and asks for index 0. Each REAL_DATA reply then goes to rupdateUI,
 * which gathers key=value lines, inserts one tb_mem row per record and asks for the next index up
 * to 299.
 */
package com.calralor.EEDM596F;

import android.annotation.SuppressLint;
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
import java.util.Set;

/**
 * Serves as the click listener for its own buttons and list rows, so onClick dispatches by view id
 * and onItemClick by row position.
 */
@SuppressLint("ValidFragment")
public class F_Setting extends Fragment implements
		AdapterView.OnItemClickListener, View.OnClickListener {
	public final static String TAG = "F_Setting";
	
	/**
	 * Opened in initDB and closed in onDestroyView; every query and write in this class goes
	 * through mDB.
	 */
	DBHelper mHelper = null;
	SQLiteDatabase mDB = null;
	/**
	 * Cursor behind the list adapter; it is set by updateUI and closed in onDestroyView.
	 */
	Cursor mCursor = null;
	
	LogListCustomAdapter mAdapter_LogList = null;
	ListView mLv_LogList;
	TextView mTxt_NoData;
	/**
	 * Maps each row position to its mem_id. The adapter fills it as rows are bound and onItemClick
	 * reads it; logname is filled the same way.
	 */
	int[] logid;
	String[] logname;
	
	/**
	 * Parts of the last get mem request. cmd3 holds the memory index as a decimal string and stays
	 * empty until a fetch starts, and the receiver uses that to ignore earlier frames.
	 */
	String cmd1 = "", cmd2 = "", cmd3 = "";
	/**
	 * Becomes 7 once a MEM header frame arrives; only after that are data frames parsed as
	 * key=value lines.
	 */
	int bblock = 0;
	int[] mem_id;
	String[] name;
	int int_cmd3 = 0;
	
	/**
	 * Values from the record being read. They are kept across records, so a record that lacks a
	 * key reuses the previous record's value.
	 */
	String tempcf = "";
	String velUnit = "", tempUnit = "", volUnit = "";
	String velocity = "",  volume = "";
	String rb_supply = "", rb_grill = "";
	

	TextView mTxt_value_com_name, mTxt_value_cust_name;
	EditText mTxt_value_com_address, mTxt_value_com_email, mTxt_edt_ak;
	Button mBtn_grill, mBtn_duct_type;
	Button mBtn_Update, mBtn_Apply, mBtn_Close;
	String selected_name="", selected_cust_name="", selected_address="", selected_email="", selected_grill="", selected_ak="";
	String sql;
	String selected_duct_type="";

	public interface OnFragmentReplaceListener {
		public void fragmentReplace(int reqNewFragmentIndex);
	}

	@Override
	public void onAttach(Activity activity) {
		Log.e(TAG, "onAttach()");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate()");
		if (savedInstanceState != null) {
			Set<String> ks = savedInstanceState.keySet();
			Iterator<String> iterator = ks.iterator();
			while (iterator.hasNext()) {
				Log.i(TAG, "bundle key : " + iterator.next());
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e(TAG, "onCreateView()");
		// Inflated without a parent, so the layout_ attributes on the layout's root are ignored.
		View view = inflater.inflate(R.layout.f_setting, null);
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mLv_LogList = (ListView) view.findViewById(R.id.lv_loglist);
		// Normal transcript mode scrolls to new rows only when the list is already at its bottom.
		mLv_LogList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		mLv_LogList.setOnItemClickListener(this);
		
		mTxt_NoData = (TextView) view.findViewById(R.id.txt_nodata);
		// Stays hidden until updateUI finds tb_mem empty.
		mTxt_NoData.setVisibility(View.INVISIBLE);
		
		mTxt_value_com_name = (TextView) view.findViewById(R.id.value_com_name);
		mTxt_value_com_address = (EditText) view.findViewById(R.id.value_com_address);
		mTxt_value_com_email = (EditText) view.findViewById(R.id.value_com_email);
		mTxt_value_cust_name = (TextView) view.findViewById(R.id.value_cust_name);
		mTxt_edt_ak = (EditText) view.findViewById(R.id.edt_ak);
		
		
		mBtn_Apply = (Button) view.findViewById(R.id.btn_apply);
		mBtn_Apply.setOnClickListener(this);
		
		mBtn_duct_type = (Button) view.findViewById(R.id.btn_duct_type);
		mBtn_duct_type.setOnClickListener(this);
		
		mBtn_grill = (Button) view.findViewById(R.id.btn_grill);
		mBtn_grill.setOnClickListener(this);
		
		mBtn_Close = (Button) view.findViewById(R.id.btn_close);
		mBtn_Close.setOnClickListener(this);

		// Both steps set up state that onDestroyView releases, so each view creation pairs with
		// one teardown.
		initDB();
		initFragment();

		return view;
	}
		
	private void initFragment() {
		// Local broadcasts reach only receivers in this app process; this receiver is unregistered
		// in onDestroyView.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mBLEReceiver, makeBLEIntentFilter());
		
	}
	
	/**
	 * Five BLE service actions plus two app actions; onReceive tells them apart by the action
	 * string.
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
		if (savedInstanceState != null) {
			Set<String> ks = savedInstanceState.keySet();
			Iterator<String> iterator = ks.iterator();
			while (iterator.hasNext()) {
				Log.v(TAG, "savedInstanceState key : " + iterator.next());
			}
		}
		super.onActivityCreated(savedInstanceState);
	}

	private void initDB() {
		mHelper = new DBHelper(getActivity());
		// Writes also go through this handle, since SQLiteOpenHelper's readable database is
		// normally the writable one unless the disk prevents it.
		mDB = mHelper.getReadableDatabase();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
		// Reloaded on every resume, so edits that were not applied are replaced by the stored
		// values.
		getCompany();
		getCust();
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
		
		// mCursor is null until updateUI has run.
		if (mCursor != null) {mCursor.close();}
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
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// Relies on updateUI having run and on this row having been bound, since bindView is what
		// fills logid.
		int index=logid[position];
		
		Frame.showFragment(Frame.F_LOGDATA, index);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_duct_type:
			// Toggles between SUPPLY and EXT; any other text, such as an empty value read from the
			// database, becomes SUPPLY.
			if (mBtn_duct_type.getText().equals("SUPPLY")) {
				mBtn_duct_type.setText("EXT");
			} else if (mBtn_duct_type.getText().equals("EXT")) {
				mBtn_duct_type.setText("SUPPLY");
			} else {
				mBtn_duct_type.setText("SUPPLY");
			}			
			break;
		case R.id.btn_grill:
			// Toggles between YES and NO; any other text becomes YES.
			if (mBtn_grill.getText().equals("YES")) {
				mBtn_grill.setText("NO");
			} else if (mBtn_grill.getText().equals("NO")) {
				mBtn_grill.setText("YES");
			} else {
				mBtn_grill.setText("YES");
			}			
			break;
		case R.id.btn_apply:
			// The update has no WHERE clause, so every tb_company row gets the three values;
			// getCompany reads back only the first row.
			sql = "update tb_company set grill = ?, "
					+ "ak "
					+ " = ?, "
					+ "duct_type "
					+ " = ?";

			mDB.execSQL(sql, new Object[] { mBtn_grill.getText().toString(),
					mTxt_edt_ak.getText().toString(), mBtn_duct_type.getText().toString() });
			Toast.makeText(getActivity(), "Appiled", Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_close:
			Frame.outBackPressed();
			break;
		case R.id.title_logupdate:
			// A fetch needs a live link; without one, tb_mem is left untouched.
			if (BLEService.mConnectionState == BLEService.STATE_DISCONNECTED) {		// 연결여부 검사
				Toast.makeText(getActivity(), "Please connect", Toast.LENGTH_SHORT).show();
			} else {
				
				// Clearing tb_mem first means the list afterwards holds only rows from this fetch.
				sql = "delete from tb_mem ;";
				mDB.execSQL(sql);
				
				cmd1 = "get";
				cmd2 = "mem" ;
				// Setting cmd3 to "0" also opens the receiver's gate, so replies from here on
				// reach rupdateUI.
				cmd3 = "0" ;
				Frame.mBLEService.makeProtocol( cmd1,  cmd2,  cmd3, "", "", "");
			}
			
			break;
		}
	}

	private void getCompany() {
		//테이블의 내용을 가져오고.
		Cursor cursor = mDB.rawQuery("SELECT _id, name, address, email, grill, ak, duct_type FROM tb_company", null);
		// Expects at least one tb_company row; indexes 1 to 6 follow the column order of the
		// SELECT.
		cursor.moveToFirst();
		selected_name = cursor.getString(1);
		selected_address = cursor.getString(2);
		selected_email = cursor.getString(3);
		selected_grill = cursor.getString(4);
		selected_ak = cursor.getString(5);
		selected_duct_type = cursor.getString(6);
		cursor.close();
		
		mTxt_value_com_name.setText(selected_name);
		mTxt_value_com_address.setText(selected_address);
		mTxt_value_com_email.setText(selected_email);
		mTxt_edt_ak.setText(selected_ak);
		mBtn_grill.setText(selected_grill);
		mBtn_duct_type.setText(selected_duct_type);
	   			
	}
	
	private void getCust() {
		String sql = "SELECT cust_name FROM tb_customer";
		Cursor cursor =  mDB.rawQuery(sql, null);
		// Reads only the first customer row.
		cursor.moveToFirst();
		selected_cust_name = cursor.getString(0);
		mTxt_value_cust_name.setText(selected_cust_name);

		cursor.close();
	}
	
	/**
	 * LocalBroadcastManager delivers on the main thread, so the sleeps inside rupdateUI hold that
	 * thread.
	 */
	private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			byte[] rx;
			if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				Log.e(TAG, "onReceive() : ACTION_GATT_CONNECTED");
			} else if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.e(TAG, "onReceive() : ACTION_GATT_DISCONNECTED");
			} else if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.e(TAG, "onReceive() : ACTION_GATT_SERVICES_DISCOVERED");
			} else if ("com.calralor.eedm596f.REAL_DATA".equals(action)) {
				// The payload arrives as a String and is turned back into bytes with the platform
				// default charset before it is indexed.
				rx = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA").getBytes();		// 수신 데이터 받기
				Log.e(TAG, Convert.byteArrayToHex(rx));			
				// The text form leaves out the last byte.
				Log.e(TAG, Convert.asciiBytesToString( Arrays.copyOfRange(rx, 0, (rx.length-1))));
				// A memory reply is a frame that starts 01 02 03, as makeProtocol's do; once a fetch
				// has asked for an index, each one goes to the parser. Text lines are not frames.
				if (!cmd3.equals("") && rx[0] == 1) {
					rupdateUI(rx);
				}
			} else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				// ignored here
			} else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_WRITTEN".equals(action)) {
				// ignored here
			} else if ("com.calralor.eedm596f.KIND_CHANGE".equals(action)) {
				Log.e(TAG, "onReceive() : KIND_CHANGE");
				String recv = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
				// Only the first character decides: any kind other than "I" stops recording.
				String kind = recv.substring(0,1);
				if (!kind.equals("I")) {
					
					Frame.mBLEService.stopRecord();
				}
				
			}
		}
	};
	
	private static final byte Bstatus2 = 0;
	private static final byte Hstatus2 = (byte)0xFF;
	
	
	
	/**
	 * Handles one reply frame by its byte 7 status. 0xEF reports an error, and 0x13 means the
	 * current index is empty, so it moves on. 0xFF with byte 8 equal to 7 is the header that arms
	 * parsing, and other frames carry one key=value text line. The walk runs from cmd3 up to 299:
	 * with cmd3 "299", a no-data reply gives 300 and ends with the Completed toast.
	 */
	private void rupdateUI(byte[] RxData) 
	{		
		
				// An error returns without moving to the next index, so the fetch stops at this
				// index.
				if (RxData[7] == (byte)0xef){						// E
					Log.e(TAG, "Hblock error ");				
					Toast.makeText(getActivity(), "Hblock error!!", Toast.LENGTH_SHORT).show();
					return;
				}
				
				
				if (RxData[7] == (byte)0x13){						// No data 			
					Log.e(TAG, "No data ");
					// cmd3 is the index just requested, so this is the next slot; for example,
					// "41" gives 42.
					int_cmd3 = Integer.parseInt(cmd3) + 1;
					
				if (int_cmd3 > 299){
					Toast.makeText(getActivity(), "Completed!!", Toast.LENGTH_SHORT).show();
					return;
				}
				if (int_cmd3 <= 299){
					cmd1 = "get";
					cmd2 = "mem" ;
					cmd3 = Integer.toString(int_cmd3);
					Log.e(TAG, "cmd3 " + cmd3);	
					Frame.mBLEService.makeProtocol( cmd1,  cmd2,  cmd3,"","","");			
					try {
						// Pauses 100 ms after each request, blocking the thread that delivered the
						// broadcast.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
				}
			}
				
				if (RxData[7] == (byte)0xff && RxData[8] == 7){						// MEM
					Log.e(TAG, " Hstatus OK ");
					// Nothing in this class resets bblock, so later frames for any index are
					// parsed without a new header.
					bblock = 7;
					return;
				} 
				
				if (RxData[7] != (byte)0xff && RxData[8] != 0 && bblock == 7){
					Log.e(TAG, Convert.asciiBytesToString( Arrays.copyOfRange(RxData, 0, (RxData.length-1))));
					// The text runs from byte 8 up to the byte before the last. For example, the
					// text "VEL=3.2" splits into the key "VEL" and the value "3.2".
					String int_temp = Convert.asciiBytesToString( Arrays.copyOfRange(RxData, 8, (RxData.length-1)));
					String MemV[]; 
					
					MemV = int_temp.split("=");
					
					// Snapshot of the index this record belongs to, taken before cmd3 is advanced
					// below.
					String cmd =cmd3;
					
					// Keys match case-sensitively; unknown keys are only logged.
					if (MemV[0].equals("VEL")){
					
						velocity = MemV[1];
						
					} else if (MemV[0].equals("VOL")){
						
						volume = MemV[1];
						
					} else if (MemV[0].equals("velUnit")){
						
						velUnit = MemV[1];
					} else if (MemV[0].equals("tempUnit")){
						
						tempUnit = MemV[1];
					} else if (MemV[0].equals("volUnit")){
						
						volUnit = MemV[1];
					} else if (MemV[0].equals("TEMP")){
						
						tempcf = MemV[1];
					}
					
					
					Log.e(TAG , "int_temp="+int_temp);						
					Log.e(TAG , "MemV="+MemV[0]);
					Log.e(TAG , "volume="+volume);	
					Log.e(TAG , "velocity="+velocity);
					Log.e(TAG , "tempcf="+tempcf);
					Log.e(TAG , "volUnit="+volUnit);
					
					// a key containing ':' marks the end of one memory record
					if (MemV[0].contains(":")) {
						
						String duct_info = "";
						
						// Values are positional, after the two nulls. For example, index "5" with
						// volume "12" and volUnit "u" stores "5", "MEM_5" and "12 u"; duct_info is
						// always empty here.
						sql = "INSERT INTO tb_mem VALUES (null, null, ?, ?, ?, ?, ?, ?)";
						mDB.execSQL(sql, new Object[] { cmd, "MEM_"+ cmd, volume +" "+ volUnit,
								velocity +" "+ velUnit, tempcf +" "+ tempUnit, duct_info });
						
						
						int_cmd3 = Integer.parseInt(cmd3) + 1;
						
						// Past 299, no request goes out and no Completed toast is shown; that
						// toast comes only from the no-data path.
						if (int_cmd3 <= 299){
							cmd1 = "get";
							cmd2 = "mem" ;
							cmd3 = Integer.toString(int_cmd3);
							Log.e(TAG, "cmd3 " + cmd3);	
							Frame.mBLEService.makeProtocol( cmd1,  cmd2,  cmd3,"","","");			
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}										
				}				
	}		
	
	/**
	 * Each call runs a fresh query, sizes new position arrays to the row count and attaches a new
	 * adapter over the new cursor.
	 */
	public void updateUI()
	{
		
		mCursor = mDB.rawQuery("SELECT _id, mem_id, name, date, volume, velocity, tempcf, duct_info FROM tb_mem "
				+ "ORDER BY mem_id ASC", null);
		
		int cnt = mCursor.getCount();
		Log.e(TAG, "cnt="+cnt);
		// With no rows, only the no-data text changes.
		if (cnt == 0) {
			mTxt_NoData.setVisibility(View.VISIBLE);
			
		} else {
			logid = new int[cnt];
			logname = new String[cnt];
			
			mTxt_NoData.setVisibility(View.INVISIBLE);
			mAdapter_LogList = new LogListCustomAdapter(getActivity(), mCursor);
			mLv_LogList.setAdapter(mAdapter_LogList);		
			
		}
	}
	
	
	
	
	/**
	 * Binds tb_mem rows using the column order of updateUI's query: column 1 is mem_id and column
	 * 2 is name.
	 */
	public class LogListCustomAdapter extends CursorAdapter {
		public LogListCustomAdapter(Context context, Cursor c) {
			super(context, c, false);
		}
		
		@Override
		public void bindView(View view, Context context, Cursor c) {
			Log.e(TAG, "bindView called");
			// Records the mem_id for each position so onItemClick can map a tapped row back to its
			// record.
			logid[c.getPosition()] =  c.getInt(1);
			TextView logidValue = (TextView) view.findViewById(R.id.txt_logid);
				logidValue.setText(c.getInt(1)+"");
			logname[c.getPosition()] =  c.getString(2);
			TextView lognameValue = (TextView) view.findViewById(R.id.txt_logname);
				lognameValue.setText(c.getString(2));
			
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);
			// attachToRoot is false because the list adds the row to itself.
			View view = inflater.inflate(R.layout.f_loglist_detail, parent, false);
			return view;
		}
	}
}
