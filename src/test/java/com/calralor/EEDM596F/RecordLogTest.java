/*
 * Drives the app through Robolectric to check recording readings from a simulated meter, the log
 * list and log data screens, CSV export, deletion, the e-mailed report with its PDF, and the
 * graph. Each test starts Frame through Phone and connects a Meter. It then clicks buttons,
 * advancing the looper by Meter.PERIOD_MS after each setInput so that each value arrives as one
 * reading. Results are read back from the views and also straight from the database through
 * column. The static helpers record, startLog, toFirstScreen and answerPermissionDialog replay
 * multi-step flows that several tests here share. exportDir has to run before an export so that
 * both log screens write into this test's external storage.
 */
package com.calralor.EEDM596F;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.InflaterInputStream;

import meter.Meter;
import pdf.PdfPageWriter;

/** Jobs 7, 8, 9 and 10: recording, the log screens, CSV, the report, PDF and e-mail. */
@RunWith(RobolectricTestRunner.class)
public class RecordLogTest {

	/**
	 * A first run is thrown away with Retest, which must delete its rows in both log tables and
	 * stop the elapsed-time clock. A second run of three readings is then stopped, summarised and
	 * saved with customer fields.
	 */
	@Test
	public void recordOnTheMeterScreenRetestThenSaveWithJobFields() throws Exception {
		Frame frame = Phone.start();
		Meter meter = new Meter("00:11:22:33:44:55", "A1B2");
		Phone.connect(frame, meter);

		Phone.click(frame, R.id.btn_record);
		// The id is read right after the first press, because that press creates the log row the
		// later checks look up.
		int logid = F_Main.logid;
		assertEquals("the lists hide the running log by this id", logid, BLEService.logid);
		// A log that has just started already has its tb_loglist row, with a blank name until
		// F_Customer applies one.
		assertEquals(Arrays.asList(""), column(frame, "SELECT logname FROM tb_loglist WHERE logid = ?", logid));
		// The clock fragment is kept so that its timer_sec can still be read after Retest takes it
		// off the screen.
		F_Rec_time clock = (F_Rec_time) frame.getSupportFragmentManager().findFragmentById(R.id.frameLayout_rec_save);
		meter.setInput(9);
		Phone.idleFor(Meter.PERIOD_MS);
		Phone.click(frame, R.id.btn_record);
		Phone.click(frame, R.id.btn_rec_retest);
		assertEquals(0, column(frame, "SELECT logid FROM tb_loglist WHERE logid = ?", logid).size());
		assertEquals(0, column(frame, "SELECT logid FROM tb_log WHERE logid = ?", logid).size());
		// A snapshot of the counter: if the removed clock's Timer kept running, timer_sec would
		// move during the two real seconds below.
		int ticks = clock.timer_sec;
		Thread.sleep(2100); // the clock's Timer runs on real time
		Phone.idle();
		assertEquals("the gone clock stopped counting", ticks, clock.timer_sec);
		// Neither removed fragment, the clock or the save panel, may still be listening once
		// Retest has run.
		assertFalse(Phone.listening(frame, F_Rec_time.class) || Phone.listening(frame, F_Rec_save.class));

		Phone.click(frame, R.id.btn_record);
		logid = F_Main.logid;
		// The restarted clock shows minutes and seconds from zero; the pattern allows up to nine
		// seconds of drift.
		assertTrue(Phone.text(frame, R.id.start_time).matches("00:0[0-9]"));
		// One meter period per value, so that exactly one reading is stored for each value, in
		// this order.
		for (double v : new double[] {2.5, 1.25, 3.75}) {
			meter.setInput(v);
			Phone.idleFor(Meter.PERIOD_MS);
		}
		Phone.click(frame, R.id.btn_record);
		assertFalse(BLEService.recordon);
		// Ordering by _id gives the insertion order, so the stored readings must match the inputs
		// one for one, with three decimals.
		assertEquals(Arrays.asList("2.500", "1.250", "3.750"),
				column(frame, "SELECT int_temp FROM tb_log WHERE logid = ? ORDER BY _id", logid));
		assertTrue(frame.getSupportFragmentManager().findFragmentById(R.id.frameLayout_rec_save) instanceof F_Rec_save);
		// Minimum 1.25 and maximum 3.75 are shown with three decimals; the average (2.5 + 1.25 +
		// 3.75) / 3 = 2.50 is shown with two.
		assertEquals("1.250", Phone.text(frame, R.id.txt_vmin));
		assertEquals("3.750", Phone.text(frame, R.id.txt_vmax));
		assertEquals("2.50", Phone.text(frame, R.id.txt_vavg));

		// Save swaps the main container to F_Customer; the typed fields reach the log row only
		// when Apply is pressed.
		Phone.click(frame, R.id.btn_rec_save);
		assertTrue(frame.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof F_Customer);
		Phone.type(frame, R.id.value_cust_name, "Jane Roe");
		Phone.type(frame, R.id.value_technician, "Sam");
		Phone.type(frame, R.id.value_workorder, "WO-7");
		Phone.type(frame, R.id.value_make, "Ford");
		Phone.click(frame, R.id.btn_apply);
		// The query joins five columns with '|' so that one string checks them all; the log's name
		// is taken from the customer name.
		assertEquals(Arrays.asList("Jane Roe|Jane Roe|Sam|WO-7|Ford"), column(frame,
				"SELECT logname || '|' || cust_name || '|' || technician || '|' || workorder || '|' || make FROM tb_loglist WHERE logid = ?", logid));
	}

