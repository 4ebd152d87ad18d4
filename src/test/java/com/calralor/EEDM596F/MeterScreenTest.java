/*
 * Drives the app under Robolectric against a Meter object to check the scan list, the live reading
 * screen, the real-time graph, disconnect and quit. Each test begins with Phone.start, which
 * resets the app's static state, and most then link the meter through Phone.connect, which taps
 * the first scan entry and waits one meter period plus a margin. Assertions read widget texts,
 * background drawable ids, the fragment in fl_container or frameLayout, and the commands the Meter
 * recorded in received and frames. Time moves only when a test idles the main looper, so waits are
 * sized in Meter.PERIOD_MS.
 */
package com.calralor.EEDM596F;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import meter.Meter;

/** Jobs 3, 4, 6, 13 and 14: scan and connect, the live meter screen, its graph, disconnect, quit. */
@RunWith(RobolectricTestRunner.class)
public class MeterScreenTest {

	@Test
	public void scanListsOnlyTheMeterAndATapConnects() {
		Frame frame = Phone.start();
		Meter meter = new Meter("00:11:22:33:44:55", "A1B2");
		// A second device with another name reaches the app both as an LE scan result and as a
		// classic discovery broadcast, so a list count of 1 shows that neither path adds it.
		BluetoothDevice phone = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(phone).setName("Phone-1234");

		Phone.click(frame, R.id.btn_connect);
		for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks())
			callback.onScanResult(1, new ScanResult(phone, null, -40, 0));
		// a classic discovery, such as one another app started
		frame.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, phone));
		// The expected entry is the device name, a newline, then the second Meter constructor
		// argument.
		Phone.idleFor(300);
		ListView list = (ListView) frame.findViewById(R.id.lv_scan_device);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("EEDM596F\nA1B2", list.getAdapter().getItem(0));

		// The tap uses position 0 with a null view; one period plus 100 ms covers the connection
		// and the handshake.
		list.performItemClick(null, 0, 0);
		Phone.idleFor(Meter.PERIOD_MS + 100);

		assertTrue(frame.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof F_Main);
		assertTrue(meter.isConnected());
		assertEquals(BLEService.STATE_CONNECTED, BLEService.mConnectionState);
		// The handshake's commands must arrive in this order, with streaming switched on last,
		// after the three queries.
		assertEquals(Arrays.asList("set apo off", "get rotary", "get btn acdc", "get btn range", "set data on"), meter.received);
		assertTrue(meter.isStreaming());
	}

	@Test
	public void scanWithBluetoothOffEndsAfterTenSeconds() {
		// With the adapter off and always-available BLE scanning off, no scan can run, yet the
		// button must still go back to Scan once the ten seconds pass.
		Frame frame = Phone.start();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
		Phone.click(frame, R.id.btn_connect);
		Phone.idleFor(10000);
		assertEquals("Scan", Phone.text(frame, R.id.btn_scan));
	}

	@Test
	public void leavingTheScanListStopsItsScan() {
		Frame frame = Phone.start();
		Phone.click(frame, R.id.btn_connect);
		// Back is pressed before the scan's ten seconds end, so an empty callback list after the
		// full wait shows that leaving the list stopped the scan.
		frame.onBackPressed();
		Phone.idleFor(10000);
		assertTrue(FormsTest.shown(frame) instanceof F_Main2);
		assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
	}

	@Test
	public void readingsShowValueUnitAndModeAndFollowTheRotary() {
		Frame frame = Phone.start();
		Meter meter = new Meter("00:11:22:33:44:55", "A1B2");
		// A DC volts reading with auto range sets value, unit, AC/DC, range, trigger sign and both
		// pictures.
		meter.setInput(1.234);
		Phone.connect(frame, meter);
		assertEquals("1.234", Phone.text(frame, R.id.txt_vol2));
		assertEquals("V", Phone.text(frame, R.id.txt_vol_unit));
		assertEquals("DC", Phone.text(frame, R.id.txt_vel_acdc));
		assertEquals("AUTO", Phone.text(frame, R.id.txt_rng));
		assertEquals(View.VISIBLE, frame.findViewById(R.id.img_trigplus).getVisibility());
		assertBackground(frame, R.id.img_rotary, R.drawable.img_rotary_v);
		assertBackground(frame, R.id.img_triglevel0, R.drawable.img_level1);

		meter.notifyPieces("2.345 V \r\n3.4", "56 V \r\n"); // one notification ends a line and starts the next
		Phone.idle();
		// The last complete line wins, so the value split across the two pieces replaces 2.345.
		assertEquals("3.456", Phone.text(frame, R.id.txt_vol2));
		meter.notifyPieces("5 V \r\n"); // an auto-range value without a decimal point
		Phone.idle();
		assertEquals("5", Phone.text(frame, R.id.txt_vol2));

		ActivityController<Frame> controller = Phone.controller(frame);
		controller.pause().stop(); // the user leaves the app, then comes back
		// The input changes while the app is away; the new reading must show two periods after
		// resume.
		meter.setInput(2.5);
		controller.start().resume().postResume();
		Phone.idleFor(2 * Meter.PERIOD_MS);
		assertEquals("2.500", Phone.text(frame, R.id.txt_vol2));

		// Ohm at 4700 shows 4.700 with KΩ, so the value is scaled to kilo-ohms, and the AC/DC text
		// hides in this mode.
		meter.turn("Ohm");
		meter.setInput(4700);
		Phone.idleFor(Meter.PERIOD_MS);
		assertEquals("4.700", Phone.text(frame, R.id.txt_vol2));
		assertEquals("KΩ", Phone.text(frame, R.id.txt_vol_unit));
		assertEquals(View.INVISIBLE, frame.findViewById(R.id.txt_vel_acdc).getVisibility());
		assertBackground(frame, R.id.img_rotary, R.drawable.img_rotary_ohm);
		assertBackground(frame, R.id.img_triglevel0, R.drawable.img_level4);

		// Temperature shows two decimals, 25.5 as 25.50, where volts and ohms show three.
		meter.turn("Temp");
		meter.setInput(25.5);
		Phone.idleFor(Meter.PERIOD_MS);
		assertEquals("25.50", Phone.text(frame, R.id.txt_vol2));
		assertEquals("°C", Phone.text(frame, R.id.txt_vol_unit));
		assertBackground(frame, R.id.img_rotary, R.drawable.img_rotary_temp);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void graphDrawsReadingsPausesResumesAndCloses() {
		Frame frame = Phone.start();
		Meter meter = new Meter("00:11:22:33:44:55", "A1B2");
		Phone.connect(frame, meter);
		Phone.click(frame, R.id.btn_graph);
		// The graph sits in frameLayout, not fl_container, so F_Main stays the shown screen under
		// it.
		F_RealGraph graph = (F_RealGraph) frame.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
		// Each of the three readings, one period apart, adds one point.
		for (double v : new double[] {1.5, 2.5, 3.5}) {
			meter.setInput(v);
			Phone.idleFor(Meter.PERIOD_MS);
		}
		meter.notifyPieces("1.2V V \r\n"); // a first token mixing digits and letters is not graphed
		Phone.idle();
		// Newest first: index 0 holds the last reading 3.5, index 2 the first 1.5.
		assertEquals(3, graph.mSeries_RealTime.getItemCount());
		assertEquals(3.5, graph.mSeries_RealTime.getY(0), 1e-6);
		assertEquals(1.5, graph.mSeries_RealTime.getY(2), 1e-6);
		assertTrue("the line is drawn in its colour", drawsColour(graph.mChartview_RealTime, graph.mSeriesRenderer_RealTime.getColor()));

		// While paused, the chart view object must stay the same across two periods, so pausing
		// stops the rebuilds that replace it.
		Button pause = (Button) graph.getView().findViewById(R.id.btn_pause);
		pause.performClick();
		assertEquals("Resume", pause.getText().toString());
		Object chart = graph.mChartview_RealTime;
		Phone.idleFor(2 * Meter.PERIOD_MS);
		assertSame(chart, graph.mChartview_RealTime);

		// After one period the chart is rebuilt, and the count is 6: 3 points before the pause, 2
		// taken while paused, 1 after, so readings keep reaching the series while paused.
		pause.performClick();
		assertEquals("Pause", pause.getText().toString());
		Phone.idleFor(Meter.PERIOD_MS);
		assertNotSame(chart, graph.mChartview_RealTime);
		assertEquals(6, graph.mSeries_RealTime.getItemCount());

		// The graph button toggles, so a second click takes the graph out of frameLayout.
		Phone.click(frame, R.id.btn_graph);
		assertFalse(frame.getSupportFragmentManager().findFragmentById(R.id.frameLayout) instanceof F_RealGraph);
	}

	@Test
	public void disconnectFromTheFirstScreenResetsIt() {
		Frame frame = Phone.start();
		Meter meter = new Meter("00:11:22:33:44:55", "A1B2");
		Phone.connect(frame, meter);
		// The drawer's connect entry leads back to F_Main2, whose button now offers Disconnect.
		Phone.click(frame.getActionBar().getCustomView(), R.id.btn_Menu);
		frame.mBtn_Connect.performClick();
		Phone.idle();
		assertTrue(frame.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof F_Main2);
		assertEquals("Disconnect", Phone.text(frame, R.id.btn_connect));

		// Disconnect drops the link and the static state, relabels the button and puts 00.0 back
		// in the temperature text.
		Phone.click(frame, R.id.btn_connect);
		assertFalse(meter.isConnected());
		assertEquals(BLEService.STATE_DISCONNECTED, BLEService.mConnectionState);
		assertEquals("Connect", Phone.text(frame, R.id.btn_connect));
		assertEquals("00.0", Phone.text(frame, R.id.txt_temperature));
	}

	@Test
	public void quitWhileConnectedStopsDataSendsApoOnAndDisconnects() {
		Frame frame = Phone.start();
		Meter meter = new Meter("00:11:22:33:44:55", "A1B2");
		Phone.connect(frame, meter);
		// Cleared so that only the commands sent by quitting are checked.
		meter.received.clear();

		frame.exitApp();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("App Quit", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();

		// Quitting sends set data off three times, then set apo on, and only the last goes out as
		// a frame.
		assertEquals(Arrays.asList("set data off", "set data off", "set data off", "set apo on"), meter.received);
		assertEquals(Arrays.asList("set apo on"), meter.frames);
		assertFalse(meter.isConnected());
		assertTrue(frame.isFinishing());
	}

	@Test
	public void backOnTheFirstScreenAsksToQuit() {
		Frame frame = Phone.start();
		frame.onBackPressed();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("App Quit", shadowOf(dialog).getTitle().toString());
		// The negative button keeps the app running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertFalse(frame.isFinishing());
	}

	/**
	 * Compares the resource id that the view's background drawable was created from, as
	 * Robolectric records it.
	 */
	static void assertBackground(Frame frame, int id, int drawable) {
		assertEquals(drawable, shadowOf(frame.findViewById(id).getBackground()).getCreatedFromResId());
	}

	/**
	 * Lays the view out at 400 by 300, draws it into an ARGB bitmap and scans for an exact colour
	 * match, true at the first hit and false only after all 120000 pixels.
	 */
	static boolean drawsColour(View view, int colour) {
		view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 400, 300);
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		for (int x = 0; x < 400; x++)
			for (int y = 0; y < 300; y++)
				if (bitmap.getPixel(x, y) == colour)
					return true;
		return false;
	}
}
