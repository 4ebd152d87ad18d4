/*
 * Shows one stored measurement log, chosen by selected_logid, and lets the user export, graph,
 * email or delete it. onCreateView opens the database through initDB, then init reads the log name
 * and builds the CSV and PDF file names from it. Each onResume reloads the min/max/avg figures,
 * the customer fields and the newest-first list of tb_log rows, which a cursor adapter binds into
 * the list. Button clicks are routed through onClick to makeCSV, the delete dialog or Frame
 * navigation. The database, the list cursor and the selected_* strings are fragment fields shared
 * by these methods, and onDestroyView closes them.
 */
package com.calralor.EEDM596F;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Serves as the click listener for all five buttons and as the item listener for the list; onClick
 * tells the buttons apart by view id.
 */
public class F_LogData extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	public final static String TAG = "F_LogData";
	
	TextView mTxt_Title;
	TextView mTxt_max;
	TextView mTxt_min;
	TextView mTxt_avg;
	TextView mTxt_vmax;
	TextView mTxt_vmin;
	TextView mTxt_vavg;
	TextView mTxt_unit;
	TextView mTxt_acdc;
	TextView mTxt_NoData;
	
	RelativeLayout rl_all;
	
	Button mBtn_back;
	Button mBtn_Del;
	Button mBtn_CSV;
	Button mBtn_Email;
	Button mBtn_Graph;
	
	EditText mTxt_value_cust_name;
	EditText mTxt_value_tittle_date;
	EditText mTxt_value_technician;
	EditText mTxt_value_workorder;
	EditText mTxt_value_customer;
	EditText mTxt_value_make;
	EditText mTxt_value_model;
	EditText mTxt_value_license;
	EditText mTxt_value_note;
	
	/**
	 * mHelper and mDB are opened once in initDB and closed in onDestroyView; mCursor is the cursor
	 * backing the list adapter and is replaced on every updateUI call.
	 */
	DBHelper mHelper = null;
	SQLiteDatabase mDB = null;
	Cursor mCursor = null;

	ListView mLv_LogData;
	
	/**
	 * The selected_* strings cache values read from the database: getCustomer fills the customer
	 * fields, getmax the statistics, and sendEmail the shop fields.
	 */
	String selected_shop_name = "";
	String selected_address = "";
	String selected_email = "";
	String selected_comment = "";
	String selected_name = "";
	String selected_tittle_date = "";
	String selected_technician = "";
	String selected_workorder = "";
	String selected_customer = "";
	String selected_make = "";
	String selected_model = "";
	String selected_license = "";
	String selected_note = "";
	
	String selected_min ="";
	String selected_max ="";
	String selected_avg ="";
	String selected_unit = "";
	String selected_acdc = "";
	LogDataCustomAdapter mAdapter_LogData = null;

	/**
	 * Primary key shared by tb_loglist and tb_log. The one-argument constructor sets it, and
	 * onCreate restores it from the arguments; it stays 0 if neither runs.
	 */
	int selected_logid = 0;
	String selected_logname = "";
	
	/**
	 * csvfile is built once in init from filedir and filename; csvdata is cleared and refilled by
	 * getDataForCSV on every export.
	 */
	File csvfile;
	List<String[]> csvdata;
	
	File filedir;
	
    /**
     * Resolved once, when the class loads, against the external storage root; filedir points at
     * this directory and it is created on demand in makeCSV.
     */
    private static String DIRPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Snap-On_EEDM596F";
    /**
     * Rounds to exactly two decimals, so 3.14159 becomes "3.14" and 5 becomes "5.00".
     */
    private static DecimalFormat df2 = new DecimalFormat("0.00");
	String filename;
    /**
     * Request code that onRequestPermissionsResult matches; boolean_permission records a grant
     * seen by fn_permission or by that callback.
     */
    public static int REQUEST_PERMISSIONS = 1;
    boolean boolean_permission;
    String pdffilename;
    /**
     * createPdf expects bitmap to be set before it runs, for example by loadBitmapFromView, and
     * sets boolean_save only when the PDF was written.
     */
    Bitmap bitmap;
    boolean boolean_save;
    ProgressDialog progressDialog;
    
    
	/**
	 * 생성자
	 */
	public F_LogData() {
	};

	/**
	 * A fragment the system recreates comes back through the no-argument constructor, with the
	 * arguments set here, from which onCreate takes selected_logid again.
	 */
	public F_LogData(int logid) {
		selected_logid = logid;
		Bundle args = new Bundle();
		args.putInt("logid", logid);
		setArguments(args);
	};

	/**
	 * onAttach(activity)
	 * 
	 * - 이 Fragment가 activity에 붙을 때 호출
	 */
	@Override
	public void onAttach(Activity activity) {
		Log.e(TAG, "onAttach()");
		super.onAttach(activity);
	}

	/**
	 * onCreate(savedInstanceState)
	 * 
	 * - Fragment의 생성시 호출되긴 하지만 뷰는 생성되지 않은 상태(뷰와 관련된 어떤 작업도 할 수 없음)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Log.e(TAG, "onCreate()");

		// Only logs the saved-state keys; no value is restored from them.
		if (savedInstanceState != null) {
			Iterator<String> keys = savedInstanceState.keySet().iterator();
			while (keys.hasNext()) {
				Log.i(TAG, "bundle key : " + keys.next());
			}
		}
		// When the system recreates the fragment through the no-argument constructor,
		// selected_logid is still 0 at this point and is restored here from the arguments.
		if (getArguments() != null)
			selected_logid = getArguments().getInt("logid");

		super.onCreate(savedInstanceState);
	}

	/**
	 * onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
	 * savedInstanceState)
	 * 
	 * - 넘겨진 파라미터인 LayoutInflater를 사용하여 Fragment에 나타내고자 하는 View를 만들어
	 * return
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e(TAG, "onCreateView()");
		// 일단은 제일 기존의 layout에 대한 xml 뷰를 inflate 했으므로 findViewById로 findView 할 수있음
		View v = inflater.inflate(R.layout.f_logdata, null);
		// Reset to 0 here and again in onResume, so the shared flag has that value whenever this
		// screen is shown.
		F_Main.backkey_status = 0;
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// 기본 VmPolicy로 교체 (file:// Uri 공유 허용)
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
		// This request uses request code 459, while onRequestPermissionsResult reacts only to
		// REQUEST_PERMISSIONS, so its result does not set boolean_permission.
		ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 459);
		// 일단 view의 [이미 만들어진] 요소들(만들어진 xml )을 각 멤버변수로 뽑음
		mTxt_Title = (TextView) v.findViewById(R.id.title_logdata);
		
		mTxt_vmax = (TextView) v.findViewById(R.id.txt_vmax);
		mTxt_vmin = (TextView) v.findViewById(R.id.txt_vmin);
		mTxt_vavg = (TextView) v.findViewById(R.id.txt_vavg);
		
		mTxt_max = (TextView) v.findViewById(R.id.txt_max);
		mTxt_min = (TextView) v.findViewById(R.id.txt_min);
		mTxt_avg = (TextView) v.findViewById(R.id.txt_avg);
		mTxt_unit = (TextView) v.findViewById(R.id.txt_unit);
		mTxt_acdc = (TextView) v.findViewById(R.id.txt_acdc);
	
		
		mLv_LogData = (ListView) v.findViewById(R.id.lv_logdata);
		// In normal transcript mode the list jumps to the bottom on data changes only if it was
		// already showing the last row.
		mLv_LogData.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		mLv_LogData.setOnItemClickListener(this);
		
		mTxt_NoData = (TextView) v.findViewById(R.id.txt_nodata);
		// Hidden until updateUI finds that the log has zero rows.
		mTxt_NoData.setVisibility(View.INVISIBLE);
		
		mBtn_Del = (Button) v.findViewById(R.id.btn_del);
		mBtn_Del.setOnClickListener(this);
		mBtn_CSV = (Button) v.findViewById(R.id.btn_csv);
		mBtn_CSV.setOnClickListener(this);
		mBtn_Email = (Button) v.findViewById(R.id.btn_email);
		mBtn_Email.setOnClickListener(this);
		mBtn_back = (Button) v.findViewById(R.id.btn_back);
		mBtn_back.setOnClickListener(this);

		mBtn_Graph = (Button) v.findViewById(R.id.btn_graph);
		mBtn_Graph.setOnClickListener(this);
		
        mTxt_value_cust_name = (EditText)v.findViewById(R.id.value_cust_name);
        mTxt_value_tittle_date = (EditText)v.findViewById(R.id.tittle_date);
        mTxt_value_technician = (EditText)v.findViewById(R.id.value_technician);
        mTxt_value_workorder = (EditText)v.findViewById(R.id.value_workorder);
        mTxt_value_customer = (EditText)v.findViewById(R.id.value_customer);
        mTxt_value_make = (EditText)v.findViewById(R.id.value_make);
        mTxt_value_license = (EditText)v.findViewById(R.id.value_license);
        mTxt_value_model = (EditText)v.findViewById(R.id.value_model);
        mTxt_value_note = (EditText)v.findViewById(R.id.value_note);
		
        rl_all = (RelativeLayout)v.findViewById(R.id.rl_all);
        
        //새로 입력시 오늘 날짜 입력
		long mNow = System.currentTimeMillis();
		Date mDate = new Date(mNow);
		// Month-first pattern. getCustomer replaces this text with the stored tittle_date unless
		// that value is empty.
		SimpleDateFormat fm = new SimpleDateFormat("MM-dd-yyyy");
		mTxt_value_tittle_date.setText(fm.format(mDate));
		
		final ScrollView scrollView = (ScrollView) v.findViewById(R.id.scrollview2);
		// Posted to the view's queue so the scroll runs after the layout has been measured; called
		// directly here, it would act on a view with no size yet.
		scrollView.post(new Runnable()
		{
			@Override
			public void run()
			{
				// 맨 위로 스크롤
				scrollView.fullScroll(0);
			}
		});
        
		// initDB must come first because init calls getLogName, which queries mDB.
		initDB();
		init();

		return v;
	}

	/**
	 * onActivityCreated(savedInstanceState)
	 * 
	 * - 이 Fragment를 담은 activity의 onCreate()가 return될 때 호출
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		Log.e(TAG, "onActivityCreated()");

		if (savedInstanceState != null) {
			Iterator<String> keys = savedInstanceState.keySet().iterator();
			while (keys.hasNext()) {
				Log.v(TAG, "savedInstanceState key : " + keys.next());
			}
		}

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * getLogName must run before the names are built, since both embed selected_logname. For
	 * example, logid 7 with the log name "A:1" gives "7_A1.csv" and "7_A1.pdf", because getLogName
	 * strips the colon.
	 */
	private void init() {
		csvdata = new ArrayList<String[]>(); 
		fn_permission();
		getLogName();
		filedir = new File(DIRPATH);
		filename = selected_logid + "_" + selected_logname + ".csv" ;
		pdffilename = selected_logid + "_" + selected_logname  + ".pdf";
		csvfile = new File(filedir, filename);
		
	}

	/**
	 * deleteLog also executes its DELETE statements through this same mDB handle.
	 */
	private void initDB() {
		mHelper = new DBHelper(getActivity());
		mDB = mHelper.getReadableDatabase();
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();
		// Reloading on every resume means that coming back from the graph or email screens shows
		// the current database contents.
		F_Main.backkey_status=0;
		getmax();
		getCustomer(); 
		updateUI();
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

	/**
	 * onDestroyView()
	 * 
	 * - 뷰가 소멸되는 시점에 호출
	 */
	@Override
	public void onDestroyView() {
		Log.e(TAG, "onDestroyView()");
		// mCursor may still be null if updateUI never ran; mDB is always set because initDB runs
		// in onCreateView.
		if (mCursor != null) {
			mCursor.close();
		}

		mDB.close();
		mHelper.close();
		// 생략되면 안되는 구문..
		super.onDestroyView();
	}

	/**
	 * onDestroy()
	 * 
	 * - onDestroyView()다음에 호출
	 */
	@Override
	public void onDestroy() {
		Log.e(TAG, "onDestory()");
		super.onDestroy();
	}

	/**
	 * onDetach()
	 * 
	 * - 이 Fragment를 포함하는 activity와 Fragment간의 연결성이 끝어지게 될 때(onDestroy()이후)
	 */
	@Override
	public void onDetach() {
		Log.e(TAG, "onDetach()");
		super.onDetach();
	}

	/**
	 * If both storage permissions are already granted, it only sets boolean_permission. Otherwise
	 * it asks separately for READ and then WRITE, both under REQUEST_PERMISSIONS, and skips each
	 * request when the system says a rationale should be shown.
	 */
	private void fn_permission() {
		if ( (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (ContextCompat.checkSelfPermission(getActivity().getApplicationContext(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ) {

			if ((ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE))) {
			} else {
				ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
			}

			if ((ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
			} else {
				ActivityCompat.requestPermissions(getActivity(), new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);
			}
		} else {
			boolean_permission = true;
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only the first entry of grantResults is checked, so a grant of whichever permission was
		// requested alone sets the flag.
		if (requestCode == REQUEST_PERMISSIONS) {
			if(grantResults.length> 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				boolean_permission = true;
			}
		}
	}

	/**
	 * Builds a one-page PDF the size of the screen in pixels (for example 1080 x 1920), stretches
	 * bitmap to fill it and writes it to filedir under pdffilename. On an IOException a toast
	 * shows the error and boolean_save keeps its previous value.
	 */
	private void createPdf(){
		WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		float hight = displaymetrics.heightPixels;
		float width = displaymetrics.widthPixels;

		int convertHighet = (int) hight, convertWidth = (int) width;

		PdfDocument document = new PdfDocument();
		PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(convertWidth, convertHighet, 1).create();

		PdfDocument.Page page = document.startPage(pageInfo);

		Canvas canvas = page.getCanvas();


		Paint paint = new Paint();
		// Fills the page with the default paint colour, black; the full-page bitmap drawn next
		// covers it completely.
		canvas.drawPaint(paint);

		bitmap = Bitmap.createScaledBitmap(bitmap, convertWidth, convertHighet, true);

		paint.setColor(Color.BLUE);
		canvas.drawBitmap(bitmap, 0, 0 , null);
		document.finishPage(page);

		// write the document content
		File file = new File(filedir, pdffilename);

		try {
			document.writeTo(new FileOutputStream(file));
			boolean_save = true;
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(getActivity(), "Failed: "+e.toString(), Toast.LENGTH_LONG).show();
		}



		// Reached on both the success path and the failure path, so the document's pages are
		// always released.
		document.close();


	}
	/**
	 * Renders the view into a new ARGB bitmap of the given size; the view must already be laid
	 * out, and anything beyond width or height is clipped.
	 */
	public static Bitmap loadBitmapFromView(View v, int width, int height) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		v.draw(c);
		return b;
	}
	/**
	 * onClick(v)
	 * 
	 * 해당 view(v)에 대해 click이벤트 발생시 호출되며 View.OnClickListener()를 implements해야
	 * 사용可
	 */
	@Override
	public void onClick(View v) {
		// v : 이벤트가 발생한 objec(여기서는 버튼), v.getId() : 그 오브젝트의 id로 어떤 오브젝트에서
		// 이벤트가 발생했는지를 구분
		switch (v.getId()) {
		case R.id.btn_csv:
			makeCSV();
			break;
		case R.id.btn_back:		
			// Returns to the main screen; the second argument is 0 because the main screen needs
			// no log id.
			Frame.showFragment(Frame.F_MAIN,0);
			break;
		case R.id.btn_del:
			
			// Nothing is deleted here; the dialog's Yes button calls deleteLog.
			deleteLogConfirm();
			
			break;
		case R.id.btn_graph:
			// The graph screen receives selected_logid so it can plot the same log.
			Frame.showFragment(Frame.F_LOGGRAPH, selected_logid);
			break;
		case R.id.btn_email:
			// makeCSV runs first so csvfile is on disk before switching to F_LogData4 for this
			// logid; when it cannot be written, the screen stays.
			if (makeCSV())
				Frame.showFragment(Frame.F_LOGDATA4, selected_logid);
			break;
		}

	}

	/**
	 * 로그이름 가져오기
	 */
	private void getLogName() {
		// Expects a tb_loglist row for selected_logid and reads only the first one. Colons are
		// stripped from the name because it becomes part of the file names; for example, "12:30"
		// becomes "1230".
		String sql = "SELECT logname FROM tb_loglist WHERE logid = " + selected_logid;
		Cursor cursor = mDB.rawQuery(sql, null);
		cursor.moveToFirst();
		selected_logname = cursor.getString(0);
		selected_logname = selected_logname.replace(":", "");
		cursor.close();

		// The title reads as the localized heading followed by the name in brackets, for example
		// "<heading> [1230]".
		mTxt_Title.setText(getString(R.string.title_logdata) + " [" + selected_logname + "]");
	}

	/**
	 * 고객정보 가져오기
	 */
	private void getCustomer() {
		// Reads the same tb_loglist row as getLogName. Columns 1 to 9 are copied in the order of
		// the SELECT, so adding a column means shifting these indexes.
		String sql = "SELECT _id, cust_name, tittle_date, technician,workorder,customer,make, model, license, note FROM tb_loglist WHERE logid = " + selected_logid;
		Cursor cursor = mDB.rawQuery(sql, null);
		cursor.moveToFirst();

		selected_name = cursor.getString(1);
		selected_tittle_date = cursor.getString(2);
		selected_technician = cursor.getString(3);
		selected_workorder = cursor.getString(4);
		selected_customer = cursor.getString(5);
		selected_make = cursor.getString(6);
		selected_model = cursor.getString(7);
		selected_license = cursor.getString(8);
		selected_note = cursor.getString(9);
		
		mTxt_value_cust_name.setText(selected_name);
		if (!selected_tittle_date.equals("")){
			mTxt_value_tittle_date.setText(selected_tittle_date);
		}
		mTxt_value_technician.setText(selected_technician);
		mTxt_value_workorder.setText(selected_workorder);
		mTxt_value_customer.setText(selected_customer);
		mTxt_value_make.setText(selected_make);
		mTxt_value_model.setText(selected_model);
		mTxt_value_license.setText(selected_license);
		mTxt_value_note.setText(selected_note);
		cursor.close();
	}

	/**
	 * 밑에 로그명별로 save한 정보를 다시 리스트로 뿌려줌
	 */
	public void updateUI() {
		// Rows are ordered newest first by inputtime, which both the list and the CSV treat as
		// epoch milliseconds.
		String sql = "SELECT _id, logid, inputtime, unit_kind, value_kind, sensor_kind, dh_kind, int_temp, ext_temp FROM tb_log WHERE logid = " + selected_logid + " ORDER BY inputtime DESC";
		// The cursor of the last resume is closed before a new one replaces it.
		if (mCursor != null)
			mCursor.close();
		mCursor = mDB.rawQuery(sql, null);

		int cnt = mCursor.getCount();
		Log.e(TAG, "cnt="+cnt);

		if (cnt == 0) {
			mTxt_NoData.setVisibility(View.VISIBLE);;
		}else{
			mTxt_NoData.setVisibility(View.INVISIBLE);
			// Passing false to the adapter turns off automatic requery. The fragment owns the
			// cursor: updateUI and onDestroyView close it.
			mAdapter_LogData = new LogDataCustomAdapter(getActivity(), mCursor);
			mLv_LogData.setAdapter(mAdapter_LogData);
		}
	}
	/**
	 * Returns true when the CSV was just written or already existed, and false only when writing
	 * threw an IOException. An existing file is not rewritten, so rows logged after the first
	 * export never reach it.
	 */
	private boolean makeCSV() {
		
		getDataForCSV();
		
		// A failed mkdirs is only logged; the later write then fails inside the IOException
		// handler, which shows the failure and returns false.
		if(filedir.exists()){
			Log.e(TAG, filedir+" already exist");
		}else{
			boolean result = filedir.mkdirs();
			if(result){
				Log.e(TAG, filedir+" make success");
			}else{
				Log.e(TAG, filedir+" make failure");
			}
		}
		

		
		if(csvfile.exists()){
			Log.e(TAG, filename + " already exist");
			Toast.makeText(getActivity(), 	filename  + "2131558426", Toast.LENGTH_SHORT).show();
		}else{
			try {
				// The file is written in EUC-KR, with a comma separator and double-quote quoting.
				CSVWriter writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(csvfile), "EUC-KR"), ',', '"');
				try {
					for (Iterator<String[]> iterator = csvdata.iterator(); iterator.hasNext();) {
						String[] strings = iterator.next();
						writer.writeNext(strings);
						
					}	
				} finally {
					// The finally block closes the writer even if writeNext throws, so the stream
					// is never left open; the exception still reaches the outer catch.
					writer.close();
				}
			}catch (IOException e) {
				e.printStackTrace();
				Toast.makeText(getActivity(), "Failed: "+e.toString(), Toast.LENGTH_LONG).show();
				return false;
			}
			
			Log.e(TAG, filename + " created");
			Toast.makeText(getActivity(), filename  + "2131558418", Toast.LENGTH_LONG).show();
		}
		return true;
	}
	/**
	 * Rebuilds csvdata as a header row plus one row per tb_log row, newest first. The Value column
	 * takes int_temp (column 7) and the Unit column takes ext_temp (column 8); for example,
	 * int_temp "23.5" with ext_temp "C" gives {date, time, "23.5", "C"}. Dates use the device's
	 * default time zone.
	 */
	private void getDataForCSV() {
		csvdata.clear();
		String[] data = {"Date", "Time", "Value", "Unit"};
		csvdata.add(data);
		//쿼리
		String sql = "SELECT _id, logid, inputtime, unit_kind, value_kind, sensor_kind, dh_kind, int_temp, ext_temp FROM tb_log WHERE logid = " + selected_logid + " ORDER BY inputtime DESC";
		Cursor cursor = mDB.rawQuery(sql, null);
		
		SimpleDateFormat fm1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		SimpleDateFormat fm2 = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat fm3 = new SimpleDateFormat("HH:mm:ss");
		
		while (cursor.moveToNext()) {
			Date date = new Date(cursor.getLong(2));	// logdate를 long형으로 가져온 다음 Date형으로 변환
			String str_inputtime = fm1.format(date);
			String str_date = fm2.format(date);
			String str_time = fm3.format(date);

			String exttemp = cursor.getString(8);
			String inttemp = cursor.getString(7);
			
			data = new String[] { str_date, str_time, inttemp, exttemp};
			csvdata.add(data);
		}
		cursor.close();
	}

	// 이메일 보내기
	private void sendEmail() {
		// Takes only the first row of tb_shop, and later of tb_customer, into the selected_*
		// fields. Because it reuses mCursor, the field no longer refers to the list's cursor
		// afterwards.
		String sql = "SELECT _id, name, address, email FROM tb_shop";
		mCursor = mDB.rawQuery(sql, null);
		mCursor.moveToFirst();
		
		selected_shop_name = mCursor.getString(1);
		selected_address = mCursor.getString(2);
		selected_email = mCursor.getString(3);
	
		mCursor.close();

		sql = "SELECT _id, cust_name, tittle_date, technician,workorder,customer,make, model, license, note FROM tb_customer";
		mCursor = mDB.rawQuery(sql, null);
		mCursor.moveToFirst();

		
		selected_name = mCursor.getString(1);
		selected_tittle_date = mCursor.getString(2);
		selected_technician = mCursor.getString(3);
		selected_workorder = mCursor.getString(4);
		selected_customer = mCursor.getString(5);
		selected_make = mCursor.getString(6);
		selected_model = mCursor.getString(7);
		selected_license = mCursor.getString(8);
		selected_note = mCursor.getString(9);
		mCursor.close();
	
		Intent intent_email = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
		// This MIME type makes the chooser offer apps that handle email messages.
		intent_email.setType("message/rfc822");
		intent_email.putExtra(android.content.Intent.EXTRA_SUBJECT, "EEDM596F Results");
		intent_email.putExtra(android.content.Intent.EXTRA_TEXT, "");

		Uri uri1 = Uri.fromFile(csvfile);
		ArrayList<Uri> mArrayUri = new ArrayList<Uri>();
		mArrayUri.add(uri1);
		intent_email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, mArrayUri);
		
		try {
			  startActivity(Intent.createChooser(intent_email, "Choose an Email client :"));
			} catch (ActivityNotFoundException ex) {
			  Toast.makeText(getActivity(),  R.string.noemail, Toast.LENGTH_SHORT).show();
			}
	
	} 
	
	private void getmax(){
		// Results are grouped by ext_temp and dh_kind, and only the first group is read. A log
		// with no tb_log rows gives no group, and the fields keep their texts.
		String sql = "SELECT min(int_temp), max(int_temp), avg(int_temp),ext_temp, dh_kind FROM tb_log where logid = '" + selected_logid + "'group by ext_temp, dh_kind";
		Cursor cursor = mDB.rawQuery(sql, null);
		if (!cursor.moveToFirst()) { cursor.close(); return; }
		selected_min = cursor.getString(0);
		selected_max = cursor.getString(1);
		selected_avg = cursor.getString(2);
		
		// Only the average is rounded; for example, "21.666666" becomes "21.67", and an empty
		// value becomes "00.00". Min and max are shown exactly as SQLite returns them.
		if (!selected_avg.equals("")){
			selected_avg =  df2.format(Double.parseDouble(selected_avg));
		}else{
			selected_avg = "00.00";
		}
		
		// ext_temp is shown as the unit and dh_kind in the AC/DC field, both taken from the first
		// group.
		selected_unit = cursor.getString(3);
		selected_acdc = cursor.getString(4);
		
		mTxt_vmin.setText(selected_min);
		mTxt_vmax.setText(selected_max);
		mTxt_vavg.setText(selected_avg);
		
		mTxt_unit.setText(selected_unit);
		mTxt_acdc.setText(selected_acdc);
		
		cursor.close();

	}
	private void initCSV(){ //not called
	}
	/**
	 * 로그 삭제
	 */
	private void deleteLog() {
		// Removes the log header and its measurement rows for selected_logid, then the exported
		// CSV if one exists.
		mDB.execSQL("DELETE FROM tb_loglist WHERE logid = " + selected_logid + ";");
		mDB.execSQL("DELETE FROM tb_log WHERE logid = " + selected_logid + ";");

		if(csvfile.exists()){
			csvfile.delete();
			Log.e(TAG, csvfile + " deleted");
		}
		
		Log.e(TAG, "ID:" + selected_logid + ", Name:" + selected_logname + " deleted");
		Toast.makeText(getActivity(), "ID:" + selected_logid + ", 2131558466" + selected_logname + " 2131558422", Toast.LENGTH_LONG).show();
	}
    /**
     * Yes deletes the log and then calls Frame.outBackPressed to leave this screen; No only closes
     * the dialog.
     */
    public void deleteLogConfirm() {
        // Use Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(R.string.delete)
        .setMessage(R.string.delete_chk)
        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            	deleteLog();
                Frame.outBackPressed();
            }
        })
        .setNegativeButton("No", null)
        .show();
    }

 public interface OnFragmentReplaceListener {
 public void fragmentReplace(int menuId);
}

	/**
	 * Declared as an inner class so bindView can call the fragment's getString. It relies on the
	 * column order of updateUI's SELECT: 2 for inputtime, 3 for unit_kind, 7 for int_temp and 8
	 * for ext_temp.
	 */
	public class LogDataCustomAdapter extends CursorAdapter {
		public LogDataCustomAdapter(Context context, Cursor c) {
			super(context, c, false);
		}

		// Overridden
		// bindView : Fill data into the passed view from cursor. 커서를 이용해 뷰를 만듦
		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			Log.e(TAG, "bindView called");

			TextView txt_inputtime = (TextView) v.findViewById(R.id.txt_inputtime);
			// inputtime is read as milliseconds since the epoch, which is what Date(long) expects.
			Date date = new Date(cursor.getLong(2));
			SimpleDateFormat fm1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
			SimpleDateFormat fm2 = new SimpleDateFormat("yyyy-MM-dd");
			SimpleDateFormat fm3 = new SimpleDateFormat("HH:mm:ss");
			String str_inputtime = fm1.format(date);
			String str_date = fm2.format(date);
			String str_time = fm3.format(date);
			txt_inputtime.setText(str_inputtime);

		
			String unit = cursor.getString(3);
			
			if (unit.equals("C"))
				{unit = getString(R.string.unit_c);
				 unit = getString(R.string.unit_c_log);}
			else if (unit.equals("F"))
				{unit = getString(R.string.unit_f);
				unit = getString(R.string.unit_f_log);}
			
			String exttemp = cursor.getString(8);
			String inttemp = cursor.getString(7);
			
			((TextView) v.findViewById(R.id.txt_inttemp)).setText(inttemp);
			((TextView) v.findViewById(R.id.txt_exttemp)).setText(exttemp);
			Log.e(TAG, "str_inputtime=" + str_inputtime);
		}

		// Overridden
		// newView : Make a view to hold data derived from the cursor.
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// 사용될 xml을 띄움
			return LayoutInflater.from(context).inflate(R.layout.f_logdata_detail, parent, false);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

}
