/*
 * Lists saved logs from tb_loglist, highest log id first, and opens the graph screen for the row
 * tapped. onCreateView opens the database, and onResume calls updateUI, so the list is queried
 * again each time the fragment resumes. The CursorAdapter fills the logid, logname and logdate
 * arrays by cursor position as rows are bound, and onItemClick reads logid from them. The current
 * cursor, the database and the helper are closed in onDestroyView.
 */
package com.calralor.EEDM596F;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Iterator;

public class F_LogList extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	public static final String TAG = "F_LogList";	
	
	public static interface OnFragmentReplaceListener {
		public void fragmentReplace(int reqNewFragmentIndex);
	}

	ListView mLv_LogList;
	TextView mTxt_NoData;
	
	DBHelper mHelper = null;
	SQLiteDatabase mDB = null;
	/**
	 * Cursor behind the adapter; it stays open while the list shows it and is closed on the next
	 * refresh and in onDestroyView.
	 */
	Cursor mCursor = null;
	LogListCustomAdapter mAdapter_LogList = null;
	
	/**
	 * Indexed by list position and filled by LogListCustomAdapter.bindView.
	 */
	int logid[];
	String logname[];
	String logdate[];

	@Override
	public void onAttach(Activity activity) {
		Log.e(TAG, "onAttach()");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate()");
		
		if(null != savedInstanceState){
			Iterator<String> keys = savedInstanceState.keySet().iterator();

			while (keys.hasNext()) {
				String key = keys.next();
				Log.i(TAG, "bundle key : " + key);
			}
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e(TAG, "onCreateView()");

		View v = inflater.inflate(R.layout.f_loglist, null);
				
		// The list is portrait-only, while the graph screen allows any orientation.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		mLv_LogList = (ListView) v.findViewById(R.id.lv_loglist);
		mLv_LogList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		mLv_LogList.setOnItemClickListener(this);
		mTxt_NoData = (TextView) v.findViewById(R.id.txt_nodata);
		// Stays hidden until updateUI finds no rows.
		mTxt_NoData.setVisibility(View.INVISIBLE);

		initDB();
		
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.e(TAG, "onActivityCreated()");
		if(null != savedInstanceState){
			Iterator<String> keys = savedInstanceState.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				Log.v(TAG, "savedInstanceState key : " + key);
			}
		}
		super.onActivityCreated(savedInstanceState);
	}
	
	private void initDB() {
		mHelper = new DBHelper(getActivity());
		mDB = mHelper.getReadableDatabase();
	}
	
	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();
		// The list screen sets this shared back-key state to 0, F_LogGraph sets it to 1.
		F_Main.backkey_status = 0;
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
	
	@Override
	public void onDestroyView() {
		Log.e(TAG, "onDestroyView()");
		if(mCursor != null)
			mCursor.close();
		// Closes what initDB opened in onCreateView.
		mDB.close();
		mHelper.close();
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
		int id = v.getId();
		switch (id) {
		}
	}

	public void updateUI() {
		// The cursor of the last refresh is closed before a new one replaces it.
		if(mCursor != null)
			mCursor.close();
		// while recording, hide the log that is currently being written
		if(Frame.mBLEService.recordon) {
			String query = "SELECT _id, logid, logname, logdate FROM tb_loglist WHERE logid != " + Frame.mBLEService.logid + " ORDER BY logid DESC";
			mCursor = mDB.rawQuery(query, null);
		} else {
			String query = "SELECT _id, logid, logname, logdate FROM tb_loglist ORDER BY logid DESC";
			mCursor = mDB.rawQuery(query, null);
		}
		int cnt = mCursor.getCount();
		Log.e(TAG, "cnt="+cnt);
		// With no rows, the no-data text is shown and the previous adapter, if any, is removed.
		if(cnt == 0) {
			mTxt_NoData.setVisibility(View.VISIBLE);
			mLv_LogList.setAdapter(null);
		} else {
			// Arrays are sized to the row count here and filled later, one entry each time
			// bindView binds a row.
			logid = new int[cnt];
			logname = new String[cnt];
			logdate = new String[cnt];
			mTxt_NoData.setVisibility(View.INVISIBLE);
			mAdapter_LogList = new LogListCustomAdapter(getActivity(), mCursor);
			mLv_LogList.setAdapter(mAdapter_LogList);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes the arrays bindView fills; a row can only be tapped once it is shown,
		// so its entry has been set.
		Frame.showFragment(Frame.F_LOGDATA, logid[position]);
	}

	public class LogListCustomAdapter extends CursorAdapter {

		public LogListCustomAdapter(Context context, Cursor c) {
			// false turns off auto-requery; the list is refreshed only through updateUI.
			super(context, c, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			LayoutInflater factory = LayoutInflater.from(context);
			return factory.inflate(R.layout.f_loglist_detail, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			Log.e(TAG, "bindView called");
			// Records each bound row's values at its cursor position so onItemClick can map a list
			// position back to a log id.
			logid[cursor.getPosition()] = cursor.getInt(1);
			logname[cursor.getPosition()] = cursor.getString(2);
			((TextView)view.findViewById(R.id.txt_logname)).setText(cursor.getString(2));
			logdate[cursor.getPosition()] = cursor.getString(3);
			((TextView)view.findViewById(R.id.txt_date)).setText(cursor.getString(3));
		}
	}
}
