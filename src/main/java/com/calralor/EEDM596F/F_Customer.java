/*
 * Shows and edits one set of customer and job details held in a local SQLite database, and can
 * list saved logs. onCreateView binds the fields, opens the database, registers a local broadcast
 * receiver and fills the fields from tb_customer; onResume fills them again. The apply button
 * writes the fields back to the customer rows flagged sel = 'Y', and to one tb_loglist row when
 * F_Main.logid is non-zero, then shows the main fragment. updateUI builds the log list, and the
 * adapter records each row's log id so that a tapped row can open its log data.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

@SuppressLint("NewApi")
public class F_Customer extends Fragment implements OnClickListener, AdapterView.OnItemClickListener
{
	public static final String TAG = "F_Customer";
    ListView     mLv_LogList;
    TextView mTxt_NoData;

    DBHelper	 mHelper	   	= null;
    SQLiteDatabase       mDB         	= null;
    /**
     * Log-list cursor held by this fragment: updateUI assigns it and hands it to the adapter, and
     * onDestroyView closes it if it was set.
     */
    Cursor               mCursor     	= null;
    /**
     * Reused by onClick for the text of each update statement in turn.
     */
    String               sql         	= null;
    LogListCustomAdapter mAdapter_LogList = null;

    EditText mTxt_value_cust_name, mTxt_value_tittle_date,mTxt_value_technician,mTxt_value_workorder;
    EditText mTxt_value_customer, mTxt_value_model,mTxt_value_make,mTxt_value_license,mTxt_value_note;
    Button mBtn_Close;
    Button mBtn_Update;
    Button mBtn_Apply;

    String cmd1 = "";
    String cmd2 = "";
    String cmd3 = "";
    int bblock= 0;
    int int_cmd3 = 0;
    String tempcf = "";
    String velocity = "";
    String volume = "";
    String velUnit = "";
    String tempUnit = "";
    String volUnit = "";
    private static final byte Hstatus2 = (byte) 0xFF;
    private static final byte Bstatus2 = (byte) 0x00;

    /**
     * Column values copied by getCustomer from tb_customer before they are written into the
     * matching text fields.
     */
    String selected_name = "";
    String selected_tittle_date = "";
    String selected_technician = "";
    String selected_workorder = "";
    String selected_customer = "";
    String selected_make = "";
    String selected_model = "";
    String selected_license = "";
    String selected_note = "";
    
    /**
     * updateUI sizes these to the cursor row count, and bindView fills them at each row's cursor
     * position, so logid[position] is the log id of list row position.
     */
    int[] logid;
    String[] logname;
    int[] mem_id;
    String[] name;
    
    /**
     * Contract for a host that swaps in another fragment chosen by an index.
     */
    public interface OnFragmentReplaceListener
    {
    	public void fragmentReplace(int reqNewFragmentIndex);
    }
    @Override
    public void onAttach(Activity activity) 
    {
    	Log.e(TAG, "onAttach()");
        super.onAttach(activity);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	Log.e(TAG, "onCreate()");
    	// A restored bundle is only logged key by key; none of its values are read back.
    	if(savedInstanceState != null)
    	{
    		Iterator<String> iter = savedInstanceState.keySet().iterator();
        	while(iter.hasNext())
        	{
        		String key = iter.next();
        		Log.i(TAG, "bundle key : " + key);
        	}
    	}
    	
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
    	Log.e(TAG, "onCreateView()");
        // Inflated with no parent, so the root view's layout_ attributes in the XML are not
        // applied against container.
        View view = inflater.inflate(R.layout.f_customer, null);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                
        mLv_LogList = (ListView) view.findViewById(R.id.lv_loglist);
        // With TRANSCRIPT_MODE_NORMAL the list scrolls to new items only when its last item was
        // already visible.
        mLv_LogList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        mLv_LogList.setOnItemClickListener(this);
        
        mTxt_NoData = (TextView) view.findViewById(R.id.txt_nodata);
        // Stays hidden until updateUI finds no log rows.
        mTxt_NoData.setVisibility(View.INVISIBLE);
        
        mTxt_value_cust_name = (EditText) view.findViewById(R.id.value_cust_name);
        mTxt_value_tittle_date = (EditText) view.findViewById(R.id.tittle_date);
        mTxt_value_technician = (EditText) view.findViewById(R.id.value_technician);
        mTxt_value_workorder = (EditText) view.findViewById(R.id.value_workorder);
        mTxt_value_customer = (EditText) view.findViewById(R.id.value_customer);
        mTxt_value_make = (EditText) view.findViewById(R.id.value_make);
        mTxt_value_license = (EditText) view.findViewById(R.id.value_license);
        mTxt_value_model = (EditText) view.findViewById(R.id.value_model);
        mTxt_value_note = (EditText) view.findViewById(R.id.value_note);
        mBtn_Apply = (Button) view.findViewById(R.id.btn_apply);
        mBtn_Apply.setOnClickListener(this);
        mBtn_Close = (Button) view.findViewById(R.id.btn_close);
        mBtn_Close.setOnClickListener(this);

        // The date field defaults to today as two-digit month, two-digit day and four-digit year
        // joined by hyphens. getCustomer only replaces it when a non-empty date is stored.
        long now = System.currentTimeMillis();
        Date date = new Date(now);
        SimpleDateFormat sdfNow = new SimpleDateFormat("MM-dd-yyyy");
        mTxt_value_tittle_date.setText(sdfNow.format(date));
        
        final ScrollView scrollView2=(ScrollView)view.findViewById(R.id.scrollview2);
        // Posted so that the scroll runs after the first layout, when the content size is known;
        // ScrollView treats any direction other than FOCUS_DOWN, including 0, as a scroll to the
        // top.
        scrollView2.post(new Runnable() { 
            public void run() { 
                scrollView2.fullScroll(0);
            } 
        });
        
        // Order matters: getCustomer reads through mDB, so initDB must run first. The EditText
        // fields it fills must already be bound above.
        initDB();
        initFragment();

        getCustomer();
        
        return view;
    }
    
    /**
     * The receiver registered here is removed in onDestroyView, so the two calls pair with the
     * view's lifetime.
     */
    private void initFragment()
    {

        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBLEReceiver, makeBLEIntentFilter());
        
    }

    /**
     * Connect, disconnect and service-discovery actions are only logged and the data actions are
     * ignored; KIND_CHANGE is the only action that does anything.
     */
    private final BroadcastReceiver mBLEReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_CONNECTED".equals(action))
            {
                Log.e(TAG, "onReceive() : ACTION_GATT_CONNECTED");
            }
            else if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action))
            {
                Log.e(TAG, "onReceive() : ACTION_GATT_DISCONNECTED");
            }
            else if ("com.calralor.temp200.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action))
            {
                Log.e(TAG, "onReceive() : ACTION_GATT_SERVICES_DISCOVERED");
            }
            else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action))
            {
            }
            else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_WRITTEN".equals(action))
            {
            }
            else if ("com.calralor.eedm596f.REAL_DATA".equals(action))
			{

			}
			else if ("com.calralor.eedm596f.KIND_CHANGE".equals(action))
            {
                Log.e(TAG,"onReceive() : KIND_CHANGE");
                String getmessage = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
                // When the extra's first character is anything other than "I", the shared BLE
                // service is told to stop recording.
                if(!getmessage.substring(0, 1).equals("I"))
                {
                    Frame.mBLEService.stopRecord();
                }
            }
        }
    };

    /**
     * An intent reaches mBLEReceiver only if its action is one of these seven.
     */
    private static IntentFilter makeBLEIntentFilter()
    {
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
	public void onActivityCreated(Bundle savedInstanceState) 
    {
		Log.e(TAG, "onActivityCreated()");
		if(savedInstanceState != null)
    	{
    		Iterator<String> iter = savedInstanceState.keySet().iterator();
        	while(iter.hasNext())
        	{
        		String key = iter.next();
        		Log.v(TAG, "savedInstanceState key : " + key);
        	}
    	}
		
		super.onActivityCreated(savedInstanceState);
	}
    
    /**
     * Opens the database that is used for the whole life of the view; onDestroyView closes both
     * the database and the helper. SQLiteOpenHelper's readable database is normally writable as
     * well, and onClick's updates run on it.
     */
    private void initDB()
    {
        mHelper = new DBHelper(getActivity());
        mDB = mHelper.getReadableDatabase();
    }

    @Override
    public void onResume()
    {
        Log.i(TAG, "onResume()");
        
        super.onResume();
        // Reloads the stored values each time the fragment resumes, so unsaved edits in the fields
        // are replaced; on first start this repeats the load from onCreateView.
        getCustomer();
    }
    
    @Override
    public void onPause()
    {
    	Log.i(TAG, "onPause()");
        super.onPause();
    }
    
    @Override
    public void onStop() 
    {
    	super.onStop();
    }
    
    @Override
    public void onDestroyView() 
    {
    	Log.e(TAG, "onDestroyView()");
		// Releases in the reverse order of opening: cursor, then database, then helper, and then
		// the receiver registered in initFragment.
		if(mCursor != null)
			mCursor.close();
		
		mDB.close();
		mHelper.close();
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBLEReceiver);
		
    	super.onDestroyView();
    }
    
    @Override
    public void onDestroy()
    {
    	Log.e(TAG, "onDestory()");
    	super.onDestroy();
    }
    
    @Override
    public void onDetach() 
    {
    	Log.e(TAG, "onDetach()");
        super.onDetach();
    }

    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.btn_apply:
                // A non-zero F_Main.logid names a log row to update as well; zero skips it. That
                // row's logname column takes the customer name, which is why the first two bound
                // values are the same field.
                if(F_Main.logid!=0)
                {
                    sql = "update tb_loglist set logname = ?,cust_name = ?, tittle_date = ?" +
                            ", technician = ?, workorder = ?, customer = ?" +
                            ", make = ?, model= ?" +
                            ", license = ?, note = ?" +
                            " where logid = ?";
                    // Values are passed as bind arguments, so text typed by the user needs no
                    // quoting; logid is bound in text form.
                    mDB.execSQL(sql, new Object[] {
                            mTxt_value_cust_name.getText().toString(), mTxt_value_cust_name.getText().toString(), mTxt_value_tittle_date.getText().toString(),
                            mTxt_value_technician.getText().toString(), mTxt_value_workorder.getText().toString(), mTxt_value_customer.getText().toString(),
                            mTxt_value_make.getText().toString(), mTxt_value_model.getText().toString(),
                            mTxt_value_license.getText().toString(), mTxt_value_note.getText().toString(),
                            "" + F_Main.logid });
                }
                // Every customer row flagged sel = 'Y' receives the same values; when no row is
                // flagged nothing changes, but the toast still shows.
                sql = "update tb_customer set cust_name = ?, tittle_date = ?" +
                        ", technician = ?, workorder = ?, customer = ?" +
                        ", make = ?, model= ?" +
                        ", license = ?, note = ?" +
                        " where sel = 'Y'";
                mDB.execSQL(sql, new Object[] {
                        mTxt_value_cust_name.getText().toString(), mTxt_value_tittle_date.getText().toString(),
                        mTxt_value_technician.getText().toString(), mTxt_value_workorder.getText().toString(), mTxt_value_customer.getText().toString(),
                        mTxt_value_make.getText().toString(), mTxt_value_model.getText().toString(),
                        mTxt_value_license.getText().toString(), mTxt_value_note.getText().toString() });
                Toast.makeText(getActivity(), R.string.applied, Toast.LENGTH_SHORT).show();

                // Leaves for the main fragment, passing 0, once both updates have run.
                Frame.showFragment(Frame.F_MAIN,0);
            break;

            case R.id.btn_close:
                // Close hands control to the frame's back handling without saving.
                Frame.outBackPressed();
            break;          
        }
    }
    
    /**
     * Loads the first row that the query returns from tb_customer, with no WHERE or ORDER BY; any
     * further rows are ignored. Column indexes follow the SELECT list, where index 0 is _id and is
     * not read.
     */
    private void getCustomer()
	{
		Cursor cursor = mDB.rawQuery("SELECT _id, cust_name, tittle_date, technician,workorder,customer, make, model, license, note FROM tb_customer", null);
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
        if(!selected_tittle_date.equals("")) {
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
     * Lists the tb_loglist rows in descending logid order, leaving out the log whose id is
     * BLEService.logid; the query runs only while BLEService.recordon is true. For example, with
     * logs 1, 2 and 3 and logid 3 being recorded, the rows shown are 2 and then 1.
     */
    public void updateUI() 
    {
    	if(BLEService.recordon)
    	{
    		mCursor = mDB.rawQuery("SELECT _id, logid, logname FROM tb_loglist" +
    				" WHERE logid != " + BLEService.logid + " ORDER BY logid DESC",
						  null);
    	}

    	int cnt = mCursor.getCount();
    	Log.e(TAG, "cnt=" + cnt);
    	if(cnt == 0)
    	{
    		mTxt_NoData.setVisibility(View.VISIBLE);
    	}
    	else
    	{
    		// Arrays exactly as long as the cursor, so bindView can index them with positions 0 to
    		// cnt - 1.
    		logid = new int[cnt];
    		logname = new String[cnt];
    		mTxt_NoData.setVisibility(View.INVISIBLE);
    		// A new adapter is made on each call, which replaces whatever list the ListView showed
    		// before.
    		mAdapter_LogList = new LogListCustomAdapter(getActivity(), mCursor);
    		mLv_LogList.setAdapter(mAdapter_LogList);
    	}
    }

    public class LogListCustomAdapter extends CursorAdapter
    {
    	public LogListCustomAdapter(Context context, Cursor c)
    	{
    		// Passing false turns off auto-requery, so the adapter does not refresh the cursor
    		// when its data changes.
    		super(context, c, false);
    	}

    	@Override
    	public void bindView(View view, Context context, Cursor cursor)
    	{
    		Log.e(TAG, "bindView called");
    		
    		// Column 1 is logid and column 2 is logname, following updateUI's SELECT list.
    		logid[cursor.getPosition()] = cursor.getInt(1);
    		((TextView) view.findViewById(R.id.txt_logid)).setText("" + cursor.getInt(1));

    		logname[cursor.getPosition()] = cursor.getString(2);
            ((TextView) view.findViewById(R.id.txt_logname)).setText(cursor.getString(2));
    	}

    	@Override
    	public View newView(Context context, Cursor cursor, ViewGroup parent)
    	{
    		LayoutInflater inflater = LayoutInflater.from(context);
    		// Inflated against parent with attachToRoot false, so the row keeps its XML layout
    		// params while the ListView attaches it itself.
    		View view = inflater.inflate(R.layout.f_loglist_detail, parent, false);
    		return view;
    	}
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
        // A tapped row has already been bound, so logid[position] holds its log id, which is
        // passed to the log-data fragment.
        Frame.showFragment(Frame.F_LOGDATA, logid[position]);
	}

    
}
