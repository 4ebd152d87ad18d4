package com.calralor.EEDM596F;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import meter.Meter;

/** Jobs 2 (navigate), 11 (company, customer, shop, setting) and 12 (about). */
@RunWith(RobolectricTestRunner.class)
public class FormsTest {

	@Test
	public void menuLogAndFirstScreenButtonsOpenTheirScreensAndBackPops() {
		Frame frame = Phone.start();
		View log = frame.getActionBar().getCustomView().findViewById(R.id.btn_Menu2);
		// A view is the drawer's or the action bar's button, an id is the shown screen's, null is Back.
		Object[][] route = {
				{frame.mBtn_Cust, F_Shop.class}, {frame.mBtn_About, F_About.class},
				{frame.mBtn_Connect, F_Main2.class}, {log, F_LogList.class}, {null, F_Main2.class},
				{R.id.btn_vel, F_Main.class}, {frame.mBtn_Connect, F_Main2.class},
				{R.id.btn_logging, F_LogList.class}, {null, F_Main2.class},
				{R.id.btn_mem, F_LogList.class}, {null, F_Main2.class},
				{R.id.btn_company, F_Company.class}, {null, F_Main2.class},
				{R.id.btn_cust, F_Customer.class}, {null, F_Main2.class},
				{R.id.btn_setting, F_Setting.class}, {null, F_Main2.class},
				{null, F_Main.class},
		};
		for (Object[] step : route) {
			if (step[0] == null)
				frame.onBackPressed();
			else if (step[0] instanceof Integer)
				Phone.click(frame, (Integer) step[0]);
			else {
				if (step[0] != log)
					Phone.click(frame.getActionBar().getCustomView(), R.id.btn_Menu);
				((View) step[0]).performClick();
			}
			Phone.idle();
			assertEquals(Arrays.toString(step), step[1], shown(frame).getClass());
		}
		// Each form's receiver goes with its view.
		for (Class<?> form : Arrays.asList(F_About.class, F_Shop.class, F_Company.class, F_Customer.class, F_Setting.class))
			assertFalse(form.getSimpleName(), Phone.listening(frame, form));
	}

	@Test
	public void eachFormLoadsItsRowAndApplySavesWhatWasTyped() {
		Frame frame = Phone.start();
		SQLiteDatabase db = new DBHelper(frame).getWritableDatabase();
		db.execSQL("update tb_company set name = ?, address = ?, email = ?, technician = ?, comment = ?, grill = ?, ak = ?,"
				+ " duct_type = ?", new Object[] {"Acme", "Main St", "a@acme", "Lee", "hi", "NO", "0.9", "EXT"});
		db.execSQL("update tb_customer set cust_name = ?, tittle_date = ?, make = ?", new Object[] {"Kim", "01-02-2024", "Kia"});
		db.execSQL("update tb_shop set name = ?, address = ?, email = ?", new Object[] {"Garage", "Dock 1", "g@shop"});

		Phone.click(frame, R.id.btn_company);
		assertEquals("Acme|Main St|a@acme|Lee|hi", Phone.texts(frame, R.id.value_com_name, R.id.value_com_address,
				R.id.value_com_email, R.id.value_com_technician, R.id.value_com_comment));
		Phone.type(frame, R.id.value_com_name, "Bolt");
		Phone.type(frame, R.id.value_com_comment, "new");
		Phone.click(frame, R.id.btn_apply);
		assertEquals("Bolt|Main St|a@acme|Lee|new", row(db, "select name, address, email, technician, comment from tb_company"));
		Phone.click(frame, R.id.btn_close);

		Phone.click(frame, R.id.btn_setting);
		assertEquals("Bolt|Main St|a@acme|Kim|0.9|NO|EXT", Phone.texts(frame, R.id.value_com_name, R.id.value_com_address,
				R.id.value_com_email, R.id.value_cust_name, R.id.edt_ak, R.id.btn_grill, R.id.btn_duct_type));
		Phone.click(frame, R.id.btn_grill);
		Phone.click(frame, R.id.btn_duct_type);
		Phone.type(frame, R.id.edt_ak, "1.2");
		Phone.click(frame, R.id.btn_apply);
		assertEquals("YES|1.2|SUPPLY", row(db, "select grill, ak, duct_type from tb_company"));
		Phone.click(frame, R.id.btn_close);

		Phone.click(frame.getActionBar().getCustomView(), R.id.btn_Menu);
		frame.mBtn_Cust.performClick();
		Phone.idle();
		assertEquals("Garage|Dock 1|g@shop", Phone.texts(frame, R.id.value_shop_name, R.id.value_shop_address, R.id.value_shop_email));
		Phone.type(frame, R.id.value_shop_address, "Dock 2");
		Phone.click(frame, R.id.btn_apply);
		assertEquals("Garage|Dock 2|g@shop", row(db, "select name, address, email from tb_shop"));
		Phone.click(frame, R.id.btn_close);

		Phone.click(frame, R.id.btn_cust);
		assertEquals("Kim|01-02-2024|Kia", Phone.texts(frame, R.id.value_cust_name, R.id.tittle_date, R.id.value_make));
		Phone.type(frame, R.id.value_cust_name, "Park");
		Phone.type(frame, R.id.value_license, "12AB");
		Phone.click(frame, R.id.btn_apply);
		assertEquals("Park|01-02-2024|Kia|12AB", row(db, "select cust_name, tittle_date, make, license from tb_customer"));
		assertTrue(shown(frame) instanceof F_Main);
	}

