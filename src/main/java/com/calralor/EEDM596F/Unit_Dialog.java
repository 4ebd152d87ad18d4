/*
 * Lets the user pick velocity, volume, temperature and length units and sends them to the device
 * as one SET UNIT command through Frame.mBLEService. The current unit codes arrive as intent
 * extras in onCreate. updateUI turns them into radio selections on each onResume, and onClick
 * turns the selections back into codes. The four code fields are shared by these steps: a group
 * with no checked button keeps the code it already held.
 */
package com.calralor.EEDM596F;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Toast;

public class Unit_Dialog extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener{
	
	private final static String TAG = "Unit_Dialog";

	RadioGroup mRg_unit_vel;
	RadioGroup mRg_Unit2;
	RadioGroup mRg_unit_vol2;
	RadioGroup mRg_unit_length;
	CheckBox mCb_DH;
	Button mBtn_Apply;
	Button mBtn_Close;
	
	String c_kind = "C";
	String d_kind = "D";
	/**
	 * Unit codes such as "MPS", "CMM", "DEGC" or "CM". They are read from the extras and
	 * overwritten on Apply.
	 */
	String velUnit2 = "";
	String volUnit2 = "";
	String tempUnit2 = "";
	String disUnit2= "";
	 
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.unit_dialog);
		setFinishOnTouchOutside(false);
		
		// All four extras must be present, because updateUI calls equals on each of them and would
		// throw on null.
		this.velUnit2 = getIntent().getStringExtra("VELUNIT2");
		this.volUnit2 = getIntent().getStringExtra("VOLUNIT2");
		this.tempUnit2 = getIntent().getStringExtra("TEMPUNIT2");
		this.disUnit2 = getIntent().getStringExtra("DISUNIT2");

		mRg_unit_vel = (RadioGroup)findViewById(R.id.rg_unit_vel);
		mRg_unit_vel.setOnCheckedChangeListener(this); 
		mRg_unit_vol2 = (RadioGroup)findViewById(R.id.rg_unit_vol2);
		mRg_unit_vol2.setOnCheckedChangeListener(this); 
		mRg_Unit2 = (RadioGroup)findViewById(R.id.rg_unit2);
		mRg_Unit2.setOnCheckedChangeListener(this); 
		mRg_unit_length = (RadioGroup)findViewById(R.id.rg_unit_length);
		mRg_unit_length.setOnCheckedChangeListener(this); 
		
		mCb_DH = (CheckBox)findViewById(R.id.cb_dh);
		mCb_DH.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				switch(buttonView.getId()){
				case R.id.cb_dh:
					break;
				}
			}
		});
		mBtn_Close = (Button)findViewById(R.id.btn_close);
		mBtn_Close.setOnClickListener(this);	
		mBtn_Apply = (Button)findViewById(R.id.btn_apply);
		mBtn_Apply.setOnClickListener(this);		
	}

    /**
     * Selection changes do nothing by themselves; the groups are read only when Apply is pressed.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {

    }

/**
 * Maps each code to a radio button, e.g. "KMPH" checks rb_km and "FT" checks rb_ft. An unknown
 * code leaves that group as it is. onClick uses the same mapping in reverse, so the two must
 * change together.
 */
