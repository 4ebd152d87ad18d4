/*
 * Lets the user set alarm limits for two temperature channels, ext and int, each with an on/off
 * box and a lower and an upper limit. onCreate wires the views, then updateUI loads the saved
 * values from SharedPreferences into the fields and the views. Each limit box accepts at most
 * three digits before the point and one after, and is clamped on every change to a range chosen by
 * its channel's unit. Switching the int unit converts that channel's limits in place. Apply parses
 * the four boxes, copies every field into static fields of BLEService, saves them under the keys
 * readPreference reads, and closes.
 */
package com.calralor.EEDM596F;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.util.regex.Pattern;

public class Com_cust_Dialog extends Activity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private static final String TAG = "com_cust_Dialog";

    CheckBox mCb_Ext_Alarm_Use, mCb_Int_Alarm_Use;
    EditText mEdt_Ext_Lower, mEdt_Ext_Upper, mEdt_Int_Lower, mEdt_Int_Upper;
    RadioGroup mRg_Int_Unit;
    Button mBtn_Apply, mBtn_Close;

    /**
     * Working copies of the settings: filled by readPreference, changed by the check boxes, the
     * int unit radio and Apply, and copied out by writeBLEService and writePreference. Units are
     * "C" or "F"; in this class ext_alarm_unit changes only in readPreference.
     */
    boolean ext_alarm_use = false;
    boolean int_alarm_use = false;
    String ext_alarm_unit = "C";
    String int_alarm_unit = "C";
    float ext_lower_value = 0;
    float ext_upper_value = 0;
    float int_lower_value = 0;
    float int_upper_value = 0;
    /**
     * True while updateUI pushes loaded values into the views, so a radio callback fired by
     * mRg_Int_Unit.check does not convert the loaded limits. It starts true because updateUI runs
     * from onCreate after the radio listener is set.
     */
    boolean isDataLoading = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.com_cust_dialog);

        //Dialog 바깥쪽 touch Outside()로 종료하지 않도록

        setFinishOnTouchOutside(false);

        mCb_Ext_Alarm_Use = findViewById(R.id.cb_ext_alarm_use);
        // Keeps ext_alarm_use equal to the box, including when updateUI sets the box from the
        // loaded value.
        mCb_Ext_Alarm_Use.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()) {
                    case R.id.cb_ext_alarm_use:
                        if (isChecked) {
                            ext_alarm_use = true;
                        } else
                            ext_alarm_use = false;
                        break;
                }
            }
        });

        mEdt_Ext_Lower = (EditText) findViewById(R.id.edt_ext_lower);
        // With (3, 1) the box takes text such as "-123.4": an optional minus, up to three digits
        // and at most one decimal.
        mEdt_Ext_Lower.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3, 1)});

        mEdt_Ext_Lower.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs after each change; partial text such as "" or "-" fails to parse and is
                // skipped. Example in C: typing -6 then 0 gives -60, below -50, so a toast shows
                // and the box becomes "-50.0"; that setText runs this watcher again with an
                // in-range value, so it stops there.
                String value = charSequence.toString().trim();
                try {
                    float fValue = Float.parseFloat(value);
                    if (ext_alarm_unit.equals("C")) {
                        // Both ranges describe the same span: -50 C is -58 F and 70 C is 158 F.
                        checkValidation(mEdt_Ext_Lower, fValue, -50, 70);
                    } else if (ext_alarm_unit.equals("F")) {
                        checkValidation(mEdt_Ext_Lower, fValue, -58, 158);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mEdt_Ext_Upper = (EditText) findViewById(R.id.edt_ext_upper);
        mEdt_Ext_Upper.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3, 1)});

        mEdt_Ext_Upper.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Same per-change clamp as the lower box, against the same ext ranges.
                String value = charSequence.toString().trim();
                try {
                    float fValue = Float.parseFloat(value);
                    if (ext_alarm_unit.equals("C")) {
                        checkValidation(mEdt_Ext_Upper, fValue, -50, 70);
                    } else if (ext_alarm_unit.equals("F")) {
                        checkValidation(mEdt_Ext_Upper, fValue, -58, 158);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mRg_Int_Unit = (RadioGroup) findViewById(R.id.rg_int_unit);
        // The activity handles unit changes in onCheckedChanged; updateUI later calls check() on
        // this group, which can fire that listener while isDataLoading is still true.
        mRg_Int_Unit.setOnCheckedChangeListener(this);

        mCb_Int_Alarm_Use = findViewById(R.id.cb_int_alarm_use);
        mCb_Int_Alarm_Use.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()) {
                    case R.id.cb_int_alarm_use:
                        if (isChecked) {
                            int_alarm_use = true;
                        } else
                            int_alarm_use = false;
                        break;
                }
            }
        });

        mEdt_Int_Lower = (EditText) findViewById(R.id.edt_int_lower);
        mEdt_Int_Lower.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3, 1)});

        mEdt_Int_Lower.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String value = charSequence.toString().trim();
                try {
                    float fValue = Float.parseFloat(value);
                    // The int channel uses a narrower range, -20 to 50 in C, which is -4 to 122 in
                    // F. The unit field picks the range, so after a unit switch the converted
                    // values are checked against the new unit.
                    if (int_alarm_unit.equals("C")) {
                        checkValidation(mEdt_Int_Lower, fValue, -20, 50);
                    } else if (int_alarm_unit.equals("F")) {
                        checkValidation(mEdt_Int_Lower, fValue, -4, 122);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mEdt_Int_Upper = (EditText) findViewById(R.id.edt_int_upper);
        mEdt_Int_Upper.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(3, 1)});

        mEdt_Int_Upper.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                String value = charSequence.toString().trim();
                try {
                    float fValue = Float.parseFloat(value);
                    if (int_alarm_unit.equals("C")) {
                        checkValidation(mEdt_Int_Upper, fValue, -20, 50);
                    } else if (int_alarm_unit.equals("F")) {
                        checkValidation(mEdt_Int_Upper, fValue, -4, 122);
                    }
                } catch (Exception ignored) {
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        mBtn_Apply = findViewById(R.id.btn_apply);
        mBtn_Apply.setOnClickListener(this);

        mBtn_Close = findViewById(R.id.btn_close);
        mBtn_Close.setOnClickListener(this);

        // Runs last so every listener and filter is already attached; the check box listeners and
        // text watchers fire for the loaded values.
        updateUI();
    }

    // Clamps the entered value to [min, max] and warns the user.
    private void checkValidation(EditText mType, float value, float min, float max) {
        // Values inside the range, bounds included, are left as typed. The replacement text is the
        // float bound, e.g. a min of -20 gives "-20.0".
        if (value < min) {
            Toast.makeText(Com_cust_Dialog.this,
                    "EXT Lower value must be greater than or equal to " + min, Toast.LENGTH_LONG).show();
            mType.setText("" + min);
        } else if (value > max) {
            Toast.makeText(Com_cust_Dialog.this, "EXT Upper value must be less than or equal to " + max,
                    Toast.LENGTH_LONG).show();
            mType.setText("" + max);
        }
    }

    /**
     * Rounds to one decimal by formatting and parsing back, e.g. 12.34 shows as "12.3".
     */
    private void checkDecimalPoint(EditText mType, float value) {
        Log.e(TAG, "checkDecimalPoint() called");
        mType.setText("" + Float.parseFloat(String.format("%.1f", value)));
    }

    /**
     * Order matters: readPreference fills the fields, the views are set from them, and only then
     * is isDataLoading cleared, so only later unit changes made by the user convert the limits.
     */
    private void updateUI() {
        readPreference();

        if (ext_alarm_use)
            mCb_Ext_Alarm_Use.setChecked(true);
        else if (!ext_alarm_use)
            mCb_Ext_Alarm_Use.setChecked(false);

        if (int_alarm_use)
            mCb_Int_Alarm_Use.setChecked(true);
        else if (!int_alarm_use)
            mCb_Int_Alarm_Use.setChecked(false);

        if (int_alarm_unit.equals("C"))
            mRg_Int_Unit.check(R.id.rb_int_c);
        else if (int_alarm_unit.equals("F"))
            mRg_Int_Unit.check(R.id.rb_int_f);

        updateUI_ExtValue();
        updateUI_IntValue();
        isDataLoading = false;
    }

    private void updateUI_ExtValue() {
        // The float's default text is used, e.g. 25.0f gives "25.0"; the cursor is moved to the
        // end so further typing appends.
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
        // The file name and keys must match writePreference().
        // When a key is missing, both channels default to off, "C" and 0.0.
        SharedPreferences pref = getSharedPreferences("Snap-on_TEMP200", MODE_PRIVATE);
        ext_alarm_use = pref.getBoolean("ext_alarm_use", false);
        int_alarm_use = pref.getBoolean("int_alarm_use", false);
        ext_alarm_unit = pref.getString("ext_alarm_unit", "C");
        int_alarm_unit = pref.getString("int_alarm_unit", "C");

        ext_lower_value = pref.getFloat("ext_lower_value", 0.0f);
        ext_upper_value = pref.getFloat("ext_upper_value", 0.0f);
        int_lower_value = pref.getFloat("int_lower_value", 0.0f);
        int_upper_value = pref.getFloat("int_upper_value", 0.0f);
    }

    /**
     * Accepts an edit only if the whole text after it matches mPattern. A null argument uses 100
     * digits for that side.
     */
    public class DecimalDigitsInputFilter implements InputFilter {
        private static final int DIGITS_BEFORE_ZERO_DEFAULT = 100;
        private static final int DIGITS_AFTER_ZERO_DEFAULT = 100;
        private Pattern mPattern;
        private int mDigitsBeforeZero;
        private int mDigitsAfterZero;

        public DecimalDigitsInputFilter(Integer digitsBeforeZero, Integer digitsAfterZero) {
            mDigitsBeforeZero = (digitsBeforeZero != null ? digitsBeforeZero : DIGITS_BEFORE_ZERO_DEFAULT);
            mDigitsAfterZero = (digitsAfterZero != null ? digitsAfterZero : DIGITS_AFTER_ZERO_DEFAULT);
            // With (3, 1) the pattern is -?[0-9]{0,3}+((\.[0-9]{0,1})?)||(\.)?; the empty
            // alternative lets the box be empty. "-12.5", ".5" and "-" match; "1234" and "1.25" do
            // not.
            mPattern = Pattern.compile("-?[0-9]{0," + (mDigitsBeforeZero) + "}+((\\.[0-9]{0," + (mDigitsAfterZero)
                    + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // Builds the text as it would read after the edit: dest before dstart, the new
            // characters, then dest after dend. Example: dest "12" with "3" typed at the end gives
            // "123".
            String valueString = source.subSequence(start, end).toString();
            String destString = dest.subSequence(0, dstart).toString() + valueString
                    + dest.subSequence(dend, dest.length()).toString();

            // Returning null keeps the edit as it is.
            if (mPattern.matcher(destString).matches()) {
                return null;
            } else {
                // A deletion (empty source) that would leave invalid text is undone by returning
                // the removed part of dest; a rejected insertion returns "" so nothing is added.
                if (TextUtils.isEmpty(source)) {
                    return dest.subSequence(dstart, dend);
                } else {
                    return "";
                }
            }
        }
    }

    @Override
    public void onResume() {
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
    public void onDestroy() {
        Log.i(TAG, "onDestory()");
        isDataLoading = true;
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_apply: {
                // Apply: a box that does not parse, e.g. empty or just "-", is stored as 0. The
                // check box states and units come from the fields the listeners keep current.
                String value = mEdt_Ext_Lower.getText().toString().trim();
                try {
                    ext_lower_value = Float.parseFloat(value);
                } catch (Exception e){
                    ext_lower_value = 0;
                }

                value = mEdt_Ext_Upper.getText().toString().trim();
                try {
                    ext_upper_value = Float.parseFloat(value);
                } catch (Exception e){
                    ext_upper_value = 0;
                }

                value = mEdt_Int_Lower.getText().toString().trim();
                try {
                    int_lower_value = Float.parseFloat(value);
                } catch (Exception e){
                    int_lower_value = 0;
                }

                value = mEdt_Int_Upper.getText().toString().trim();
                try {
                    int_upper_value = Float.parseFloat(value);
                } catch (Exception e){
                    int_upper_value = 0;
                }

                // BLEService gets the values before writePreference, which also closes the
                // activity.
                writeBLEService();
                writePreference();
            }
            break;

            case R.id.btn_close:
                finish();
                break;
        }

    }

    private void writeBLEService(){
        // Only assigns the static fields of BLEService, one for each setting field.
        BLEService.ext_alarm_use = ext_alarm_use;
        BLEService.int_alarm_use = int_alarm_use;
        BLEService.ext_alarm_unit = ext_alarm_unit;
        BLEService.int_alarm_unit = int_alarm_unit;

        BLEService.ext_lower_value = ext_lower_value;
        BLEService.ext_upper_value = ext_upper_value;
        BLEService.int_lower_value = int_lower_value;
        BLEService.int_upper_value = int_upper_value;
    }

    /**
     * Set Shared Preference
     */
    private void writePreference() {

        // Same file name and keys as readPreference. commit() writes synchronously, so the values
        // are stored before finish() closes the dialog.
        SharedPreferences pref = getSharedPreferences("Snap-on_TEMP200", MODE_PRIVATE);
        SharedPreferences.Editor edit = pref.edit();
        edit.putBoolean("ext_alarm_use", ext_alarm_use);
        edit.putBoolean("int_alarm_use", int_alarm_use);
        edit.putString("ext_alarm_unit", ext_alarm_unit);
        edit.putString("int_alarm_unit", int_alarm_unit);
        edit.putFloat("ext_lower_value", ext_lower_value);
        edit.putFloat("ext_upper_value", ext_upper_value);
        edit.putFloat("int_lower_value", int_lower_value);
        edit.putFloat("int_upper_value", int_upper_value);
        edit.commit();

        finish();
    }

    /**
     * Does nothing during updateUI. Otherwise it reads the int limits from the boxes, converts
     * them to the chosen unit and writes them back. Convert.CtoF with "C" turns a Fahrenheit value
     * into Celsius, and with "F" does the reverse.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (!isDataLoading) {
            // The limits in the boxes, typed or loaded, are the ones converted. A box that does
            // not parse counts as 0, as in Apply.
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
            switch (checkedId) {
                case R.id.rb_int_c:
                    // The unit is set before updateUI_IntValue, so the text watchers check the
                    // converted values against the new unit's range.
                    int_alarm_unit = "C";
                    // Example: limits 32 and 77 shown in F become 0.0 and 25.0.
                    int_lower_value = Convert.CtoF(int_lower_value, "C");
                    int_upper_value = Convert.CtoF(int_upper_value, "C");
                    updateUI_IntValue();
                    break;
                case R.id.rb_int_f:
                    int_alarm_unit = "F";
                    // Example: limits 0 and 25 shown in C become 32.0 and 77.0.
                    int_lower_value = Convert.CtoF(int_lower_value, "F");
                    int_upper_value = Convert.CtoF(int_upper_value, "F");
                    updateUI_IntValue();
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored; the dialog closes only through its buttons.
    }
}