	@Test
	@Config(instrumentedPackages = "com.calralor.EEDM596F") // F_Main's System.currentTimeMillis() on Robolectric's clock
	public void recordFromTheFirstScreenThroughTheLoggingDialog() {
		Frame frame = Phone.start();
		// A fresh process: neither screen's record animation has ever run.
		F_Main.mAni_Record = null;
		F_Main2.mAni_Record = null;
		Meter meter = new Meter("00:11:22:33:44:55", "A1B2");
		Phone.connect(frame, meter);
		toFirstScreen(frame);

		// Run A uses a 1 s interval and is stopped at once on the first screen, so it has a log
		// row but no readings; the txt_nodata check relies on this.
		startLog(frame, "Run A", 1);
		Phone.click(frame, R.id.btn_record);
		assertFalse("stopped before the meter screen ran", BLEService.recordon);

		// Run B uses a 2 s interval and keeps recording; the ids from the dialog, the service and
		// F_Main must all agree.
		int logid = startLog(frame, "Run B", 2);
		assertTrue(BLEService.recordon);
		assertEquals(logid, BLEService.logid);
		assertEquals(logid, F_Main.logid);
		Phone.click(frame, R.id.btn_vel);
		// Nine readings one meter period apart; a 2 s interval keeps the first and every fourth.
		for (int k = 0; k < 9; k++) {
			// The inputs are 1.00, 1.25, … 3.00. Keeping k = 0, 4 and 8 gives 1.000, 2.000 and
			// 3.000, which the sorted readings check expects.
			meter.setInput(1 + k * 0.25);
			Phone.idleFor(Meter.PERIOD_MS);
		}
		toFirstScreen(frame);
		Button record = (Button) frame.findViewById(R.id.btn_record);
		// The first screen's record animation runs while the log is open. Stopping must end both
		// recording and the animation, and give the button back its idle background and the text
		// "Record".
		assertTrue(F_Main2.mAni_Record.isRunning());
		Phone.click(frame, R.id.btn_record);
		assertFalse(BLEService.recordon);
		assertFalse(F_Main2.mAni_Record.isRunning());
		MeterScreenTest.assertBackground(frame, R.id.btn_record, R.drawable.btn_record);
		assertEquals("Record", record.getText().toString());

		Phone.click(frame.getActionBar().getCustomView(), R.id.btn_Menu2);
		ListView list = (ListView) frame.findViewById(R.id.lv_loglist);
		// The log list shows the newest log first, so Run B sits above Run A.
		assertEquals(Arrays.asList("Run B", "Run A"), texts(list, R.id.txt_logname));
		list.performItemClick(list.getChildAt(0), 0, 0);
		Phone.idle();
		assertEquals("Log Data [Run B]", Phone.text(frame, R.id.title_logdata));
		List<String> readings = texts((ListView) frame.findViewById(R.id.lv_logdata), R.id.txt_inttemp);
		// The readings are sorted because only their values are checked, not the order the adapter
		// shows them in.
		readings.sort(null);
		assertEquals(Arrays.asList("1.000", "2.000", "3.000"), readings);
		Phone.click(frame, R.id.btn_graph);
		F_LogGraph graph = (F_LogGraph) frame.getSupportFragmentManager().findFragmentById(R.id.fl_container);
		assertEquals("[Run B]", Phone.text(frame, R.id.txt_logname));
		// The graph has one point per stored reading.
		assertEquals(3, graph.mSeries_Log.getItemCount());

		// Both screens' export folder is pointed at this test's storage before the report screen
		// opens.
		exportDir();
		Phone.click(frame.getActionBar().getCustomView(), R.id.btn_Menu2);
		list = (ListView) frame.findViewById(R.id.lv_loglist);
		list.performItemClick(list.getChildAt(1), 1, 0);
		Phone.idle();
		assertEquals("Log Data [Run A]", Phone.text(frame, R.id.title_logdata));
		// Run A was stopped before any reading, so its data screen shows the no-data text.
		assertEquals(View.VISIBLE, frame.findViewById(R.id.txt_nodata).getVisibility());
		Phone.click(frame, R.id.btn_email);
		// Even a log with no readings opens the report screen, and its title keeps the log name.
		assertTrue(frame.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof F_LogData4);
		assertEquals("Log Data [Run A]", Phone.text(frame, R.id.title_logdata));
		Phone.click(frame, R.id.btn_graph);
		graph = (F_LogGraph) frame.getSupportFragmentManager().findFragmentById(R.id.fl_container);
		assertEquals("[Run A]", Phone.text(frame, R.id.txt_logname));
		// An empty log draws a graph with no points.
		assertEquals(0, graph.mSeries_Log.getItemCount());

		// The process is killed; the system starts Frame again from the state it saved, and Back
		// shows the screens of that state.
		Bundle saved = new Bundle();
		// The saved bundle stands in for the state the system would keep across a process kill.
		new Instrumentation().callActivityOnSaveInstanceState(frame, saved);
		// The activity is rebuilt from the same intent and that bundle, as the system would
		// restart it.
		Frame again = Robolectric.buildActivity(Frame.class, frame.getIntent()).setup(saved).get();
		Phone.idle();
		// Back walks the restored stack: graph first, then the report screen, then the log data
		// screen. The last two share the title "Log Data [Run A]".
		Frame.outBackPressed();
		Phone.idle();
		assertEquals("[Run A]", Phone.text(again, R.id.txt_logname));
		Frame.outBackPressed();
		Phone.idle();
		assertEquals("Log Data [Run A]", Phone.text(again, R.id.title_logdata));
		Frame.outBackPressed();
		Phone.idle();
		assertEquals("Log Data [Run A]", Phone.text(again, R.id.title_logdata));
	}