	@Test
	public void companyUpdateClearsMemoryAndAsksTheMeterAndLaterLinesDoNoHarm() {
		Frame frame = Phone.start();
		Meter meter = new Meter("00:11:22:33:44:55", "A1B2");
		Phone.connect(frame, meter);
		SQLiteDatabase db = new DBHelper(frame).getWritableDatabase();
		db.execSQL("insert into tb_mem (mem_id, name) values (?, ?)", new Object[] {3, "MEM_3"});
		Phone.click(frame.getActionBar().getCustomView(), R.id.btn_Menu);
		frame.mBtn_Connect.performClick();
		Phone.idle();
		Phone.click(frame, R.id.btn_setting);
		Phone.click(frame, R.id.btn_close);
		Phone.click(frame, R.id.btn_company);
		meter.frames.clear();

		Phone.click(frame, R.id.title_logupdate);
		Phone.idleFor(Meter.PERIOD_MS);
		assertEquals(Arrays.asList("get mem 0"), meter.frames);
		assertEquals("0", row(db, "select count(*) from tb_mem"));
		assertTrue(shown(frame) instanceof F_Company);
		// The meter's frame for an empty slot 0 (status byte 0x13): the next slot is asked for.
		LocalBroadcastManager.getInstance(frame).sendBroadcast(new Intent(BLEService.REAL_DATA)
				.putExtra(BLEService.EXTRA_DATA, "\u0001\u0002\u0003\u0002\u0000\u0000\u0000\u0013\u0015 \r\n"));
		Phone.idleFor(Meter.PERIOD_MS);
		assertEquals(Arrays.asList("get mem 0", "get mem 1"), meter.frames);
		db.execSQL("insert into tb_mem (mem_id, name) values (?, ?)", new Object[] {0, "MEM_0"});
		((F_Company) shown(frame)).updateUI(); // as a stored record does
		Phone.idle();
		assertEquals("MEM_0", Phone.texts(frame, R.id.txt_logname));
	}

	@Test
	public void aboutPolicyOpensTheBrowser() {
		Frame frame = Phone.start();
		Phone.click(frame.getActionBar().getCustomView(), R.id.btn_Menu);
		frame.mBtn_About.performClick();
		Phone.idle();
		Phone.click(frame, R.id.btn_policy);
		Intent browser = shadowOf(frame).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
		assertEquals("https", browser.getData().getScheme());
	}

	static Fragment shown(Frame frame) {
		return frame.getSupportFragmentManager().findFragmentById(R.id.fl_container);
	}

	static String row(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < c.getColumnCount(); i++)
			joined.append(i > 0 ? "|" : "").append(c.getString(i));
		c.close();
		return joined.toString();
	}
}
