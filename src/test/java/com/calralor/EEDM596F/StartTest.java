/*
 * Checks app start and the side drawer. It covers the action bar's two menu buttons, the service
 * Frame holds, the tables in the database and the seeded rows, and the first screen's default
 * texts. It also checks a service that is created and destroyed without ever being set up, and the
 * drawer opening and closing.
 */
package com.calralor.EEDM596F;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 1 (start) and the side drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startBindsServiceMakesDatabaseAndShowsFirstScreen() {
		Frame frame = Phone.start();

		View bar = frame.getActionBar().getCustomView();
		assertNotNull(bar.findViewById(R.id.btn_Menu));
		assertNotNull(bar.findViewById(R.id.btn_Menu2));

		// Frame keeps the very service instance Phone started, and that service's database is
		// open.
		assertSame(Phone.service, Frame.mBLEService);
		assertTrue(Phone.service.mDB.isOpen());

		SQLiteDatabase db = new DBHelper(frame).getReadableDatabase();
		List<String> tables = new ArrayList<String>();
		// The tb_ tables are listed from sqlite_master in name order, so the string compare also
		// checks the count.
		Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'tb_%' ORDER BY name", null);
		while (c.moveToNext())
			tables.add(c.getString(0));
		c.close();
		assertEquals("[tb_company, tb_customer, tb_log, tb_loglist, tb_mem, tb_shop]", tables.toString());
		// Each seeded table holds exactly one row, and that row is marked "Y" in sel.
		for (String seeded : new String[] {"tb_company", "tb_customer", "tb_shop"}) {
			c = db.rawQuery("SELECT sel FROM " + seeded, null);
			assertEquals(seeded, 1, c.getCount());
			c.moveToFirst();
			assertEquals("Y", c.getString(0));
			c.close();
		}

		assertTrue(frame.getSupportFragmentManager().findFragmentById(R.id.fl_container) instanceof F_Main2);
		assertEquals("EEDM596F", Phone.text(frame, R.id.txt_devicename));
		assertEquals("00.0", Phone.text(frame, R.id.txt_temperature));
		assertEquals("Version : 1.0", Phone.text(frame, R.id.txt_version));
	}

	@Test
	public void aServiceThatWasNeverInitialisedStops() {
		// Creating and destroying with no binding in between must not throw.
		Robolectric.buildService(BLEService.class).create().destroy();
	}

	@Test
	public void menuButtonTogglesTheSideDrawer() {
		Frame frame = Phone.start();
		// The drawer is the parent of btn_about; it starts hidden.
		View menu = (View) frame.findViewById(R.id.btn_about).getParent();
		assertEquals(View.GONE, menu.getVisibility());

		Phone.click(frame.getActionBar().getCustomView(), R.id.btn_Menu);
		assertEquals(View.VISIBLE, menu.getVisibility());

		Phone.click(frame.getActionBar().getCustomView(), R.id.btn_Menu);
		assertEquals(View.GONE, menu.getVisibility());
	}
}