	/**
	 * Alpha is opened from the list and checked for its summary and readings. It is then exported
	 * to CSV and deleted, which must remove the file and its rows while Beta stays.
	 */
	@Test
	public void logListOpensALogThatExportsCsvAndDeletes() throws Exception {
		Frame frame = Phone.start();
		File dir = exportDir();
		Meter meter = new Meter("00:11:22:33:44:55", "A1B2");
		Phone.connect(frame, meter);
		// Alpha has two readings and Beta one; only Alpha's id is kept for the file and row
		// checks.
		int alpha = record(frame, meter, "Alpha", 1.5, 2.5);
		record(frame, meter, "Beta", 3.5);

		Phone.click(frame.getActionBar().getCustomView(), R.id.btn_Menu2);
		ListView list = (ListView) frame.findViewById(R.id.lv_loglist);
		assertEquals(Arrays.asList("Beta", "Alpha"), texts(list, R.id.txt_logname));
		// Newest first puts Alpha at index 1.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Phone.idle();

		assertTrue(frame.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof F_LogData);
		assertEquals("Log Data [Alpha]", Phone.text(frame, R.id.title_logdata));
		assertEquals("1.500", Phone.text(frame, R.id.txt_vmin));
		assertEquals("2.500", Phone.text(frame, R.id.txt_vmax));
		// (1.5 + 2.5) / 2 = 2.00, shown with two decimals.
		assertEquals("2.00", Phone.text(frame, R.id.txt_vavg));
		// record types the log name as the customer name, so the customer field shows it too.
		assertEquals("Alpha", Phone.text(frame, R.id.value_cust_name));
		ListView readings = (ListView) frame.findViewById(R.id.lv_logdata);
		assertEquals(2, readings.getAdapter().getCount());

		Phone.click(frame, R.id.btn_csv);
		// The export is named after the log id, an underscore and the log name.
		File csv = new File(dir, alpha + "_Alpha.csv");
		List<String> lines = Files.readAllLines(csv.toPath(), StandardCharsets.US_ASCII);
		assertEquals("\"Date\",\"Time\",\"Value\",\"Unit\"", lines.get(0));
		List<String> rows = new ArrayList<String>();
		for (String line : lines.subList(1, lines.size()))
			rows.add(line.replaceFirst("^\"\\d{4}-\\d\\d-\\d\\d\",\"\\d\\d:\\d\\d:\\d\\d\",", ""));
		rows.sort(null);
		assertEquals(Arrays.asList("\"1.500\",\"V\"", "\"2.500\",\"V\""), rows);

		Phone.click(frame, R.id.btn_del);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirming the dialog has to delete the CSV file as well as the log's rows in both
		// tables.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertFalse(csv.exists());
		assertEquals(0, column(frame, "SELECT logid FROM tb_loglist WHERE logid = ?", alpha).size());
		assertEquals(0, column(frame, "SELECT logid FROM tb_log WHERE logid = ?", alpha).size());
		// With no '?' in the query, column passes no arguments; Beta is the one log left.
		assertEquals(1, column(frame, "SELECT logid FROM tb_loglist", 0).size());
	}

