/*
 * Shows one recorded log as a line chart: the fragment reads every tb_log row for selected_logid,
 * newest first, into parallel arrays, works out padded y-axis bounds, then builds an AChartEngine
 * line chart inside the chart container. onCreateView opens the database and runs getData before
 * updateUI, because updateUI and the chart steps read the arrays, unit and status strings that
 * getData fills. The sensor button flips sensor_kind between internal and external and redraws
 * through updateUI. The database opened in onCreateView is closed again in onDestroyView.
 */
package com.calralor.EEDM596F;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class F_LogGraph extends Fragment implements View.OnClickListener {
	public static final String TAG = "F_LogGraph";

	public static int x_sec = 0;
	/**
	 * Static, so the label counter keeps its phase across getData calls and across fragment
	 * instances; getData reads and advances it.
	 */
	public static int x_sec2 = 0;

	public static interface OnFragmentReplaceListener {
		public void fragmentReplace(int logid);
	}

	TextView mTxt_Unit;
	TextView mTxt_LogName;
	LinearLayout mChartcontainer_Log;
	Button mBtn_Sensor;

	DBHelper mHelper = null;
	SQLiteDatabase mDB = null;
	XYMultipleSeriesDataset mDataset_Log;
	XYMultipleSeriesRenderer mMultiRenderer_Log;
	XYSeriesRenderer mSeriesRenderer_Log;
	XYSeries mSeries_Log;
	GraphicalView mChartview_Log = null;

	float[] data_int; // int
	float[] data_ext; // ext
	float[] x_step; // x step
	String[] x_labeltitles;
	String unit = ""; // C or F
	String ie_kind = "";
	String ee_kind = "";

	float y_label_max_int = 0;
	float y_label_min_int = 0;
	float y_label_max_ext = 0;
	float y_label_min_ext = 0;
	/**
	 * y_label_alias is a fixed pad and y_label_margin a fraction of |min|; getYLabelMaxMin adds
	 * both to each end of the y range.
	 */
	float y_label_alias = (float) 0.1;
	int y_label_count = 10;
	float y_label_margin = (float) 0.01;

	/**
	 * Number of tb_log rows read by getData, and the length of every per-row array.
	 */
	int x_count = 0;

	int selected_logid = 0;
	String selected_logname = "";
	/**
	 * "I" selects the internal reading and "E" the external one; the sensor button toggles it.
	 */
	String sensor_kind = "I";

	public F_LogGraph() {
	}

	/**
	 * If the system recreates this fragment, it uses the no-argument constructor and restores the
	 * arguments set here, from which onCreate takes selected_logid again.
	 */
	public F_LogGraph(int logid) {
		selected_logid = logid;
		Bundle args = new Bundle();
		args.putInt("logid", logid);
		setArguments(args);
	}

	@Override
	public void onAttach(Activity activity) {
		Log.e(TAG, "onAttach()");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.e(TAG, "onCreate()");

		// The saved keys are only logged; no state is restored from this bundle.
		if (null != savedInstanceState) {
			Iterator<String> keys = savedInstanceState.keySet().iterator();

			while (keys.hasNext()) {
				String key = keys.next();
				Log.i(TAG, "bundle key : " + key);
			}
		}
		// Arguments survive recreation through the no-argument constructor, so the log id is read
		// back from them here.
		if (getArguments() != null)
			selected_logid = getArguments().getInt("logid");

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.e(TAG, "onCreateView()");
		View v = inflater.inflate(R.layout.f_loggraph, null);
		getActivity().setRequestedOrientation(
				ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
		mTxt_Unit = (TextView) v.findViewById(R.id.txt_unit);
		mTxt_LogName = (TextView) v.findViewById(R.id.txt_logname);
		mChartcontainer_Log = (LinearLayout) v.findViewById(R.id.chart_log);
		mBtn_Sensor = (Button) v.findViewById(R.id.btn_sensor);
		mBtn_Sensor.setOnClickListener(this);

		// Order matters: getData needs mDB from initDB, and updateUI reads the arrays, unit and
		// kind strings that getData fills.
		initDB();
		getData();
		updateUI();

		return v;
	}

	private void initDB() {
		mHelper = new DBHelper(getActivity());
		mDB = mHelper.getReadableDatabase();
	}

	private void getData() {
		// Newest row first, so array index 0 is the most recent reading.
		String query = "SELECT _id, inputtime, unit_kind, int_temp, ext_temp FROM tb_log WHERE logid = " + selected_logid
				+ " ORDER BY inputtime DESC";
		Cursor c = mDB.rawQuery(query, null);
		x_count = c.getCount();
		Log.e(TAG, "x_count=" + x_count);
		// Float arrays start at zero, so any row whose reading is skipped below stays 0.
		x_step = new float[x_count];
		data_int = new float[x_count];
		data_ext = new float[x_count];
		x_labeltitles = new String[x_count];
		SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
		int _pos = 0;
		while (c.moveToNext()) {
			// inputtime
			Date current = new Date(c.getLong(1));
			String strNow = new SimpleDateFormat("h:mm:ss a").format(current);
			// Only every third row gets a time label, the rest get "": from 0 the counter runs
			// 0→1, 1→2, 2→3, then 3 labels and resets to 0 and is bumped to 1, so rows 0, 3, 6 are
			// labelled.
			if (x_sec2 == 0) {
				x_labeltitles[_pos] = strNow;
				x_sec2++;
			} else {
				if (x_sec2 == 3) {
					x_labeltitles[_pos] = strNow;
					x_sec2 = 0;
					Log.e(TAG, "strNow 5=" + strNow);
				} else {
					x_labeltitles[_pos] = "";
				}
				x_sec2++;
			}
			// unit_kind
			unit = c.getString(2);

			// int_temp
			if (c.getString(3).equals("OL") || c.getString(3).equals("OPEN")
					|| c.getString(3).equals("Unknown command")) {
				// Error texts are not parsed, leaving data_int[_pos] at its default 0.
				Log.e(TAG, "OL !!!");
			} else {
				String INT_Temp = c.getString(3);
				// ie_kind is overwritten on every row, so after the loop it holds the status of
				// the last row read, which is the oldest.
				ie_kind = Convert.checkException(INT_Temp);
				data_int[_pos] = Float.valueOf(INT_Temp);
			}
			// ext_temp
			String EXT_Temp = c.getString(4);
			// Only the status of the external reading is taken from this column.
			ee_kind = Convert.checkException(EXT_Temp);
			_pos++;
		}
		c.close();
		// getYLabelMaxMin reads index 0, so it is skipped for an empty log and the bounds stay 0.
		if (x_count > 0)
			getYLabelMaxMin();
	}

	private void updateUI() {
		Log.e(TAG, "updateUI() called : ie_kind=" + ie_kind + ", ee_kind="
				+ ee_kind);
		getLogName();
		if (sensor_kind.equals("I")) {
			mBtn_Sensor.setText(getString(R.string.sensor_int));
			// An "O" status shows the open text and removes any chart instead of plotting.
			if (ie_kind.equals("O")) {
				mTxt_Unit.setText(getString(R.string.txt_open));
				clearChart();
			} else {
				// A unit other than C or F leaves the unit text unchanged.
				if (unit.equals("C"))
					mTxt_Unit.setText(getString(R.string.unit_c));
				else if (unit.equals("F"))
					mTxt_Unit.setText(getString(R.string.unit_f));
				showChart();
			}
		} else if (sensor_kind.equals("E")) {
			mBtn_Sensor.setText(getString(R.string.sensor_ext));
			if (ee_kind.equals("O")) {
				mTxt_Unit.setText(getString(R.string.txt_open));
				clearChart();
			} else {
				if (unit.equals("C"))
					mTxt_Unit.setText(getString(R.string.unit_c));
				else if (unit.equals("F"))
					mTxt_Unit.setText(getString(R.string.unit_f));
				showChart();
			}
		}
	}

	private void getLogName() {
		String query = "SELECT logname FROM tb_loglist WHERE logid = "
				+ selected_logid;
		Cursor c = mDB.rawQuery(query, null);
		// Expects a tb_loglist row to exist for selected_logid.
		c.moveToFirst();
		selected_logname = c.getString(0);
		c.close();
		mTxt_LogName.setText("[" + selected_logname + "]");
	}

	/**
	 * For min 20 and max 25: lower bound 20 - 0.1 - 0.2 = 19.7, upper bound 25 + 0.1 + 0.2 = 25.3;
	 * both pads use |min|.
	 */
	private void getYLabelMaxMin() {
		float min = data_int[0];
		float max = data_int[0];
		for (int i = 1; i < x_count; i++) {
			if (data_int[i] < min)
				min = data_int[i];
			if (data_int[i] > max)
				max = data_int[i];
		}
		y_label_min_int = min - y_label_alias - (Math.abs(min) * y_label_margin);
		y_label_max_int = max + y_label_alias + (Math.abs(min) * y_label_margin);
		Log.e(TAG, "y_label_min_int=" + y_label_min_int + ", y_label_max_int="
				+ y_label_max_int);

		min = data_ext[0];
		max = data_ext[0];
		for (int i = 0; i < x_count; i++) {
			if (data_ext[i] < min)
				min = data_ext[i];
			if (data_ext[i] > max)
				max = data_ext[i];
		}
		y_label_min_ext = min - y_label_alias - (Math.abs(min) * y_label_margin);
		y_label_max_ext = max + y_label_alias + (Math.abs(min) * y_label_margin);
		Log.e(TAG, "y_label_min_ext=" + y_label_min_ext + ", y_label_max_ext="
				+ y_label_max_ext);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.e(TAG, "onActivityCreated()");
		if (null != savedInstanceState) {
			Iterator<String> keys = savedInstanceState.keySet().iterator();
			while (keys.hasNext()) {
				String key = keys.next();
				Log.v(TAG, "savedInstanceState key : " + key);
			}
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
		// The graph screen sets this shared back-key state to 1, F_LogList sets it to 0.
		F_Main.backkey_status = 1;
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
		switch (v.getId()) {
		case R.id.btn_sensor:
			if (sensor_kind.equals("I")) {
				sensor_kind = "E";
				mBtn_Sensor.setText(getString(R.string.sensor_ext));
			} else if (sensor_kind.equals("E")) {
				sensor_kind = "I";
				mBtn_Sensor.setText(getString(R.string.sensor_int));
			}
			// Redraws the chart for the newly chosen sensor and sets the button text again.
			updateUI();
			break;
		}
	}

	private void showChart() {
		Log.e(TAG, "showChart() called");
		// Each step builds on the previous one: fresh objects, renderer settings, points, then the
		// view that uses them.
		initChart();
		setChartRenderer();
		updateChartData();
		openChart();
	}

	private void initChart() {
		// New objects on every call, so toggling the sensor does not pile extra series onto an old
		// dataset.
		mDataset_Log = new XYMultipleSeriesDataset();
		mMultiRenderer_Log = new XYMultipleSeriesRenderer();
		mSeriesRenderer_Log = new XYSeriesRenderer();
		mSeries_Log = new XYSeries(null);

		XYSeriesRenderer.FillOutsideLine fill = new XYSeriesRenderer.FillOutsideLine(
				XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
		fill.setColor(Color.parseColor("#40AFAFAF"));
		mSeriesRenderer_Log.addFillOutsideLine(fill);

		// X is the row index, so the newest reading sits at x = 0.
		for (int i = 0; i < x_count; i++) {
			x_step[i] = i;
		}
	}

	private void setChartRenderer() {
		// comman setting
		mSeriesRenderer_Log.setColor(Color.BLUE);
		mSeriesRenderer_Log.setChartValuesTextSize(30f);
		mSeriesRenderer_Log.setLineWidth(5f);
		mSeriesRenderer_Log.setFillPoints(true);

		mMultiRenderer_Log.setZoomButtonsVisible(false);
		mMultiRenderer_Log.setPanEnabled(false);
		mMultiRenderer_Log.setZoomEnabled(false);
		mMultiRenderer_Log.setShowGrid(true);
		mMultiRenderer_Log.setClickEnabled(false);
		mMultiRenderer_Log.setShowLegend(false);
		mMultiRenderer_Log.setMarginsColor(Color.WHITE);

		mMultiRenderer_Log.setLabelsTextSize(35f);
		mMultiRenderer_Log.setLabelsColor(Color.BLACK);
		mMultiRenderer_Log.setShowGridY(true);
		mMultiRenderer_Log.setGridColor(Color.BLACK);
		mMultiRenderer_Log.setShowGridX(false);
		mMultiRenderer_Log.setShowGrid(true);
		mMultiRenderer_Log.setYLabelsAlign(Paint.Align.RIGHT);
		mMultiRenderer_Log.setYLabelsPadding(5f);

		mMultiRenderer_Log.addSeriesRenderer(mSeriesRenderer_Log);

		// Axis bounds come from the internal range computed in getYLabelMaxMin.
		mMultiRenderer_Log.setYAxisMin(y_label_min_int);
		mMultiRenderer_Log.setYAxisMax(y_label_max_int);

		// AChartEngine margins are top, left, bottom, right.
		mMultiRenderer_Log.setMargins(new int[] { 20, 100, 5, 100 });
		mMultiRenderer_Log.setShowLabels(true);
		// Zero turns off the automatic numeric x labels.
		mMultiRenderer_Log.setXLabels(0);
		mMultiRenderer_Log.setXLabelsAlign(Paint.Align.CENTER);
		// Starting just below 0 keeps the first point off the left axis.
		mMultiRenderer_Log.setXAxisMin(0 - 0.3);
		
		for (int i = 0; i < x_count; i++) {
		}
	}

	private void updateChartData() {
		for (int i = 0; i < x_count; i++) {
			// The series is built from data_int.
			mSeries_Log.add(x_step[i], data_int[i]);
		}
		mDataset_Log.addSeries(mSeries_Log);
	}

	private void openChart() {
		mChartview_Log = ChartFactory.getLineChartView(getActivity(), mDataset_Log, mMultiRenderer_Log);
		mChartview_Log.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Null when the touch is not near a plotted point.
				SeriesSelection seriesSelection = mChartview_Log.getCurrentSeriesAndPoint();
				if (seriesSelection != null) {
					seriesSelection.getSeriesIndex();
					float selectedValue = (float) seriesSelection.getValue();
					Toast.makeText(getActivity(), "" + selectedValue, Toast.LENGTH_LONG).show();
				}
			}
		});
		// The container is emptied first so only one chart view is ever shown.
		mChartcontainer_Log.removeAllViews();
		mChartcontainer_Log.addView(mChartview_Log);
	}

	private void clearChart() {
		mChartcontainer_Log.removeAllViews();
	}
}