private void updateUI(String _velUnit2, String _volUnit2, String _tempUnit2, String _disUnit2) {
		if(_velUnit2.equals("MPS")) {
        	 mRg_unit_vel.check(R.id.rb_ms);
        }
        else if(_velUnit2.equals("KMPH")) {
        	mRg_unit_vel.check(R.id.rb_km);    	           	
        }
        else if(_velUnit2.equals("MPH")) {
        	mRg_unit_vel.check(R.id.rb_mph);    	           	
        }
        else if(_velUnit2.equals("FPM")) {
        	 mRg_unit_vel.check(R.id.rb_fpm);    	           	
        	
        }
        else if(_velUnit2.equals("KNOTS")) {
        	 mRg_unit_vel.check(R.id.rb_knots);    	           	
        	
        }
        
        if(_disUnit2.equals("CM")) {
           	mRg_unit_length.check(R.id.rb_cm);    	           	
           	
        }
        else if(_disUnit2.equals("M")) {
           	mRg_unit_length.check(R.id.rb_m);
        }
        else if(_disUnit2.equals("IN")) {
           	mRg_unit_length.check(R.id.rb_in);    	           	
        }
        else if(_disUnit2.equals("FT")) {
           	mRg_unit_length.check(R.id.rb_ft);	           	
        }
        if(_volUnit2.equals("CMM")) {
           	mRg_unit_vol2.check(R.id.rb_cmm2);    	           	
        }
        else if(_volUnit2.equals("CFM")) {
           	mRg_unit_vol2.check(R.id.rb_cfm2);   	           	
        }
        
        if(_tempUnit2.equals("DEGC")) {
           	mRg_Unit2.check(R.id.rb_c2);    	           	
        }
        else if(_tempUnit2.equals("DEGF")) {
           	mRg_Unit2.check(R.id.rb_f2);   	           	
        }
	}

    @Override
    public void onResume(){
		Log.i(TAG, "onResume()");
		// Runs on every resume and resets the selections to the codes held in the fields. These
		// are the intent's codes until Apply replaces them.
		updateUI(velUnit2, volUnit2, tempUnit2, disUnit2);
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
			// Reverse of updateUI's mapping, e.g. rb_knots gives "KNOTS". An unchecked group
			// leaves its field unchanged.
			if(mRg_unit_vel.getCheckedRadioButtonId()==R.id.rb_ms) {
				velUnit2="MPS";
			}
			else if(mRg_unit_vel.getCheckedRadioButtonId()==R.id.rb_km) {
				velUnit2="KMPH";	
			}
			else if(mRg_unit_vel.getCheckedRadioButtonId()==R.id.rb_mph) {
				velUnit2="MPH";	
			}
			else if(mRg_unit_vel.getCheckedRadioButtonId()==R.id.rb_fpm) {
				velUnit2="FPM";
				
			}
			else if(mRg_unit_vel.getCheckedRadioButtonId()==R.id.rb_knots) {
				velUnit2="KNOTS";	
			}
			
			if(mRg_Unit2.getCheckedRadioButtonId()==R.id.rb_c2) {
				tempUnit2="DEGC";	
			}
			else if(mRg_Unit2.getCheckedRadioButtonId()==R.id.rb_f2) {
				tempUnit2="DEGF";	
			}
			if(mRg_unit_vol2.getCheckedRadioButtonId()==R.id.rb_cmm2) {
				volUnit2="CMM";	
			}
			else if(mRg_unit_vol2.getCheckedRadioButtonId()==R.id.rb_cfm2) {
				volUnit2="CFM";	
			}
			if(mRg_unit_length.getCheckedRadioButtonId()==R.id.rb_cm) {
				disUnit2="CM";	
			}
			else if(mRg_unit_length.getCheckedRadioButtonId()==R.id.rb_m) {
				disUnit2="M";
			}
			else if(mRg_unit_length.getCheckedRadioButtonId()==R.id.rb_in) {
				disUnit2="IN";
			}
			else if(mRg_unit_length.getCheckedRadioButtonId()==R.id.rb_ft) {
				disUnit2="FT";
			}
			// On each Apply, the five static duct fields in F_Main are emptied before the unit
			// command is sent.
			F_Main.ductinfo_sh="";
			F_Main.ductinfo_sw="";
			F_Main.ductinfo_shape="";
			F_Main.ductinfo_c="";
			F_Main.ductinfo_f="";	
			// Argument order is velocity, volume, temperature, length, which differs from the
			// order the groups are read above.
			Frame.mBLEService.makeProtocol("SET", "UNIT", velUnit2, volUnit2, tempUnit2, disUnit2);
			// Shown right after the send call, without waiting for any reply from the device.
			Toast.makeText(this, "Applied!", Toast.LENGTH_SHORT).show();			
			try { Thread.sleep(0); } catch (InterruptedException e){e.printStackTrace();}
			
 			break;
			
		case R.id.btn_close:	
			finish();
			break;
		} 
	
	}



	/**
	 * The empty body swallows the back key, so the dialog closes only through btn_close.
	 */
	@Override
	public void onBackPressed() {
	}
}
