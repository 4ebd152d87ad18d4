/*
 * Shows one stored log, picked by its log id, as a report screen, and exports it. View creation
 * opens the SQLite database first. init then reads the log name and builds the CSV and PDF file
 * names from the id and that name, and a graph fragment for the same id is placed in an inner
 * frame. Each resume reloads the min/max/average figures, the customer fields, the first shop row
 * and the list of log rows into the selected_* fields and the views. The CSV button writes the
 * rows to a file. The email button also renders part of the screen into a one-page PDF and offers
 * both files through an email chooser.
 */
package com.calralor.EEDM596F;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Handles its own clicks: onClick dispatches on the button id, and onItemClick gives list rows no
 * action.
 */
public class F_LogData4 extends Fragment implements OnClickListener,
        OnItemClickListener {

    public static final String TAG = "F_LogData4";

    /**
     * getmax fills the v-prefixed min/max/avg views and both unit and AC/DC pairs. getCustomer
     * fills the shop name and address.
     */
    TextView mTxt_Title, mTxt_max, mTxt_min, mTxt_avg, mTxt_unit, mTxt_acdc,
            mTxt_vmax, mTxt_vmin, mTxt_vavg, mTxt_unit2, mTxt_acdc2, mTxt_sec, mTxt_page, mTxt_NoData, mTxt_shop_name,
            mTxt_shop_address;
    /**
     * Report fields filled from the tb_loglist row by getCustomer. The title date starts as
     * today's date in onCreateView.
     */
    EditText mTxt_value_cust_name, mTxt_value_tittle_date, mTxt_value_technician, mTxt_value_workorder, mTxt_value_customer,
            mTxt_value_make, mTxt_value_model, mTxt_value_license, mTxt_value_note;
    /**
     * rl_all2 is the layout drawn into the bitmap that becomes the PDF page.
     */
    RelativeLayout rl_title, rl_all, rl_all2;
    ImageView mImg_snaponicon;

    ProgressDialog progressDialog;

    ListView mLv_LogData;

    Button mBtn_CSV, mBtn_Graph, mBtn_Email, mBtn_Del;

    // DB
    DBHelper mHelper = null;
    /**
     * Opened in initDB and closed in onDestroyView, after the cursor.
     */
    SQLiteDatabase mDB = null;
    /**
     * Reused by several queries. After onResume it holds the cursor behind the list adapter, which
     * onDestroyView closes.
     */
    Cursor mCursor = null;
    LogDataCustomAdapter mAdapter_LogData = null;

    /**
     * Passed to callFragment, which embeds the graph only while this is 1 and then sets it to 2. A
     * later onCreateView on the same instance therefore embeds nothing.
     */
    private int FRAGMENT1 = 1;
    /**
     * Two decimals with at least one integer digit: 12.3456 formats as "12.35", 5 as "5.00" and
     * 0.5 as "0.50".
     */
    private static DecimalFormat df2 = new DecimalFormat("0.00");



    /**
     * Key for every query here. It is joined into the SQL text as a number, or as a quoted string
     * in getmax.
     */
    int selected_logid = 0;
    String selected_logname = "";
    /**
     * Filled from the first tb_shop row by getCustomer. selected_email is read but not shown.
     */
    String selected_shop_name = "", selected_address = "", selected_email = "", selected_comment = "";
    /**
     * The customer fields come from tb_loglist in getCustomer, and sendEmail replaces them with
     * tb_customer values. The min/max/avg/unit/acdc fields are set by getmax.
     */
    String selected_name = "", selected_tittle_date = "", selected_technician = "", selected_workorder = "", selected_customer = "",
            selected_make = "", selected_model = "", selected_license = "", selected_note = "", selected_min = "", selected_max = "", selected_avg = "", selected_unit = "", selected_acdc = "";

    // 파일 생성 변수
    public static int REQUEST_PERMISSIONS = 1;
    /**
     * boolean_permission becomes true when both storage permissions are already held at init, or
     * when a permission result's first entry is granted. It gates the PDF step of the email
     * button. boolean_save is set after a PDF write succeeds.
     */
    boolean boolean_permission, boolean_save;
    /**
     * Built once in init. For example, id 7 and log name "12:30" give "7_1230.csv" and
     * "7_1230.pdf" inside DIRPATH.
     */
    File csvfile, filedir, pdffile;
    String filename, pdffilename;
    /**
     * Header row plus one row per log entry, rebuilt by getDataForCSV before each export.
     */
    List<String[]> csvdata;
    /**
     * Captured from rl_all2 in onClick, then replaced by a copy scaled to the page size in
     * createPdf.
     */
    Bitmap bitmap;

    /**
     * Computed once when the class loads, from the external storage root plus a fixed folder name.
     * The CSV and PDF files of every log share this folder.
     */
    private static String DIRPATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "Snap-On_EEDM596F";


    /**
     * Leaves selected_logid at 0 unless arguments holding "logid" are set before onCreate runs.
     */
    public F_LogData4() {
        super();
    }

    /**
     * selected_logid is set by this constructor and kept in the arguments. The no-argument form is
     * the one the framework uses to recreate a fragment; onCreate then takes the id from the
     * arguments the framework restores.
     */
    public F_LogData4(int selected_logid) {
        super();
        this.selected_logid = selected_logid;
        Bundle args = new Bundle();
        args.putInt("logid", selected_logid);
        setArguments(args);
    }

    @Override
    public void onAttach(Activity activity) {
        Log.e(TAG, "onAttach()");
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e(TAG, "onCreate()");

        // Only logs the restored keys; nothing is read back from the saved state.
        if (savedInstanceState != null) {
            Set<String> keySet = savedInstanceState.keySet();
            Iterator itr = keySet.iterator();

            while (itr.hasNext()) {
                Log.i(TAG, "bundle key : " + (String) itr.next());
            }
        }
        // The argument value replaces the field. Both hold the same id when the one-argument
        // constructor made this fragment.
        if (getArguments() != null)
            selected_logid = getArguments().getInt("logid");

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.e(TAG, "onCreateView()");

        // Inflated without a parent, so the layout params on the root of f_logdata4 are not
        // applied through a container.
        View view = inflater.inflate(R.layout.f_logdata4, null);
        // Portrait is requested again each time the view is created.
        getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);



        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();

        // backkey 사용하기 위한 작업
        F_Main.backkey_status = 1;

        StrictMode.setVmPolicy(builder.build());
        // Asked through this fragment, so its onRequestPermissionsResult below gets the answer.
        requestPermissions(new String[]{READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSIONS);



        mTxt_Title = (TextView) view.findViewById(R.id.title_logdata);
        mTxt_shop_name = (TextView) view.findViewById(R.id.shop_name);
        mTxt_shop_address = (TextView) view.findViewById(R.id.shop_address);
        mTxt_vmax = (TextView) view.findViewById(R.id.txt_vmax);
        mTxt_vmin = (TextView) view.findViewById(R.id.txt_vmin);
        mTxt_vavg = (TextView) view.findViewById(R.id.txt_vavg);
        mTxt_max = (TextView) view.findViewById(R.id.txt_max);
        mTxt_min = (TextView) view.findViewById(R.id.txt_min);
        mTxt_avg = (TextView) view.findViewById(R.id.txt_avg);
        mTxt_unit = (TextView) view.findViewById(R.id.txt_unit);
        mTxt_acdc= (TextView) view.findViewById(R.id.txt_acdc);
        mTxt_unit2 = (TextView) view.findViewById(R.id.txt_unit2);
        mTxt_acdc2 = (TextView) view.findViewById(R.id.txt_acdc2);
        mTxt_sec = (TextView) view.findViewById(R.id.txt_sec);
        mTxt_page = (TextView) view.findViewById(R.id.txt_page);
        mImg_snaponicon = (ImageView) view.findViewById(R.id.img_snaponicon);


        mLv_LogData = (ListView) view.findViewById(R.id.lv_logdata);
        // The list scrolls to show new rows only when it is already scrolled to the bottom.
        mLv_LogData.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        mLv_LogData.setOnItemClickListener(this);
        mTxt_NoData = (TextView) view.findViewById(R.id.txt_nodata);
        // Stays hidden unless updateUI finds zero rows for this log.
        mTxt_NoData.setVisibility(View.INVISIBLE);


        mBtn_Del = (Button) view.findViewById(R.id.btn_del);
        mBtn_Del.setOnClickListener(this);

        mBtn_CSV = (Button) view.findViewById(R.id.btn_csv);
        mBtn_CSV.setOnClickListener(this);


        mBtn_Email = (Button) view.findViewById(R.id.btn_email);
        mBtn_Email.setOnClickListener(this);


        mBtn_Graph = (Button) view.findViewById(R.id.btn_graph);
        mBtn_Graph.setOnClickListener(this);





        mTxt_value_cust_name = (EditText) view.findViewById(R.id.value_cust_name);
        mTxt_value_tittle_date = (EditText) view.findViewById(R.id.tittle_date);
        mTxt_value_technician = (EditText) view.findViewById(R.id.value_technician);
        mTxt_value_workorder = (EditText) view.findViewById(R.id.value_workorder);
        mTxt_value_customer = (EditText) view.findViewById(R.id.value_customer);
        mTxt_value_make = (EditText) view.findViewById(R.id.value_make);
        mTxt_value_license = (EditText) view.findViewById(R.id.value_license);
        mTxt_value_model = (EditText) view.findViewById(R.id.value_model);
        mTxt_value_note = (EditText) view.findViewById(R.id.value_note);

        rl_all = (RelativeLayout) view.findViewById(R.id.rl_all);
        rl_all2  = (RelativeLayout) view.findViewById(R.id.rl_all2);


        long now = System.currentTimeMillis();
        Date date = new Date(now);
        // Defaults the title date to today, for example "03-07-2024". getCustomer runs later in
        // onResume and replaces it with the stored date unless that stored date is empty.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
        String getTime = sdf.format(date);
        mTxt_value_tittle_date.setText(getTime);


        final ScrollView scrollView = (ScrollView) view.findViewById(R.id.scrollview2);
        // Posted so that it runs after layout. fullScroll scrolls down only for FOCUS_DOWN, so 0
        // scrolls to the top.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(0);
            }
        });



        // initDB must run before init, because getLogName inside init queries mDB and sets the
        // title view bound above. callFragment uses the selected_logid set in onCreate.
        initDB();
        init();
        callFragment(FRAGMENT1);


        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.e(TAG, "onActivityCreated()");

        if (savedInstanceState != null) {
            Set<String> keySet = savedInstanceState.keySet();
            Iterator itr = keySet.iterator();

            while (itr.hasNext()) {
                Log.v(TAG, "savedInstanceState key : " + (String) itr.next());
            }
        }

        super.onActivityCreated(savedInstanceState);
    }


    /**
     * The log name is read before the file names are built, because both names contain it.
     */
    private void init(){
        csvdata = new ArrayList<String[]>();
        fn_permission();

        getLogName();

        filedir = new File(DIRPATH);
        // The colons were already removed from selected_logname by getLogName, so the name can be
        // used as a file name.
        filename = selected_logid + "_" + selected_logname + ".csv";
        pdffilename = selected_logid + "_" + selected_logname + ".pdf";
        csvfile = new File(filedir, filename);
        pdffile = new File(filedir, pdffilename);

    }

    private void initCSV() {


    }

    private void initDB() {
        mHelper = new DBHelper(getActivity());
        // Every query in this class, and the deletes in deleteLog, go through this one handle.
        mDB = mHelper.getReadableDatabase();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume()");


        // backkey 사용하기 위한 작업
        F_Main.backkey_status = 1;

        super.onResume();

        // getmax and getCustomer set the report fields. updateUI runs last, so mCursor ends up as
        // the list's cursor rather than the shop cursor that getCustomer closed.
        getmax();
        getCustomer();
        updateUI();

    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause()");

        super.onPause();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.e(TAG, "onDestroyView()");

        // The cursor is closed before the database and helper it belongs to.
        if (mCursor != null)
            mCursor.close();

        mDB.close();
        mHelper.close();

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestory()");

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        Log.e(TAG, "onDetach()");
        super.onDetach();
    }

    /**
     * Sets boolean_permission only when both storage permissions are already held. Otherwise it
     * asks separately for each one that needs no rationale, and the answer arrives in
     * onRequestPermissionsResult. A permission that should show a rationale is not requested here
     * at all.
     */
    private void fn_permission() {
        if ((ContextCompat.checkSelfPermission(getActivity().getApplicationContext(),
                READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) || (ContextCompat
                .checkSelfPermission(getActivity().getApplicationContext(),
                        WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {


            if ((ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    READ_EXTERNAL_STORAGE))) {


            } else {
                requestPermissions(
                                new String[]{READ_EXTERNAL_STORAGE},
                                REQUEST_PERMISSIONS);

            }
            if ((ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    WRITE_EXTERNAL_STORAGE))) {


            } else {
                requestPermissions(
                                new String[]{WRITE_EXTERNAL_STORAGE},
                                REQUEST_PERMISSIONS);

            }

        } else {
            boolean_permission = true;


        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSIONS) {
            // Only the first result is checked: the one permission of fn_permission's requests, or
            // the read permission of onCreateView's.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Nothing in this class sets the flag back to false once it is true.
                boolean_permission = true;


            }
        }
    }


    /**
     * Draws the captured bitmap as the single page of a new PDF and writes it to pdffile. bitmap
     * must already hold the rl_all2 capture from onClick.
     */
    private void createPdf(){
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // The page size in PDF points is the display size in pixels. For example, a 1080 by 1920
        // screen gives a 1080x1920 page, numbered 1.
        float hight = displaymetrics.heightPixels ;
        float width1 = displaymetrics.widthPixels ;
        int convertHighet = (int) hight, convertWidth = (int) width1;
        PdfDocument document = new PdfDocument();
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(convertWidth, convertHighet, 1).create();
        PdfDocument.Page page = document.startPage(pageInfo);
        Canvas canvas = page.getCanvas();
        Paint paint = new Paint();
        // A default Paint is opaque black, so the page is filled black first. Black shows only
        // where the bitmap drawn on top is transparent.
        canvas.drawPaint(paint);
        // Stretched to the full page. The aspect ratio changes whenever rl_all2's shape differs
        // from the screen's.
        bitmap = Bitmap.createScaledBitmap(bitmap, convertWidth, convertHighet, true);
        paint.setColor(Color.BLUE);
        canvas.drawBitmap(bitmap, 0, 0 , null);
        document.finishPage(page);

        // Same path as pdffile, so sendEmail attaches this output.
        File file = new File(filedir, pdffilename);
        try (FileOutputStream out = new FileOutputStream(file)) {
            document.writeTo(out);
            // The stream is closed by try-with-resources whether writeTo succeeds or throws.
            boolean_save = true;
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Failed: "+e.toString(), Toast.LENGTH_LONG).show();

        }
        // Closed after a successful write and after a failed one alike.
        document.close();
    }

    /**
     * Draws v in its current state into a new ARGB bitmap of the given size. A width or height of
     * 0, as for a view not yet laid out, makes createBitmap throw IllegalArgumentException.
     */
    public static Bitmap loadBitmapFromView(View v, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Exports on its own; the file is kept, not rewritten, if it already exists.
            case R.id.btn_csv:
                makeCSV();
                break;
            case R.id.btn_email:
                // The PDF is built only when permission was recorded. The CSV is attempted either
                // way, and the email intent follows only when the CSV is on disk.
                if (boolean_permission){
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setMessage("Please wait");
                    // rl_all2 is captured at its current laid-out size, and that picture becomes
                    // the PDF page.
                    bitmap = loadBitmapFromView(rl_all2, rl_all2.getWidth(), rl_all2.getHeight());
                    createPdf();
                }
                try {
                    // Both half-second pauses run on the main thread that delivered the click.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // A failed CSV write ends the email path here, with no chooser and no screen
                // change.
                if (!makeCSV())
                    break;
// 0.5초 딜레이시간 적용
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                sendEmail();
                // Runs right after the chooser is started and switches the frame to F_LOGDATA for
                // the same id.
                Frame.showFragment(Frame.F_LOGDATA, selected_logid);

                break;
            case R.id.btn_del:
                // Switches to the F_LOGDATA screen for this id, as the email path does after
                // sending.
                Frame.showFragment(Frame.F_LOGDATA, selected_logid);
                break;
            case R.id.btn_graph:
                // Opens the full graph screen for the same log id.
                Frame.showFragment(Frame.F_LOGGRAPH, selected_logid);
                break;

        }

    }

    /**
     * Reads the tb_loglist row for selected_logid, which must exist, because getString is called
     * without checking moveToFirst. Colons are stripped, so "12:30:05" becomes "123005", and the
     * title shows that name in brackets.
     */
    private void getLogName() {
        Cursor cursor = mDB.rawQuery("SELECT logname FROM tb_loglist WHERE " +
                "logid = " + selected_logid, null);
        cursor.moveToFirst();
        selected_logname = cursor.getString(0);

        selected_logname = selected_logname.replace(":", "");
        cursor.close();
        mTxt_Title.setText(getString(R.string.title_logdata) + " [" + selected_logname + "]");
    }


    /**
     * Loads the tb_loglist customer fields for this log into the form and the selected_* fields.
     * An empty stored title date keeps the date set in onCreateView. The first tb_shop row must
     * exist, because its columns are read without checking moveToFirst.
     */
    private void getCustomer() {

        Cursor cursor = mDB.rawQuery("SELECT _id, cust_name, tittle_date, technician,workorder,customer,make, model, license, note FROM tb_loglist WHERE " +
                "logid = " + selected_logid, null);
        cursor.moveToFirst();
        selected_name =  cursor.getString(1);
        selected_tittle_date =  cursor.getString(2);
        selected_technician =  cursor.getString(3);
        selected_workorder =  cursor.getString(4);
        selected_customer =  cursor.getString(5);
        selected_make =  cursor.getString(6);
        selected_model =  cursor.getString(7);
        selected_license =  cursor.getString(8);
        selected_note =  cursor.getString(9);
        mTxt_value_cust_name.setText(selected_name);
        if(!selected_tittle_date.equals("")) {
            mTxt_value_tittle_date.setText(selected_tittle_date);
        }
        mTxt_value_technician.setText(selected_technician);
        mTxt_value_workorder.setText(selected_workorder);
        mTxt_value_customer.setText(selected_customer);
        mTxt_value_make.setText(selected_make);
        mTxt_value_model.setText(selected_model);
        mTxt_value_license.setText(selected_license);
        mTxt_value_note.setText(selected_note);
        cursor.close();

        mCursor = mDB.rawQuery("SELECT _id, name, address, email FROM tb_shop", null);
        mCursor.moveToFirst();
        selected_shop_name =  mCursor.getString(1);
        selected_address =  mCursor.getString(2);
        selected_email = mCursor.getString(3);

        mTxt_shop_name.setText(selected_shop_name);
        mTxt_shop_address.setText(selected_address);
        mCursor.close();

    }


    /**
     * Queries this log's rows newest first on every call. With zero rows the list keeps any
     * earlier adapter, and the new cursor stays in mCursor until onDestroyView or the next
     * assignment.
     */
    public void updateUI() {

        mCursor = mDB.rawQuery("SELECT _id, logid, inputtime, unit_kind, value_kind, sensor_kind, dh_kind, int_temp, ext_temp FROM tb_log WHERE " +
                "logid = " + selected_logid +" ORDER BY inputtime DESC", null);


        int cnt = mCursor.getCount();

        Log.e(TAG, "cnt=" + cnt);

        if (cnt == 0) {
            mTxt_NoData.setVisibility(View.VISIBLE);
        } else {
            mTxt_NoData.setVisibility(View.INVISIBLE);
            mAdapter_LogData = new LogDataCustomAdapter(getActivity(), mCursor);
            mLv_LogData.setAdapter(mAdapter_LogData);
        }
    }

    /**
     * Binds each row of updateUI's query to an f_logdata_detail row view, using that query's
     * column indexes.
     */
    @SuppressWarnings("deprecation")
    public class LogDataCustomAdapter extends CursorAdapter {

        public LogDataCustomAdapter(Context context, Cursor c) {
            // The false flag turns off auto-requery, so the list shows the rows as queried until
            // updateUI builds a new adapter.
            super(context, c, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            Log.e(TAG, "bindView called");
            TextView mTxt_InputTime, mTxt_IntTemp, mTxt_ExtTemp;

            mTxt_InputTime = (TextView) view.findViewById(R.id.txt_inputtime);

            // Column 2 is inputtime in epoch milliseconds, shown in the device time zone as date
            // and time with seconds.
            long get_inputtime = cursor.getLong(2);
            Date date = new Date(get_inputtime);
            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm:ss");

            String str_inputtime = sdf1.format(date);

            mTxt_InputTime.setText(str_inputtime);


            // Column 3 is unit_kind. Only "C" and "F" pick label strings.
            String get_sensortype = cursor.getString(3);

            // C: Celsius, F: Fahrenheit

            String str_sensortype, str_sensorunit;

            if (get_sensortype.equals("C")) {
                str_sensortype = getString(R.string.unit_c);
                str_sensorunit = getString(R.string.unit_c_log);
            } else if (get_sensortype.equals("F")) {
                str_sensortype = getString(R.string.unit_f);
                str_sensorunit = getString(R.string.unit_f_log);
            }

            mTxt_IntTemp = (TextView) view.findViewById(R.id.txt_inttemp);
            // Columns 7 and 8 (int_temp, ext_temp) are shown as the stored text, without
            // formatting.
            mTxt_IntTemp.setText(cursor.getString(7));

            mTxt_ExtTemp = (TextView) view.findViewById(R.id.txt_exttemp);
            mTxt_ExtTemp.setText(cursor.getString(8));

            Log.e(TAG, "str_inputtime=" + str_inputtime);


        }

        @Override
        public View newView(Context context, Cursor c, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);

            // Inflated against parent for its layout params but not attached; bindView fills it
            // afterwards.
            return inflater.inflate(R.layout.f_logdata_detail, parent, false);
        }
    }




    /**
     * An existing CSV is never overwritten. A second export of the same log keeps the first file's
     * content and only shows a toast. Rows are written as EUC-KR with comma separators and
     * double-quote quoting. Returns false, after showing the failure, when the write fails.
     */
    private boolean makeCSV() {

        // csvdata is rebuilt on every call, even when the existing file is kept below.
        getDataForCSV();

        // A failed mkdirs is only logged. The FileOutputStream below then throws, and the method
        // returns false.
        if(!filedir.exists()){
            if(!filedir.mkdirs()){
                Log.e(TAG, filedir + " make failure");
            }else { Log.e(TAG, filedir + " make success");}
        }else{
            Log.e(TAG, filedir + " already exist");
        }

        if (csvfile.exists()) {
            Log.e(TAG, filename + " already exist");
            Toast.makeText(getActivity(), filename + "2131558426", Toast.LENGTH_SHORT).show();

        } else {
            CSVWriter writer;
            try {
                writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(csvfile), "EUC-KR"), ',', '"');

                Iterator<String[]> itr = csvdata.iterator();
                try{
                    while( itr.hasNext() ){
                        writer.writeNext( itr.next() );
                    }
                } finally{
                    // The writer is closed even when a row write throws, and closing flushes the
                    // encoded text to the file.
                    writer.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), "Failed: "+e.toString(), Toast.LENGTH_LONG).show();
                return false;
            }

            Log.e(TAG, filename + " created");
            Toast.makeText(getActivity(), filename + "2131558418", Toast.LENGTH_LONG).show();
        }
        // Also returns true when the file already existed and nothing was written.
        return true;
    }

    /**
     * Fills csvdata with a header row and then one row per tb_log row of this log, newest first,
     * using the same query as updateUI.
     */
    private void getDataForCSV(){
        csvdata.clear();

        csvdata.add(new String[]{"Date", "Time","Value", "Unit"});

        Cursor cursor = mDB.rawQuery("SELECT _id, logid, inputtime, unit_kind, value_kind, sensor_kind, dh_kind, int_temp, ext_temp FROM tb_log WHERE " +
                "logid = " + selected_logid + " ORDER BY inputtime DESC", null);

        // The cursor starts before the first row, so a log with no rows yields only the header.
        while(cursor.moveToNext()){

            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd");
            SimpleDateFormat sdf3 = new SimpleDateFormat("HH:mm:ss");

            Date date = new Date(cursor.getLong(2));
            String str_inputtime = sdf1.format(date);
            String str_date = sdf2.format(date);
            String str_time = sdf3.format(date);

            String str_inttemp =        cursor.getString(7);
            String str_exttemp =       cursor.getString(8);

            // Date and time are split by the device time zone, for example "14:05:09" in the Time
            // column. int_temp goes under "Value" and ext_temp under "Unit".
            csvdata.add(new String[]{str_date, str_time, str_inttemp, str_exttemp});


        }
        cursor.close();
    }

    /**
     * Reads the first tb_customer row into the selected_* fields, replacing the values loaded by
     * getCustomer. That first row must exist.
     */
    private void sendEmail(){

        mCursor = mDB.rawQuery("SELECT _id, cust_name, tittle_date, technician,workorder,customer,make, model, license, note FROM tb_customer", null);
        mCursor.moveToFirst();
        selected_name =  mCursor.getString(1);
        selected_tittle_date =  mCursor.getString(2);
        selected_technician =  mCursor.getString(3);
        selected_workorder =  mCursor.getString(4);
        selected_customer =  mCursor.getString(5);
        selected_make =  mCursor.getString(6);
        selected_model =  mCursor.getString(7);
        selected_license =  mCursor.getString(8);
        selected_note =  mCursor.getString(9);

        mCursor.close();

        // SEND_MULTIPLE with the message/rfc822 type carries several attachments to apps that
        // accept that type.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "EEDM596F " + "Results");
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                "");
        Uri csvURI = Uri.fromFile(csvfile);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(csvURI);
        // The same list is put twice, and the second put replaces the first. The final extra holds
        // the CSV URI followed by the PDF URI.
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        // pdffile is attached whether or not createPdf ran during this click.
        uris.add((Uri.fromFile(pdffile)));
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        try {
            // With no app to handle the chooser, a short noemail toast is shown instead.
            startActivity(Intent.createChooser(emailIntent,
                    "Choose an Email client :"));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), R.string.noemail, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
    }

    private void getmax(){

        // Rows are grouped by ext_temp and dh_kind, and only the first group is read. Its columns
        // 3 and 4 are shown as the unit and the AC/DC label. A log with no rows gives no group.
        Cursor cursor = mDB.rawQuery("SELECT min(int_temp), max(int_temp), avg(int_temp),ext_temp, dh_kind FROM tb_log where logid = '" + selected_logid + "'group by ext_temp, dh_kind", null);
        if (!cursor.moveToFirst()) { cursor.close(); return; }
        // "OL", "OPEN" and "Unknown command" are kept as text. Any other value must parse as a
        // double and is reformatted, so "12.3456" shows as "12.35".
        selected_min =  cursor.getString(0);
        selected_max =  cursor.getString(1);
        selected_avg =  cursor.getString(2);

        if (!selected_min.equals("OL") && !selected_min.equals("OPEN") && !selected_min.equals("Unknown command"))
        { selected_min = df2.format(Double.parseDouble(selected_min)); }
        else{mTxt_vmin.setText(selected_min);}
        if (!selected_max.equals("OL") && !selected_max.equals("OPEN") && !selected_max.equals("Unknown command"))
        { selected_max = df2.format(Double.parseDouble(selected_max)); }
        else{mTxt_vmax.setText(selected_max);}

        // An empty average shows as "00.00". Any other value goes through df2, so 7 becomes
        // "7.00".
        if (!selected_avg.equals(""))
        { selected_avg = df2.format(Double.parseDouble(selected_avg)); }
        else { selected_avg = "00.00"; }

        selected_unit = cursor.getString(3);
        selected_acdc = cursor.getString(4);



        // All seven views are set after the formatting, including the text values kept above.
        mTxt_vmin.setText(selected_min);
        mTxt_vmax.setText(selected_max);
        mTxt_vavg.setText(selected_avg);
        mTxt_unit.setText(selected_unit);
        mTxt_acdc.setText(selected_acdc);
        mTxt_unit2.setText(selected_unit);
        mTxt_acdc2.setText(selected_acdc);

        cursor.close();
    }

    /**
     * Removes this log's tb_loglist entry and every tb_log row with its id, then its CSV file if
     * one exists.
     */
    private void deleteLog(){
        mDB.execSQL("DELETE FROM tb_loglist WHERE logid = " + selected_logid + ";");
        mDB.execSQL("DELETE FROM tb_log WHERE logid = " + selected_logid + ";");

            if (csvfile.exists()) {
                csvfile.delete();
                Log.e(TAG, csvfile + " deleted");
            }



        Log.e(TAG, "ID:" + selected_logid + ", Name:" + selected_logname + " deleted");
        Toast.makeText(getActivity(), "ID:" + selected_logid + ", 2131558466" + selected_logname + " 2131558422",
                Toast.LENGTH_LONG).show();
    }


    /**
     * Shows a Yes/No dialog. Yes calls Frame.outBackPressed, and No only closes the dialog.
     */
    public void deleteLogConfirm() {
        new AlertDialog.Builder(getActivity())
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(R.string.delete)
                .setMessage(R.string.delete_chk)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        //Yes Button Action
                        Frame.outBackPressed();
                    }
                }).setNegativeButton("No", null).show();
    }


    /**
     * Only case 1 does anything: the activity's fragment manager puts an F_LogGraph for the same
     * id into frameLayout_pdf. Because the transaction is on the back stack, a back press removes
     * the graph again. Any other number commits nothing and leaves FRAGMENT1 unchanged.
     */
    private void callFragment(int frament_no) {

        // 프래그먼트 사용을 위해
        FragmentTransaction transaction = getActivity()
                .getSupportFragmentManager().beginTransaction();

        switch (frament_no) {
            case 1:
                transaction.replace(R.id.frameLayout_pdf, new F_LogGraph(selected_logid));
                transaction.addToBackStack(null);
                transaction.commit();

                FRAGMENT1 = 2;
                break;
        }
    }



    public interface OnFragmentReplaceListener {
        /**
         * reqNewFragmentIndex is an index chosen by the caller. This class neither implements nor
         * calls the method.
         */
        void fragmentReplace(int reqNewFragmentIndex);
    }


}
