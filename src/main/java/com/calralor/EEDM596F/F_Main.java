/*
 * Shows live readings from a Bluetooth LE meter and drives its settings. mBLEReceiver takes
 * broadcasts from LocalBroadcastManager and hands each text line to rupdateUI, which advances a
 * startup handshake tracked in firstinfo_step, lets getRotaryinfo switch the mode indicators, and
 * then either records a status keyword or splits a "value unit [extra]" line into the big number,
 * the unit label and one of 41 bar images. Device state is mirrored in public static fields that
 * other classes read and that initUI_screen uses to redraw the screen on resume. Clicks check the
 * connection, ask btnsetting whether the current rotary mode supports a button, and open the
 * matching dialog activity. While BLEService.recordon is set, readings become tb_log rows under
 * the logid that insertLog allocates in tb_loglist, and startHMTimer polls "get data" on a timer
 * until stopHMTimer sends "set data off".
 */
package com.calralor.EEDM596F;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Registered as the click listener of every button found in onCreateView, so onClick dispatches on
 * the view id. Most state lives in static fields, which keep their values across fragment
 * instances for as long as the process lives.
 */
public class F_Main extends Fragment implements View.OnClickListener {
	public static final String TAG = "F_Main";

	// Intent request codes
	private int LOG_RECORD_RESULT = 1;
	/**
	 * onActivityResult tests this code before LOG_RECORD_RESULT. A result with code 2 and
	 * RESULT_OK makes Frame.mBLEService connect to the address in the "deviceaddress" extra.
	 */
	private int REQUEST_SCAN_RESULT = 2;
	private int INTERVAL_RESULT = 1;

	/**
	 * Row adapter for the message list. writeLog appends timestamped lines to it, and the
	 * GATT-disconnect branch of mBLEReceiver clears it.
	 */
	private ArrayAdapter<String> listAdapter;	// ListView Adapter
	ListView mLv_Log;
	ImageView mImg_back_recode, mImg_bt_conn, mImg_bt_disconn;

	/**
	 * Created by initDB at the end of onCreateView. getLogID, isLogDue, insertLog and the tb_log
	 * inserts in rupdateUI all go through mDB, so it must be open before the receiver is
	 * registered in onStart.
	 */
	public DBHelper mHelper = null;
	SQLiteDatabase mDB = null;
	/**
	 * Identifier of the current recording. insertLog sets it to the highest tb_loglist logid plus
	 * one, and onActivityResult can take it from the "logid" extra. The tb_log rows and the lookup
	 * in isLogDue both key on it.
	 */
	public static int logid;
	/**
	 * Customer name written into the tb_loglist row. insertLog takes column 1 of the first
	 * tb_customer row, or "" when that table is empty.
	 */
	public static String logname = "";
	int loginterval = 1;
	/**
	 * Period in milliseconds for HMTimer.schedule. schedule uses fixed-delay timing, so a run that
	 * sleeps (the IP/IG branch sleeps 1000 ms in total) pushes the following runs later.
	 */
	public static final int HRTIMER_REFRESH_INTERVAL = 1000;

	/**
	 * Static so that static helpers such as stopRecordAnimation, and other classes, can reach the
	 * buttons. Each onCreateView overwrites them with the views of the newest layout.
	 */
	public static Button mBtn_BT;
	public static Button mBtn_Graph;
	public static Button mBtn_OnOff;
	public static Button mBtn_Logging;
	public static Button mBtn_Unit, mBtn_Sensor, mBtn_Connect, mBtn_ac,
			mBtn_rng, mBtn_rec, mBtn_rel, mBtn_cyl, mBtn_func, mBtn_hold, mBtn_peak;
	static Button mBtn_Record, mBtn_Value;
	public static TextView mTxt_rng;
	TextView mTxt_Temperature2, mTxt_Vel2, mTxt_cyl, mTxt_Vol2, mTxt_vel_acdc, mTxt_vel_unit, mTxt_rel, mTxt_lpf, mTxt_hold, mTxt_vol_unit;
	TextView mTxt_Value_Min, mTxt_1ms, mTxt_Sensor_Int, mTxt_Sensor_Diff, mTxt_Unit_C, mTxt_Unit_F, mTxt_Unit_DH;
	TextView mTxt_Version, mTxt_DeviceName;
	static AnimationDrawable mAni_Record;
	ImageView mImg_auto, mImg_mute, mImg_beep, mImg_diode, mImg_2str, mImg_4str, mImg_diff, mImg_trig, mImg_trigplus, mImg_trigminus;
	ImageView mImg_triglevel0, mImg_rotary_off;

	/**
	 * Latest received line with " \r\n" removed. getRotaryinfo takes no argument and reads it from
	 * here, and rupdateUI empties it again once a line has gone through value handling.
	 */
	public static String realdata = "";
	public static String tempUnit = "";
	public static String velUnit = "";
	public static String velocity = "";
	public static String volUnit = "";
	public static String volume = "";
	/**
	 * The ui_ fields remember the device's last reported settings, so initUI_screen can rebuild
	 * indicators after a resume without asking the device again. An empty value means nothing has
	 * been reported yet, and initUI_screen then leaves the matching indicator as it is. ui_ac
	 * starts as "ACOFF", which matches neither of its "on"/"off" tests.
	 */
	public static String ui_ac = "ACOFF";
	public static String ui_rng = "";
	public static String ui_rng2 = "";
	public static String ui_rng_bar = "";
	public static String ui_trig = "";
	public static String ui_rec = "";
	public static String ui_rel = "";
	public static String ui_str = "";
	public static String autopower = "on";
	public static String ui_lpf = "";
	public static String ui_nr = "";
	public static String ui_fun = "";
	public static String ui_hold = "";
	public static String ui_peak = "";
	public static String ui_level = "";
	public static String ui_cyl = "";
	public static String ui_temp = "";
	public static String ui_newac = "";
	/**
	 * Becomes "start" after startRecord creates a log entry, and goes back to "stop" when the
	 * Record button ends the recording.
	 */
	public static String rec_start = "stop";
	public static String disUnit = "";

	/**
	 * Sent as extras to Value_Dialog when the Value button is pressed.
	 */
	public static String ductinfo = "";
	public static String ductinfo_c = "";
	public static String ductinfo_f = "";
	public static String ductinfo_sh = "";
	public static String ductinfo_shape = "";
	public static String ductinfo_sw = "";

	/**
	 * Current meter mode as sent by the device, set by getRotaryinfo on mode lines. btnsetting and
	 * onClick compare it with exact spellings such as "Ohm", "Hz" and "Temp". getRotaryinfo
	 * matches some modes case-insensitively but stores the text exactly as received.
	 */
	public static String rotary = "V";
	/**
	 * Starts as "first". Handshake step 2 copies rotary into it once the "get rotary" reply has
	 * been processed.
	 */
	public static String newrotary = "first";
	/**
	 * Written by the HMTimer task before each poll, naming the command it is about to issue.
	 */
	public static String cmd1 = "";
	public static String cmd2 = "";
	public static String cmd3 = "";
	public static String tempcmd2 = "";
	public static String tempcf = "";
	public static String ui_newrng = "1";

	/**
	 * Reset to 1 and 0 at the end of every line that reaches the value-parsing part of rupdateUI.
	 */
	public static int i = 0;
	public static int bblock = 0;
	/**
	 * Set to 1 on every resume and whenever callFragment_rec shows a recording fragment.
	 */
	public static int backkey_status = 1;
	/**
	 * Static int that starts at 0. initUI_screen shows the range label only while it is 0 or 1,
	 * and this test overrides the AUTO test just before it.
	 */
	public static int POPUP_RETRUN;

	/**
	 * Cleared on each resume. While it holds "ef", the HMTimer task does not start a new wait and
	 * keeps counting waiting ticks.
	 */
	public static String header_status = "";

	public static int int_cmd3;

	/**
	 * firstinfo_step is the handshake position: 1 after "set apo off", 2 while awaiting the mode,
	 * 3 while awaiting AC/DC, 4 while awaiting the range, 5 once "set data on" has been sent, and
	 * 6 after stopHMTimer. getdata_step counts timer ticks spent waiting for a reply, and
	 * getdata_step_wait is the count after which the wait is abandoned.
	 */
	public static int firstinfo_step = 0, getdata_step = 0, getdata_step_wait = 5;
	/**
	 * Becomes true when a line finishes value handling in rupdateUI or when the wait limit is
	 * passed. The HMTimer task sets it false when it starts a new wait.
	 */
	public static boolean getdata_recived = true;

	/**
	 * Static timer and task. Each startHMTimer call creates a new Timer and replaces both
	 * references.
	 */
	public static Timer HMTimer;
	public static TimerTask HMTimer_Task;
	private static final byte Hstatus2 = -1;
	private static final byte Bstatus2 = 0;

	private static DecimalFormat df2 = new DecimalFormat("0.00");
	private static DecimalFormat df = new DecimalFormat("#####");

	/**
	 * Defaults for the single-character fields that updateUI cuts from fixed positions of a status
	 * string.
	 */
	String c_kind = "C";
	String t_kind = "T";
	String i_kind = "I";
	String d_kind = "";
	String ie_kind = "N";
	String ee_kind = "N";

	/**
	 * Display form of the unit token of the last value line; for example, "KOhm" becomes "KΩ". It
	 * is written into the unit label, which onClick reads back to choose dialogs.
	 */
	public static String Unit_result = "";
	public static String Valuebtn = "";

	/**
	 * Set to 1 when getFirstInfo starts the handshake.
	 */
	int first_start = 0;

	/**
	 * Callback contract for a host that swaps fragments by a numeric index.
	 */
	public interface OnFragmentReplaceListener {
		public void fragmentReplace(int reqNewFragmentIndex);
	}

	/**
	 * Toggles between 1 and 2. The graph button passes the current value, so presses alternate
	 * between opening F_RealGraph and leaving it.
	 */
	private int FRAGMENT1 = 1;

	/**
	 * Case 1 puts a new F_RealGraph into R.id.frameLayout with a back-stack entry, so the system
	 * back key also returns here, and flips the toggle to 2. Case 2 hands the way back to
	 * Frame.outBackPressed and flips it to 1. The graph button's background is swapped in each
	 * case to show what the next press will do. Any other number does nothing.
	 */
	private void callFragment(int fragment_no) {

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		switch (fragment_no) {

		case 1:
			// A new F_RealGraph instance is created on every press that opens the graph.
			fragmentTransaction.replace(R.id.frameLayout, new F_RealGraph());
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			FRAGMENT1 = 2;
			mBtn_Graph.setBackgroundResource(R.drawable.img_rotary);
			break;

		case 2:
			mBtn_Graph.setBackgroundResource(R.drawable.img_graph);
			Frame.outBackPressed();
			FRAGMENT1 = 1;
			break;
			
		}
	}

	/**
	 * Case numbers for callFragment_rec: 5 when a recording starts and 6 when it ends.
	 */
	private int FRAGMENT_rec5 = 5;
	private int FRAGMENT_rec6 = 6;

	/**
	 * Both cases place a fragment into R.id.frameLayout_rec_save with a back-stack entry. Case 5
	 * shows F_Rec_time. Case 6 first calls Frame.outBackPressed and then shows F_Rec_save in its
	 * place.
	 */
	private void callFragment_rec(int fragment_no) {

		FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		switch (fragment_no) {

		case 5:
			fragmentTransaction.replace(R.id.frameLayout_rec_save, new F_Rec_time());
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			backkey_status = 1;
			break;

		case 6:
			Frame.outBackPressed();
			fragmentTransaction.replace(R.id.frameLayout_rec_save, new F_Rec_save());
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
			backkey_status = 1;
			break;

		}
	}

