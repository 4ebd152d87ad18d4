/*
 * Shows and edits a duct's shape and size and sends them through Frame.mBLEService. onCreate takes
 * height, width, diameter, free value, shape code and length unit from intent extras. It closes
 * the dialog at once when the values are not yet in the expected form; otherwise it fills the
 * fields, the titles and the shape radio. onClick sends a shape command followed by the size
 * command for the checked shape, then empties the matching static duct fields in F_Main. Back and
 * outside touches are ignored.
 */
package com.calralor.EEDM596F;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.regex.Pattern;

public class Value_Dialog extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{
	
	private final static String TAG = "Value_Dialog";
	/**
	 * Pattern "###" shows sizes as whole numbers, e.g. "12.6" is shown as "13".
	 */
	private static DecimalFormat df2 = new DecimalFormat("###");
	
	Button mBtn_Apply;
	Button mBtn_Close;
	TextView mTxt_vtitle_free;
	TextView mTxt_vtitle_squareh;
	TextView mTxt_vtitle_squarew;
	TextView mTxt_vtitle_diameter;
	EditText mTxt_value_squareh;
	EditText mTxt_value_squarew;
	EditText mTxt_value_circle;
	EditText mTxt_value_free;

	
	String DUCTINFO = "";
	String DUCTINFO_SH = "";
	String DUCTINFO_SW = "";
	String DUCTINFO_C = "";
	String DUCTINFO_F = "";
	String DUCTINFO_SHAPE = "";
	String DUCTINFO_UNIT = ""; 
	
	String t_kind = "T";	
	String ductinfo_shape = "";

