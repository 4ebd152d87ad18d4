/*
 * Creates the SQLite file EEDM596F.db at schema version 1 and versions it. onCreate builds six
 * tables (tb_loglist, tb_log, tb_company, tb_shop, tb_customer, tb_mem). It then seeds one blank
 * row, marked sel 'Y', into tb_company, tb_customer and tb_shop. onUpgrade drops every table and
 * rebuilds them, so raising the version discards all stored rows.
 */
package com.calralor.EEDM596F;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DBHelper extends SQLiteOpenHelper
{
	public DBHelper(Context context)
	{
		super(context, "EEDM596F.db", null, 1);  //version =1 
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE tb_loglist (_id INTEGER PRIMARY KEY AUTOINCREMENT, logid INTEGER, logname TEXT, logdate TEXT, cust_name TEXT, tittle_date TEXT, technician TEXT,  workorder TEXT, customer TEXT, make TEXT, model TEXT, license TEXT, note TEXT)"); 
		db.execSQL("CREATE TABLE tb_log (_id INTEGER PRIMARY KEY AUTOINCREMENT, logid INTEGER, inputtime LONG, unit_kind TEXT, value_kind TEXT, sensor_kind TEXT, dh_kind, int_temp TEXT, ext_temp TEXT)");
		db.execSQL("CREATE TABLE tb_company (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, address TEXT, email TEXT,sel TEXT,technician TEXT, comment TEXT, grill TEXT, ak TEXT, duct_type TEXT)"); 
		db.execSQL("CREATE TABLE tb_shop (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, address TEXT, email TEXT,sel TEXT)");
		db.execSQL("CREATE TABLE tb_customer (_id INTEGER PRIMARY KEY AUTOINCREMENT, cust_name TEXT, tittle_date TEXT, technician TEXT,  workorder TEXT, customer TEXT, make TEXT, model TEXT, license TEXT, note TEXT, sel TEXT)");

		// LONG is not one of SQLite's type names; under its affinity rules the column gets NUMERIC
		// affinity, which stores whole numbers as integers.
		db.execSQL("CREATE TABLE tb_mem (_id INTEGER PRIMARY KEY AUTOINCREMENT,date LONG, mem_id INTEGER, name TEXT, volume TEXT, velocity TEXT, tempcf TEXT, duct_info TEXT)");
		
		// A fresh database therefore starts with exactly one row in each of these three tables,
		// each with _id 1 from AUTOINCREMENT. The grill, ak and duct_type columns of tb_company
		// stay NULL.
		db.execSQL("insert into tb_company (_id, name, address, email,sel,technician, comment) values (null,'', '', '', 'Y', '', '')");	
		db.execSQL("insert into tb_customer  (_id,  cust_name, tittle_date, technician,workorder, customer ,make, model, license, note, sel) values (null,'', '', '', '','','','','','','Y')");		
		db.execSQL("insert into tb_shop  (_id,  name, address, email, sel) values (null,'','','','Y')");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int version_old, int version_current)
	{
		// The tables are dropped without any migration, and onCreate then re-seeds the blank rows.
		db.execSQL("DROP TABLE IF EXISTS tb_loglist");
		db.execSQL("DROP TABLE IF EXISTS tb_log");
		db.execSQL("DROP TABLE IF EXISTS tb_company");
		db.execSQL("DROP TABLE IF EXISTS tb_shop");
		db.execSQL("DROP TABLE IF EXISTS tb_customer");
		db.execSQL("DROP TABLE IF EXISTS tb_mem");
		onCreate(db);
	}
}