	@Test
	public void csvThatCannotBeWrittenIsNeitherToldAsWrittenNorSent() throws Exception {
		Frame frame = Phone.start();
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		File dir = exportDir();
		Meter meter = new Meter("00:11:22:33:44:55", "A1B2");
		Phone.connect(frame, meter);
		int logid = record(frame, meter, "Delta", 1.5);
		Phone.click(frame.getActionBar().getCustomView(), R.id.btn_Menu2);
		ListView list = (ListView) frame.findViewById(R.id.lv_loglist);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Phone.idle();
		// The export folder's place is taken by a file, so no folder can be made there.
		File blocked = new File(Environment.getExternalStorageDirectory(), "blocked");
		blocked.createNewFile();
		// Only the report screen's folder is blocked for now. The log data screen still writes to
		// the working folder, so the first e-mail press still produces the CSV.
		ReflectionHelpers.setStaticField(F_LogData4.class, "DIRPATH", new File(blocked, "Snap-On_EEDM596F").getAbsolutePath());
		Phone.click(frame, R.id.btn_email);
		assertTrue(new File(dir, logid + "_Delta.csv").exists());
		// Earlier started activities are dropped, so the null check below sees only what the
		// failing press started.
		shadowOf(frame).clearNextStartedActivities();
		Phone.click(frame, R.id.btn_email);
		// A failed write must show a toast starting with "Failed" and start no send intent.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed"));
		assertEquals(null, shadowOf(frame).getNextStartedActivity());

		ReflectionHelpers.setStaticField(F_LogData.class, "DIRPATH", new File(blocked, "Snap-On_EEDM596F").getAbsolutePath());
		// With both folders blocked, Delete on the report screen returns to the log data screen,
		// as the next line checks.
		Phone.click(frame, R.id.btn_del);
		assertTrue(frame.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof F_LogData);
		Phone.click(frame, R.id.btn_csv);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed"));
		Phone.click(frame, R.id.btn_email);
		// When the CSV cannot be written, e-mail stays on the log data screen instead of opening
		// the report.
		assertTrue(frame.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof F_LogData);
	}

