/*
 * Shows a live meter reading as a large digital number with its unit and a rolling ten-point line
 * chart. A local broadcast receiver, registered in onCreateView and unregistered in onDestroyView,
 * drives it. Each REAL_DATA string goes to updateUI, which parses the leading numeric token and
 * hands it to assignData. assignData shifts the shared arrays data_realtime and x_labeltitles,
 * recomputes the Y range and calls showChart. A KIND_CHANGE broadcast clears those arrays and
 * redraws. Every redraw rebuilds the dataset, renderers and chart view from nothing, and is
 * skipped while paused.
 */
package com.calralor.EEDM596F;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.SeriesSelection;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Reacts to the pause button through its own onClick, and to broadcasts through the inner
 * mBLEReceiver; both feed the same chart state.
 */
public class F_RealGraph extends Fragment implements OnClickListener {

	public static final String TAG = "F_RealGraph";

	// -------------------------------------------------------------------------------
	private static final byte Hstatus2 = (byte) 0xFF;
	private static final byte Bstatus2 = (byte) 0x00;

	/**
	 * Sets the number of chart slots, the length of the value, label and X position arrays, and
	 * the requested Y label count.
	 */
	private static final int X_COUNT = 10;
	
	// -------------------------------------------------------------------------------
	TextView	mTxt_Temperature, mTxt_Unit;
	TextView	mTxt_Sensor, mTxt_Value;
	Button		mBtn_Pause;
	
	String cmd1 = "";
	String cmd2 = "";
	String tempcmd2 = "";
	String cmd3 = "";
	String cmd4 = "";
	
	/**
	 * Reset to 0 after each response that reaches the end of updateUI.
	 */
	int bblock=0;
	int int_cmd3=0x00;
	
	int i=0;
	
	/**
	 * Holds the response with " \r\n" removed while updateUI parses it, and is emptied again at
	 * its end.
	 */
	String realdata = "";
	String acdc = "";
		
	// -------------------------------------------------------------------------------

	XYMultipleSeriesDataset			 mDataset_RealTime;
	XYSeries						 mSeries_RealTime;
	XYMultipleSeriesRenderer		 mMultiRenderer_RealTime;

	XYSeriesRenderer				 mSeriesRenderer_RealTime;
	
	LinearLayout 					 mChartcontainer_RealTime;

	GraphicalView					 mChartview_RealTime = null;
	
	/**
	 * Extremes over the non-empty slots, written by getYLabelMaxMin.
	 */
	float max_value = 0, min_value = 0;
	float y_label_max = 0, y_label_min = 0;
	/**
	 * Fixed padding added beyond the data range on both ends of the Y axis.
	 */
	float y_label_alias = 0.1f;
	int y_label_count = X_COUNT;
	/**
	 * Extra padding in proportion to each bound's magnitude: 0.01 gives 1%.
	 */
	float y_label_margin = 0.01f;
	
	/**
	 * X positions 0 to X_COUNT-1, refilled by initChart on every redraw.
	 */
	float[] x_step = new float[X_COUNT];
	float[] data_realtime = new float[X_COUNT];
	
	String[] x_labeltitles = new String[X_COUNT];
	
	/**
	 * While true, showChart draws nothing, but assignData still shifts in new readings, so the
	 * chart catches up at the first reading after resume.
	 */
	Boolean isPaused = false;
	
	float current_temp = 0;
	String graphheader_status = "";
	int graphinfo_step = 0;
	/**
	 * Static, so the time-label cycle carries over when the fragment is recreated.
	 */
	public static int x_sec = 0;
	
	// -------------------------------------------------------------------------------

