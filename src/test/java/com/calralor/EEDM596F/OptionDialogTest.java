/*
 * Checks each option dialog that F_Main's buttons open, by building the dialog activity from the
 * Intent F_Main fired, tapping its radio buttons and Apply, and reading the state the Meter
 * recorded. The helpers run in a fixed order: connect resets statics and links a Meter set to a
 * mode and input, open clicks the button, pauses Frame and builds the dialog, click taps ids and
 * then idles, and close finishes the dialog, resumes Frame and destroys it so F_Main's indicators
 * can be read. The dialog field holds the one dialog the last open built, and click and close act
 * on it.
 */
package com.calralor.EEDM596F;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import meter.Meter;

/**
 * Job 5: the meter's option dialogs, each opened from F_Main's button in a mode where F_Main opens
 * it. Each shows the meter's setting, Apply sets the meter, and F_Main's indicator follows when it
 * resumes. Where the meter misses a command once ("Unknown command"), the dialog sends it again.
 */
@RunWith(RobolectricTestRunner.class)
public class OptionDialogTest {
	private Frame frame;
	private Meter meter;
	private ActivityController<? extends Activity> dialog;

	@Test
	public void acDialog() throws Exception {
		connect("V", 1.234);
		open(R.id.btn_ac, Ac_Dialog.class, R.id.rb_int);
		// The first set btn acdc on is refused, so ACON is reached only by the dialog's second
		// send.
		meter.refuseOnce("set btn acdc on");
		click(R.id.rb_ext, R.id.btn_apply);
		assertEquals("ACON", meter.state("acdc"));
		close();
		// AC shows only after close resumes Frame and F_Main rebuilds its indicators.
		assertEquals("AC", Phone.text(frame, R.id.txt_vel_acdc));
	}

	@Test
	public void rangeDialogsByUnit() throws Exception {
		connect("V", 1.234);
		open(R.id.btn_rng, Rng_Dialog.class, R.id.rb_auto);
		click(R.id.rb_rng3, R.id.btn_apply);
		close();
		Phone.idleFor(Meter.PERIOD_MS + 100); // the handshake, then a reading in volts
		open(R.id.btn_rng, Rng_Dialog.class, R.id.rb_rng3);
		close();

		// Each row holds the mode, the input, the dialog F_Main opens for them and the range
		// rb_rng1 sets; the input alone picks the dialog for Ohm, 100 opening Rng_Dialog_1 and
		// 4700 Rng_Dialog_3, and rb_rng1 gives MAN 1 in one dialog but MAN 4 in another.
		Object[][] rows = {
				{"V", 1.234, Rng_Dialog.class, "MAN 1"},
				{"Ohm", 100.0, Rng_Dialog_1.class, "MAN 3"},
				{"uA", 100.0, Rng_Dialog_2.class, "MAN 3"},
				{"Ohm", 4700.0, Rng_Dialog_3.class, "MAN 4"}};
		for (Object[] row : rows) {
			connect((String) row[0], (Double) row[1]);
			open(R.id.btn_rng, (Class<? extends Activity>) row[2], R.id.rb_auto);
			// substring(4) drops the MAN prefix, so MAN 3 makes the meter refuse set btn range 3
			// once.
			meter.refuseOnce("set btn range " + ((String) row[3]).substring(4));
			click(R.id.rb_rng1, R.id.btn_apply);
			assertEquals(row[3], meter.state("range"));
			if (row[2] != Rng_Dialog_2.class) { // its manual options are other ranges for each unit
				click(R.id.rb_auto); // picked, not applied: resumed, the dialog shows the meter's range
				// Pausing and resuming the dialog rereads the meter's range, which undoes the
				// rb_auto pick that was never applied.
				dialog.pause().resume();
				Phone.idle();
				assertTrue(((CompoundButton) dialog.get().findViewById(R.id.rb_rng1)).isChecked());
			}
			close();
			Phone.idle(); // the handshake asks the range again
			// For every row, a manual range leaves txt_rng empty once the handshake has run again.
			assertEquals(row[2] + " range text", "", Phone.text(frame, R.id.txt_rng));
		}
	}

	@Test
	public void strokeDialog() throws Exception {
		connect("IP", 800);
		// In IP mode btn_rng opens the stroke dialog, and rb_int there means 4STR.
		open(R.id.btn_rng, Str_Dialog.class, R.id.rb_ext);
		click(R.id.rb_int, R.id.btn_apply);
		assertEquals("4STR", meter.state("str"));
		close();
		assertEquals(View.VISIBLE, visibility(R.id.img_4str));
		assertEquals(View.INVISIBLE, visibility(R.id.img_2str));
	}