	/**
	 * Native graphics make the chart and the PDF image hold real pixels, and the PdfPageWriter
	 * shadow makes the page writer usable under Robolectric.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = PdfPageWriter.class)
	public void reportEmailsPdfAndCsvAndGraphDrawsTheReadings() throws Exception {
		Frame frame = Phone.start();
		// A first run: storage is not yet allowed.
		String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(storage);
		File dir = exportDir();
		Meter meter = new Meter("00:11:22:33:44:55", "A1B2");
		Phone.connect(frame, meter);
		answerPermissionDialog(frame); // the scan's location
		int logid = record(frame, meter, "Gamma", 1.5, 2.5, 2.0);
		Phone.click(frame.getActionBar().getCustomView(), R.id.btn_Menu2);
		ListView list = (ListView) frame.findViewById(R.id.lv_loglist);
		list.performItemClick(list.getChildAt(0), 0, 0);
		Phone.idle();
		answerPermissionDialog(frame); // storage: not allowed

		// With storage still refused, the report opens and shows the log's fields, its three
		// readings and a chart in frameLayout_pdf.
		Phone.click(frame, R.id.btn_email);
		assertTrue(frame.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof F_LogData4);
		assertEquals("Log Data [Gamma]", Phone.text(frame, R.id.title_logdata));
		assertEquals("Gamma", Phone.text(frame, R.id.value_cust_name));
		// The maximum of 1.5, 2.5 and 2.0.
		assertEquals("2.50", Phone.text(frame, R.id.txt_vmax));
		assertEquals(3, ((ListView) frame.findViewById(R.id.lv_logdata)).getAdapter().getCount());
		F_LogGraph chart = (F_LogGraph) frame.getSupportFragmentManager().findFragmentById(R.id.frameLayout_pdf);
		assertEquals(3, chart.mSeries_Log.getItemCount());
		// The report asks again, and the person allows storage this time.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
		// answerPermissionDialog reports each permission as it now stands, so this answer grants
		// storage.
		answerPermissionDialog(frame);

		Phone.click(frame, R.id.btn_email);
		File csv = new File(dir, logid + "_Gamma.csv"), pdf = new File(dir, logid + "_Gamma.pdf");
		// One header line plus three readings.
		assertEquals(4, Files.readAllLines(csv.toPath(), StandardCharsets.US_ASCII).size());
		// ISO-8859-1 maps each byte to one char, so the binary stream survives the round trip to
		// String and back to bytes further down.
		String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		DisplayMetrics screen = frame.getResources().getDisplayMetrics();
		// The page is sized to the screen in pixels.
		assertTrue(text.startsWith("%PDF-1.4") && text.contains("/MediaBox [0 0 " + screen.widthPixels + " " + screen.heightPixels + "]"));
		// The image data starts right after the first "stream\n" that follows the image object; 7
		// is the length of "stream\n".
		int at = text.indexOf("stream\n", text.indexOf("/Subtype /Image")) + 7;
		byte[] pixel = new byte[3];
		// Only the first three inflated bytes are read: the top-left pixel's red, green and blue.
		new InflaterInputStream(new ByteArrayInputStream(text.substring(at).getBytes(StandardCharsets.ISO_8859_1))).read(pixel);
		assertTrue("the page shows the report's white, not the page's black", Arrays.equals(new byte[] {-1, -1, -1}, pixel));
		// The first activity the press started is a permission request; the chooser follows it.
		assertEquals("the log screen shown next asks for storage", "android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(frame).getNextStartedActivity().getAction());
		Intent chooser = shadowOf(frame).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		// The CSV comes first, then the PDF, both as file URIs.
		assertEquals(Arrays.asList(Uri.fromFile(csv), Uri.fromFile(pdf)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

		Phone.click(frame, R.id.btn_email);
		Phone.click(frame, R.id.btn_graph);
		F_LogGraph graph = (F_LogGraph) frame.getSupportFragmentManager().findFragmentById(R.id.fl_container);
		assertEquals("[Gamma]", Phone.text(frame, R.id.txt_logname));
		// The values are sorted because only the set of points is checked, not the order of the
		// series.
		List<Double> ys = Arrays.asList(graph.mSeries_Log.getY(0), graph.mSeries_Log.getY(1), graph.mSeries_Log.getY(2));
		ys.sort(null);
		assertEquals(Arrays.asList(1.5, 2.0, 2.5), ys);
		// This pixel check only means something because native graphics are on for this test.
		assertTrue("the line is drawn in its colour", MeterScreenTest.drawsColour(graph.mChartview_Log, Color.BLUE));
	}

	/** Records the values on F_Main, stops, Save, names the log in F_Customer and applies; F_Main shows again. */
	static int record(Frame frame, Meter meter, String name, double... values) {
		Phone.click(frame, R.id.btn_record);
		// The id is read after the first press, which creates the log row.
		int logid = F_Main.logid;
		for (double v : values) {
			meter.setInput(v);
			Phone.idleFor(Meter.PERIOD_MS);
		}
		// The second press stops recording and brings up the save panel whose button is pressed
		// next.
		Phone.click(frame, R.id.btn_record);
		Phone.click(frame, R.id.btn_rec_save);
		Phone.type(frame, R.id.value_cust_name, name);
		Phone.click(frame, R.id.btn_apply);
		return logid;
	}

