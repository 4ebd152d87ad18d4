/*
 * Starts directly, through Robolectric, dialogs and screens the rest of the app never opens,
 * giving each the extras or stored state its code reads. Both alarm dialogs load, clamp, convert
 * and save limits in the same preferences file, and also set BLEService's static copies. The hold,
 * unit and value dialogs turn choices into commands, which the connected Meter records in its
 * frames list. F_580Main opens DeviceScan_Dialog for a result and connects the address it returns.
 * Change_Popup publishes itself while shown.
 */
package com.calralor.EEDM596F;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.Arrays;
import java.util.Locale;

import meter.Meter;

/** Jobs 15 (alarm settings) and 16 (the screens nothing in the app starts), each started as its code expects. */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensTest {

	@Test
	public void alarmDialogsLoadClampConvertAndSaveThePreferencesBLEServiceReads() {
		Context app = RuntimeEnvironment.getApplication();
		// The preferences are seeded before the dialog is built, since it loads them during setup.
		SharedPreferences pref = app.getSharedPreferences("Snap-on_TEMP200", 0);
		pref.edit().putBoolean("ext_alarm_use", true).putFloat("ext_upper_value", 60).putFloat("int_lower_value", 10)
				.putFloat("int_upper_value", 40).commit();

		Activity com = Robolectric.buildActivity(Com_cust_Dialog.class).setup().get();
		assertTrue(((CheckBox) com.findViewById(R.id.cb_ext_alarm_use)).isChecked());
		assertEquals("60.0|10.0|40.0", Phone.texts(com, R.id.edt_ext_upper, R.id.edt_int_lower, R.id.edt_int_upper));
		Phone.type(com, R.id.edt_ext_upper, "99");
		// 99 exceeds the external upper limit and is clamped to 70.0.
		assertEquals("70.0", Phone.texts(com, R.id.edt_ext_upper));
		Phone.type(com, R.id.edt_int_upper, "30");
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY); // a phone whose decimal separator is a comma
		try {
			// 10 °C becomes 10 × 9/5 + 32 = 50 °F and 30 °C becomes 86 °F. The text must still use
			// a dot even with the comma locale in force.
			click(com, R.id.rb_int_f); // the stored 10 and the typed 30 °C become °F
		} finally {
			Locale.setDefault(locale);
		}
		assertEquals("50.0|86.0", Phone.texts(com, R.id.edt_int_lower, R.id.edt_int_upper));
		click(com, R.id.btn_apply);
		assertTrue(com.isFinishing());
		// Apply stores the external flag, the unit F and the clamped and converted limits, which
		// prefs joins in that order.
		assertEquals("true F 70.0 50.0 86.0", prefs(pref));
		// Apply also updates BLEService's static fields, so the service has the new limits at
		// once.
		assertEquals("F", BLEService.int_alarm_unit);
		assertEquals(70f, BLEService.ext_upper_value, 0);

		Activity alarm = Robolectric.buildActivity(Alarm_Dialog.class).setup().get();
		assertTrue(((CheckBox) alarm.findViewById(R.id.cb_ext_alarm_use)).isChecked());
		assertEquals("70.0|50.0|86.0", Phone.texts(alarm, R.id.edt_ext_upper, R.id.edt_int_lower, R.id.edt_int_upper));
		Phone.type(alarm, R.id.edt_int_lower, "68");
		// (68 − 32) × 5/9 = 20 °C, and the stored 86 °F gives 30 °C.
		click(alarm, R.id.rb_int_c); // the typed 68 and the stored 86 °F become °C
		assertEquals("20.0|30.0", Phone.texts(alarm, R.id.edt_int_lower, R.id.edt_int_upper));
		click(alarm, R.id.cb_int_alarm_use);
		Phone.type(alarm, R.id.edt_ext_upper, "12.5");
		Phone.type(alarm, R.id.edt_int_lower, "-30");
		Phone.type(alarm, R.id.edt_int_upper, "60");
		// 12.5 is within range; −30 and 60 are clamped to the °C limits −20.0 and 50.0.
		assertEquals("12.5|-20.0|50.0", Phone.texts(alarm, R.id.edt_ext_upper, R.id.edt_int_lower, R.id.edt_int_upper));
		click(alarm, R.id.btn_apply);
		assertTrue(alarm.isFinishing());
		assertEquals("true C 12.5 -20.0 50.0", prefs(pref));
		// A reopened dialog loads the saved ticks and values, and applying it unchanged leaves
		// them as they were.
		Activity again = Robolectric.buildActivity(Alarm_Dialog.class).setup().get();
		assertTrue(((CheckBox) again.findViewById(R.id.cb_int_alarm_use)).isChecked());
		click(again, R.id.btn_apply);
		assertEquals("true C 12.5 -20.0 50.0", prefs(pref));
		assertTrue(pref.getBoolean("int_alarm_use", false));
		assertEquals("C", BLEService.int_alarm_unit);
	}

	@Test
	public void holdUnitAndValueDialogsShowTheirExtrasAndSendTheChoice() {
		Frame frame = Phone.start();
		Meter meter = new Meter("00:11:22:33:44:55", "A1B2");
		Phone.connect(frame, meter);

		// With the meter connected, Hold_Dialog starts on the internal sensor; choosing external
		// and applying puts the meter into hold.
		ActivityController<Hold_Dialog> holdDialog = Robolectric.buildActivity(Hold_Dialog.class).setup();
		Activity hold = holdDialog.get();
		Phone.idle();
		assertEquals(R.id.rb_int, ((RadioGroup) hold.findViewById(R.id.rg_sensor)).getCheckedRadioButtonId());
		click(hold, R.id.rb_ext);
		click(hold, R.id.btn_apply);
		assertEquals("HOLDON", meter.state("hold"));
		click(hold, R.id.btn_close);
		assertTrue(hold.isFinishing());
		holdDialog.pause().stop().destroy();
		// If the destroyed dialog still handled readings, the reading below could change this
		// marker.
		F_Main.ui_hold = "on";
		Phone.idleFor(Meter.PERIOD_MS); // a reading, which the closed dialog no longer hears
		assertEquals("on", F_Main.ui_hold);

		// These extras preselect one radio button in each of the four unit groups.
		Intent units = new Intent(frame, Unit_Dialog.class).putExtra("VELUNIT2", "KMPH").putExtra("VOLUNIT2", "CFM")
				.putExtra("TEMPUNIT2", "DEGF").putExtra("DISUNIT2", "IN");
		Activity unit = Robolectric.buildActivity(Unit_Dialog.class, units).setup().get();
		for (int checked : new int[] {R.id.rb_km, R.id.rb_cfm2, R.id.rb_f2, R.id.rb_in})
			assertTrue(((CompoundButton) unit.findViewById(checked)).isChecked());
		click(unit, R.id.rb_ms);
		click(unit, R.id.rb_cm);
		// This value is set so the test can check that applying a unit change clears it.
		F_Main.ductinfo_c = "25.4";
		// The command list is emptied, so only what Apply sends is compared. Velocity and distance
		// change; volume and temperature keep their extras.
		meter.frames.clear();
		click(unit, R.id.btn_apply);
		assertEquals(Arrays.asList("SET UNIT MPS CFM DEGF CM"), meter.frames);
		assertEquals("", F_Main.ductinfo_c);

		Intent duct = new Intent(frame, Value_Dialog.class).putExtra("DUCTINFO_SH", "30.0").putExtra("DUCTINFO_SW", "40.0")
				.putExtra("DUCTINFO_C", "25.4").putExtra("DUCTINFO_F", "12.0").putExtra("DUCTINFO_SHAPE", "CIR")
				.putExtra("DISUNIT2", "CM");
		Activity value = Robolectric.buildActivity(Value_Dialog.class, duct).setup().get();
		assertFalse(value.isFinishing());
		assertEquals(R.id.rb_circle, ((RadioGroup) value.findViewById(R.id.rg_value)).getCheckedRadioButtonId());
		// The title follows DISUNIT2, and the sizes are shown as whole numbers, so 25.4 shows as
		// 25.
		assertEquals("Diameter-Cm|25|30|40", Phone.texts(value, R.id.title_diameter, R.id.value_circle, R.id.value_squareh, R.id.value_squarew));
		click(value, R.id.rb_square);
		meter.frames.clear();
		click(value, R.id.btn_apply);
		// Square sends the shape, then both sides in one command.
		assertEquals(Arrays.asList("set shape seq", "set seq 30 40"), meter.frames);
		Phone.type(value, R.id.value_squareh, ""); // an empty block before a filled one
		meter.frames.clear();
		click(value, R.id.btn_apply);
		// An empty height is left out, so only the width goes in the command.
		assertEquals(Arrays.asList("set shape seq", "set seq 40"), meter.frames);
		click(value, R.id.btn_close);
		assertTrue(value.isFinishing());
		// putExtra changes the same intent, so only the height differs from the valid case.
		Activity garbled = Robolectric.buildActivity(Value_Dialog.class, duct.putExtra("DUCTINFO_SH", "3a0")).setup().get();
		assertTrue(garbled.isFinishing()); // not a size: closed for a retry
	}

	@Test
	public void f580MainConnectsTheDevicePickedInTheScanDialog() {
		Frame frame = Phone.start();
		Meter meter = new Meter("00:11:22:33:44:55", "A1B2");
		// The app offers no way to reach F_580Main, so it is shown through Frame.showFragment.
		Frame.showFragment(Frame.F_580MAIN, 0);
		Phone.idle();
		assertTrue(FormsTest.shown(frame) instanceof F_580Main);
		assertEquals("Connect", Phone.texts(frame, R.id.btn_connect));
		Phone.click(frame, R.id.btn_connect);

		Intent scan = shadowOf(frame).getNextStartedActivityForResult().intent;
		assertEquals(DeviceScan_Dialog.class.getName(), scan.getComponent().getClassName());
		Activity dialog = Robolectric.buildActivity(DeviceScan_Dialog.class, scan).setup().get();
		// The dialog starts scanning as soon as it opens, so its button offers Stop.
		assertEquals("Stop", Phone.texts(dialog, R.id.btn_scan));
		Phone.idleFor(200);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice headset = device(adapter, "66:77:88:99:AA:BB", "Headset");
		BluetoothDevice nameless = device(adapter, "12:34:56:78:9A:BC", null);
		// Every registered callback gets the headset twice and a nameless device once.
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks())
			for (BluetoothDevice found : new BluetoothDevice[] {headset, nameless, headset})
				callback.onLeScan(found, -50, new byte[0]);
		ListView list = (ListView) dialog.findViewById(R.id.lv_scan_device);
		// The meter is listed first, as its model and code. The repeated headset appears once, and
		// the nameless device not at all.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("596F\nA1B2", list.getAdapter().getItem(0));
		assertEquals("Headset", list.getAdapter().getItem(1));

		click(dialog, R.id.btn_scan);
		assertEquals("Scan", Phone.texts(dialog, R.id.btn_scan));
		// Stopping the scan removes every scan callback from the adapter.
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		// Picking row 0 returns the meter's address with RESULT_OK and closes the dialog.
		list.performItemClick(null, 0, 0);
		ShadowActivity result = shadowOf(dialog);
		assertEquals(Activity.RESULT_OK, result.getResultCode());
		assertEquals("00:11:22:33:44:55", result.getResultIntent().getStringExtra("deviceaddress"));
		assertTrue(dialog.isFinishing());
		// Frame receives the pick; one meter period later the meter is connected and the button
		// offers Disconnect.
		shadowOf(frame).receiveResult(scan, result.getResultCode(), result.getResultIntent());
		Phone.idleFor(Meter.PERIOD_MS);
		assertTrue(meter.isConnected());
		assertEquals("Disconnect", Phone.texts(frame, R.id.btn_connect));
	}

	@Test
	public void deviceScanDialogWithoutBluetoothEndsItsScanAfterTenSeconds() {
		// Even with no Bluetooth, the dialog ends its scan after ten seconds and the button goes
		// back to Scan.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		Activity dialog = Robolectric.buildActivity(DeviceScan_Dialog.class).setup().get();
		Phone.idleFor(10000);
		assertEquals("Scan", Phone.texts(dialog, R.id.btn_scan));
	}

	@Test
	public void changePopupIsKnownWhileShownAndOkClosesIt() {
		Activity popup = Robolectric.buildActivity(Change_Popup.class).setup().get();
		// While shown, the popup is reachable through the static PopupActivity field.
		assertSame(popup, Change_Popup.PopupActivity);
		assertEquals("Option Changed", popup.getTitle().toString());
		click(popup, R.id.btn_ok);
		assertTrue(popup.isFinishing());
	}

	/**
	 * A null name gives a device with no name, as the scan test needs.
	 */
	static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		return device;
	}

	/**
	 * The five stored alarm values are joined with spaces in a fixed order, with false, an empty
	 * unit or 0 where a key is missing.
	 */
	static String prefs(SharedPreferences pref) {
		return pref.getBoolean("ext_alarm_use", false) + " " + pref.getString("int_alarm_unit", "") + " "
				+ pref.getFloat("ext_upper_value", 0) + " " + pref.getFloat("int_lower_value", 0) + " "
				+ pref.getFloat("int_upper_value", 0);
	}

	/**
	 * The looper is idled after the click so that any work the click posted runs before the
	 * asserts.
	 */
	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		Phone.idle();
	}
}