	@Test
	public void triggerDialog() throws Exception {
		connect("IP", 800);
		// btn_rec opens Trig_Dialog in IP mode but Rec_Dialog in volts, as recordDialog shows.
		open(R.id.btn_rec, Trig_Dialog.class, R.id.rb_ext);
		click(R.id.rb_int, R.id.btn_apply);
		assertEquals("TRIGDOWN", meter.state("trig"));
		close();
		assertEquals(View.VISIBLE, visibility(R.id.img_trigminus));
		assertEquals(View.INVISIBLE, visibility(R.id.img_trigplus));
	}

	@Test
	public void levelDialog() throws Exception {
		connect("IP", 800);
		// btn_rel opens Level_Dialog in IP mode but Rel_Dialog in volts.
		open(R.id.btn_rel, Level_Dialog.class, R.id.rb_auto);
		click(R.id.rb_rng2, R.id.btn_apply);
		assertEquals("LEVEL 2", meter.state("level"));
		close();
		MeterScreenTest.assertBackground(frame, R.id.img_triglevel0, R.drawable.img_triglevel2);
	}

	@Test
	public void noiseReductionDialog() throws Exception {
		connect("IP", 800);
		// btn_peak opens Nr_Dialog in IP mode and Lpf_Dialog in volts.
		open(R.id.btn_peak, Nr_Dialog.class, R.id.rb_int);
		click(R.id.rb_ext, R.id.btn_apply);
		assertEquals("NRON", meter.state("nr"));
		close();
		// Noise reduction shows through txt_lpf, the same indicator as the low-pass filter.
		assertEquals(View.VISIBLE, visibility(R.id.txt_lpf));
		Phone.idle();
		// Reopening finds rb_ext checked, so the dialog reads back the state just applied.
		open(R.id.btn_peak, Nr_Dialog.class, R.id.rb_ext);
	}

	@Test
	public void cylinderDialogFromTheCylButton() throws Exception {
		connect("IG", 800);
		open(R.id.btn_cyl, Cyl_Dialog.class, R.id.rb_l1);
		click(R.id.rb_l8, R.id.btn_apply);
		assertEquals("CYL 8", meter.state("cyl"));
		close();
		// CYL 8 in the meter shows as 8CYL.
		assertEquals("8CYL", Phone.text(frame, R.id.txt_cyl));
	}

	@Test
	public void recordDialog() throws Exception {
		connect("V", 1.234);
		open(R.id.btn_rec, Rec_Dialog.class, R.id.rb_off);
		click(R.id.rb_avg, R.id.btn_apply);
		assertEquals("RECAVG", meter.state("rec"));
		close();
		// Record average shows AVG in txt_value_min, the view that shows MAX for peak.
		assertEquals("AVG", Phone.text(frame, R.id.txt_value_min));
		assertEquals(View.VISIBLE, visibility(R.id.txt_value_min));
	}

	@Test
	public void relativeDialog() throws Exception {
		connect("V", 1.234);
		open(R.id.btn_rel, Rel_Dialog.class, R.id.rb_int);
		click(R.id.rb_ext, R.id.btn_apply);
		assertEquals("RELON", meter.state("rel"));
		close();
		assertEquals(View.VISIBLE, visibility(R.id.txt_rel));
	}

	@Test
	public void lowPassFilterDialog() throws Exception {
		connect("V", 1.234);
		open(R.id.btn_peak, Lpf_Dialog.class, R.id.rb_int);
		click(R.id.rb_ext, R.id.btn_apply);
		assertEquals("LPFON", meter.state("lpf"));
		close();
		assertEquals(View.VISIBLE, visibility(R.id.txt_lpf));
	}

	@Test
	public void holdAndPeakDialog() throws Exception {
		connect("V", 1.234);
		open(R.id.btn_hold, Peak_Dialog.class, R.id.rb_holdoff, R.id.rb_peakoff);
		meter.refuseOnce("set btn peak max"); // while the hold set still waits for its answer
		// All four taps run before one idle, so the two Apply buttons send hold and peak back to
		// back.
		click(R.id.rb_holdon, R.id.btn_apply_hold, R.id.rb_peakmax, R.id.btn_apply);
		assertEquals("HOLDON", meter.state("hold"));
		assertEquals("PEAKMAX", meter.state("peak"));
		close();
		assertEquals(View.VISIBLE, visibility(R.id.txt_hold));
		assertEquals("MAX", Phone.text(frame, R.id.txt_value_min));
	}