	RadioGroup mRg_Value;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.value_dialog);
		setFinishOnTouchOutside(false);

		this.DUCTINFO_SH = getIntent().getStringExtra("DUCTINFO_SH");
		this.DUCTINFO_SW = getIntent().getStringExtra("DUCTINFO_SW");
		this.DUCTINFO_C = getIntent().getStringExtra("DUCTINFO_C");
		this.DUCTINFO_F = getIntent().getStringExtra("DUCTINFO_F");
		this.DUCTINFO_SHAPE = getIntent().getStringExtra("DUCTINFO_SHAPE");
		// Length unit code, turned into the word shown in the titles, e.g. "IN" becomes "Inch". An
		// unknown code is shown as it is, and a missing extra makes equals throw.
		this.DUCTINFO_UNIT = getIntent().getStringExtra("DISUNIT2");
		
		if(this.DUCTINFO_UNIT.equals("CM")) {
			this.DUCTINFO_UNIT = "Cm";	
		}
		else if(this.DUCTINFO_UNIT.equals("M")) {
			this.DUCTINFO_UNIT = "Meter";	
		}
		else if(this.DUCTINFO_UNIT.equals("IN")) {
			this.DUCTINFO_UNIT = "Inch";	
		}
		else if(this.DUCTINFO_UNIT.equals("FT")) {
			this.DUCTINFO_UNIT = "Feet";	
		}
				
		mRg_Value = (RadioGroup)findViewById(R.id.rg_value);
		mRg_Value.setOnCheckedChangeListener(this); 

		mBtn_Close = (Button)findViewById(R.id.btn_close);
		mBtn_Close.setOnClickListener(this);
		mBtn_Apply = (Button)findViewById(R.id.btn_apply);
		mBtn_Apply.setOnClickListener(this);	
	
		mTxt_vtitle_free = (TextView)findViewById(R.id.title_free);
		mTxt_vtitle_squareh = (TextView)findViewById(R.id.title_squareh);
		mTxt_vtitle_squarew = (TextView)findViewById(R.id.title_squarew);
		mTxt_vtitle_diameter = (TextView)findViewById(R.id.title_diameter);

		mTxt_value_squareh = (EditText)findViewById(R.id.value_squareh);
		mTxt_value_squarew = (EditText)findViewById(R.id.value_squarew);
		mTxt_value_circle = (EditText)findViewById(R.id.value_circle);
		mTxt_value_free = (EditText)findViewById(R.id.value_free);

		// Duct values not received yet: close and let the user retry
		String pattern = "[0-9]{1,}\\.[0-9]{1,}";
		// Each of the four sizes must be digits, a dot and digits, such as "12.5"; "12", "1a5" and
		// "" do not pass.
		if(Pattern.matches(pattern, DUCTINFO_SH) && Pattern.matches(pattern, DUCTINFO_SW) 
			&&Pattern.matches(pattern, DUCTINFO_C)&&Pattern.matches(pattern, DUCTINFO_F)){
		}else {
			// Blocks the UI thread for 200 ms before closing, while the toast stays queued.
			Toast.makeText(this, "Appling now.  Please wait a few seconds!", Toast.LENGTH_SHORT).show();			
			try { Thread.sleep(200); } catch (InterruptedException e){e.printStackTrace();}
			// finish() does not leave onCreate by itself.
			finish();
			return;
		}
		pattern = "[0-9]{1,}\\.[0-9]{1,}";
		// A shape that matches the number pattern, e.g. "12.5", is treated as not yet received and
		// closes the dialog the same way.
		if(Pattern.matches(pattern, DUCTINFO_SHAPE)){
			Toast.makeText(this, "Appling now.  Please wait a few seconds!", Toast.LENGTH_SHORT).show();			
			try { Thread.sleep(200); } catch (InterruptedException e){e.printStackTrace();}
			finish();
			return;
		}
		// All five values must be non-empty; the four sizes passed the pattern above, so
		// parseDouble takes them.
		if(!DUCTINFO_SH.equals("") && !DUCTINFO_SW.equals("") && !DUCTINFO_C.equals("") && 
				!DUCTINFO_F.equals("") && !DUCTINFO_SHAPE.equals("")){
			mTxt_value_squareh.setText(df2.format(Double.parseDouble(DUCTINFO_SH)));
			mTxt_value_squarew.setText(df2.format(Double.parseDouble(DUCTINFO_SW)));
			mTxt_value_circle.setText(df2.format(Double.parseDouble(DUCTINFO_C)));
			mTxt_value_free.setText(df2.format(Double.parseDouble(DUCTINFO_F)));
			
			// CIR checks rb_circle, SEQ checks rb_square and FRE checks rb_free. Any other code
			// leaves the group as the layout set it.
			ductinfo_shape = DUCTINFO_SHAPE;
			mTxt_vtitle_squareh.setText("Height"+"-"+DUCTINFO_UNIT);
			mTxt_vtitle_squarew.setText("Width"+"-"+DUCTINFO_UNIT);
			mTxt_vtitle_diameter.setText("Diameter"+"-"+DUCTINFO_UNIT);
			// Every title takes the unit word, e.g. "Height-Inch".
			mTxt_vtitle_free.setText("Square"+"-"+DUCTINFO_UNIT);
			if(ductinfo_shape.equals("CIR")) {
				mRg_Value.check(R.id.rb_circle);
				}
			else if(ductinfo_shape.equals("SEQ")) {
				mRg_Value.check(R.id.rb_square);
				}
			else if(ductinfo_shape.equals("FRE")) {
				mRg_Value.check(R.id.rb_free);
			}
			// Enables and shows the Value button on the main screen through a static field of
			// F_Main.
			F_Main.mBtn_Value.setEnabled(true);
			F_Main.mBtn_Value.setVisibility(View.VISIBLE);
			}
		else {
			// Reached when DUCTINFO_SHAPE is empty, since the four sizes already passed the
			// pattern.
			Toast.makeText(this, "Appling now.  Please wait a few seconds!", Toast.LENGTH_SHORT).show();			
			try { Thread.sleep(200); } catch (InterruptedException e){e.printStackTrace();}
			finish();
		}
	}	
	
	@Override
	public void onResume(){
		Log.i(TAG, "onResume()");
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy(){
		Log.i(TAG, "onDestory()");
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btn_apply:
			if(mRg_Value.getCheckedRadioButtonId()==R.id.rb_square) {
				// The shape goes out first, then its sizes. The edit texts are sent as typed,
				// without the pattern check used in onCreate.
				Frame.mBLEService.makeProtocol("set", "shape", "seq", "", "", "");
				try { Thread.sleep(0); } catch (InterruptedException e){e.printStackTrace();}
				
				// Height then width fill the first two data arguments; the remaining arguments
				// stay empty.
				Frame.mBLEService.makeProtocol("set", "seq", mTxt_value_squareh.getText().toString(), mTxt_value_squarew.getText().toString(), "", "");
				
				// Only the fields for the sent shape are cleared; ductinfo_c and ductinfo_f keep
				// their values.
				F_Main.ductinfo_sh="";
				F_Main.ductinfo_sw="";
				F_Main.ductinfo_shape="";
				Toast.makeText(this, "Applied!", Toast.LENGTH_SHORT).show();			
			}
			else if(mRg_Value.getCheckedRadioButtonId()==R.id.rb_circle) {
				Frame.mBLEService.makeProtocol("set", "shape", "cir", "", "", "");
				try { Thread.sleep(0); } catch (InterruptedException e){e.printStackTrace();}
				
				Frame.mBLEService.makeProtocol("set", "cir", mTxt_value_circle.getText().toString(), "", "", "");
				
				// The circle path clears only the diameter and the shape.
				F_Main.ductinfo_c="";
				F_Main.ductinfo_shape="";
				Toast.makeText(this, "Applied!", Toast.LENGTH_SHORT).show();			
			}
			else if(mRg_Value.getCheckedRadioButtonId()==R.id.rb_free) {
				Frame.mBLEService.makeProtocol("set", "shape", "fre", "", "", "");
				try { Thread.sleep(0); } catch (InterruptedException e){e.printStackTrace();}
				Frame.mBLEService.makeProtocol("set", "free", mTxt_value_free.getText().toString(), "", "", "");

				// The free path clears only the free value and the shape.
				F_Main.ductinfo_f="";
				F_Main.ductinfo_shape="";
				Toast.makeText(this, "Applied!!", Toast.LENGTH_SHORT).show();			
			}
			
 			// If no shape is checked, nothing is sent and no toast appears.
 			break;
			
		case R.id.btn_close:	
			finish();
			break;
		} 
	
	}


	/**
	 * The checked shape is read only when Apply is pressed.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		
	}


	/**
	 * The empty body swallows the back key, so the dialog leaves only through btn_close or a
	 * failed check in onCreate.
	 */
	@Override
	public void onBackPressed() {
	}
}