	/** F_Main2's record, Logging_Dialog (name, Interval_Dialog's seconds wheel) and Start, as the system runs them. */
	static int startLog(Frame frame, String name, int seconds) {
		Phone.click(frame, R.id.btn_record);
		// Robolectric only records activities started for a result, so the test builds
		// Logging_Dialog itself from the captured intent.
		ShadowActivity.IntentForResult asked = shadowOf(frame).getNextStartedActivityForResult();
		ActivityController<Logging_Dialog> dialog = Robolectric.buildActivity(Logging_Dialog.class, asked.intent).setup();
		Logging_Dialog logging = dialog.get();
		((EditText) logging.findViewById(R.id.edt_logname)).setText(name);
		Phone.click(logging.getWindow().getDecorView(), R.id.btn_interval);
		ShadowActivity.IntentForResult askedInterval = shadowOf(logging).getNextStartedActivityForResult();
		Interval_Dialog interval = Robolectric.buildActivity(Interval_Dialog.class, askedInterval.intent).setup().get();
		NumberPicker wheel = (NumberPicker) interval.findViewById(R.id.np_sec);
		wheel.setValue(seconds);
		// setValue does not fire the change listener, so the test calls it by hand, passing 1 as
		// the old value.
		shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, 1, seconds);
		Phone.click(interval.getWindow().getDecorView(), R.id.btn_ok);
		// The interval dialog's result is handed back to Logging_Dialog, which then shows the
		// chosen seconds.
		shadowOf(logging).receiveResult(askedInterval.intent, shadowOf(interval).getResultCode(), shadowOf(interval).getResultIntent());
		assertEquals("" + seconds, ((TextView) logging.findViewById(R.id.txt_interval)).getText().toString());
		Phone.click(logging.getWindow().getDecorView(), R.id.btn_start);
		assertEquals(Activity.RESULT_OK, shadowOf(logging).getResultCode());
		// The dialog is taken through its closing lifecycle before Frame gets the result, so the
		// test can check that it stops listening.
		dialog.pause().stop().destroy();
		assertFalse("the closed dialog stops listening", Phone.listening(logging, Logging_Dialog.class));
		// Frame receives the dialog's OK result and its extras; this starts the log.
		shadowOf(frame).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(logging).getResultIntent());
		Phone.idle();
		// The new log's id comes from the dialog's result; 0 if the extra is absent.
		return shadowOf(logging).getResultIntent().getIntExtra("logid", 0);
	}

	/** The side drawer's Connect: back to F_Main2. */
	static void toFirstScreen(Frame frame) {
		Phone.click(frame.getActionBar().getCustomView(), R.id.btn_Menu);
		// Connect sits in the side drawer that btn_Menu opens.
		frame.mBtn_Connect.performClick();
		Phone.idle();
	}

	/**
	 * Only the rows the ListView has laid out as children are read, not every adapter item.
	 */
	static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
		return texts;
	}

	/** A fresh process computes the export folder from this test's external storage. */
	static File exportDir() {
		// Both screens hold the folder in a static DIRPATH, so each test resets it by reflection
		// to a folder under its own external storage.
		File dir = new File(Environment.getExternalStorageDirectory(), "Snap-On_EEDM596F");
		ReflectionHelpers.setStaticField(F_LogData.class, "DIRPATH", dir.getAbsolutePath());
		ReflectionHelpers.setStaticField(F_LogData4.class, "DIRPATH", dir.getAbsolutePath());
		return dir;
	}

	/** The person answers the system's permission dialog that shows over Frame, as the permissions now stand. */
	static void answerPermissionDialog(Frame frame) {
		ShadowActivity.IntentForResult dialog = shadowOf(frame).getNextStartedActivityForResult();
		// Requests queued ahead of the permission request are dropped until that request is found.
		while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(dialog.intent.getAction()))
			dialog = shadowOf(frame).getNextStartedActivityForResult();
		String[] names = dialog.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		int[] results = new int[names.length];
		for (int i = 0; i < names.length; i++)
			results[i] = frame.checkSelfPermission(names[i]);
		shadowOf(frame).receiveResult(dialog.intent, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
		Phone.idle();
	}

	/**
	 * Each call opens its own DBHelper on Frame and returns the first column of every row as a
	 * string. The log id is bound only when the query has a '?'.
	 */
	static List<String> column(Frame frame, String sql, int logid) {
		SQLiteDatabase db = new DBHelper(frame).getReadableDatabase();
		Cursor c = db.rawQuery(sql, sql.contains("?") ? new String[] {"" + logid} : null);
		List<String> values = new ArrayList<String>();
		while (c.moveToNext())
			values.add(c.getString(0));
		c.close();
		return values;
	}
}