	@Override
	public void onAttach(Activity activity) {
		Log.e(TAG, "onAttach()");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate()");

		// Only logs the names of restored keys; no saved value is used.
		if (savedInstanceState != null) {
			Iterator<?> it = savedInstanceState.keySet().iterator();
			while (it.hasNext()) {
				Log.i(TAG, "bundle key : " + it.next());
			}
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e(TAG, "onCreateView()");


		// Inflated with a null parent, so layout parameters on the layout's root element are not
		// resolved against a container. The fragment manager attaches the returned view.
		View v = inflater.inflate(R.layout.f_main, null);

		// Locks the hosting activity to portrait for as long as this request stays in place.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mTxt_DeviceName = (TextView) v.findViewById(R.id.txt_devicename);
		mTxt_Temperature2 = (TextView) v.findViewById(R.id.txt_temperature2);
		// Each digital-style label loads the font asset again with createFromAsset. All seven such
		// labels use the same file.
		mTxt_Temperature2.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "DS-DIGIB.TTF"));
		mTxt_Vel2 = (TextView) v.findViewById(R.id.txt_vel2);
		mTxt_Vel2.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "DS-DIGIB.TTF"));
		mTxt_cyl = (TextView) v.findViewById(R.id.txt_cyl);
		mTxt_cyl.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "DS-DIGIB.TTF"));
		mTxt_Vol2 = (TextView) v.findViewById(R.id.txt_vol2);
		mTxt_Vol2.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "DS-DIGIB.TTF"));
		mTxt_vel_unit = (TextView) v.findViewById(R.id.txt_vel_unit);
		mTxt_vel_unit.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "DS-DIGIB.TTF"));
		mTxt_vel_acdc = (TextView) v.findViewById(R.id.txt_vel_acdc);
		mTxt_vel_acdc.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "DS-DIGIB.TTF"));
		mTxt_rng = (TextView) v.findViewById(R.id.txt_rng);
		mTxt_rng.setTextColor(Color.parseColor("#ffffff"));
		mTxt_rel = (TextView) v.findViewById(R.id.txt_rel);
		mTxt_lpf = (TextView) v.findViewById(R.id.txt_lpf);
		mTxt_hold = (TextView) v.findViewById(R.id.txt_hold);
		mTxt_vol_unit = (TextView) v.findViewById(R.id.txt_vol_unit);
		mTxt_vol_unit.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "DS-DIGIB.TTF"));
		mImg_auto = (ImageView) v.findViewById(R.id.img_autopower);
		// The auto-power icon starts hidden, and nothing in this class shows it again.
		mImg_auto.setVisibility(View.INVISIBLE);
		mImg_mute = (ImageView) v.findViewById(R.id.img_mute);
		mImg_beep = (ImageView) v.findViewById(R.id.img_beep);
		mImg_diode = (ImageView) v.findViewById(R.id.img_diode);
		mImg_2str = (ImageView) v.findViewById(R.id.img_2str);
		mImg_4str = (ImageView) v.findViewById(R.id.img_4str);
		mImg_diff = (ImageView) v.findViewById(R.id.img_diff);
		mImg_triglevel0 = (ImageView) v.findViewById(R.id.img_triglevel0);
		mImg_trig = (ImageView) v.findViewById(R.id.img_trig);
		mImg_rotary_off = (ImageView) v.findViewById(R.id.img_rotary);
		mImg_trigminus = (ImageView) v.findViewById(R.id.img_trigminus);
		mImg_trigplus = (ImageView) v.findViewById(R.id.img_trigplus);
		mImg_bt_conn = (ImageView) v.findViewById(R.id.img_bt_conn);
		mImg_bt_disconn = (ImageView) v.findViewById(R.id.img_bt_disconn);
		mTxt_Value_Min = (TextView) v.findViewById(R.id.txt_value_min);
		mTxt_1ms = (TextView) v.findViewById(R.id.txt_1ms);
		mTxt_Sensor_Int = (TextView) v.findViewById(R.id.txt_sensor_int);
		mTxt_Sensor_Diff = (TextView) v.findViewById(R.id.txt_sensor_diff);
		mTxt_Unit_C = (TextView) v.findViewById(R.id.txt_unit_c);
		mTxt_Unit_F = (TextView) v.findViewById(R.id.txt_unit_f);
		mTxt_Unit_DH = (TextView) v.findViewById(R.id.txt_unit_dh);
		mBtn_Unit = (Button) v.findViewById(R.id.btn_unit);
		mBtn_Unit.setOnClickListener(this);
		mBtn_Value = (Button) v.findViewById(R.id.btn_value);
		mBtn_Value.setOnClickListener(this);
		mBtn_Sensor = (Button) v.findViewById(R.id.btn_sensor);
		mBtn_Sensor.setOnClickListener(this);
		mBtn_ac = (Button) v.findViewById(R.id.btn_ac);
		mBtn_ac.setOnClickListener(this);
		mBtn_rng = (Button) v.findViewById(R.id.btn_rng);
		mBtn_rng.setOnClickListener(this);
		mBtn_rec = (Button) v.findViewById(R.id.btn_rec);
		mBtn_rec.setOnClickListener(this);
		mBtn_rel = (Button) v.findViewById(R.id.btn_rel);
		mBtn_rel.setOnClickListener(this);
		mBtn_cyl = (Button) v.findViewById(R.id.btn_cyl);
		mBtn_cyl.setOnClickListener(this);
		mBtn_func = (Button) v.findViewById(R.id.btn_func);
		mBtn_func.setOnClickListener(this);
		mBtn_hold = (Button) v.findViewById(R.id.btn_hold);
		mBtn_hold.setOnClickListener(this);
		mBtn_peak = (Button) v.findViewById(R.id.btn_peak);
		mBtn_peak.setOnClickListener(this);
		mBtn_Record = (Button) v.findViewById(R.id.btn_record);
		mBtn_Record.setOnClickListener(this);
		mBtn_Logging = (Button) v.findViewById(R.id.btn_logging);
		mBtn_Logging.setOnClickListener(this);
		mBtn_Graph = (Button) v.findViewById(R.id.btn_graph);
		mBtn_Graph.setOnClickListener(this);
		mBtn_Connect = (Button) v.findViewById(R.id.btn_connect);
		mBtn_Connect.setOnClickListener(this);
		mTxt_Version = (TextView) v.findViewById(R.id.txt_version);
		mLv_Log = (ListView) v.findViewById(R.id.listMessage);
		// An ArrayAdapter built with only a layout id needs R.layout.log_detail to be a TextView,
		// because each string is set as that view's text.
		listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.log_detail);
		mLv_Log.setAdapter(listAdapter);
		mLv_Log.setDivider(null);
		// The Value button starts disabled and hidden. Its onClick case runs only if other code
		// makes it usable.
		mBtn_Value.setEnabled(false);
		mBtn_Value.setVisibility(View.INVISIBLE);

		// initUI touches only the views found above. initDB follows so that the database is open
		// before onStart registers the receiver that writes log rows.
		initUI();
		initDB();

		return v;
	}

	/**
	 * Each onCreateView creates one DBHelper, replacing mHelper and mDB.
	 */
	private void initDB() {
		mHelper = new DBHelper(getActivity());
		mDB = mHelper.getReadableDatabase();
	}

	/**
	 * The receiver is registered only here, during onStart, and onStop, onDestroyView and
	 * onDestroy each remove it. Only broadcasts sent through LocalBroadcastManager in this process
	 * arrive.
	 */
	private void initFragment() {
		// 받고자 하는 action 명을 입력합니다.
		IntentFilter intentFilter = makeBLEIntentFilter();
		// 해당 intentFilter의 action 명에서의 broadcast를 받아 처리할 수 있게끔 subscribe 합니다.
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBLEReceiver, intentFilter);
	}

	/**
	 * LocalBroadcastManager delivers on the main thread, so every branch may touch views directly.
	 * Branches are chosen by exact action text, and a registered action with no branch falls
	 * through unhandled.
	 */
	private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// 앱에서 SDK에게 GATT 서버에 접속하라고 명령했을 때 접속을 성공하면, SDK가 앱에게 BroadCasting해주는 것을 받을 부분
			if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				Log.e(TAG, "onReceive() : ACTION_GATT_CONNECTED");
				mBtn_Connect.setBackgroundResource(R.drawable.img_bt_conn);
			}
			// 앱에서 SDK에게 GATT 서버로부터 접속을 해지하라고 명령했을 때, SDK는 이 작업을 수행한 후 앱에게 BroadCasting 해주는 것을 받을 부분
			else if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				Log.e(TAG, "onReceive() : ACTION_GATT_DISCONNECTED");
				// On disconnect, any recording is stopped through the service, the message list
				// and display return to their defaults, and the activity's progress spinner is
				// turned off.
				Frame.mBLEService.stopRecord();
				listAdapter.clear();
				initUI();
				mBtn_Connect.setBackgroundResource(R.drawable.img_bt_disconn);
				getActivity().setProgressBarIndeterminateVisibility(false);
			}
			// 앱에서 SD에게 Service를 Discovery하라고 명령했을 때 SDK가 이 작업을 수행한 후 앱에게 BroadCasting 해주는 것을 받을 부분
			else if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// After service discovery, the mode-specific indicators are hidden until the
				// handshake reports the real mode and settings.
				Log.e(TAG, "onReceive() : ACTION_GATT_SERVICES_DISCOVERED");
				mBtn_Connect.setBackgroundResource(R.drawable.img_bt_conn);

				mTxt_hold.setVisibility(View.INVISIBLE);
				mTxt_Value_Min.setVisibility(View.INVISIBLE);
				mTxt_1ms.setVisibility(View.INVISIBLE);
				mTxt_lpf.setVisibility(View.INVISIBLE);
				mTxt_rel.setVisibility(View.INVISIBLE);
				mTxt_cyl.setVisibility(View.INVISIBLE);
				mImg_beep.setVisibility(View.INVISIBLE);
				mImg_mute.setVisibility(View.INVISIBLE);
				mImg_diode.setVisibility(View.INVISIBLE);
				mImg_diff.setVisibility(View.INVISIBLE);
				mImg_2str.setVisibility(View.INVISIBLE);
				mImg_4str.setVisibility(View.INVISIBLE);
				mImg_trig.setVisibility(View.INVISIBLE);
				mImg_trigplus.setVisibility(View.INVISIBLE);
				mImg_trigminus.setVisibility(View.INVISIBLE);
				mImg_trig.setVisibility(View.INVISIBLE);
				mImg_4str.setVisibility(View.INVISIBLE);
				mTxt_cyl.setVisibility(View.INVISIBLE);
			}
			else if ("com.calralor.temp200.bluetooth.le.ACTION_READY".equals(action)) {
				Log.e(TAG, "onReceive() : ACTION_READY");
				// The device reports that it is ready. getFirstInfo starts the handshake, and
				// rupdateUI consumes the replies step by step.
				getFirstInfo();
			}  

			// 실시간 데이터 수신
			else if ("com.calralor.eedm596f.REAL_DATA".equals(action)) {
				// Every meter line, whether a handshake reply or a reading, enters rupdateUI
				// through this branch.
				String realdata = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
				rupdateUI(realdata);
			}

			else if ("com.calralor.eedm596f.KIND_CHANGE".equals(action)) {
				Log.e(TAG, "onReceive() : KIND_CHANGE");
				final String data = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
				// Only the first character decides: any kind other than "I" stops a running
				// recording through the service.
				String k = data.substring(0, 1);
				if (k.equals("I") == false) {
					Frame.mBLEService.stopRecord();
				}
			}

		}
	};

	private static IntentFilter makeBLEIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		// Eight actions are subscribed. ACTION_DATA_AVAILABLE and ACTION_DATA_WRITTEN have no
		// branch in mBLEReceiver, so those broadcasts arrive and are ignored.
		intentFilter.addAction("com.calralor.temp200.bluetooth.le.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.calralor.temp200.bluetooth.le.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.calralor.temp200.bluetooth.le.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("com.calralor.temp200.bluetooth.le.ACTION_DATA_WRITTEN");
		intentFilter.addAction("com.calralor.eedm596f.REAL_DATA");
		intentFilter.addAction("com.calralor.eedm596f.KIND_CHANGE");
		intentFilter.addAction("com.calralor.temp200.bluetooth.le.ACTION_READY");
		return intentFilter;
	}

	/**
	 * Step 1 of the handshake. The first command goes out here, and rupdateUI waits for the
	 * device's "OK" before asking "get rotary". This command carries a leading space; the resend
	 * after "Unknown command" does not.
	 */
	private void getFirstInfo() {
		Log.e(TAG, "getFirstInfo() called");
		firstinfo_step = 1;
		Frame.mBLEService.sendData(" set apo off");
		first_start = 1;
	}

	/**
	 * Reads realdata and reacts only to mode and setting words. A line that matches none of them,
	 * such as a plain "12.3 V" reading, leaves every field and view untouched. Three independent
	 * passes run: one for the range label, one for the range-bar digit, and one long else-if chain
	 * in which only the first matching mode wins.
	 */
	private void getRotaryinfo() {

		// Exactly "AUTO" sets the range label to AUTO. Any line containing "MAN" blanks it, so a
		// manual range shows no text.
		if (realdata.equals("AUTO")) {
			ui_rng = "AUTO";
			ui_newrng = ui_rng;
			mTxt_rng.setText("AUTO");
		} else if (realdata.contains("MAN")) {
			ui_rng = "";
			ui_newrng = ui_rng;
			mTxt_rng.setText("");
		}

		// ui_rng_bar sets how many integer digits rupdateUI keeps when it turns a reading into a
		// bar level: "0" for auto, and "1" to "8" taken from "MAN n". The checks use contains and
		// stop at the first hit, in ascending order.
		if (realdata.contains("AUTO")) {
			ui_rng_bar = "0";
		} else if (realdata.contains("MAN 1")) {
			ui_rng_bar = "1";
		} else if (realdata.contains("MAN 2")) {
			ui_rng_bar = "2";
		} else if (realdata.contains("MAN 3")) {
			ui_rng_bar = "3";
		} else if (realdata.contains("MAN 4")) {
			ui_rng_bar = "4";
		} else if (realdata.contains("MAN 5")) {
			ui_rng_bar = "5";
		} else if (realdata.contains("MAN 6")) {
			ui_rng_bar = "6";
		} else if (realdata.contains("MAN 7")) {
			ui_rng_bar = "7";
		} else if (realdata.contains("MAN 8")) {
			ui_rng_bar = "8";
		}

		// The mode branches that set rotary (V, mV, OHM, HZ, TEMP, uA, mA, A, Cap, IP, IG) also
		// swap the rotary image. BEEP, DIODE and the RPM sub-functions only set ui_fun, although
		// RPMIG also shows the IG rotary image. 2STR, 4STR and the trigger words change only their
		// own indicators.
		if (realdata.equals("V")) {
			rotary = realdata;
			mImg_rotary_off.setBackgroundResource(R.drawable.img_rotary_v);
			mTxt_vel_acdc.setVisibility(View.VISIBLE);
			mTxt_rng.setVisibility(View.VISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel0);
			mImg_trig.setVisibility(View.INVISIBLE);
			mImg_4str.setVisibility(View.INVISIBLE);
			mImg_2str.setVisibility(View.INVISIBLE);
			mTxt_cyl.setVisibility(View.INVISIBLE);
			// Entering a voltage or current mode resets the coupling to DC and the range to AUTO
			// on screen. ui_ac is set to match, so initUI_screen redraws the same state.
			mTxt_vel_acdc.setText("DC");
			ui_ac = "off";
			mTxt_rng.setText("AUTO");
			mImg_diff.setVisibility(View.INVISIBLE);
			mTxt_vol_unit.setVisibility(View.VISIBLE);
		} else if (realdata.equals("mV")) {
			rotary = realdata;
			mImg_rotary_off.setBackgroundResource(R.drawable.img_rotary_mv);
			mTxt_vel_acdc.setVisibility(View.VISIBLE);
			mTxt_rng.setVisibility(View.VISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel0);
			mImg_trig.setVisibility(View.INVISIBLE);
			mImg_4str.setVisibility(View.INVISIBLE);
			mImg_2str.setVisibility(View.INVISIBLE);
			mTxt_cyl.setVisibility(View.INVISIBLE);
			mTxt_vel_acdc.setText("DC");
			ui_ac = "off";
			mTxt_rng.setText("AUTO");
			mImg_diff.setVisibility(View.INVISIBLE);
			mTxt_vol_unit.setVisibility(View.VISIBLE);
		} else if (realdata.toUpperCase().equals("OHM")) {
			rotary = realdata;
			mImg_rotary_off.setBackgroundResource(R.drawable.img_rotary_ohm);
			mImg_beep.setVisibility(View.INVISIBLE);
			mImg_diode.setVisibility(View.INVISIBLE);
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mTxt_rng.setVisibility(View.VISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel0);
			mImg_trig.setVisibility(View.INVISIBLE);
			mImg_4str.setVisibility(View.INVISIBLE);
			mImg_2str.setVisibility(View.INVISIBLE);
			mTxt_cyl.setVisibility(View.INVISIBLE);
			mTxt_rng.setText("AUTO");
			mImg_diff.setVisibility(View.INVISIBLE);
			mTxt_vol_unit.setVisibility(View.VISIBLE);
		} else if (realdata.toUpperCase().equals("BEEP")) {
			ui_fun = realdata;
			mImg_beep.setVisibility(View.VISIBLE);
			mImg_diode.setVisibility(View.INVISIBLE);
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mTxt_rng.setVisibility(View.INVISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel0);
			mImg_trig.setVisibility(View.INVISIBLE);
			mImg_4str.setVisibility(View.INVISIBLE);
			mImg_2str.setVisibility(View.INVISIBLE);
			mTxt_cyl.setVisibility(View.INVISIBLE);
			mTxt_rng.setText("");
			mImg_diff.setVisibility(View.INVISIBLE);
			mTxt_vol_unit.setVisibility(View.VISIBLE);
		} else if (realdata.toUpperCase().equals("DIODE")) {
			ui_fun = realdata;
			mImg_diode.setVisibility(View.VISIBLE);
			mImg_beep.setVisibility(View.INVISIBLE);
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mTxt_rng.setVisibility(View.INVISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel0);
			mImg_trig.setVisibility(View.INVISIBLE);
			mImg_4str.setVisibility(View.INVISIBLE);
			mImg_2str.setVisibility(View.INVISIBLE);
			mTxt_cyl.setVisibility(View.INVISIBLE);
			mTxt_rng.setText("");
			mImg_diff.setVisibility(View.INVISIBLE);
			mTxt_vol_unit.setVisibility(View.VISIBLE);
		} else if (realdata.toUpperCase().equals("HZ")) {
			rotary = realdata;
			mImg_rotary_off.setBackgroundResource(R.drawable.img_rotary_hz);
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mTxt_rng.setVisibility(View.VISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel0);
			mImg_trig.setVisibility(View.INVISIBLE);
			mImg_4str.setVisibility(View.INVISIBLE);
			mImg_2str.setVisibility(View.INVISIBLE);
			mTxt_cyl.setVisibility(View.INVISIBLE);
			mTxt_rng.setText("AUTO");
			mImg_diff.setVisibility(View.INVISIBLE);
			mTxt_vol_unit.setVisibility(View.VISIBLE);
		} else if (realdata.toUpperCase().equals("TEMP")) {
			rotary = realdata;
			mImg_rotary_off.setBackgroundResource(R.drawable.img_rotary_temp);
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mTxt_rng.setVisibility(View.INVISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel0);
			mImg_trig.setVisibility(View.INVISIBLE);
			mImg_4str.setVisibility(View.INVISIBLE);
			mImg_2str.setVisibility(View.INVISIBLE);
			mTxt_cyl.setVisibility(View.INVISIBLE);
			mTxt_rng.setText("");
			mImg_diff.setVisibility(View.INVISIBLE);
			mTxt_vol_unit.setVisibility(View.VISIBLE);
		} else if (realdata.equals("T-C")) {

			mImg_4str.setVisibility(View.INVISIBLE);
			mImg_2str.setVisibility(View.INVISIBLE);
			mImg_diff.setVisibility(View.INVISIBLE);
			mTxt_vol_unit.setVisibility(View.VISIBLE);

		} else if (realdata.equals("uA")) {
			rotary = realdata;
			mImg_rotary_off.setBackgroundResource(R.drawable.img_rotary_ua);
			mTxt_vel_acdc.setVisibility(View.VISIBLE);
			mTxt_rng.setVisibility(View.VISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel0);
			mImg_trig.setVisibility(View.INVISIBLE);
			mImg_4str.setVisibility(View.INVISIBLE);
			mImg_2str.setVisibility(View.INVISIBLE);
			mTxt_cyl.setVisibility(View.INVISIBLE);
			mTxt_vel_acdc.setText("DC");
			mTxt_rng.setText("AUTO");
			ui_ac = "off";
			mImg_diff.setVisibility(View.INVISIBLE);
			mTxt_vol_unit.setVisibility(View.VISIBLE);
		} else if (realdata.equals("mA")) {
			rotary = realdata;
			mImg_rotary_off.setBackgroundResource(R.drawable.img_rotary_ma);
			mTxt_vel_acdc.setVisibility(View.VISIBLE);
			mTxt_rng.setVisibility(View.VISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel0);
			mImg_trig.setVisibility(View.INVISIBLE);
			mImg_4str.setVisibility(View.INVISIBLE);
			mImg_2str.setVisibility(View.INVISIBLE);
			mTxt_cyl.setVisibility(View.INVISIBLE);
			mTxt_vel_acdc.setText("DC");
			ui_ac = "off";
			mTxt_rng.setText("AUTO");
			mImg_diff.setVisibility(View.INVISIBLE);
			mTxt_vol_unit.setVisibility(View.VISIBLE);
		} else if (realdata.equals("A")) {
			rotary = realdata;
			mImg_rotary_off.setBackgroundResource(R.drawable.img_rotary_a);
			mTxt_vel_acdc.setVisibility(View.VISIBLE);
			mTxt_rng.setVisibility(View.VISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel0);
			mImg_trig.setVisibility(View.INVISIBLE);
			mImg_4str.setVisibility(View.INVISIBLE);
			mImg_2str.setVisibility(View.INVISIBLE);
			mTxt_cyl.setVisibility(View.INVISIBLE);
			mTxt_vel_acdc.setText("DC");
			ui_ac = "off";
			mTxt_rng.setText("AUTO");
			mImg_diff.setVisibility(View.INVISIBLE);
			mTxt_vol_unit.setVisibility(View.VISIBLE);
		} else if (realdata.equals("Cap")) {
			rotary = realdata;
			mImg_rotary_off.setBackgroundResource(R.drawable.img_rotary_diode);
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mTxt_rng.setVisibility(View.VISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel0);
			mImg_trig.setVisibility(View.INVISIBLE);
			mImg_4str.setVisibility(View.INVISIBLE);
			mImg_2str.setVisibility(View.INVISIBLE);
			mTxt_cyl.setVisibility(View.INVISIBLE);
			mTxt_rng.setText("AUTO");
			mImg_diff.setVisibility(View.INVISIBLE);
			mTxt_vol_unit.setVisibility(View.VISIBLE);
		} else if (realdata.equals("IP")) {
			// Ignition modes show the trigger and 4-stroke icons and set the trigger-level image
			// to level 4.
			rotary = realdata;
			mImg_rotary_off.setBackgroundResource(R.drawable.img_rotary_ip);
			mImg_trig.setVisibility(View.VISIBLE);
			mImg_4str.setVisibility(View.VISIBLE);
			mImg_2str.setVisibility(View.INVISIBLE);
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mTxt_cyl.setVisibility(View.INVISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel4);
			mTxt_rng.setVisibility(View.INVISIBLE);
			mTxt_rng.setText("");
			mImg_diff.setVisibility(View.INVISIBLE);
			mTxt_vol_unit.setVisibility(View.VISIBLE);
		} else if (realdata.toUpperCase().equals("2STR")) {

			ui_str = "2str";
			mImg_4str.setVisibility(View.INVISIBLE);
			mImg_2str.setVisibility(View.VISIBLE);
		} else if (realdata.toUpperCase().equals("4STR")) {

			ui_str = "4str";
			mImg_4str.setVisibility(View.VISIBLE);
			mImg_2str.setVisibility(View.INVISIBLE);
		} else if (realdata.contains("TRIGUP")) {

			ui_trig = realdata;
			mImg_trigminus.setVisibility(View.INVISIBLE);
			mImg_trigplus.setVisibility(View.VISIBLE);
		} else if (realdata.contains("TRIGDO")) {

			ui_trig = "TRIGDOWN";
			mImg_trigminus.setVisibility(View.VISIBLE);
			mImg_trigplus.setVisibility(View.INVISIBLE);
		}

		else if (realdata.equals("IG")) {

			// IG sets a default of 4 cylinders on the label until a "CYL n" line changes it.
			rotary = realdata;
			mImg_rotary_off.setBackgroundResource(R.drawable.img_rotary_ig);
			mImg_trig.setVisibility(View.VISIBLE);
			mImg_4str.setVisibility(View.VISIBLE);
			mImg_2str.setVisibility(View.INVISIBLE);
			mTxt_cyl.setVisibility(View.VISIBLE);
			mTxt_cyl.setText("4CYL");
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel4);
			mTxt_rng.setVisibility(View.INVISIBLE);
			mTxt_rng.setText("");
			mImg_diff.setVisibility(View.INVISIBLE);
			mTxt_vol_unit.setVisibility(View.VISIBLE);
		} else if (realdata.equals("RPMIG")) {

			// RPMIG leaves rotary as it was but shows the IG rotary image.
			ui_fun = realdata;
			mImg_diode.setVisibility(View.INVISIBLE);
			mImg_beep.setVisibility(View.INVISIBLE);
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mTxt_rng.setVisibility(View.INVISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel4);
			mImg_trig.setVisibility(View.VISIBLE);
			mImg_4str.setVisibility(View.VISIBLE);
			mTxt_cyl.setVisibility(View.VISIBLE);
			mTxt_cyl.setText("4CYL");
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mImg_rotary_off.setBackgroundResource(R.drawable.img_rotary_ig);
			mImg_diff.setVisibility(View.INVISIBLE);
			mTxt_vol_unit.setVisibility(View.VISIBLE);

		} else if (realdata.equals("RPMPLUSE")) {

			ui_fun = realdata;
			mImg_diode.setVisibility(View.INVISIBLE);
			mImg_beep.setVisibility(View.INVISIBLE);
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mTxt_rng.setVisibility(View.INVISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel4);
			mImg_trig.setVisibility(View.VISIBLE);
			mImg_4str.setVisibility(View.VISIBLE);
			mTxt_cyl.setVisibility(View.VISIBLE);
			mTxt_cyl.setText("4CYL");
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mImg_diff.setVisibility(View.INVISIBLE);
			mTxt_vol_unit.setVisibility(View.VISIBLE);

		} else if (realdata.equals("RPMDUTY")) {

			ui_fun = realdata;
			mImg_diode.setVisibility(View.INVISIBLE);
			mImg_beep.setVisibility(View.INVISIBLE);
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mTxt_rng.setVisibility(View.INVISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel4);
			mImg_trig.setVisibility(View.INVISIBLE);
			mImg_4str.setVisibility(View.VISIBLE);
			mTxt_cyl.setVisibility(View.VISIBLE);
			mTxt_cyl.setText("4CYL");
			mImg_diff.setVisibility(View.INVISIBLE);
			mTxt_vol_unit.setVisibility(View.VISIBLE);

		} else if (realdata.equals("RPMDWL")) {

			ui_fun = realdata;
			mImg_diode.setVisibility(View.INVISIBLE);
			mImg_beep.setVisibility(View.INVISIBLE);
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mTxt_rng.setVisibility(View.INVISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel4);
			mImg_trig.setVisibility(View.VISIBLE);
			mImg_4str.setVisibility(View.VISIBLE);
			mTxt_cyl.setVisibility(View.VISIBLE);
			mTxt_cyl.setText("4CYL");
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mImg_diff.setVisibility(View.VISIBLE);
			mTxt_vol_unit.setVisibility(View.INVISIBLE);

		} else if (realdata.toUpperCase().equals("RPMHZ")) {

			ui_fun = realdata;
			mImg_diode.setVisibility(View.INVISIBLE);
			mImg_beep.setVisibility(View.INVISIBLE);
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mTxt_rng.setVisibility(View.INVISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel4);
			mImg_trig.setVisibility(View.VISIBLE);
			mImg_4str.setVisibility(View.VISIBLE);
			mTxt_cyl.setVisibility(View.VISIBLE);
			mTxt_cyl.setText("4CYL");
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mImg_diff.setVisibility(View.INVISIBLE);
			mTxt_vol_unit.setVisibility(View.VISIBLE);

		}

	}

	/**
	 * A chk_rid of "1" arms a one-shot step: the next line without "596f" is taken as a serial
	 * number and sent back as "set RID <serial>", and chk_rid then returns to "0". SN keeps that
	 * serial.
	 */
	String chk_rid = "0";
	String SN = "";
	int datacount = 0;
	
	/**
	 * Handles one device line in a fixed order: optional serial write-back, getRotaryinfo,
	 * handshake advance, resend on "Unknown command", status keywords that each return early,
	 * AC/DC, and only then a value line split on spaces. Every stage sees the same text, so a
	 * handshake reply such as "V" both moves the handshake forward and switches the mode display.
	 */
	private void rupdateUI(String totaldata) {
		// Removes only the exact sequence space, CR, LF, wherever it appears. A line ending in a
		// bare "\r\n" keeps those characters and fails the exact comparisons below.
		final String data = totaldata.replace(" \r\n", "");

		realdata = data;
		
		// Runs on the receiver's main thread and pauses it for one second before and one second
		// after the serial is sent.
		if (chk_rid.equals("1") && realdata.contains("596f") == false) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			SN = realdata;
			Frame.mBLEService.sendData2("set RID " + SN);
			chk_rid = "0";
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		getRotaryinfo();

		Log.e(TAG, "data= " + data);
		// Trace: at step 1, "OK" leads to step 2 and "get rotary". At step 2, any reply other than
		// "Unknown command" is taken as the mode, which getRotaryinfo has already applied. Rotary
		// "V" supports ACDC, so "get btn acdc" goes out and the step becomes 3. "Ohm" lacks ACDC
		// but has RNG, so the step becomes 4 and "get btn range" is sent. "Temp" has neither, so
		// the step becomes 5, the range label is blanked and "set data on" is sent. At step 1, any
		// other reply changes nothing.
		if (firstinfo_step == 1 && data.equals("OK")) {
			Log.e(TAG, "set power off success !!!");
			firstinfo_step = 2;

			Frame.mBLEService.sendData("get rotary");

		} else if (firstinfo_step == 2 && !data.equals("Unknown command")) {
			Log.e(TAG, "get rotary success !!!");
			firstinfo_step = 3;

			newrotary = rotary;

			btnfunc = btnsetting("ACDC");

			if (btnfunc) {
				Frame.mBLEService.sendData("get btn acdc");
			} else {
				btnfunc = btnsetting("RNG");
				if (btnfunc) {
					firstinfo_step = 4;
					ui_newac = ui_ac;
					Frame.mBLEService.sendData("get btn range");
				} else {
					firstinfo_step = 5;
					mTxt_rng.setText("");
					Frame.mBLEService.sendData("set data on");
				}
			}
		} else if (firstinfo_step == 3 && !data.equals("Unknown command")) {
			Log.e(TAG, "get acdc success !!!");
			firstinfo_step = 4;
			ui_newac = ui_ac;
			btnfunc = btnsetting("RNG");
			if (btnfunc) {
				Frame.mBLEService.sendData("get btn range");
			} else {
				firstinfo_step = 5;
				mTxt_rng.setText("");
				Frame.mBLEService.sendData("set data on");
			}
		} else if (firstinfo_step == 4 && !data.equals("Unknown command")) {
			Log.e(TAG, "get button range success !!!");
			firstinfo_step = 5;
			Frame.mBLEService.sendData("set data on");
		}
		

		// Resends the command of the current step when the device rejects one. At step 6, which
		// stopHMTimer sets, a rejection makes it repeat "set data off". The resend for step 2
		// carries a trailing space.
		if (data.equals("Unknown command") && firstinfo_step < 8) {
			if (firstinfo_step == 1) {
				Frame.mBLEService.sendData("set apo off");
			} else if (firstinfo_step == 2) {
				Frame.mBLEService.sendData("get rotary ");
			} else if (firstinfo_step == 3) {
				Frame.mBLEService.sendData("get btn acdc");
			} else if (firstinfo_step == 4) {
				Frame.mBLEService.sendData("get btn range");
			} else if (firstinfo_step == 5) {
				Frame.mBLEService.sendData("set data on");
			} else if (firstinfo_step == 6) {
				Frame.mBLEService.sendData("set data off");
				
			}
		}

		// A rejected command never reaches the display code below, so the screen keeps its
		// previous reading.
		if (data.equals("Unknown command")) {
			Log.e(TAG, "Unknown command !!!");

			return;
		}

		// Resets the indicator text colors on every line that was not rejected, before any early
		// return.
		mTxt_Value_Min.setTextColor(Color.parseColor("#0054FF"));
		mTxt_1ms.setTextColor(Color.parseColor("#0054FF"));
		mTxt_rel.setTextColor(Color.parseColor("#0054FF"));
		mTxt_lpf.setTextColor(Color.parseColor("#0054FF"));
		mTxt_hold.setTextColor(Color.parseColor("#0054FF"));

		// Status keywords are tested with contains, in this order, before ACON/ACOFF and before
		// any value parsing. The first hit records the setting in its ui_ field, updates its
		// indicator and returns, so such a line never moves the bar and is never logged.
		if (realdata.contains("RECON")) {
			ui_rec = "on";
			mTxt_Vel2.setVisibility(View.INVISIBLE);
			// Recording of extremes hides the secondary reading and shows the combined "MAX MIN"
			// tag. A later RECMAX, RECMIN or RECAVG line shows the secondary reading again.
			mTxt_Value_Min.setText("MAX MIN");
			mTxt_Value_Min.setVisibility(View.VISIBLE);
			return;
		}

		else if (realdata.contains("RECMAX")) {
			ui_rec = "max";
			mTxt_Value_Min.setText("MAX");
			mTxt_Vel2.setVisibility(View.VISIBLE);
			return;
		}

		else if (realdata.contains("RECMIN")) {
			ui_rec = "min";

			mTxt_Value_Min.setText("MIN");
			mTxt_Vel2.setVisibility(View.VISIBLE);
			return;

		}

		else if (realdata.contains("RECAVG")) {
			ui_rec = "avg";
			mTxt_Value_Min.setText("AVG");
			mTxt_Vel2.setVisibility(View.VISIBLE);
			return;

		}

		else if (realdata.contains("RECOFF")) {
			ui_rec = "off";
			mTxt_Value_Min.setText("");
			mTxt_Vel2.setVisibility(View.INVISIBLE);
			mTxt_Value_Min.setVisibility(View.INVISIBLE);
			return;
		}

		else if (realdata.contains("RELON")) {
			ui_rel = "on";

			mTxt_rel.setVisibility(View.VISIBLE);
			// Relative mode hides the LPF tag that shares this screen area.
			mTxt_lpf.setVisibility(View.INVISIBLE);
			return;
		}

		else if (realdata.contains("RELOFF")) {

			ui_rel = "off";
			mTxt_rel.setVisibility(View.INVISIBLE);
			return;
		}

		else if (realdata.contains("LPFON")) {

			ui_lpf = "on";

			mTxt_lpf.setVisibility(View.VISIBLE);
			return;
		}

		else if (realdata.contains("LPFOFF")) {

			ui_lpf = "off";

			mTxt_lpf.setVisibility(View.INVISIBLE);
			return;
		}

		else if (realdata.contains("NRON")) {

			// Noise reduction uses the same label as LPF, so NR and LPF lines switch one shared
			// tag.
			ui_nr = "on";

			mTxt_lpf.setVisibility(View.VISIBLE);
			return;
		}

		else if (realdata.contains("NROFF")) {

			ui_nr = "off";

			mTxt_lpf.setVisibility(View.INVISIBLE);
			return;
		}

		else if (realdata.contains("HOLDON")) {

			ui_hold = "on";

			mTxt_hold.setVisibility(View.VISIBLE);
			return;
		}

		else if (realdata.contains("HOLDOFF")) {

			ui_hold = "off";

			mTxt_hold.setVisibility(View.INVISIBLE);
			return;
		}

		else if (realdata.contains("PEAKMAX")) {

			ui_peak = "max";
			mTxt_Value_Min.setVisibility(View.VISIBLE);
			mTxt_Value_Min.setText("MAX");
			mTxt_1ms.setVisibility(View.VISIBLE);
			mTxt_1ms.setText("1mS");
			return;
		}

		else if (realdata.contains("PEAKMIN")) {

			ui_peak = "min";
			mTxt_Value_Min.setVisibility(View.VISIBLE);
			mTxt_Value_Min.setText("MIN");
			mTxt_1ms.setVisibility(View.VISIBLE);
			mTxt_1ms.setText("1mS");
			return;
		}

		else if (realdata.contains("PEAKOFF")) {

			ui_peak = "off";

			mTxt_Value_Min.setVisibility(View.INVISIBLE);
			mTxt_Value_Min.setText("");
			mTxt_1ms.setVisibility(View.INVISIBLE);
			return;
		}

		else if (realdata.toUpperCase().contains("2STR")) {

			ui_str = "2str";
			mImg_4str.setVisibility(View.INVISIBLE);
			mImg_2str.setVisibility(View.VISIBLE);
			return;
		}

		else if (realdata.toUpperCase().contains("4STR")) {

			ui_str = "4str";
			mImg_4str.setVisibility(View.VISIBLE);
			mImg_2str.setVisibility(View.INVISIBLE);
			return;
		}

		else if (realdata.contains("TRIGUP")) {

			// Lower-case values are written here, after getRotaryinfo has already stored its own
			// spelling for the same line.
			ui_trig = "trigup";
			return;
		}

		else if (realdata.contains("TRIGDOWN")) {

			ui_trig = "trigdown";
			return;
		}

		else if (realdata.contains("LEVEL 0")) {

			// "LEVEL n" selects trigger-level image n and stores n in ui_level for initUI_screen.
			// The test uses contains, so only the first digit after "LEVEL " decides.
			ui_level = "0";
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel0);
			return;
		}

		else if (realdata.contains("LEVEL 1")) {

			ui_level = "1";
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel1);
			return;
		}

		else if (realdata.contains("LEVEL 2")) {

			ui_level = "2";
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel2);
			return;
		}

		else if (realdata.contains("LEVEL 3")) {

			ui_level = "3";
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel3);
			return;
		}

		else if (realdata.contains("LEVEL 4")) {

			ui_level = "4";
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel4);
			return;
		}

		else if (realdata.contains("LEVEL 5")) {

			ui_level = "5";
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel5);
			return;
		}

		else if (realdata.contains("LEVEL 6")) {

			ui_level = "6";
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel6);
			return;
		}

		else if (realdata.contains("LEVEL 7")) {

			ui_level = "7";
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel7);
			return;
		}

		else if (realdata.equals("CYL 1")) {

			// Cylinder lines need an exact match, so "CYL 1" cannot be confused with "CYL 10" to
			// "CYL 12". The label shows text such as "6CYL", and ui_cyl keeps it for
			// initUI_screen.
			ui_cyl = "1CYL";
			mTxt_cyl.setText(ui_cyl);
			return;

		} else if (realdata.equals("CYL 2")) {

			ui_cyl = "2CYL";
			mTxt_cyl.setText(ui_cyl);
			return;

		} else if (realdata.equals("CYL 3")) {

			ui_cyl = "3CYL";
			mTxt_cyl.setText(ui_cyl);
			return;

		} else if (realdata.equals("CYL 4")) {

			ui_cyl = "4CYL";
			mTxt_cyl.setText(ui_cyl);
			return;

		} else if (realdata.equals("CYL 5")) {

			ui_cyl = "5CYL";
			mTxt_cyl.setText(ui_cyl);
			return;

		} else if (realdata.equals("CYL 6")) {

			ui_cyl = "6CYL";
			mTxt_cyl.setText(ui_cyl);
			return;

		} else if (realdata.equals("CYL 7")) {

			ui_cyl = "7CYL";
			mTxt_cyl.setText(ui_cyl);
			return;

		} else if (realdata.equals("CYL 8")) {

			ui_cyl = "8CYL";
			mTxt_cyl.setText(ui_cyl);
			return;

		} else if (realdata.equals("CYL 9")) {

			ui_cyl = "9CYL";
			mTxt_cyl.setText(ui_cyl);
			return;

		} else if (realdata.equals("CYL 10")) {

			ui_cyl = "10CYL";
			mTxt_cyl.setText(ui_cyl);
			return;

		} else if (realdata.equals("CYL 11")) {

			ui_cyl = "11CYL";
			mTxt_cyl.setText(ui_cyl);
			return;

		} else if (realdata.equals("CYL 12")) {

			ui_cyl = "12CYL";
			mTxt_cyl.setText(ui_cyl);
			return;

		}

		// ACDC

		mTxt_vel_acdc.setTextColor(Color.parseColor("#ffff00"));

		// Exact matches only. A line reaching this point has already failed every keyword test
		// above.
		if (realdata.equals("ACON")) {

			mTxt_vel_acdc.setText("AC");

			ui_ac = "on";
			return;

		} else if (realdata.equals("ACOFF")) {

			mTxt_vel_acdc.setText("DC");

			ui_ac = "off";
			return;
		}

		// The colors of the reading area are set on every line that gets this far, including lines
		// that carry no value.
		mTxt_vel_unit.setTextColor(Color.parseColor("#ffff00"));
		mTxt_Vel2.setTextColor(Color.parseColor("#ffff00"));
		mTxt_Vol2.setTextColor(Color.parseColor("#ffffff"));
		mTxt_vol_unit.setTextColor(Color.parseColor("#ffff00"));
		mTxt_cyl.setTextColor(Color.parseColor("#ffff00"));

		// A bare "OK" is only logged here. It splits into a single token, so nothing below runs
		// except the trailing flag reset.
		if (data.equals("OK")) {
			Log.e(TAG, "OK !!!");
		}

		// Single spaces separate the fields. "12.34 V" gives two tokens; "800 RPM 3.5" gives
		// three, with the third shown as the secondary reading. Two spaces in a row produce an
		// empty token and change the count. Any count other than two or three skips straight to
		// the trailing reset.
		String[] separated = realdata.split(" ");
		if (separated.length == 2) {
			// Two-token lines write the number before the bar logic and three-token lines after
			// it; either way, the number is shown as received.
			mTxt_Vol2.setText(separated[0]);

			// RPM readings skip the bar entirely.
			if (separated[1].equals("RPM") == false) {

				// Overload ("OL"), "OPEN" and any text holding a letter, such as one mixing digits
				// and letters, fill the bar completely; the pattern also matches an empty token.
				// Anything else must parse with Double.parseDouble.
				if (separated[0].contains("OL") == true
						|| separated[0].contains("OPEN") == true
						|| Pattern.matches("^(.*[a-zA-Z].*)?$", separated[0]) == true) {
					mImg_triglevel0.setBackgroundResource(R.drawable.img_level40);
				} else {

					String goodans = "";
					// Any minus sign counts as negative. Negative values round with ceil and
					// positive ones with floor, so both drop the fraction toward zero before
					// formatting.
					if (separated[0].contains("-")) {

						mImg_trigminus.setVisibility(View.VISIBLE);
						mImg_trigplus.setVisibility(View.INVISIBLE);

						// Manual range fixes the integer width: ranges 1, 2, 5, 7 and 8 use two
						// digits, and ranges 3 and 6 use three. Range 4 is first formatted with
						// two digits and then overwritten with four. Example on range 3: "123.4"
						// floors to 123, "%03d" gives "123", which is cut below to "12" and shows
						// img_level12.
						if (ui_rng_bar.equals("1") || ui_rng_bar.equals("2")
								|| ui_rng_bar.equals("4")
								|| ui_rng_bar.equals("5")
								|| ui_rng_bar.equals("7")
								|| ui_rng_bar.equals("8")) {
							// A negative value is formatted with its sign inside the width. -0.4
							// ceils to 0 and gives "00", but -5 gives "-5" and -12 gives "-12",
							// which is cut to "-1". Neither names a bar image, so the bar stays as
							// it was.
							goodans = String.format("%02d",
									(int) Math.ceil(Double
											.parseDouble(separated[0])));
						}

						if (ui_rng_bar.equals("3") || ui_rng_bar.equals("6")) {
							goodans = String.format("%03d",
									(int) Math.ceil(Double
											.parseDouble(separated[0])));
						}

						if (ui_rng_bar.equals("4")) {
							goodans = String.format("%04d",
									(int) Math.ceil(Double
											.parseDouble(separated[0])));
						}

						// Auto range has no fixed digit count. The decimals are counted and the
						// value is scaled by 10 to that power so every digit becomes an integer
						// digit, then padded to 5: "4.000" has 3 decimals, 4.000 × 1000 = 4000,
						// giving "04000". A value without "." counts no decimals and, like five or
						// more decimals, leaves goodans empty, so the bar is unchanged.
						if (ui_rng_bar.equals("0")) {
							String testans = separated[0];

							String[] testans2 = testans.split("\\.");

							int count = testans2.length > 1 ? testans2[1].length() : 0;

							if (count == 4) {
								goodans = String.format("%05d",
										(int) Math.ceil(Double
												.parseDouble(separated[0]) * 10000));
							}

							if (count == 3) {
								goodans = String.format("%05d",
										(int) Math.ceil(Double
												.parseDouble(separated[0]) * 1000));
							}

							if (count == 2) {
								goodans = String.format("%05d",
										(int) Math.ceil(Double
												.parseDouble(separated[0]) * 100));
							}

							if (count == 1) {
								goodans = String.format("%05d",
										(int) Math.ceil(Double
												.parseDouble(separated[0]) * 10));
							}

						}

					} else {

						// This branch also covers zero, since any parsable text without a minus
						// sign lands here.
						mImg_trigplus.setVisibility(View.VISIBLE);
						mImg_trigminus.setVisibility(View.INVISIBLE);

						if (ui_rng_bar.equals("1") || ui_rng_bar.equals("2")
								|| ui_rng_bar.equals("4")
								|| ui_rng_bar.equals("5")
								|| ui_rng_bar.equals("7")
								|| ui_rng_bar.equals("8")) {
							goodans = String.format("%02d",
									(int) Math.floor(Double
											.parseDouble(separated[0])));
						}

						if (ui_rng_bar.equals("3") || ui_rng_bar.equals("6")) {
							goodans = String.format("%03d",
									(int) Math.floor(Double
											.parseDouble(separated[0])));
						}

						// The same overwrite happens as in the negative branch, so range 4 ends
						// with four digits. For example, "12.6" floors to 12, becomes "0012", is
						// cut to "00" and shows img_level0.
						if (ui_rng_bar.equals("4")) {
							goodans = String.format("%04d",
									(int) Math.floor(Double
											.parseDouble(separated[0])));
						}

						// A further auto-range example: "12.5" has one decimal, 12.5 × 10 = 125,
						// "%05d" gives "00125", and the cut below keeps "00", which shows
						// img_level0.
						if (ui_rng_bar.equals("0")) {
							String testans = separated[0];

							String[] testans2 = testans.split("\\.");

							int count = testans2.length > 1 ? testans2[1].length() : 0;

							if (count == 4) {
								goodans = String.format("%05d",
										(int) Math.floor(Double
												.parseDouble(separated[0]) * 10000));
							}

							if (count == 3) {
								goodans = String.format("%05d",
										(int) Math.floor(Double
												.parseDouble(separated[0]) * 1000));
							}

							if (count == 2) {
								goodans = String.format("%05d",
										(int) Math.floor(Double
												.parseDouble(separated[0]) * 100));
							}

							if (count == 1) {
								goodans = String.format("%05d",
										(int) Math.floor(Double
												.parseDouble(separated[0]) * 10));
							}

						}

					}

					// Only the first two characters survive. The "04000" from the auto example
					// becomes "04" and shows img_level4. A two-character result such as "05"
					// passes unchanged, and an empty result stays empty.
					if (goodans.length() >= 3) {
						goodans = goodans.substring(0, 2);
					}

					// Maps "00" through "40" to img_level0 through img_level40. Any other text,
					// such as "41" to "99", a signed "-5" or "", matches no branch and leaves the
					// previous bar image in place.
					if (goodans.equals("00")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level0);
					}

					else if (goodans.equals("01")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level1);
					}

					else if (goodans.equals("02")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level2);
					}

					else if (goodans.equals("03")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level3);
					}

					else if (goodans.equals("04")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level4);
					}

					else if (goodans.equals("05")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level5);
					}

					else if (goodans.equals("06")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level6);
					}

					else if (goodans.equals("07")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level7);
					}

					else if (goodans.equals("08")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level8);
					}

					else if (goodans.equals("09")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level9);
					}

					else if (goodans.equals("10")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level10);
					}

					else if (goodans.equals("11")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level11);
					}

					else if (goodans.equals("12")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level12);
					}

					else if (goodans.equals("13")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level13);
					}

					else if (goodans.equals("14")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level14);
					}

					else if (goodans.equals("15")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level15);
					}

					else if (goodans.equals("16")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level16);
					}

					else if (goodans.equals("17")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level17);
					}

					else if (goodans.equals("18")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level18);
					}

					else if (goodans.equals("19")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level19);
					}

					else if (goodans.equals("20")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level20);
					}

					else if (goodans.equals("21")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level21);
					}

					else if (goodans.equals("22")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level22);
					}

					else if (goodans.equals("23")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level23);
					}

					else if (goodans.equals("24")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level24);
					}

					else if (goodans.equals("25")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level25);
					}

					else if (goodans.equals("26")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level26);
					}

					else if (goodans.equals("27")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level27);
					}

					else if (goodans.equals("28")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level28);
					}

					else if (goodans.equals("29")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level29);
					}

					else if (goodans.equals("30")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level30);
					}

					else if (goodans.equals("31")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level31);
					}

					else if (goodans.equals("32")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level32);
					}

					else if (goodans.equals("33")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level33);
					}

					else if (goodans.equals("34")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level34);
					}

					else if (goodans.equals("35")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level35);
					}

					else if (goodans.equals("36")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level36);
					}

					else if (goodans.equals("37")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level37);
					}

					else if (goodans.equals("38")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level38);
					}

					else if (goodans.equals("39")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level39);
					}

					else if (goodans.equals("40")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level40);
					}
				}
			}

			// Unit tokens are rewritten for display only where the text differs: "Ohm", "MOhm" and
			// "KOhm" take the Ω sign, and "tF"/"tC" become "°F"/"°C"; the rest map to themselves.
			// onClick later compares the label with these display forms; for example, "KΩ" opens
			// Rng_Dialog_3.
			Unit_result = separated[1].trim();
			if (Unit_result.equals("V")) {
				Unit_result = "V";
			} else if (Unit_result.equals("mV")) {
				Unit_result = "mV";
			} else if (Unit_result.equals("Ohm")) {
				Unit_result = "Ω";
			} else if (Unit_result.equals("MOhm")) {
				Unit_result = "MΩ";
			} else if (Unit_result.equals("KOhm")) {
				Unit_result = "KΩ";
			} else if (Unit_result.equals("Hz")) {
				Unit_result = "Hz";
			} else if (Unit_result.equals("KHz")) {
				Unit_result = "KHz";
			} else if (Unit_result.equals("MHz")) {
				Unit_result = "MHz";
			} else if (Unit_result.equals("tF")) {
				Unit_result = "°F";
			} else if (Unit_result.equals("tC")) {
				Unit_result = "°C";
			} else if (Unit_result.equals("uA")) {
				Unit_result = "uA";
			} else if (Unit_result.equals("mA")) {
				Unit_result = "mA";
			} else if (Unit_result.equals("A")) {
				Unit_result = "A";
			} else if (Unit_result.equals("nS")) {
				Unit_result = "nS";
			} else if (Unit_result.equals("mS")) {
				Unit_result = "mS";
			} else if (Unit_result.equals("uS")) {
				Unit_result = "uS";
			} else if (Unit_result.equals("nF")) {
				Unit_result = "nF";
			} else if (Unit_result.equals("uF")) {
				Unit_result = "uF";
			} else if (Unit_result.equals("mF")) {
				Unit_result = "mF";
			} else if (Unit_result.equals("nH")) {
				Unit_result = "nH";
			} else if (Unit_result.equals("uH")) {
				Unit_result = "uH";
			} else if (Unit_result.equals("mH")) {
				Unit_result = "mH";
			} else if (Unit_result.equals("RPM")) {
				Unit_result = "RPM";
			} 
			else if(separated[1].contains("MAN") == false){
				// A token that is outside the table and contains no "MAN" is shown with any "OK"
				// removed. The block below then writes the same text again.
				separated[1] = separated[1].replace("OK", "");				
				mTxt_vol_unit.setText(separated[1]);
			}

			// A token containing "MAN" is shown exactly as received, and the block below is
			// skipped, so Unit_result keeps the raw token.
			if (separated[1].contains("MAN") == true) {
				mTxt_vol_unit.setText(separated[1]);
			}

			if (separated[1].contains("MAN") == false) {

				Unit_result = Unit_result.replace("OK", "");
				mTxt_vol_unit.setText(Unit_result);
				// Two-token lines carry no secondary value, so that reading is hidden.
				mTxt_Vel2.setVisibility(View.INVISIBLE);
			}

			// DB 저장

			if (BLEService.recordon && isLogDue()) {
				// Writes a tb_log row while recording, at most one per BLEService.loginterval
				// seconds (see isLogDue); with the 0 of F_Main's own Record, every reading. The
				// AC/DC text is stored only while its label is visible, otherwise "". The stored
				// unit is the raw device token, not the mapped display text: "Ohm", not "Ω".
				String vol = separated[0], vol_unit = separated[1], vel = "";
				// vel comes from the AC/DC label, which getRotaryinfo and the ACON/ACOFF branch
				// keep at "AC" or "DC".
				if (mTxt_vel_acdc.getVisibility() == View.VISIBLE)
					vel = mTxt_vel_acdc.getText().toString();

				// logid and the current time in milliseconds are concatenated into the SQL text.
				// The three measured strings are bound through the argument array, so quotes
				// inside them need no escaping.
				String sql = "INSERT INTO tb_log VALUES (null, " + logid + ", "
						+ System.currentTimeMillis() + ", '', '', '', ?, ?, ?)";
				Log.e(TAG, "sql=" + sql);
				mDB.execSQL(sql, new Object[] { vel, vol, vol_unit });
			}

		} else if (separated.length == 3) {

			if (separated[1].equals("RPM") == false) {

				if (separated[0].contains("OL") == true
						|| separated[0].contains("OPEN") == true
						|| Pattern.matches("^(.*[a-zA-Z].*)?$", separated[0]) == true) {
					mImg_triglevel0.setBackgroundResource(R.drawable.img_level40);
				} else {

					String goodans = "";
					if (separated[0].contains("-")) {

						mImg_trigminus.setVisibility(View.VISIBLE);
						mImg_trigplus.setVisibility(View.INVISIBLE);

						if (ui_rng_bar.equals("1") || ui_rng_bar.equals("2")
								|| ui_rng_bar.equals("4")
								|| ui_rng_bar.equals("5")
								|| ui_rng_bar.equals("7")
								|| ui_rng_bar.equals("8")) {
							goodans = String.format("%02d",
									(int) Math.ceil(Double
											.parseDouble(separated[0])));
						}

						if (ui_rng_bar.equals("3") || ui_rng_bar.equals("6")) {
							goodans = String.format("%03d",
									(int) Math.ceil(Double
											.parseDouble(separated[0])));
						}

						if (ui_rng_bar.equals("4")) {
							goodans = String.format("%04d",
									(int) Math.ceil(Double
											.parseDouble(separated[0])));
						}

						if (ui_rng_bar.equals("0")) {
							String testans = separated[0];

							String[] testans2 = testans.split("\\.");

							int count = testans2.length > 1 ? testans2[1].length() : 0;

							if (count == 4) {
								goodans = String.format("%05d",
										(int) Math.ceil(Double
												.parseDouble(separated[0]) * 10000));
							}

							if (count == 3) {
								goodans = String.format("%05d",
										(int) Math.ceil(Double
												.parseDouble(separated[0]) * 1000));
							}

							if (count == 2) {
								goodans = String.format("%05d",
										(int) Math.ceil(Double
												.parseDouble(separated[0]) * 100));
							}

							if (count == 1) {
								goodans = String.format("%05d",
										(int) Math.ceil(Double
												.parseDouble(separated[0]) * 10));
							}

						}

					} else {

						mImg_trigplus.setVisibility(View.VISIBLE);
						mImg_trigminus.setVisibility(View.INVISIBLE);

						if (ui_rng_bar.equals("1") || ui_rng_bar.equals("2")
								|| ui_rng_bar.equals("4")
								|| ui_rng_bar.equals("5")
								|| ui_rng_bar.equals("7")
								|| ui_rng_bar.equals("8")) {
							goodans = String.format("%02d",
									(int) Math.floor(Double
											.parseDouble(separated[0])));
						}

						if (ui_rng_bar.equals("3") || ui_rng_bar.equals("6")) {
							goodans = String.format("%03d",
									(int) Math.floor(Double
											.parseDouble(separated[0])));
						}

						if (ui_rng_bar.equals("4")) {
							goodans = String.format("%04d",
									(int) Math.floor(Double
											.parseDouble(separated[0])));
						}

						if (ui_rng_bar.equals("0")) {
							String testans = separated[0];

							String[] testans2 = testans.split("\\.");

							int count = testans2.length > 1 ? testans2[1].length() : 0;

							if (count == 4) {
								goodans = String.format("%05d",
										(int) Math.floor(Double
												.parseDouble(separated[0]) * 10000));
							}

							if (count == 3) {
								goodans = String.format("%05d",
										(int) Math.floor(Double
												.parseDouble(separated[0]) * 1000));
							}

							if (count == 2) {
								goodans = String.format("%05d",
										(int) Math.floor(Double
												.parseDouble(separated[0]) * 100));
							}

							if (count == 1) {
								goodans = String.format("%05d",
										(int) Math.floor(Double
												.parseDouble(separated[0]) * 10));
							}

						}

					}

					if (goodans.length() >= 3) {
						goodans = goodans.substring(0, 2);
					}

					if (goodans.equals("00")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level0);
					}

					else if (goodans.equals("01")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level1);
					}

					else if (goodans.equals("02")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level2);
					}

					else if (goodans.equals("03")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level3);
					}

					else if (goodans.equals("04")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level4);
					}

					else if (goodans.equals("05")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level5);
					}

					else if (goodans.equals("06")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level6);
					}

					else if (goodans.equals("07")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level7);
					}

					else if (goodans.equals("08")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level8);
					}

					else if (goodans.equals("09")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level9);
					}

					else if (goodans.equals("10")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level10);
					}

					else if (goodans.equals("11")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level11);
					}

					else if (goodans.equals("12")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level12);
					}

					else if (goodans.equals("13")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level13);
					}

					else if (goodans.equals("14")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level14);
					}

					else if (goodans.equals("15")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level15);
					}

					else if (goodans.equals("16")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level16);
					}

					else if (goodans.equals("17")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level17);
					}

					else if (goodans.equals("18")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level18);
					}

					else if (goodans.equals("19")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level19);
					}

					else if (goodans.equals("20")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level20);
					}

					else if (goodans.equals("21")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level21);
					}

					else if (goodans.equals("22")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level22);
					}

					else if (goodans.equals("23")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level23);
					}

					else if (goodans.equals("24")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level24);
					}

					else if (goodans.equals("25")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level25);
					}

					else if (goodans.equals("26")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level26);
					}

					else if (goodans.equals("27")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level27);
					}

					else if (goodans.equals("28")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level28);
					}

					else if (goodans.equals("29")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level29);
					}

					else if (goodans.equals("30")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level30);
					}

					else if (goodans.equals("31")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level31);
					}

					else if (goodans.equals("32")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level32);
					}

					else if (goodans.equals("33")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level33);
					}

					else if (goodans.equals("34")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level34);
					}

					else if (goodans.equals("35")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level35);
					}

					else if (goodans.equals("36")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level36);
					}

					else if (goodans.equals("37")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level37);
					}

					else if (goodans.equals("38")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level38);
					}

					else if (goodans.equals("39")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level39);
					}

					else if (goodans.equals("40")) {
						mImg_triglevel0.setBackgroundResource(R.drawable.img_level40);
					}
				}
			}

			mTxt_Vol2.setText(separated[0]);
			Unit_result = separated[1].trim();

			// Uses the same unit table as above but does not remove "OK" from unknown tokens. For
			// a "MAN" token, neither label write below runs, so the unit label keeps its previous
			// text.
			if (Unit_result.equals("V")) {
				Unit_result = "V";

			} else if (Unit_result.equals("mV")) {
				Unit_result = "mV";
			}

			else if (Unit_result.equals("Ohm")) {
				Unit_result = "Ω";
			} else if (Unit_result.equals("MOhm")) {
				Unit_result = "MΩ";
			} else if (Unit_result.equals("KOhm")) {
				Unit_result = "KΩ";
			} else if (Unit_result.equals("Hz")) {
				Unit_result = "Hz";
			} else if (Unit_result.equals("KHz")) {
				Unit_result = "KHz";
			} else if (Unit_result.equals("MHz")) {
				Unit_result = "MHz";
			} else if (Unit_result.equals("tF")) {
				Unit_result = "°F";
			} else if (Unit_result.equals("tC")) {
				Unit_result = "°C";
			} else if (Unit_result.equals("uA")) {
				Unit_result = "uA";
			} else if (Unit_result.equals("mA")) {
				Unit_result = "mA";
			} else if (Unit_result.equals("A")) {
				Unit_result = "A";
			} else if (Unit_result.equals("nS")) {
				Unit_result = "nS";
			} else if (Unit_result.equals("mS")) {
				Unit_result = "mS";
			} else if (Unit_result.equals("uS")) {
				Unit_result = "uS";
			} else if (Unit_result.equals("nF")) {
				Unit_result = "nF";
			} else if (Unit_result.equals("uF")) {
				Unit_result = "uF";
			} else if (Unit_result.equals("mF")) {
				Unit_result = "mF";
			} else if (Unit_result.equals("nH")) {
				Unit_result = "nH";
			} else if (Unit_result.equals("uH")) {
				Unit_result = "uH";
			} else if (Unit_result.equals("mH")) {
				Unit_result = "mH";
			} else if (Unit_result.equals("RPM")) {
				Unit_result = "RPM";
			} else if (separated[1].contains("MAN") == false)
				mTxt_vol_unit.setText(separated[1]);

			if (separated[1].contains("MAN") == false) {
				// The third token, trimmed, becomes the secondary reading. It is shown only when
				// the unit is not a manual-range token.
				mTxt_vol_unit.setText(Unit_result);
				mTxt_Vel2.setVisibility(View.VISIBLE);
				mTxt_Vel2.setText(separated[2].trim());

			}
			// DB 저장

			if (BLEService.recordon && isLogDue()) {
				// Same row layout and interval as the two-token branch; the third token is not stored.
				String vol = separated[0], vol_unit = separated[1], vel = "";
				if (mTxt_vel_acdc.getVisibility() == View.VISIBLE)
					vel = mTxt_vel_acdc.getText().toString();

				String sql = "INSERT INTO tb_log VALUES (null, " + logid + ", "
						+ System.currentTimeMillis() + ", '', '', '', ?, ?, ?)";
				Log.e(TAG, "sql=" + sql);
				mDB.execSQL(sql, new Object[] { vel, vol, vol_unit });
			}

		}

		// Reached by value lines and by lines with any other token count. Every early return above
		// skips this, so realdata keeps the last status text until the next line arrives. Setting
		// getdata_recived to true tells the HMTimer task that a reply came in.
		realdata = "";
		i = 1;
		bblock = 0;
		getdata_recived = true;

	}

	/**
	 * Returns one more than the largest logid in tb_loglist; for example, 7 when the highest
	 * stored value is 6. MAX without GROUP BY always yields one row, so the count test passes even
	 * on an empty table.
	 */
	private int getLogID() {
		String query = "SELECT MAX(logid) FROM tb_loglist";
		Cursor mCur = mDB.rawQuery(query, null);
		mCur.moveToFirst();
		int maxLogid = 0;
		if (mCur.getCount() != 0) {
			maxLogid = mCur.getInt(0);
		}
		Log.e(TAG, "lid=" + maxLogid);
		mCur.close();
		return maxLogid + 1;
	}

	/**
	 * True when this recording has no tb_log row yet, or when at least BLEService.loginterval
	 * seconds have passed since its latest one.
	 */
	private boolean isLogDue() {
		String query = "SELECT MAX(inputtime) FROM tb_log WHERE logid = ?";
		Cursor mCur = mDB.rawQuery(query, new String[] { "" + logid });
		mCur.moveToFirst();
		// With BLEService.loginterval at 2 the limit is 2000 ms: a reading 1500 ms after the
		// latest row of this logid is skipped, and one at 2100 ms is written. Multiplying by 1000L
		// keeps the product in long arithmetic.
		boolean due = mCur.isNull(0)
				|| System.currentTimeMillis() - mCur.getLong(0) >= BLEService.loginterval * 1000L;
		mCur.close();
		return due;
	}

	/**
	 * Result of the most recent btnsetting call, shared by the handshake in rupdateUI and by
	 * onClick.
	 */
	public boolean btnfunc = false;

	/**
	 * A table of which device button each mode supports: btn names the button and rotary names the
	 * mode. An unknown button, or a mode spelling that is not listed, returns false. Examples: REC
	 * is off for Cap, IP and IG; NR, CYL, LEVEL, STR and TRIG are on only for IP and IG; LPF is on
	 * only for V; RNG in mV holds only while the AC/DC label shows DC.
	 */
	public boolean btnsetting(String btn) {
		boolean bflag1 = false;

		if (btn.equals("RNG")) {

			bflag1 = false;
			if (rotary.equals("V")) {
				bflag1 = true;
			} else if (rotary.equals("mV")) {
				bflag1 = false;
				// The AC/DC label text decides here, not ui_ac, so the answer follows whatever the
				// screen currently shows.
				if (mTxt_vel_acdc.getText().equals("DC")) {
					bflag1 = true;
				}
			} else if (rotary.equals("Ohm")) {
				bflag1 = true;
			} else if (rotary.equals("Hz")) {
				bflag1 = true;
			} else if (rotary.equals("Temp")) {
				bflag1 = false;
			} else if (rotary.equals("uA")) {
				bflag1 = true;
			} else if (rotary.equals("mA")) {
				bflag1 = true;
			} else if (rotary.equals("A")) {
				bflag1 = true;
			} else if (rotary.equals("Cap")) {
				bflag1 = true;
			} else if (rotary.equals("IP")) {
				bflag1 = false;
			} else if (rotary.equals("IG")) {
				bflag1 = false;
			}
		}

		else if (btn.equals("PEAK")) {

			bflag1 = false;
			if (rotary.equals("V")) {
				bflag1 = true;
			} else if (rotary.equals("mV")) {
				bflag1 = true;
			} else if (rotary.equals("Ohm")) {
				bflag1 = false;
			} else if (rotary.equals("Hz")) {
				bflag1 = false;
			} else if (rotary.equals("Temp")) {
				bflag1 = false;
			} else if (rotary.equals("uA")) {
				bflag1 = true;
			} else if (rotary.equals("mA")) {
				bflag1 = true;
			} else if (rotary.equals("A")) {
				bflag1 = true;
			} else if (rotary.equals("Cap")) {
				bflag1 = true;
			} else if (rotary.equals("IP")) {
				bflag1 = false;
			} else if (rotary.equals("IG")) {
				bflag1 = false;
			}
		}

		else if (btn.equals("REC")) {
			bflag1 = false;
			if (rotary.equals("V")) {
				bflag1 = true;
			} else if (rotary.equals("mV")) {
				bflag1 = true;
			} else if (rotary.equals("Ohm")) {
				bflag1 = true;
			} else if (rotary.equals("Hz")) {
				bflag1 = true;
			} else if (rotary.equals("Temp")) {
				bflag1 = true;
			} else if (rotary.equals("uA")) {
				bflag1 = true;
			} else if (rotary.equals("mA")) {
				bflag1 = true;
			} else if (rotary.equals("A")) {
				bflag1 = true;
			} else if (rotary.equals("Cap")) {
				bflag1 = false;
			} else if (rotary.equals("IP")) {
				bflag1 = false;
			} else if (rotary.equals("IG")) {
				bflag1 = false;
			}
		} else if (btn.equals("FUN")) {
			bflag1 = false;
			if (rotary.equals("V")) {
				bflag1 = false;
			} else if (rotary.equals("mV")) {
				bflag1 = false;
			} else if (rotary.equals("Ohm")) {
				bflag1 = true;
			} else if (rotary.equals("Hz")) {
				bflag1 = false;
			} else if (rotary.equals("Temp")) {
				bflag1 = true;
			} else if (rotary.equals("uA")) {
				bflag1 = false;
			} else if (rotary.equals("mA")) {
				bflag1 = false;
			} else if (rotary.equals("A")) {
				bflag1 = false;
			} else if (rotary.equals("Cap")) {
				bflag1 = false;
			} else if (rotary.equals("IP")) {
				bflag1 = true;
			} else if (rotary.equals("IG")) {
				bflag1 = true;
			}
		} else if (btn.equals("ACDC")) {
			bflag1 = false;
			if (rotary.equals("V")) {
				bflag1 = true;
			} else if (rotary.equals("mV")) {
				bflag1 = true;
			} else if (rotary.equals("Ohm")) {
				bflag1 = false;
			} else if (rotary.equals("Hz")) {
				bflag1 = false;
			} else if (rotary.equals("Temp")) {
				bflag1 = false;
			} else if (rotary.equals("uA")) {
				bflag1 = true;
			} else if (rotary.equals("mA")) {
				bflag1 = true;
			} else if (rotary.equals("A")) {
				bflag1 = true;
			} else if (rotary.equals("Cap")) {
				bflag1 = false;
			} else if (rotary.equals("IP")) {
				bflag1 = false;
			} else if (rotary.equals("IG")) {
				bflag1 = false;
			}
		} else if (btn.equals("HOLD")) {
			bflag1 = false;
			if (rotary.equals("V")) {
				bflag1 = true;
			} else if (rotary.equals("mV")) {
				bflag1 = true;
			} else if (rotary.equals("Ohm")) {
				bflag1 = true;
			} else if (rotary.equals("Hz")) {
				bflag1 = false;
			} else if (rotary.equals("Temp")) {
				bflag1 = true;
			} else if (rotary.equals("uA")) {
				bflag1 = true;
			} else if (rotary.equals("mA")) {
				bflag1 = true;
			} else if (rotary.equals("A")) {
				bflag1 = true;
			} else if (rotary.equals("Cap")) {
				bflag1 = true;
			} else if (rotary.equals("IP")) {
				bflag1 = false;
			} else if (rotary.equals("IG")) {
				bflag1 = false;
			}
		} else if (btn.equals("REL")) {
			bflag1 = false;
			if (rotary.equals("V")) {
				bflag1 = true;
			} else if (rotary.equals("mV")) {
				bflag1 = true;
			} else if (rotary.equals("Ohm")) {
				bflag1 = true;
			} else if (rotary.equals("Hz")) {
				bflag1 = false;
			} else if (rotary.equals("Temp")) {
				bflag1 = true;
			} else if (rotary.equals("uA")) {
				bflag1 = true;
			} else if (rotary.equals("mA")) {
				bflag1 = true;
			} else if (rotary.equals("A")) {
				bflag1 = true;
			} else if (rotary.equals("Cap")) {
				bflag1 = true;
			} else if (rotary.equals("IP")) {
				bflag1 = false;
			} else if (rotary.equals("IG")) {
				bflag1 = false;
			}
		} else if (btn.equals("NR")) {
			bflag1 = false;
			if (rotary.equals("V")) {
				bflag1 = false;
			} else if (rotary.equals("mV")) {
				bflag1 = false;
			} else if (rotary.equals("Ohm")) {
				bflag1 = false;
			} else if (rotary.equals("Hz")) {
				bflag1 = false;
			} else if (rotary.equals("Temp")) {
				bflag1 = false;
			} else if (rotary.equals("uA")) {
				bflag1 = false;
			} else if (rotary.equals("mA")) {
				bflag1 = false;
			} else if (rotary.equals("A")) {
				bflag1 = false;
			} else if (rotary.equals("Cap")) {
				bflag1 = false;
			} else if (rotary.equals("IP")) {
				bflag1 = true;
			} else if (rotary.equals("IG")) {
				bflag1 = true;
			}
		} else if (btn.equals("CYL")) {
			bflag1 = false;
			if (rotary.equals("V")) {
				bflag1 = false;
			} else if (rotary.equals("mV")) {
				bflag1 = false;
			} else if (rotary.equals("Ohm")) {
				bflag1 = false;
			} else if (rotary.equals("Hz")) {
				bflag1 = false;
			} else if (rotary.equals("Temp")) {
				bflag1 = false;
			} else if (rotary.equals("uA")) {
				bflag1 = false;
			} else if (rotary.equals("mA")) {
				bflag1 = false;
			} else if (rotary.equals("A")) {
				bflag1 = false;
			} else if (rotary.equals("Cap")) {
				bflag1 = false;
			} else if (rotary.equals("IP")) {
				bflag1 = true;
			} else if (rotary.equals("IG")) {
				bflag1 = true;
			}
		} else if (btn.equals("LEVEL")) {
			bflag1 = false;
			if (rotary.equals("V")) {
				bflag1 = false;
			} else if (rotary.equals("mV")) {
				bflag1 = false;
			} else if (rotary.equals("Ohm")) {
				bflag1 = false;
			} else if (rotary.equals("Hz")) {
				bflag1 = false;
			} else if (rotary.equals("Temp")) {
				bflag1 = false;
			} else if (rotary.equals("uA")) {
				bflag1 = false;
			} else if (rotary.equals("mA")) {
				bflag1 = false;
			} else if (rotary.equals("A")) {
				bflag1 = false;
			} else if (rotary.equals("Cap")) {
				bflag1 = false;
			} else if (rotary.equals("IP")) {
				bflag1 = true;
			} else if (rotary.equals("IG")) {
				bflag1 = true;
			}
		} else if (btn.equals("STR")) {
			bflag1 = false;
			if (rotary.equals("V")) {
				bflag1 = false;
			} else if (rotary.equals("mV")) {
				bflag1 = false;
			} else if (rotary.equals("Ohm")) {
				bflag1 = false;
			} else if (rotary.equals("Hz")) {
				bflag1 = false;
			} else if (rotary.equals("Temp")) {
				bflag1 = false;
			} else if (rotary.equals("uA")) {
				bflag1 = false;
			} else if (rotary.equals("mA")) {
				bflag1 = false;
			} else if (rotary.equals("A")) {
				bflag1 = false;
			} else if (rotary.equals("Cap")) {
				bflag1 = false;
			} else if (rotary.equals("IP")) {
				bflag1 = true;
			} else if (rotary.equals("IG")) {
				bflag1 = true;
			}
		} else if (btn.equals("TRIG")) {
			bflag1 = false;
			if (rotary.equals("V")) {
				bflag1 = false;
			} else if (rotary.equals("mV")) {
				bflag1 = false;
			} else if (rotary.equals("Ohm")) {
				bflag1 = false;
			} else if (rotary.equals("Hz")) {
				bflag1 = false;
			} else if (rotary.equals("Temp")) {
				bflag1 = false;
			} else if (rotary.equals("uA")) {
				bflag1 = false;
			} else if (rotary.equals("mA")) {
				bflag1 = false;
			} else if (rotary.equals("A")) {
				bflag1 = false;
			} else if (rotary.equals("Cap")) {
				bflag1 = false;
			} else if (rotary.equals("IP")) {
				bflag1 = true;
			} else if (rotary.equals("IG")) {
				bflag1 = true;
			}
		} else if (btn.equals("LPF")) {
			bflag1 = false;
			if (rotary.equals("V")) {
				bflag1 = true;
			} else if (rotary.equals("mV")) {
				bflag1 = false;
			} else if (rotary.equals("Ohm")) {
				bflag1 = false;
			} else if (rotary.equals("Hz")) {
				bflag1 = false;
			} else if (rotary.equals("Temp")) {
				bflag1 = false;
			} else if (rotary.equals("uA")) {
				bflag1 = false;
			} else if (rotary.equals("mA")) {
				bflag1 = false;
			} else if (rotary.equals("A")) {
				bflag1 = false;
			} else if (rotary.equals("Cap")) {
				bflag1 = false;
			} else if (rotary.equals("IP")) {
				bflag1 = false;
			} else if (rotary.equals("IG")) {
				bflag1 = false;
			}
		}

		return bflag1;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.e(TAG, "onActivityCreated()");
		if (savedInstanceState != null) {
			Iterator<?> it = savedInstanceState.keySet().iterator();
			while (it.hasNext()) {
				Log.v(TAG, "savedInstanceState key : " + it.next());
			}
		}
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onStart() {
		super.onStart();
		// Registers again what onStop removed when the screen comes back.
		initFragment();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
		// Cleared so that the "ef" test in the HMTimer task starts fresh after a pause.
		header_status = "";
		backkey_status = 1;
		// The record button is rebuilt with each view, so a recording that is still running
		// restarts its animation here.
		if (BLEService.recordon) {
			startRecordAnimation();

		}
		// While connected, the connected icon is shown, the display is
		// rebuilt from static state, and the whole handshake is sent again on every resume.
		if (BLEService.mConnectionState == BLEService.STATE_CONNECTED) {
			mBtn_Connect.setBackgroundResource(R.drawable.img_bt_conn);
			initUI_screen();
			getFirstInfo();

		}

		super.onResume();

	}

	@Override
	public void onPause() {
		Log.i(TAG, "onPause()");
		// stopHMTimer sends "set data off" three times with 100 ms sleeps, so while connected
		// pausing blocks for about 300 ms.
		stopHMTimer();
		super.onPause();
	}

	@Override
	public void onStop() {
		try {
			// receiver 해제
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBLEReceiver);
		} catch (Exception e) {
			// Any exception from unregistering is only logged. onDestroyView and onDestroy repeat
			// the same call.
			Log.e(TAG, e.toString());
		}
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		Log.e(TAG, "onDestroyView()");

		// Before the view goes away, makeProtocol is called with set, apo, on, and the main thread
		// waits 500 ms. onDestroy does the same again, so a full teardown waits about a second.
		Frame.mBLEService.makeProtocol("set", "apo", "on", "", "", "");
		try {
			Thread.sleep(500);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}

		try {
			// receiver 해제
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBLEReceiver);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestory()");

		// Same call and wait as in onDestroyView, made again when the fragment itself is
		// destroyed.
		Frame.mBLEService.makeProtocol("set", "apo", "on", "", "", "");
		try {
			Thread.sleep(500);
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
		try {
			// receiver 해제
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBLEReceiver);
		} catch (Exception e) {
			Log.e(TAG, e.toString());
		}
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		Log.e(TAG, "onDetach()");
		super.onDetach();
	}

	@Override
	public void onClick(View v) {
		// The unit label, as last written by rupdateUI, decides what several buttons mean. With
		// "RPM", the range, REC, REL and peak buttons open the stroke, trigger, level and
		// noise-reduction dialogs instead of their usual ones.
		String unit = mTxt_vol_unit.getText().toString();

		switch (v.getId()) {

		case R.id.btn_ac:
			// Each device button first refuses while disconnected. Here return
			// and break both end the handler.
			if (BLEService.mConnectionState == BLEService.STATE_DISCONNECTED) {
				// Only STATE_DISCONNECTED is refused; any other connection state passes this
				// check.
				Toast.makeText(getActivity(), R.string.pconnect, Toast.LENGTH_SHORT).show();
				break;
			}
			// In IG mode, the AC button opens the cylinder dialog instead of AC/DC, gated by the
			// CYL row of btnsetting.
			if (rotary.equals("IG")) {
				btnfunc = btnsetting("CYL");
				if (btnfunc) {
					startActivity(new Intent(getActivity(), Cyl_Dialog.class));
				} else {
					Toast.makeText(getActivity(), R.string.nosupport, Toast.LENGTH_SHORT).show();
					return;
				}
				break;
			}

			if (unit.equals("RPM") == false) {
				btnfunc = btnsetting("ACDC");
				if (btnfunc) {
					startActivity(new Intent(getActivity(), Ac_Dialog.class));
				} else {
					Toast.makeText(getActivity(), R.string.nosupport, Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				// An RPM reading refuses AC/DC with its own message rather than the generic "not
				// supported" one.
				Toast.makeText(getActivity(), R.string.fkeyacdc, Toast.LENGTH_SHORT).show();
			}
			break;

		case R.id.btn_rng:
			if (BLEService.mConnectionState == BLEService.STATE_DISCONNECTED) {
				Toast.makeText(getActivity(), R.string.pconnect, Toast.LENGTH_SHORT).show();
				break;
			}
			if (unit.equals("RPM")) {

				btnfunc = btnsetting("STR");
				if (btnfunc) {
					startActivity(new Intent(getActivity(), Str_Dialog.class));
				} else {
					Toast.makeText(getActivity(), R.string.nosupport, Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				btnfunc = btnsetting("RNG");
				if (btnfunc) {
					// The range dialog depends on the displayed unit: "Ω" opens Rng_Dialog_1;
					// "KΩ", "uF" or "KHz" open Rng_Dialog_3; "V" opens Rng_Dialog; anything else,
					// such as "mV" or "mA", opens Rng_Dialog_2.
					if (unit.equals("Ω")) {
						startActivity(new Intent(getActivity(), Rng_Dialog_1.class));
					}

					else if (unit.equals("KΩ") || unit.equals("uF") || unit.equals("KHz")) {
						startActivity(new Intent(getActivity(), Rng_Dialog_3.class));
					} else if (unit.equals("V")) {
						startActivity(new Intent(getActivity(), Rng_Dialog.class));
					} else {
						startActivity(new Intent(getActivity(), Rng_Dialog_2.class));
					}
				} else {
					Toast.makeText(getActivity(), R.string.nosupport, Toast.LENGTH_SHORT).show();
					return;
				}
			}
			break;

		case R.id.btn_rec:
			if (BLEService.mConnectionState == BLEService.STATE_DISCONNECTED) {
				Toast.makeText(getActivity(), R.string.pconnect, Toast.LENGTH_SHORT).show();
				break;
			}
			if (unit.equals("RPM")) {
				btnfunc = btnsetting("TRIG");
				if (btnfunc) {
					startActivity(new Intent(getActivity(), Trig_Dialog.class));
				} else {
					Toast.makeText(getActivity(), R.string.nosupport, Toast.LENGTH_SHORT).show();
					return;
				}
			} else {

				btnfunc = btnsetting("REC");
				if (btnfunc) {
					startActivity(new Intent(getActivity(), Rec_Dialog.class));
				} else {
					Toast.makeText(getActivity(), R.string.nosupport, Toast.LENGTH_SHORT).show();
					return;
				}
			}

			break;

		case R.id.btn_rel:
			if (BLEService.mConnectionState == BLEService.STATE_DISCONNECTED) {
				Toast.makeText(getActivity(), R.string.pconnect, Toast.LENGTH_SHORT).show();
				break;
			}
			if (unit.equals("RPM")) {
				btnfunc = btnsetting("LEVEL");
				if (btnfunc) {
					startActivity(new Intent(getActivity(), Level_Dialog.class));
				} else {
					Toast.makeText(getActivity(), R.string.nosupport, Toast.LENGTH_SHORT).show();
					return;
				}
			} else {
				btnfunc = btnsetting("REL");
				if (btnfunc) {
					startActivity(new Intent(getActivity(), Rel_Dialog.class));
				} else {
					Toast.makeText(getActivity(), R.string.nosupport, Toast.LENGTH_SHORT).show();
					return;
				}
			}

			break;

		case R.id.btn_cyl:
			if (BLEService.mConnectionState == BLEService.STATE_DISCONNECTED) {
				Toast.makeText(getActivity(), R.string.pconnect, Toast.LENGTH_SHORT).show();
				break;
			}
			btnfunc = btnsetting("CYL");
			if (btnfunc) {
				startActivity(new Intent(getActivity(), Cyl_Dialog.class));
			} else {
				Toast.makeText(getActivity(), R.string.nosupport, Toast.LENGTH_SHORT).show();
				return;
			}

			break;

		case R.id.btn_func:
			if (BLEService.mConnectionState == BLEService.STATE_DISCONNECTED) {
				Toast.makeText(getActivity(), R.string.pconnect, Toast.LENGTH_SHORT).show();
				break;
			}
			btnfunc = btnsetting("FUN");
			if (btnfunc) {
				// IG opens Funcig_Dialog, the Ohm, beep and diode spellings open Func_Dialog, and
				// Temp opens Functemp_Dialog. IP passes btnsetting but matches none of these, so
				// it gets the fkeytemp message.
				if (rotary.equals("IG")) {
					startActivity(new Intent(getActivity(), Funcig_Dialog.class));
				} else if (rotary.toUpperCase().equals("OHM") || rotary.toUpperCase().equals("BEEP")
						|| rotary.toUpperCase().equals("DIODE")) {
					startActivity(new Intent(getActivity(), Func_Dialog.class));
				} else if (rotary.toUpperCase().equals("TEMP")) {
					startActivity(new Intent(getActivity(), Functemp_Dialog.class));
				} else {
					Toast.makeText(getActivity(), R.string.fkeytemp, Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), R.string.nosupport, Toast.LENGTH_SHORT).show();
				return;
			}

			break;

		case R.id.btn_hold:
			if (BLEService.mConnectionState == BLEService.STATE_DISCONNECTED) {
				Toast.makeText(getActivity(), R.string.pconnect, Toast.LENGTH_SHORT).show();
				break;
			}
			// Opens Peak_Dialog without consulting btnsetting.
			startActivity(new Intent(getActivity(), Peak_Dialog.class));

			break;

		case R.id.btn_peak:
			if (BLEService.mConnectionState == BLEService.STATE_DISCONNECTED) {
				Toast.makeText(getActivity(), R.string.pconnect, Toast.LENGTH_SHORT).show();
				break;
			}

			// Only an "RPM" or "V" label can lead to a dialog. Every other unit, or a failed
			// lookup, ends in the "not supported" message.
			btnfunc = false;
			if (unit.equals("RPM")) {
				btnfunc = btnsetting("NR");
				if (btnfunc) {
					startActivity(new Intent(getActivity(), Nr_Dialog.class));
				} else {
					Toast.makeText(getActivity(), R.string.nosupport, Toast.LENGTH_SHORT).show();
					return;
				}

			} else if (unit.equals("V")) {
				btnfunc = btnsetting("LPF");
				if (btnfunc) {
					startActivity(new Intent(getActivity(), Lpf_Dialog.class));
				}
			}

			if (!btnfunc) {
				Toast.makeText(getActivity(), R.string.nosupport, Toast.LENGTH_SHORT).show();
				return;
			}
			break;

		case R.id.btn_value:
			if (BLEService.mConnectionState == BLEService.STATE_DISCONNECTED) {
				Toast.makeText(getActivity(), R.string.pconnect, Toast.LENGTH_SHORT).show();
				break;
			}
			// The duct fields and the display unit are passed to Value_Dialog as extras.
			Intent intent = new Intent(getActivity(), Value_Dialog.class);
			intent.putExtra("DUCTINFO_SH", ductinfo_sh);
			intent.putExtra("DUCTINFO_SW", ductinfo_sw);
			intent.putExtra("DUCTINFO_C", ductinfo_c);
			intent.putExtra("DUCTINFO_F", ductinfo_f);
			intent.putExtra("DUCTINFO_SHAPE", ductinfo_shape);
			intent.putExtra("DISUNIT2", disUnit);
			startActivity(intent);

			break;

		case R.id.btn_sensor:
			if (BLEService.mConnectionState == BLEService.STATE_DISCONNECTED) {
				Toast.makeText(getActivity(), R.string.pconnect, Toast.LENGTH_SHORT).show();
				break;
			}
			startActivity(new Intent(getActivity(), Sensor_Dialog.class));

			break;

		case R.id.btn_logging:
			// The log list opens without a connection check.
			Frame.showFragment(Frame.F_LOGLIST, 0);
			break;

		case R.id.btn_record:
			if (BLEService.mConnectionState == BLEService.STATE_DISCONNECTED) {
				Toast.makeText(getActivity(), R.string.pconnect, Toast.LENGTH_SHORT).show();
				break;
			}
			// Both starting and stopping a recording disable these eight buttons.
			mBtn_Graph.setEnabled(false);
			mBtn_rng.setEnabled(false);
			mBtn_rec.setEnabled(false);
			mBtn_rel.setEnabled(false);
			mBtn_ac.setEnabled(false);
			mBtn_peak.setEnabled(false);
			mBtn_hold.setEnabled(false);
			mBtn_func.setEnabled(false);

			if (BLEService.recordon == false) {
				// recordon is set before insertLog allocates the new logid. Both happen on the
				// main thread, where readings are also handled, so no reading can be logged in
				// between under the old id.
				BLEService.recordon = true;
				startRecord();
				startRecordAnimation();
				callFragment_rec(FRAGMENT_rec5);		
				 
			} else if (BLEService.recordon) {
				// Stopping goes through the service's stopRecord; this branch does not clear
				// recordon itself.
				rec_start = "stop";
				Frame.mBLEService.stopRecord();
				callFragment_rec(FRAGMENT_rec6);
			}

			break;

		case R.id.btn_graph:
			// Passes the current toggle value, so the next press does the opposite.
			callFragment(FRAGMENT1);
			break;

		default:
			break;
		}
	}

	/**
	 * Resets the display to idle defaults. It runs from onCreateView and again when the GATT
	 * connection drops.
	 */
	private void initUI() {
		mTxt_DeviceName.setText("");

		mTxt_Temperature2.setText("00.00");
		mTxt_Temperature2.setTextColor(Color.parseColor("#747474"));

		mTxt_Vol2.setText("0.0000");
		mTxt_Vol2.setTextColor(Color.parseColor("#ffffff"));

		mTxt_Vel2.setText("0.0000");
		mTxt_Vel2.setTextColor(Color.parseColor("#747474"));

		mTxt_vol_unit.setText("V");
		mTxt_vol_unit.setTextColor(Color.parseColor("#747474"));

		mTxt_Value_Min.setTextColor(Color.parseColor("#747474"));
		mTxt_Sensor_Int.setTextColor(Color.parseColor("#747474"));
		mTxt_Sensor_Diff.setTextColor(Color.parseColor("#747474"));
		mTxt_Unit_C.setTextColor(Color.parseColor("#747474"));
		mTxt_Unit_F.setTextColor(Color.parseColor("#747474"));
		mTxt_Unit_DH.setTextColor(Color.parseColor("#747474"));

		mTxt_rel.setVisibility(View.INVISIBLE);
		mTxt_lpf.setVisibility(View.INVISIBLE);
		mTxt_Value_Min.setVisibility(View.INVISIBLE);
		mTxt_hold.setVisibility(View.INVISIBLE);
		mImg_diff.setVisibility(View.INVISIBLE);
		mImg_beep.setVisibility(View.INVISIBLE);
		mImg_diode.setVisibility(View.INVISIBLE);
		mImg_2str.setVisibility(View.INVISIBLE);
		mImg_4str.setVisibility(View.INVISIBLE);
		mTxt_1ms.setVisibility(View.INVISIBLE);

		mTxt_Value_Min.setTextColor(Color.parseColor("#0054FF"));
		mTxt_rel.setTextColor(Color.parseColor("#0054FF"));
		mTxt_lpf.setTextColor(Color.parseColor("#0054FF"));
		mTxt_hold.setTextColor(Color.parseColor("#0054FF"));

		// Looks up the package info but keeps no result. A missing package is ignored.
		getVersion();
	}

	/**
	 * Rebuilds indicators from the static ui_ fields after a resume. Sections run in order, and
	 * later ones win on shared views: REC after PEAK for the min/max tag, POPUP_RETRUN after the
	 * AUTO test for the range label, NR after LPF for the filter tag, and the function section
	 * last of all.
	 */
	private void initUI_screen() {

		mTxt_vol_unit.setVisibility(View.VISIBLE);

		// An empty ui_hold matches neither test and leaves the hold tag as it is; the same holds
		// for the other sections below.
		if (ui_hold.equals("on")) {

			mTxt_hold.setVisibility(View.VISIBLE);
		}

		else if (ui_hold.equals("off")) {

			mTxt_hold.setVisibility(View.INVISIBLE);
		}

		// PEAK
		if (ui_peak.equals("max")) {
			mTxt_Value_Min.setText("MAX");
			mTxt_Value_Min.setVisibility(View.VISIBLE);
			mTxt_1ms.setVisibility(View.VISIBLE);
			mTxt_1ms.setText("1mS");
		}

		else if (ui_peak.equals("min")) {
			mTxt_Value_Min.setText("MIN");
			mTxt_Value_Min.setVisibility(View.VISIBLE);
			mTxt_1ms.setVisibility(View.VISIBLE);
		}

		else if (ui_peak.equals("off")) {
			mTxt_Value_Min.setVisibility(View.INVISIBLE);

			mTxt_1ms.setVisibility(View.INVISIBLE);
		}

		// REC
		if (ui_rec.equals("max")) {

			mTxt_Value_Min.setText("MAX");
			mTxt_Value_Min.setVisibility(View.VISIBLE);
		}

		else if (ui_rec.equals("min")) {
			mTxt_Value_Min.setText("MIN");
			mTxt_Value_Min.setVisibility(View.VISIBLE);

		}

		else if (ui_rec.equals("avg")) {
			mTxt_Value_Min.setText("AVG");
			mTxt_Value_Min.setVisibility(View.VISIBLE);
		}

		else if (ui_rec.equals("on")) {
			mTxt_Value_Min.setText("MAX MIN");
			mTxt_Value_Min.setVisibility(View.VISIBLE);
		}

		else if (ui_rec.equals("off")) {

			mTxt_Value_Min.setVisibility(View.INVISIBLE);
		}

		// RNG

		if (ui_rng.equals("AUTO")) {
			// AUTO keeps ui_rng. Anything else, including a manual range, clears both ui_rng and
			// ui_newrng to "".
			ui_rng = "AUTO";
			ui_newrng = "AUTO";
			mTxt_rng.setVisibility(View.VISIBLE);
		} else if (ui_rng.equals("AUTO") == false) {
			ui_rng = "";
			ui_newrng = "";
			mTxt_rng.setVisibility(View.INVISIBLE);
		}

		if (POPUP_RETRUN == 1 || POPUP_RETRUN == 0) {

			mTxt_rng.setVisibility(View.VISIBLE);
		} else {
			mTxt_rng.setVisibility(View.INVISIBLE);
		}

		// STR
		if (ui_str.toUpperCase().equals("2STR")) {
			// The upper-case form is stored back, while rupdateUI writes the lower-case
			// "2str"/"4str".
			ui_str = "2STR";
			mImg_4str.setVisibility(View.INVISIBLE);
			mImg_2str.setVisibility(View.VISIBLE);
		}

		else if (ui_str.toUpperCase().equals("4STR")) {
			ui_str = "4STR";
			mImg_4str.setVisibility(View.VISIBLE);
			mImg_2str.setVisibility(View.INVISIBLE);

		}

		// trig

		if (ui_trig.equals("up")) {
			mImg_trigplus.setVisibility(View.VISIBLE);
			mImg_trigminus.setVisibility(View.INVISIBLE);

		}

		else if (ui_trig.equals("down")) {
			mImg_trigplus.setVisibility(View.INVISIBLE);
			mImg_trigminus.setVisibility(View.VISIBLE);

		}

		// REL
		if (ui_rel.equals("on")) {
			mTxt_rel.setVisibility(View.VISIBLE);

		}

		else if (ui_rel.equals("off")) {

			mTxt_rel.setVisibility(View.INVISIBLE);

		}

		// TRIG LEVEL
		if (ui_level.equals("0")) {

			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel0);
		}

		else if (ui_level.equals("1")) {
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel1);

		}

		else if (ui_level.equals("2")) {

			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel2);
		}

		else if (ui_level.equals("3")) {

			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel3);
		}

		else if (ui_level.equals("4")) {

			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel4);
		}

		else if (ui_level.equals("5")) {

			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel5);
		}

		else if (ui_level.equals("6")) {

			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel6);
		}

		else if (ui_level.equals("7")) {

			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel7);
		} else {
			// An unknown or empty ui_level falls back to the level-0 trigger image.
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel0);
		}

		// ACDC

		if (ui_ac.equals("on")) {

			mTxt_vel_acdc.setText("AC");

			ui_ac = "on";
		}

		else if (ui_ac.equals("off")) {

			mTxt_vel_acdc.setText("DC");

			ui_ac = "off";
		}

		// cyl

		if (ui_cyl.equals("1CYL")) {
			// Only the twelve known cylinder values reach the label. Anything else, including the
			// initial "", blanks it.
			mTxt_cyl.setText(ui_cyl);
		} else if (ui_cyl.equals("2CYL")) {
			mTxt_cyl.setText(ui_cyl);
		} else if (ui_cyl.equals("3CYL")) {
			mTxt_cyl.setText(ui_cyl);
		} else if (ui_cyl.equals("4CYL")) {
			mTxt_cyl.setText(ui_cyl);
		} else if (ui_cyl.equals("5CYL")) {
			mTxt_cyl.setText(ui_cyl);
		} else if (ui_cyl.equals("6CYL")) {
			mTxt_cyl.setText(ui_cyl);
		} else if (ui_cyl.equals("7CYL")) {
			mTxt_cyl.setText(ui_cyl);
		} else if (ui_cyl.equals("8CYL")) {
			mTxt_cyl.setText(ui_cyl);
		} else if (ui_cyl.equals("9CYL")) {
			mTxt_cyl.setText(ui_cyl);
		} else if (ui_cyl.equals("10CYL")) {
			mTxt_cyl.setText(ui_cyl);
		} else if (ui_cyl.equals("11CYL")) {
			mTxt_cyl.setText(ui_cyl);
		} else if (ui_cyl.equals("12CYL")) {
			mTxt_cyl.setText(ui_cyl);
		} else {
			mTxt_cyl.setText("");
		}

		// LPF
		if (ui_lpf.equals("on")) {
			// The tag text is set to LPF before it is shown, because NR uses the same label.
			mTxt_lpf.setText("LPF");
			mTxt_lpf.setVisibility(View.VISIBLE);
		} else if (ui_lpf.equals("off")) {
			mTxt_lpf.setVisibility(View.INVISIBLE);
		}

		// NR

		if (ui_nr.equals("on")) {
			mTxt_lpf.setText("LPF");
			mTxt_lpf.setVisibility(View.VISIBLE);
		} else if (ui_nr.equals("off")) {
			mTxt_lpf.setVisibility(View.INVISIBLE);
		}

		// FUNC

		if (ui_fun.equals("ohm")) {
			mImg_beep.setVisibility(View.INVISIBLE);
			mImg_diode.setVisibility(View.INVISIBLE);
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mTxt_rng.setVisibility(View.VISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel0);
			mImg_trig.setVisibility(View.INVISIBLE);
			mImg_4str.setVisibility(View.INVISIBLE);
			mTxt_cyl.setVisibility(View.INVISIBLE);
			mImg_rotary_off.setBackgroundResource(R.drawable.img_rotary_ohm);
		}

		else if (ui_fun.equals("beep")) {
			mImg_beep.setVisibility(View.VISIBLE);
			mImg_diode.setVisibility(View.INVISIBLE);
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mTxt_rng.setVisibility(View.INVISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel0);
			mImg_trig.setVisibility(View.INVISIBLE);
			mImg_4str.setVisibility(View.INVISIBLE);
			mTxt_cyl.setVisibility(View.INVISIBLE);
		}

		else if (ui_fun.equals("diode")) {

			mImg_diode.setVisibility(View.VISIBLE);
			mImg_beep.setVisibility(View.INVISIBLE);
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mTxt_rng.setVisibility(View.INVISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel0);
			mImg_trig.setVisibility(View.INVISIBLE);
			mImg_4str.setVisibility(View.INVISIBLE);
			mTxt_cyl.setVisibility(View.INVISIBLE);
			mImg_rotary_off.setBackgroundResource(R.drawable.img_rotary_diode);

		}

		else if (ui_fun.equals("ig")) {

			mImg_diode.setVisibility(View.INVISIBLE);
			mImg_beep.setVisibility(View.INVISIBLE);
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mTxt_rng.setVisibility(View.INVISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel4);
			mImg_trig.setVisibility(View.VISIBLE);
			mImg_4str.setVisibility(View.VISIBLE);
			mTxt_cyl.setVisibility(View.VISIBLE);
			mTxt_cyl.setText("4CYL");
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mImg_rotary_off.setBackgroundResource(R.drawable.img_rotary_ig);
			mImg_diff.setVisibility(View.INVISIBLE);
		}

		else if (ui_fun.equals("pluse")) {

			mImg_diode.setVisibility(View.INVISIBLE);
			mImg_beep.setVisibility(View.INVISIBLE);
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mTxt_rng.setVisibility(View.INVISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel4);
			mImg_trig.setVisibility(View.VISIBLE);
			mImg_4str.setVisibility(View.VISIBLE);
			mTxt_cyl.setVisibility(View.VISIBLE);
			mTxt_cyl.setText("4CYL");
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mImg_diff.setVisibility(View.INVISIBLE);
		}

		else if (ui_fun.equals("duty")) {

			mImg_diode.setVisibility(View.INVISIBLE);
			mImg_beep.setVisibility(View.INVISIBLE);
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mTxt_rng.setVisibility(View.INVISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel4);
			mImg_trig.setVisibility(View.INVISIBLE);
			mImg_4str.setVisibility(View.VISIBLE);
			mTxt_cyl.setVisibility(View.VISIBLE);
			mTxt_cyl.setText("4CYL");
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mImg_diff.setVisibility(View.INVISIBLE);

		} else if (ui_fun.equals("dwell")) {

			mImg_diode.setVisibility(View.INVISIBLE);
			mImg_beep.setVisibility(View.INVISIBLE);
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mTxt_rng.setVisibility(View.INVISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel4);
			mImg_trig.setVisibility(View.VISIBLE);
			mImg_4str.setVisibility(View.VISIBLE);
			mTxt_cyl.setVisibility(View.VISIBLE);
			mTxt_cyl.setText("4CYL");
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mImg_diff.setVisibility(View.VISIBLE);
			mTxt_vol_unit.setVisibility(View.INVISIBLE);

		} else if (ui_fun.equals("hz")) {

			mImg_diode.setVisibility(View.INVISIBLE);
			mImg_beep.setVisibility(View.INVISIBLE);
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mTxt_rng.setVisibility(View.INVISIBLE);
			mImg_triglevel0.setBackgroundResource(R.drawable.img_triglevel4);
			mImg_trig.setVisibility(View.VISIBLE);
			mImg_4str.setVisibility(View.VISIBLE);
			mTxt_cyl.setVisibility(View.VISIBLE);
			mTxt_cyl.setText("4CYL");
			mTxt_vel_acdc.setVisibility(View.INVISIBLE);
			mImg_diff.setVisibility(View.INVISIBLE);

		}

	}

	private void updateUI(String data) {
		// Slices a fixed-width status string: characters 4 to 7 are four one-letter kinds, and
		// characters 8 to 12 and 13 to 17 are two five-character temperature fields. The string
		// must hold at least 18 characters, or substring throws.
		c_kind = data.substring(4, 5);
		t_kind = data.substring(5, 6);
		i_kind = data.substring(6, 7);
		d_kind = data.substring(7, 8);

		updateUI_Unit(c_kind);
		updateUI_Value(t_kind);
		updateUI_Sensor(i_kind);
		updateUI_DH(d_kind);

		String i_temp = data.substring(8, 13);
		String e_temp = data.substring(13, 18);

		// The results of Convert.checkException for the two temperature fields are kept in ie_kind
		// and ee_kind.
		ie_kind = Convert.checkException(i_temp);
		ee_kind = Convert.checkException(e_temp);

		updateUI_Temp(i_temp, e_temp, i_kind, c_kind);
	}

	private void updateUI_Unit(String k) {
		// Shows exactly one of the °C and °F labels and colors the active one; other values change
		// nothing.
		if (k.equals("DEGC")) {
			mTxt_Unit_C.setTextColor(Color.parseColor("#ffff00"));
			mTxt_Unit_F.setTextColor(Color.parseColor("#747474"));

			mTxt_Unit_C.setVisibility(View.VISIBLE);
			mTxt_Unit_F.setVisibility(View.INVISIBLE);
		} else if (k.equals("DEGF")) {

			mTxt_Unit_C.setVisibility(View.INVISIBLE);
			mTxt_Unit_F.setVisibility(View.VISIBLE);

			mTxt_Unit_C.setTextColor(Color.parseColor("#747474"));
			mTxt_Unit_F.setTextColor(Color.parseColor("#ffff00"));
		}
	}

	private void updateUI_Value(String k) {
		// Only "N" gives the min/max tag the #ffff00 color. "T", "M" and "A" set #747474, and
		// other values leave it unchanged.
		if (k.equals("T")) {
			mTxt_Value_Min.setTextColor(Color.parseColor("#747474"));
		} else if (k.equals("M")) {
			mTxt_Value_Min.setTextColor(Color.parseColor("#747474"));
		} else if (k.equals("N")) {
			mTxt_Value_Min.setTextColor(Color.parseColor("#ffff00"));
		} else if (k.equals("A")) {
			mTxt_Value_Min.setTextColor(Color.parseColor("#747474"));
		}
	}

	private void updateUI_Sensor(String k) {
		// "I" colors the internal-sensor label, "D" colors the differential one, and "E" sets both
		// to #747474.
		if (k.equals("I")) {
			mTxt_Sensor_Int.setTextColor(Color.parseColor("#ffff00"));
			mTxt_Sensor_Diff.setTextColor(Color.parseColor("#747474"));
		} else if (k.equals("E")) {
			mTxt_Sensor_Int.setTextColor(Color.parseColor("#747474"));
			mTxt_Sensor_Diff.setTextColor(Color.parseColor("#747474"));
		} else if (k.equals("D")) {
			mTxt_Sensor_Int.setTextColor(Color.parseColor("#747474"));
			mTxt_Sensor_Diff.setTextColor(Color.parseColor("#ffff00"));
		}
	}

	private void updateUI_DH(String k) {
		// "H" colors the DH unit label #ffff00, and "D" sets it to #747474.
		if (k.equals("D")) {
			mTxt_Unit_DH.setTextColor(Color.parseColor("#747474"));
		} else if (k.equals("H")) {
			mTxt_Unit_DH.setTextColor(Color.parseColor("#ffff00"));
		}
	}

	private void updateUI_Temp(String i_temp, String e_temp, String i_kind, String k) {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The scan result carries "devicename" and "deviceaddress", but only the address is used,
		// to connect.
		if (requestCode == REQUEST_SCAN_RESULT) {
			if (resultCode == Activity.RESULT_OK) {
				// 성공적으로 장치를 선택한 경우 다음 처리를 하면 됨
				String devicename = data.getStringExtra("devicename");
				String deviceaddress = data.getStringExtra("deviceaddress");
				Log.e(TAG, "onActivityResult called() : requestCode=" + requestCode + ", resultCode=" + resultCode
						+ ", devicename=" + devicename + ", deviceaddress=" + deviceaddress);
				Frame.mBLEService.connect(deviceaddress);
			}
		}

		else if (requestCode == LOG_RECORD_RESULT) {
			if (resultCode == Activity.RESULT_OK) {
				// A recording from the log dialog starts only while connected. Missing extras
				// default logid and loginterval to 0.
				if (BLEService.mConnectionState == BLEService.STATE_CONNECTED) {
					logid = data.getIntExtra("logid", 0);
					loginterval = data.getIntExtra("loginterval", 0);
					BLEService.recordon = true;
				}
			}

		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Log

	public void writeLog(String str) {
		// Prefixes each line with the time in the locale's default format. Scrolling to one past
		// the last index brings the new row into view.
		String nowTime = DateFormat.getTimeInstance().format(new Date());
		listAdapter.add("[" + nowTime + "] " + str);
		mLv_Log.smoothScrollToPosition(listAdapter.getCount() + 1);
	}

	// /////////////////////////////////////////////////////////////////////////
	// REC

	private void startRecordAnimation() {
		// Setting the background first lets getBackground return the animation drawable. The cast
		// requires R.drawable.ani_record to be an animation list.
		mBtn_Record.setText("");
		mBtn_Record.setBackgroundResource(R.drawable.ani_record);
		mAni_Record = (AnimationDrawable) mBtn_Record.getBackground();
		mAni_Record.start();
	}

	/**
	 * Static so other classes can stop it. Nothing happens before startRecordAnimation has run or
	 * once recordon is false.
	 */
	public static void stopRecordAnimation() {
		if (BLEService.recordon && mAni_Record != null) {
			mAni_Record.stop();
			mBtn_Record.setBackgroundResource(R.drawable.btn_record);
			mBtn_Record.setText("");
		}
	}

	public static void startHMTimer() {
		// Starts a fresh Timer whose task runs at once and then every HRTIMER_REFRESH_INTERVAL ms.
		// In IP or IG mode, it first sleeps twice for 500 ms and then sends "get data". A tick
		// that finds the previous reply received, with header_status not "ef", starts a new wait.
		// Otherwise getdata_step grows, and on the sixth waiting tick (6 > 5) getdata_recived is
		// forced true, so the next tick starts over.
		HMTimer = new Timer();
		Log.e(TAG, "HMTimer Started");
		HMTimer_Task = new TimerTask() {
			@Override
			public void run() {

				// These sleeps run on the Timer's own thread, so they delay only later ticks, not
				// the UI.
				if (rotary.equals("IP") || rotary.equals("IG")) {

					cmd1 = "get";
					cmd2 = "button";
					cmd3 = "level";

					try {
						Thread.sleep(500);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}

					cmd1 = "get";
					cmd2 = "button";
					cmd3 = "cyl";
					try {
						Thread.sleep(500);
					} catch (InterruptedException e2) {
						e2.printStackTrace();
					}

				}

				cmd1 = "get";
				cmd2 = "data";
				cmd3 = "";
				
				 Frame.mBLEService.sendData("get data");
				 Log.e(TAG, "get data");
				if (header_status.equals("ef") == false && getdata_recived == true) {
					getdata_step = 0;
					getdata_recived = false;

				} else {
					getdata_step = getdata_step + 1;
					// Example: a wait begins with the step at 0, five silent ticks raise it to 5,
					// and the sixth raises it to 6, which exceeds getdata_step_wait.
					if (getdata_step > getdata_step_wait) {
						getdata_recived = true;
					}
				}

			}
		};

		HMTimer.schedule(HMTimer_Task, 0, HRTIMER_REFRESH_INTERVAL);
	}

	public static void stopHMTimer() {

		Log.e(TAG, "HMTimer Stopped");
		// Moving firstinfo_step to 6 makes rupdateUI answer a later "Unknown command" by resending
		// "set data off".
		firstinfo_step=6;

		// Sent three times, 100 ms apart, only while connected. The sleeps block the caller,
		// which from onPause is the main thread.
		if (BLEService.mConnectionState == BLEService.STATE_CONNECTED) {
			Frame.mBLEService.sendData("set data off");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			Frame.mBLEService.sendData("set data off");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			Frame.mBLEService.sendData("set data off");
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		if (firstinfo_step == 6 && !realdata.equals("Unknown command")) {
			Log.e(TAG, "get button range success !!!");
		}

	}

	private void getVersion() {
		try {
			getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {

		}
	}

	private void startRecord() {

		// insertLog runs first, so the new logid exists before rec_start reads "start".
		insertLog();
		rec_start = "start";
	}

	private void insertLog() {
		// Allocates the next logid as the highest in tb_loglist plus one (6 gives 7) and stores it
		// both here and in BLEService.logid. It then inserts the list row: a null id, the logid,
		// the customer name as a bound argument, the formatted start time, and empty strings for
		// the remaining columns.
		long now = System.currentTimeMillis();
		Date date = new Date(now);
		// "hh" is the 12-hour clock and the pattern has no AM/PM marker, so 14:05 and 02:05 print
		// the same time of day.
		SimpleDateFormat sdfNow = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss");
		String fm = sdfNow.format(date);

		String sql = "SELECT MAX(logid) FROM tb_loglist";
		Cursor mCur = mDB.rawQuery(sql, null);
		mCur.moveToFirst();
		int maxLogid = 0;

		if (mCur.getCount() != 0) {
			maxLogid = mCur.getInt(0);
		}
		mCur.close();
		logid = BLEService.logid = maxLogid + 1;

		String sql1 = "SELECT _id, cust_name, tittle_date, technician,workorder,make,"
				+ " model, license, note FROM tb_customer";

		Cursor mCur1 = mDB.rawQuery(sql1, null);
		mCur1.moveToFirst();
		// With no customer rows, logname stays empty; otherwise the name column of the first
		// returned row is used.
		if (mCur1.getCount() == 0) {
			logname = "";
		} else {
			logname = mCur1.getString(1);
		}

		mCur1.close();
		sql = "INSERT INTO tb_loglist VALUES (null, " + logid + ", ?, '" + fm
				+ "', '', '', '', '', '', '', '', '', '')";
		Log.e(TAG, "sql=" + sql);
		mDB.execSQL(sql, new Object[] { logname });
	}
}