	@Test
	public void functionDialogs() throws Exception {
		connect("Ohm", 100);
		// btn_func opens a different dialog per mode: Func_Dialog for Ohm, Funcig_Dialog for IG,
		// Functemp_Dialog for Temp.
		open(R.id.btn_func, Func_Dialog.class, R.id.rb_ohm);
		click(R.id.rb_beep, R.id.btn_apply);
		assertEquals("BEEP", meter.state("fun"));
		close();
		assertEquals(View.VISIBLE, visibility(R.id.img_beep));

		connect("IG", 800);
		open(R.id.btn_func, Funcig_Dialog.class, R.id.rb_ig);
		click(R.id.rb_dwell, R.id.btn_apply);
		assertEquals("RPMDWELL", meter.state("fun"));
		close();
		assertEquals(View.VISIBLE, visibility(R.id.img_diff));

		connect("Temp", 25);
		open(R.id.btn_func, Functemp_Dialog.class, R.id.rb_c);
		click(R.id.rb_f, R.id.btn_apply);
		assertEquals("T-F", meter.state("fun"));
		close();
		Phone.idleFor(Meter.PERIOD_MS + 100); // the handshake, then a reading in the new unit
		assertEquals("°F", Phone.text(frame, R.id.txt_vol_unit));
	}

	@Test
	public void autoPowerOffDialogSendsApoInAFrame() throws Exception {
		connect("V", 1.234);
		// With no ids given, open checks no radio button; frames is cleared after it so only
		// Apply's frame is counted.
		open(R.id.btn_sensor, Sensor_Dialog.class);
		meter.frames.clear();
		click(R.id.rb_int, R.id.btn_apply);
		assertEquals("[set apo off]", meter.frames.toString());
		assertEquals("Applied", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aButtonTheModeRefusesShowsItsToast() throws Exception {
		connect("Ohm", 100);
		// The cleared start queue staying empty shows that both buttons only show a toast and
		// start no dialog in Ohm mode.
		shadowOf(frame).clearNextStartedActivities();
		for (int button : new int[] {R.id.btn_peak, R.id.btn_ac}) {
			ShadowToast.reset();
			Phone.click(frame, button);
			assertEquals("Not supported in this mode", ShadowToast.getTextOfLatestToast());
		}
		assertNull(shadowOf(frame).getNextStartedActivity());
	}

	/** The app with F_Main's statics cleared, connected to a meter set to mode and measuring input. */
	private void connect(String mode, double input) throws Exception {
		frame = Phone.start();
		// getFields returns only public fields, so every public static of F_Main named ui_ is set
		// to the empty string, keeping indicator texts from carrying over between tests.
		for (Field f : F_Main.class.getFields())
			if (f.getName().startsWith("ui_"))
				f.set(null, "");
		F_Main.POPUP_RETRUN = 0;
		meter = new Meter("00:11:22:33:44:55", "A1B2");
		meter.turn(mode);
		meter.setInput(input);
		Phone.connect(frame, meter);
	}

	/** F_Main's button starts cls, which comes up over the paused Frame with `shown` checked. */
	private void open(int button, Class<? extends Activity> cls, int... shown) {
		Phone.click(frame, button);
		Intent intent = shadowOf(frame).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// Frame is paused before the dialog is built, as the system does when another activity
		// covers it.
		Phone.controller(frame).pause();
		dialog = Robolectric.buildActivity(cls, intent).setup();
		Phone.idle();
		for (int id : shown)
			assertTrue(cls.getSimpleName() + " shows the meter's setting",
					((CompoundButton) dialog.get().findViewById(id)).isChecked());
	}

	private void click(int... ids) {
		// Work posted by a tap runs only at the idle after the last tap.
		for (int id : ids)
			dialog.get().findViewById(id).performClick();
		Phone.idle();
	}

	/**
	 * Close: the dialog goes and lets its receiver go, and Frame resumes, so F_Main rebuilds its
	 * indicators and starts its handshake.
	 */
	private void close() {
		click(R.id.btn_close);
		assertTrue(dialog.get().isFinishing());
		// The dialog pauses before Frame resumes, and is stopped and destroyed after, so the
		// listening check needs onDestroy to have dropped the dialog's receiver.
		dialog.pause();
		Phone.controller(frame).resume().postResume();
		dialog.stop().destroy();
		assertFalse(dialog.get().getClass().getSimpleName() + " still hears the meter after onDestroy",
				Phone.listening(frame, dialog.get().getClass()));
	}

	private int visibility(int id) {
		return frame.findViewById(id).getVisibility();
	}
}