	// ################################################################################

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
			while (it.hasNext()) {
				Log.i(TAG, "bundle key : " + it.next());
			}
		}
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.e(TAG, "onCreateView()");

		// Inflated with a null root, so the layout's own root layout parameters are not applied
		// against the container.
		View v = inflater.inflate(R.layout.f_realgraph, null);
		
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

		// --------------------------------------------------------------------------------
		// UI part

		mTxt_Temperature = (TextView) v.findViewById(R.id.txt_temperature);
		// Loads the digital-style font from the app assets for the big reading.
		mTxt_Temperature.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "DS-DIGIB.TTF"));
		mTxt_Temperature.setText("0.0000");
		mTxt_Unit = (TextView) v.findViewById(R.id.txt_unit);
		mTxt_Sensor = (TextView) v.findViewById(R.id.txt_sensor);
		mTxt_Value = (TextView) v.findViewById(R.id.txt_value);
	    
	    mBtn_Pause = (Button) v.findViewById(R.id.btn_pause);
	    mBtn_Pause.setOnClickListener(this);
	    
	    mChartcontainer_RealTime = (LinearLayout)v.findViewById(R.id.chart_realtime);

	    // --------------------------------------------------------------------------------
	    
	    initUI();
		
		// Registers the receiver only after the views above are bound, because updateUI writes to
		// them as soon as a broadcast arrives.
		initFragment();
		
	    // initData must run before the first showChart: the arrays start as zeros, which would
	    // otherwise be drawn as ten real points.
	    initData();
	    showChart();
		
		
		// --------------------------------------------------------------------------------
		// end UI part
		
		
		return v;
	}
	
	// ################################################################################
	
	private void initFragment() {
		
		// Register BroadcastReceiver
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mBLEReceiver, makeBLEIntentFilter());
		
	}

	// ################################################################################

	private static IntentFilter makeBLEIntentFilter() {
		// Seven actions are listed, but onReceive only acts on REAL_DATA and KIND_CHANGE. The rest
		// are logged or ignored.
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

	// ################################################################################

	private void initUI() {
		
		// Grey marks the idle state. updateUI and updateUI_Temp switch the reading and unit to
		// yellow once data arrives.
		mTxt_Temperature.setText("0.0000");
		mTxt_Temperature.setTextColor(Color.parseColor("#747474"));
		
		mTxt_Unit.setText("");
		mTxt_Unit.setTextColor(Color.parseColor("#747474"));
		
		mTxt_Sensor.setText("");
		mTxt_Sensor.setTextColor(Color.parseColor("#747474"));
		
		mTxt_Value.setText(getString(R.string.value_none));
		mTxt_Value.setTextColor(Color.parseColor("#747474"));
		
		
	}

	// Clears the graph data; 1000.0f marks an empty slot
	private void initData() {
		
		for (int i = 0; i < X_COUNT; i++) {
			data_realtime[i] = 1000.0f;
			x_labeltitles[i] = "";
		}
		
		// With both bounds at zero, an empty chart gets a flat Y range until the first reading
		// sets real bounds.
		y_label_max = 0.0f;
		y_label_min = 0.0f;
	}

	// ################################################################################
	private void updateUI(String data) {
		// The three status checks that follow compare data as received; the later unit checks use
		// the stripped realdata.
		realdata = data.replace(" \r\n", "");	// strip the line terminator from the response
		if(data.equals("Unknown command"))
		{
			Log.e(TAG, "Unknown command !!!");
			return;
		}
		else if(data.equals("OPEN"))
		{

			Log.e(TAG, "OPEN !!!");
			return;
		}
		else if(data.equals("OL"))
		{
			Log.e(TAG, "OL !!!");
			return;
		}
		else
		{	
			// The first token is the value and the second its unit. For example, "23.5 mV" gives
			// ["23.5", "mV"].
			String[] value_str2 = realdata.split(" ");
			
			mTxt_Temperature.setTextColor(Color.parseColor("#ffff00"));
			mTxt_Unit.setTextColor(Color.parseColor("#ffff00"));
					
			// A response whose first token, or whole text, is one of these mode names returns
			// early. realdata, i and bblock are not reset and F_Main.getdata_recived is not set.
			if(value_str2[0].equals("V"))
			{
				return;
			}			
			else if(value_str2[0].equals("mV"))
			{
				return;
			}
			else if(value_str2[0].toUpperCase().equals("OHM"))
			{
				return;
			}
			else if(realdata.toUpperCase().equals("HZ"))
			{
				return;
			}
			else if(realdata.toUpperCase().equals("TEMP"))
			{
				return;
			}
			else if(realdata.equals("uA"))
			{
				return;
			}
			else if(realdata.equals("mA"))
			{
				return;
			}
			else if(realdata.equals("A"))
			{
				return;
			}
			else if(realdata.equals("Cap"))
			{
				return;
			}
			else if(realdata.equals("IP"))
			{
				return;
			}
			else if(realdata.equals("IG"))
			{
				return;
			}
			else if(!("".equals(""))  && !F_Main.rotary.equals(""))
			{
				Toast.makeText(getActivity(), "Please do not change the rotary during the show the graph!!", Toast.LENGTH_SHORT).show();
				return;
			}			
			else
			{
				mTxt_Unit.setVisibility(View.VISIBLE);
				// The pattern also matches an empty first token, as after a leading space, so such
				// input changes nothing. Tokens holding a letter other than OL and OPEN, such as
				// one mixing digits and letters, are neither shown nor graphed.
				if (value_str2[0].contains("OL") || value_str2[0].contains("OPEN") ||  Pattern.matches("^(.*[a-zA-Z].*)?$", value_str2[0])) {
					// Of the lettered tokens, only OL and OPEN are written to the display. Nothing
					// from this branch reaches the chart.
					if (value_str2[0].equals("OL") || value_str2[0].equals("OPEN")) {	
						mTxt_Temperature.setText(value_str2[0]);
					}
				}
				else {
					
					// The text is shown before parsing, so a token that fails to parse is still
					// displayed.
					mTxt_Temperature.setText(value_str2[0] );
					
					// Float.valueOf throws NumberFormatException on a token that holds no letter
					// and is no number, such as "1.2.3".
					current_temp = Float.valueOf(value_str2[0]);
					// A response with a value but no second token makes this index throw
					// ArrayIndexOutOfBoundsException. The display already shows the value, but the
					// chart is not updated.
					mTxt_Unit.setText(value_str2[1]);
					// For "23.5 mV", the display shows 23.5 with the unit mV, and 23.5 becomes the
					// newest chart point.
					assignData();
				}
			
			}
			
			Log.e(TAG, "acdc*******************************= " + acdc + "\n");
		}
			
		realdata = "";
		i=1;
		bblock = 0;
		// Tells F_Main that a response has been handled.
		F_Main.getdata_recived = true;
		 
	}

	/**
	 * Maps one-letter codes to string resources. An unrecognised letter leaves that view's
	 * previous text unchanged.
	 */
	private void updateUI_Kind(String unit, String value, String sensor) {
		
		mTxt_Unit.setTextColor(Color.parseColor("#ffff00"));
		mTxt_Sensor.setTextColor(Color.parseColor("#ffffff"));
		mTxt_Value.setTextColor(Color.parseColor("#ffffff"));
		
		if (unit.equals("C")) {
			mTxt_Unit.setText(getString(R.string.unit_c));
		} else if (unit.equals("F")) {
			mTxt_Unit.setText(getString(R.string.unit_f));
		}
			
		if (value.equals("T")) {
			mTxt_Value.setText(getString(R.string.value_none));
		} else if (value.equals("M")) {
			mTxt_Value.setText(getString(R.string.value_max));
		} else if (value.equals("N")) {
			mTxt_Value.setText(getString(R.string.value_min));
		} else if (value.equals("A")) {
			mTxt_Value.setText(getString(R.string.value_avg));
		}
		
		if (sensor.equals("I")) {
			mTxt_Sensor.setText(getString(R.string.sensor_int));
		} else if (sensor.equals("E")) {
			mTxt_Sensor.setText(getString(R.string.sensor_ext));
		} else if (sensor.equals("D")) {
			mTxt_Sensor.setText(getString(R.string.sensor_diff));
		}
	}
	
	private void updateUI_Temp(String temp_int, String temp_ext, String unit, String sensor) {
		float fInt = Convert.getOFLValue(temp_int, unit, sensor);
		float fExt = Convert.getOFLValue(temp_ext, unit, sensor);
		float fDiff = fInt - fExt;
		
		mTxt_Temperature.setTextColor(Color.parseColor("#ffff00"));
		mTxt_Unit.setTextColor(Color.parseColor("#ffff00"));
		
		// For a sensor code other than I, E or D, nothing is displayed or graphed, and
		// current_temp keeps the difference.
		current_temp = fDiff;
		
		if (sensor.equals("I")) {
			
			// Internal
			current_temp = fInt;
			
			// An H or L result shows the overflow text and hides the unit. The converted value is
			// still passed to assignData and drawn on the chart.
			String except = Convert.checkException(temp_int);
			if (except.equals("H")) {
				mTxt_Temperature.setText(getString(R.string.txt_plusofl));
				mTxt_Unit.setVisibility(View.INVISIBLE);
			} else if (except.equals("L")) {
				mTxt_Temperature.setText(getString(R.string.txt_minusofl));
				mTxt_Unit.setVisibility(View.INVISIBLE);
			} else {
				mTxt_Unit.setVisibility(View.VISIBLE);
				mTxt_Temperature.setText(String.format("%.1f", fInt));
			}
			
			assignData();
			
		} else if (sensor.equals("E")) {
			
			// External
			current_temp = fExt;
			
			String except = Convert.checkException(temp_ext);
			if (except.equals("H")) {
				mTxt_Unit.setVisibility(View.INVISIBLE);
				mTxt_Temperature.setText(getString(R.string.txt_plusofl));
			} else if (except.equals("L")) {
				mTxt_Unit.setVisibility(View.INVISIBLE);
				mTxt_Temperature.setText(getString(R.string.txt_minusofl));
			} else {
				mTxt_Unit.setVisibility(View.VISIBLE);
				mTxt_Temperature.setText(String.format("%.1f", fExt));
			}
			
			assignData();
			
		} else if (sensor.equals("D")) {
			
			// Diff
			mTxt_Temperature.setText(String.format("%.1f", fDiff));
			
			assignData();
			
		}
	}
	
	// Shifts the data and labels left and appends the current value
	private void assignData() {
		
		// Drops the oldest value. For example, [1000 ×8, 20, 21] plus a new reading of 22 becomes
		// [1000 ×7, 20, 21, 22].
		for (int i = 0; i < X_COUNT - 1; i++) {
			data_realtime[i] = data_realtime[i + 1];
		}
		data_realtime[X_COUNT - 1] = current_temp;
		
		for (int i = 0; i < X_COUNT - 1; i++) {
			x_labeltitles[i] = x_labeltitles[i + 1];
		}
		
		long now=System.currentTimeMillis();
        Date date=new Date(now);
        // A 12-hour clock with an AM/PM marker, for example "3:07:45 PM".
        SimpleDateFormat f=new SimpleDateFormat("h:mm:ss a");
        String strNow=f.format(date);
        // Starting from 0, this gives a time label on the first reading and then on every third
        // one: label, "", "", label, "", "", and so on. The value 3 writes a label, resets to 0,
        // and is bumped back to 1.
        if(x_sec==0){
        	x_labeltitles[X_COUNT-1]=strNow;
        	x_sec++;
        }else{
        	if(x_sec==3){
        		x_labeltitles[X_COUNT-1]=strNow;
        		x_sec=0;
        	Log.e(TAG, "strNow 5=" + strNow);
        	}else{
        		x_labeltitles[X_COUNT-1] = "";
            }
        	x_sec=x_sec+1;
        }
		Log.e(TAG, "strNow=" + strNow);		
		
		// Must run before showChart, because setChartRenderer reads y_label_min and y_label_max.
		getYLabelMaxMin();

		showChart();
	}
	
	// Computes the Y axis range from the stored data
	private void getYLabelMaxMin() {
		
		// Seeded with the newest slot, which assignData has just filled with a real reading, so
		// the 1000.0f empty marker never becomes the min or max.
		min_value = data_realtime[X_COUNT - 1];
		max_value = data_realtime[X_COUNT - 1];
		
		for (int i = 0; i < X_COUNT; i++) {
			if(data_realtime[i] != 1000.0f) {
				if (data_realtime[i] < min_value) min_value = data_realtime[i];
				if (data_realtime[i] > max_value) max_value = data_realtime[i];					
			}
		}
		
		Log.e(TAG, "min_value=" + min_value + ", max_value=" + max_value);
		
		// For example, readings from 20 to 25 give bounds 20 − 0.1 − 0.2 = 19.7 and 25 + 0.1 +
		// 0.25 = 25.35.
		y_label_min = min_value - y_label_alias - Math.abs(min_value) * y_label_margin;
		y_label_max = max_value + y_label_alias + Math.abs(max_value) * y_label_margin;
		
		Log.e(TAG, "y_label_min=" + y_label_min + ", y_label_max=" + y_label_max);
		
	}

	// ################################################################################

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Log.e(TAG, "onActivityCreated()");
		if (savedInstanceState != null) {
			Iterator<String> it = savedInstanceState.keySet().iterator();
			while (it.hasNext()) {
				Log.v(TAG, "savedInstanceState key : " + it.next());
			}
		}
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");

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
		
	    // Unregister BroadcastReceiver
	    try {
	    	// Any exception from unregistering is logged and not rethrown, so super.onDestroyView
	    	// still runs.
	    	LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mBLEReceiver);
	    } catch (Exception ex) {
	    	Log.e(TAG, ex.toString());
	    }
	    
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
	
	/**
	 * Callback for replacing fragments.
	 */
	public interface OnFragmentReplaceListener {
		public void fragmentReplace(int idx);
	}

	// ################################################################################

	@Override
	public void onClick(View v) {
		
		// Toggling does not redraw by itself. The chart changes only when the next reading or kind
		// change calls showChart.
		if (v.getId() == R.id.btn_pause) {
			if (isPaused) { 	
				isPaused = false;
				
				// Text of button
				mBtn_Pause.setText(getString(R.string.pause));
				
			} else if (!isPaused){
				isPaused = true;
				
				// Text of button
				mBtn_Pause.setText(getString(R.string.resume));
				
			}
		}
	
	}
	
	// ################################################################################
	
	private void showChart() {
		
		// Pause 
		if(!isPaused) {
			// New dataset, renderer and series objects are created on each pass, so points from
			// earlier redraws never pile up. The four calls must run in this order.
			initChart();
			setChartRenderer();
			updateChartData();
			openChart();
		}
		
	}
	
	private void initChart() {
		
		// Dataset, Series, Renderer
		mDataset_RealTime = new XYMultipleSeriesDataset();
		mMultiRenderer_RealTime = new XYMultipleSeriesRenderer();
		mSeriesRenderer_RealTime = new XYSeriesRenderer();
		
		
		// The series has no title, and the legend is hidden below.
		mSeries_RealTime = new XYSeries(null);
		
		for (int i = 0; i < X_COUNT; i++) {
			x_step[i] = i;
		}
	}
	
	// Item, Color, Style ,Axis ,Legend
	private void setChartRenderer() {
		
		// Fixed at 2, so the yellow case is the one taken.
		int graph_color = 2;
		
		// Graph Color - white, green, yellow
		switch (graph_color) {
		case 0 : mSeriesRenderer_RealTime.setColor(Color.rgb(255, 255, 255)); break;	// white
		case 1 : mSeriesRenderer_RealTime.setColor(Color.rgb(0, 255, 0)); break;		// green
		case 2 : mSeriesRenderer_RealTime.setColor(Color.rgb(255, 255, 0)); break;	// yellow
		default : mSeriesRenderer_RealTime.setColor(Color.rgb(255, 255, 255)); break;
		}
		
		mSeriesRenderer_RealTime.setPointStyle(PointStyle.CIRCLE);
		mSeriesRenderer_RealTime.setLineWidth(2);
		mSeriesRenderer_RealTime.setFillPoints(true);
		
		mMultiRenderer_RealTime.setPointSize(7);
		
		mMultiRenderer_RealTime.setZoomButtonsVisible(false);
		mMultiRenderer_RealTime.setPanEnabled(true);
		mMultiRenderer_RealTime.setZoomEnabled(true);
		mMultiRenderer_RealTime.setShowGrid(true);
		mMultiRenderer_RealTime.setClickEnabled(true);
		
		// Lengend
		mMultiRenderer_RealTime.setShowLegend(false);
		
		// Graph Background - Transparency Color - 투명
		mMultiRenderer_RealTime.setMarginsColor(Color.argb(0, 255, 0, 0)); 
		mMultiRenderer_RealTime.setLabelsTextSize(35);
		
		mMultiRenderer_RealTime.setShowLabels(true);
		mMultiRenderer_RealTime.setYLabelsAlign(Paint.Align.RIGHT);
		mMultiRenderer_RealTime.setYLabelsVerticalPadding(-10);
		mMultiRenderer_RealTime.setYLabelsPadding(5);
		mMultiRenderer_RealTime.setMargins(new int[] {5, 80, 5, 5});	// outer edge of graph
		
		mMultiRenderer_RealTime.setYLabels(y_label_count);
		mMultiRenderer_RealTime.setYAxisMin(y_label_min);
		mMultiRenderer_RealTime.setYAxisMax(y_label_max);
		
		// Zero numeric X labels leaves only the text labels added below.
		mMultiRenderer_RealTime.setXLabels(0);
		mMultiRenderer_RealTime.setXLabelsAlign(Paint.Align.CENTER);
		// Half a slot of padding on each side keeps the first and last points off the chart edges.
		mMultiRenderer_RealTime.setXAxisMin(-0.5);
		mMultiRenderer_RealTime.setXAxisMax(X_COUNT - 0.5);
		
		// Set X Scale Labels
		for (int i = 0; i < x_labeltitles.length; i++) {
			// Empty strings leave those slots unlabelled, so a time appears about every third
			// point.
			mMultiRenderer_RealTime.addXTextLabel(i, x_labeltitles[i]);
		}
		
		mMultiRenderer_RealTime.addSeriesRenderer(mSeriesRenderer_RealTime);
		
	}
	
	// Data Set
	private void updateChartData() {
		
		// Count of data
		int data_count = 0;
		// initData empties every slot and assignData fills from the right, so real values sit
		// together at the right end. Counting them is enough to pick them out.
		for (int i = 0; i < X_COUNT; i++) {
			if(data_realtime[i] != 1000.0f) {
				data_count++;
			}
		}
		
		Log.e(TAG, "data_count=" + data_count);
		
		// Add the newest points, starting from the right edge
		for (int i = 0; i < data_count; i++) {
			// With three readings, slots 9, 8 and 7 are added, and the empty slots to their left
			// are skipped.
			mSeries_RealTime.add(x_step[X_COUNT - 1 - i], data_realtime[X_COUNT - 1 - i]);
		}
		
		mDataset_RealTime.addSeries(mSeries_RealTime);
		
	}
	
	private void openChart() {
		
		// A fresh chart view is made on every redraw from the objects built just before.
		mChartview_RealTime = ChartFactory.getLineChartView(
									getActivity(), 
									mDataset_RealTime, 
									mMultiRenderer_RealTime);
		    
		// Click Listener
		mChartview_RealTime.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A tap on a point shows that point's Y value in a toast. A tap elsewhere gives no
				// selection and does nothing.
				SeriesSelection seriesselection = mChartview_RealTime.getCurrentSeriesAndPoint();
				if (seriesselection != null) {
					int seriesindex = seriesselection.getSeriesIndex();
					float value = (float) seriesselection.getValue();
					Toast.makeText(getActivity(), ""+value, Toast.LENGTH_LONG).show();
				}
			}
		}); 
		
		// Removing the old view first keeps a single chart in the container.
		mChartcontainer_RealTime.removeAllViews();
		mChartcontainer_RealTime.addView(mChartview_RealTime);
		
	}

	// ################################################################################
	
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
				// If the extra is missing this is null, and updateUI throws NullPointerException
				// at its first line.
				final String data = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
				
				// Update UI
				updateUI(data);
				
			} else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				// nothing to do
			} else if ("com.calralor.temp200.bluetooth.le.ACTION_DATA_WRITTEN".equals(action)) {
				// nothing to do
			} else if ("com.calralor.eedm596f.KIND_CHANGE".equals(action)) {
				Log.e(TAG, "onReceive() : KIND_CHANGE");
				final String data = intent.getStringExtra("com.calralor.temp200.bluetooth.le.EXTRA_DATA");
				
				// Data shorter than two characters makes substring throw
				// StringIndexOutOfBoundsException.
				String unit = data.substring(0, 1);
				String unit_i = data.substring(1, 2);
				// Only a D followed by H keeps the current graph. Every other kind clears the
				// readings and redraws an empty chart.
				if (unit.equals("D") && unit_i.equals("H")) {
					
				} else {
					// Clear data for graph
					initData();
					
					// Show chart
					showChart();
				}
				
				
			}
		}
	};
	
	

	
}
