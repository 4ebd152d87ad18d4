/*
 * Edits alarm limits for two channels, ext and int, and lists customer names from the local
 * database in a spinner. onCreate opens the database and wires the widgets, then updateUI fills
 * them from the app's shared preferences while isDataLoading blocks unit conversion. Each limit
 * box takes at most three integer digits and one decimal, and each text change is clamped to the
 * range of that channel's unit. Switching the int unit converts both int limits. Apply parses all
 * four boxes, copies the settings into BLEService's static fields, saves them to preferences and
 * closes the dialog.
 */
package com.calralor.EEDM596F;

import android.app.Activity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Alarm_Dialog extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {
	private final static String 	TAG 	= "Alarm_Dialog";	
	
	/**
	 * mHelper and mDB are opened in initDB and closed in onDestroy, so getAllLabels works only
	 * between those two calls.
	 */
	DBHelper            mHelper = null;
	SQLiteDatabase      mDB     = null;
	Cursor              mCursor = null;
	
	/*Widgets*/
	CheckBox mCb_Ext_Alarm_Use;	
	CheckBox mCb_Int_Alarm_Use;
	EditText mEdt_Ext_Lower;
	EditText mEdt_value_com_name;
	EditText mEdt_edt_ak;
	RadioGroup mRg_rg_grill;
	RadioGroup mRg_rg_duct_type;
	EditText mEdt_Ext_Upper;	
	EditText mEdt_Int_Lower;
	EditText mEdt_Int_Upper;
	RadioGroup mRg_Ext_Unit;
	RadioGroup mRg_Int_Unit;	    
	Button mBtn_Apply;
	Button mBtn_Close;	
	
	/**
	 * Mirror the checkboxes. They are read from preferences in updateUI and saved only on Apply.
	 */
	boolean ext_alarm_use = false;
	boolean int_alarm_use = false;
	
	/**
	 * ext_alarm_unit comes only from preferences, while int_alarm_unit also follows the int unit
	 * radio group. Both choose the clamping range in the watchers.
	 */
	String ext_alarm_unit = "C";
	String int_alarm_unit = "C";
	
	
	/**
	 * Each limit is in its channel's current unit. It is 0 when preferences hold no value or when
	 * a box does not parse on Apply.
	 */
	float ext_lower_value = 0;
	float ext_upper_value = 0;
	float int_lower_value = 0;
	float int_upper_value = 0;
	
	/**
	 * Stays true until updateUI has finished, so the radio check made while loading does not
	 * convert the loaded limits. It is set back to true in onDestroy.
	 */
	boolean isDataLoading = true;
	
	Spinner spinner;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarm_dialog);		
		setFinishOnTouchOutside(false);
		

		initDB();
		
		spinner = (Spinner) findViewById(R.id.title_spincust);
		spinner.setOnItemSelectedListener(this);

		mRg_rg_grill = (RadioGroup) findViewById(R.id.rg_grill);
		mRg_rg_grill.setOnCheckedChangeListener(this);
		
		mRg_rg_duct_type = (RadioGroup) findViewById(R.id.rg_duct_type);
		mRg_rg_duct_type.setOnCheckedChangeListener(this);

		
		mCb_Ext_Alarm_Use = (CheckBox) findViewById(R.id.cb_ext_alarm_use);
		// Only tracks the box state; nothing is saved until Apply.
		mCb_Ext_Alarm_Use.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {		
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				switch(arg0.getId()) {
				case R.id.cb_ext_alarm_use:
					if(arg1) {
						ext_alarm_use = true;
					} else {
						ext_alarm_use = false;
					}
					break;
				}				
			}
       });
		
		mCb_Int_Alarm_Use = (CheckBox) findViewById(R.id.cb_int_alarm_use);
		mCb_Int_Alarm_Use.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {		
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				int_alarm_use = arg1;
			}
       });
		
		mRg_Int_Unit = (RadioGroup) findViewById(R.id.rg_int_unit);
		mRg_Int_Unit.setOnCheckedChangeListener(this);
						
		mEdt_value_com_name = (EditText) findViewById(R.id.value_com_name);	
        
		mEdt_edt_ak = (EditText) findViewById(R.id.edt_ak);	
		
		mEdt_Ext_Lower = (EditText) findViewById(R.id.edt_ext_lower);
		// The filter limits the text to a shape such as "-123.4", and the watcher below clamps the
		// value.
		mEdt_Ext_Lower.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(3, 1)});
		mEdt_Ext_Lower.addTextChangedListener(new TextWatcher() {		
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				String val = s.toString().trim();				
				try {					
					// Partial text such as "", "-" or "." throws here and is ignored, so checking
					// waits until the text parses. Example in C (-50 to 70): typing "1", "0", "0"
					// passes 1 and 10, but 100 is replaced by "70.0".
					float value = Float.parseFloat(val);
					if(ext_alarm_unit.equals("C")) {
						checkValidation(mEdt_Ext_Lower, value, -50, 70);
					} else if(ext_alarm_unit.equals("F")){
						checkValidation(mEdt_Ext_Lower, value, -58, 158);
					}
				} catch(Exception e) {
				}					
			}	
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
       });

       mEdt_Ext_Upper = (EditText) findViewById(R.id.edt_ext_upper);
       mEdt_Ext_Upper.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(3, 1)});
	   mEdt_Ext_Upper.addTextChangedListener(new TextWatcher() {		
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				String val = s.toString().trim();
				try {					
					float value = Float.parseFloat(val);
					if(ext_alarm_unit.equals("C")) {
						checkValidation(mEdt_Ext_Upper, value, -50, 70);
					} else if(ext_alarm_unit.equals("F")){
						checkValidation(mEdt_Ext_Upper, value, -58, 158);
					}
				} catch(Exception e) {
				}
					
			}	
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
	   });
    
		mEdt_Int_Lower = (EditText) findViewById(R.id.edt_int_lower);
		mEdt_Int_Lower.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(3, 1)});
		mEdt_Int_Lower.addTextChangedListener(new TextWatcher() {		
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				String val = s.toString().trim();
				try {					
					float value = Float.parseFloat(val);

					if(int_alarm_unit.equals("C")) {
						// The int channel allows -20 to 50 in C and -4 to 122 in F, tighter than
						// ext's -50 to 70 and -58 to 158.
						checkValidation(mEdt_Int_Lower, value, -20, 50);
					} else if(int_alarm_unit.equals("F")){
						checkValidation(mEdt_Int_Lower, value, -4, 122);
					}
				} catch(Exception e) {
				}					
			}	
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
	   });
	    
		mEdt_Int_Upper = (EditText) findViewById(R.id.edt_int_upper);
		mEdt_Int_Upper.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(3, 1)});
		mEdt_Int_Upper.addTextChangedListener(new TextWatcher() {		
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
				String val = s.toString().trim();
				try {					
					float value = Float.parseFloat(val);
					if(int_alarm_unit.equals("C")) {
						checkValidation(mEdt_Int_Upper, value, -20, 50);
					} else if(int_alarm_unit.equals("F")){
						checkValidation(mEdt_Int_Upper, value, -4, 122);
					}
				} catch(Exception e) {
				}					
			}	
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void afterTextChanged(Editable s) {}
	   });
	    
	

	   mBtn_Apply = (Button) findViewById(R.id.btn_apply);
	   mBtn_Apply.setOnClickListener(this);
       mBtn_Close = (Button) findViewById(R.id.btn_close);
       mBtn_Close.setOnClickListener(this);
       // Runs after every listener is attached, so loaded values also pass through the clamping
       // watchers.
       updateUI();
	}
   
	// 데이터베이스를 초기화 한다.
	private void initDB() {
		mHelper = new DBHelper(this);
		mDB = mHelper.getReadableDatabase();
	}

   /**
    * Returns column 1 of every tb_customer row in cursor order. An empty table gives an empty
    * list.
    */
   public List<String> getAllLabels(){
	    List<String> labels = new ArrayList<String>();

	    // Select All Query
	    String selectQuery = "SELECT  * FROM tb_customer";

	    Cursor cursor = mDB.rawQuery(selectQuery, null);

	    // 각 row를 반복
	    if (cursor.moveToFirst()) {
	        do {
	            labels.add(cursor.getString(1));
	        } while (cursor.moveToNext());
	    }

	    // 닫을때
	    cursor.close();
	    
	    return labels;
	}

   /**
    * Rebuilds the adapter from the table on each call. Because onResume calls it, rows added
    * elsewhere show up when the dialog returns.
    */
   private void loadSpinnerData() {

       // get labels
       List<String> lables = getAllLabels();

       // Creating adapter for spinner
       ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, lables);

       // Drop down layout style - list view with radio button
       dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

       // attaching data adapter to spinner
       spinner.setAdapter(dataAdapter);
   }
	
	/**
	 * Clamps value into [standard1, standard2] by showing a toast and writing the nearer bound
	 * into the box. Example: -60 with bounds -50 and 70 sets the text to "-50.0", whose own change
	 * then parses inside the range and is left alone.
	 */
	private void checkValidation(EditText editText, float value, float standard1, float standard2) {
		if(value < standard1) {
			Toast.makeText(this, "EXT Lower value must be greater than or equal to " + standard1, Toast.LENGTH_LONG).show();
			editText.setText("" + standard1); 
		} else if(value > standard2) {
			Toast.makeText(this, "EXT Upper value must be less than or equal to " + standard2, Toast.LENGTH_LONG).show();
			editText.setText("" + standard2);
		}
	}	
	
	private void checkDecimalPoint(EditText editText, float value) {
		Log.e(TAG, "checkDecimalPoint() called");
		value = Float.parseFloat(String.format("%.1f", value));
		editText.setText("" + value);
	}
	
	/**
	 * Preferences are read before the widgets are set. isDataLoading is cleared last, so the radio
	 * check here is not handled as a user switching units.
	 */
	private void updateUI() {
		   readPreference();
		   mCb_Ext_Alarm_Use.setChecked(ext_alarm_use);
		   mCb_Int_Alarm_Use.setChecked(int_alarm_use);
		   if(int_alarm_unit.equals("C")) {
			   mRg_Int_Unit.check(R.id.rb_int_c);
		   } else if(int_alarm_unit.equals("F")) {
			   mRg_Int_Unit.check(R.id.rb_int_f);
		   }
		   updateUI_ExtValue();
		   updateUI_IntValue();
		   isDataLoading = false;
	}
	
	private void updateUI_ExtValue() {
		// Writing "" + float always shows a decimal, for example 0 becomes "0.0", which the input
		// filter accepts. The cursor is then moved to the end.
		mEdt_Ext_Lower.setText("" + ext_lower_value);
		mEdt_Ext_Lower.setSelection(mEdt_Ext_Lower.length());
		mEdt_Ext_Upper.setText("" + ext_upper_value);
		mEdt_Ext_Upper.setSelection(mEdt_Ext_Upper.length());
	}
	
	private void updateUI_IntValue() {
		mEdt_Int_Lower.setText("" + int_lower_value);
		mEdt_Int_Lower.setSelection(mEdt_Int_Lower.length());
		mEdt_Int_Upper.setText("" + int_upper_value);
		mEdt_Int_Upper.setSelection(mEdt_Int_Upper.length());
	}
	
    private void readPreference() {		 
          // Reads the same file and keys that writePreference saves. Missing keys give false, "C"
          // and 0.
          SharedPreferences pref = getSharedPreferences("Snap-on_TEMP200", MODE_PRIVATE);    
          ext_alarm_use = pref.getBoolean("ext_alarm_use", false);
          int_alarm_use = pref.getBoolean("int_alarm_use", false);
          ext_alarm_unit = pref.getString("ext_alarm_unit", "C");
          int_alarm_unit = pref.getString("int_alarm_unit", "C");
          
          ext_lower_value = pref.getFloat("ext_lower_value", 0);
          ext_upper_value = pref.getFloat("ext_upper_value", 0);
          int_lower_value = pref.getFloat("int_lower_value", 0);
          int_upper_value = pref.getFloat("int_upper_value", 0);
	}
	
	@Override
	public void onResume() {
		Log.i(TAG, "onResume()");
		super.onResume();
		loadSpinnerData();
	}

	@Override
    public void onPause() {
        super.onPause();
    }
    

    @Override
    public void onStop() {
        super.onStop();
    }
	
	public void onDestroy() {
        Log.i(TAG, "onDestory()");
        isDataLoading = true;
        // The database is closed before its helper, after which no query can run.
        mDB.close();
        mHelper.close();
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_apply:
			// Each box is parsed on its own. An empty box, or one holding only "-" or ".", is
			// saved as 0.
			String str_ext_lower = mEdt_Ext_Lower.getText().toString().trim();
			try {
				ext_lower_value = Float.parseFloat(str_ext_lower);
			} catch (Exception e) {
				ext_lower_value = 0;
			}
			
			String str_ext_upper = mEdt_Ext_Upper.getText().toString().trim();
			
			try {
				ext_upper_value = Float.parseFloat(str_ext_upper);
			} catch (Exception e) {
				ext_upper_value = 0;
			}
			        
			String str_int_lower = mEdt_Int_Lower.getText().toString().trim();
			try {
				int_lower_value = Float.parseFloat(str_int_lower);
			} catch (Exception e) {
				int_lower_value = 0;
			}
				
			String str_int_upper = mEdt_Int_Upper.getText().toString().trim();
			try {
				int_upper_value = Float.parseFloat(str_int_upper);
			} catch (Exception e) {
				int_upper_value = 0;
			}
			// BLEService's static fields are updated before preferences are written, and
			// writePreference also requests finish.
			writeBLEService();
			writePreference();
			break;
		case R.id.btn_close:
			finish();
			break;
		}
	}
	
	private void writeBLEService(){		 
        
        BLEService.ext_alarm_use = ext_alarm_use;        
		
		BLEService.int_alarm_use = int_alarm_use;
		BLEService.ext_alarm_unit = ext_alarm_unit;
		BLEService.int_alarm_unit = int_alarm_unit;
		
		BLEService.ext_lower_value = ext_lower_value;
		BLEService.ext_upper_value = ext_upper_value;
		BLEService.int_lower_value = int_lower_value;
		BLEService.int_upper_value = int_upper_value;
	}
		
	private void writePreference() {
		 SharedPreferences pref = getSharedPreferences("Snap-on_TEMP200", MODE_PRIVATE);    
         SharedPreferences.Editor edt = pref.edit();
         edt.putBoolean("ext_alarm_use", ext_alarm_use);         
         edt.putBoolean("int_alarm_use", int_alarm_use);         
         edt.putString("ext_alarm_unit", ext_alarm_unit);
         edt.putString("int_alarm_unit", int_alarm_unit);
         
         edt.putFloat("ext_lower_value", ext_lower_value);
         edt.putFloat("ext_upper_value", ext_upper_value);
         edt.putFloat("int_lower_value", int_lower_value);
         edt.putFloat("int_upper_value", int_upper_value);
         
         // commit writes synchronously, so the values are stored before finish is requested.
         edt.commit();		 
		 finish();
	}
	
	@Override
	public void onBackPressed() {
		
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkId) {
		
		// Skips the programmatic radio check made while updateUI loads preferences.
		if(isDataLoading) return;
		
		// The limits in the boxes, typed or loaded, are the ones converted. A box that does not
		// parse counts as 0, as in Apply.
		try {
			int_lower_value = Float.parseFloat(mEdt_Int_Lower.getText().toString().trim());
		} catch (Exception e) {
			int_lower_value = 0;
		}
		try {
			int_upper_value = Float.parseFloat(mEdt_Int_Upper.getText().toString().trim());
		} catch (Exception e) {
			int_upper_value = 0;
		}
		
		// rg_grill and rg_duct_type share this listener, and their ids match neither case, so they
		// only re-read the int boxes. Each unit case passes the newly chosen unit to Convert.CtoF,
		// then redisplays both limits.
		switch(checkId) {
		case R.id.rb_int_c:
			int_alarm_unit = "C";
			int_lower_value = Convert.CtoF(int_lower_value, "C");
			int_upper_value = Convert.CtoF(int_upper_value, "C");
			updateUI_IntValue();
			break;
		case R.id.rb_int_f:			
			int_alarm_unit = "F";			
			int_lower_value = Convert.CtoF(int_lower_value, "F");
			int_upper_value = Convert.CtoF(int_upper_value, "F");
			updateUI_IntValue();
			break;		
		}					
	}

	/**
	 * Accepts an edit only if the whole text after the edit matches mPattern.
	 */
	public class DecimalDigitsInputFilter implements InputFilter{
	    private static final int DIGITS_BEFORE_ZERO_DEFAULT = 100;
	    private static final int DIGITS_AFTER_ZERO_DEFAULT = 100;
	   
	    private Pattern mPattern;
	    private int mDigitsBeforeZero;
	    private int mDigitsAfterZero;
	    
	    public DecimalDigitsInputFilter(Integer digitsBeforeZero, Integer digitsAfterZero) {
	        // A null count falls back to 100 digits.
	        mDigitsBeforeZero = (digitsBeforeZero != null ? digitsBeforeZero : DIGITS_BEFORE_ZERO_DEFAULT);
	        mDigitsAfterZero = (digitsAfterZero != null ? digitsAfterZero : DIGITS_AFTER_ZERO_DEFAULT);
	        // Matches an optional minus, up to mDigitsBeforeZero digits, then an optional point
	        // with up to mDigitsAfterZero digits. It also matches the empty string or a lone
	        // point. With (3, 1), "-12.5", "-" and "" pass, while "1234" and "1.25" fail.
	        mPattern = Pattern.compile("-?[0-9]{0," +mDigitsBeforeZero+ "}+((\\.[0-9]{0,"+mDigitsAfterZero+"})?)||(\\.)?");
	    }

	    @Override
	    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,  int dstart, int dend) {
	    	// Builds the text as it would read after the edit: dest before dstart, then the
	    	// inserted source range, then dest after dend.
	    	String not_yet_matched = dest.subSequence(0, dstart).toString() + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()).toString();
	            Matcher matcher = mPattern.matcher(not_yet_matched);
	            if(!matcher.matches()){
	                // A rejected deletion returns the removed characters so they stay in place. A
	                // rejected insertion returns "", so nothing is added. Returning null keeps the
	                // edit as typed.
	                if(TextUtils.isEmpty(source)) {
	                        return dest.subSequence(dstart, dend);
	                }
	                    return "";
	            }
	        return null;
	    }       
	}

	@Override
	public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
			long arg3) {
		  // Only shows a toast with the chosen name.
		  String name = arg0.getItemAtPosition(arg2).toString();

	        // showing selected spinner item
	        Toast.makeText(arg0.getContext(), "You selected: " + name, Toast.LENGTH_LONG).show();
		
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
}
