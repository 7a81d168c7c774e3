/*
 * Activity for entering one refuelling: a date, a fuel amount and an odometer reading. onCreate
 * sets the orientation and builds the views, then opens the Oil database and loads the last stored
 * mileage, which later bounds the odometer check. The confirm button validates the inputs, inserts
 * a row into myoils with fuel in litres and mileage in kilometres, converting from the unit
 * preferences, and closes the screen. The date picker and the unit chooser update their labels
 * through a Handler that posts to the UI thread.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pririria.app.speeddetector.api.MyPreferenceEvo;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class AddOil extends Activity implements OnClickListener{
    private TextView mileage;
    private Calendar mToday;
    private Calendar mDayCompare;
    private TextView mRefuling_day;

    private DatePickerDialog.OnDateSetListener mDateSetListener;

    private int mYear;
    private int mMonth;
    private int mDay;
    private Handler mHandler;
    private EditText mRefuling_L;
    private EditText mRefuling_Miles;

    private Button mSure;
    private Calendar date;

    private SQLiteDatabase db;
    private DBconnection mDC;
    private static final String DATABASSE_NAME = "Oil";
    private static final int DATABASE_VERSION = 1;

    private double mL;
    private double mMiles;

    private Button mCancel;
    private int mLastMileage;
    private Button mOilUnit;

    /**
     * Dialog id passed to showDialog; onCreateDialog builds the date picker only for this id and
     * returns null for any other.
     */
    private final int SHOW_DATE_PICKER=0x10001;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog=null;
        switch (id){
            case SHOW_DATE_PICKER:
                // The picker opens on the currently stored year, zero-based month and day.
                dialog=new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
                break;

        }
        return dialog;
    }

    /**
     * Loads the mileage of the highest-numbered row into mLastMileage, in the user's distance unit.
     * On an empty table the value is left unchanged. The cast truncates, so 1234.9 becomes 1234.
     */
    private void getData()
    {
        // Rows are ordered by the autoincrement key, so this is the most recently inserted row,
        // not necessarily the one with the largest mileage.
        String mSQL = "select mileage from myoils order by no desc  limit 1";

        Cursor mC = db.rawQuery(mSQL, null);

        if(mC != null && mC.getCount()>0){
            mC.moveToNext();
            // When getAmount is true the stored kilometres are used as they are; otherwise they
            // are converted to miles, so a stored 160.9 km gives roughly 100 miles before
            // truncation.
            mLastMileage = (int) (MyPreferenceEvo.getAmount(this) ? mC.getDouble(0) : mKm2Miles(mC.getDouble(0)));
        }

        mC.close();
    }


    private void initDB()
    {
        mDC = new DBconnection(this, DATABASSE_NAME, null, DATABASE_VERSION);
        // The database stays open for the life of the activity and is closed in onDestroy.
        db=mDC.getWritableDatabase();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Flip preference 1 means landscape, 2 reverse landscape and 3 the orientation already
        // requested; any other value means portrait.
        int mCurrentOrientation = getRequestedOrientation();
        switch(MyPreferenceEvo.getScreenFlip(this))
        {
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 1:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 2:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case 3:
                setRequestedOrientation(mCurrentOrientation);
                break;
        }
        setContentView(R.layout.add_oil);

        // initVar must run before initView, which reads today's date from the calendar initVar
        // creates, and initView must run before initEvent, which attaches listeners to the views
        // initView finds; getData needs the database that initDB opens.
        initVar();
        initView();
        initEvent();

        initDB();
        getData();
    }

    private void initVar()
    {
        date = new GregorianCalendar();
        mHandler = new Handler();

        mDateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, final int dayOfMonth) {
                // The picked day keeps the current time of day and is compared with the moment
                // read just before it. If the picked moment is later, a toast is shown and the
                // stored date and its label stay as they were.
                mToday = Calendar.getInstance();
                mDayCompare = Calendar.getInstance();
                mDayCompare.set(year, monthOfYear, dayOfMonth);
                if(mDayCompare.after(mToday)){
                    Toast.makeText(AddOil.this, getResources().getString(R.string.is_tomorrow), Toast.LENGTH_SHORT).show();
                }else{
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    mHandler.post(new Runnable(){

                        @Override
                        public void run() {
                            // Calendar months are zero-based, hence the +1 in the label, which
                            // reads year/month/day.
                            mRefuling_day.setText(String.valueOf(mYear) +
                                    "/"+String.valueOf(mMonth+1)+
                                    "/"+String.valueOf(mDay));
                        }

                    });
                }
            }
        };
    }

    private void initEvent()
    {
        this.mRefuling_day.setOnClickListener(this);
        this.mSure.setOnClickListener(this);
        this.mCancel.setOnClickListener(this);
        this.mOilUnit.setOnClickListener(this);
    }
    private void initView()
    {
        mRefuling_day = (TextView)this.findViewById(R.id.addoil_day);
        mRefuling_L = (EditText)this.findViewById(R.id.oiladd_l);
        mRefuling_Miles = (EditText)this.findViewById(R.id.addoil_miles);

        // The form starts on today's date.
        mYear = date.get(Calendar.YEAR);
        mMonth = date.get(Calendar.MONTH);
        mDay = date.get(Calendar.DAY_OF_MONTH);
        mRefuling_day.setText(
                String.valueOf(mYear)+
                        "/"+
                        String.valueOf(mMonth+1)+
                        "/"+
                        String.valueOf(mDay)
        );

        mRefuling_day.setGravity(Gravity.CENTER);

        mRefuling_L.setText("");
        mRefuling_L.setGravity(Gravity.CENTER);
        mRefuling_Miles.setText("");
        mRefuling_Miles.setGravity(Gravity.CENTER);
        mSure = (Button)this.findViewById(R.id.oiladd_sure);
        mCancel = (Button)this.findViewById(R.id.oiladd_no);

        // The mileage caption gets the distance unit appended: km when getAmount is true, mile
        // otherwise.
        mileage = (TextView) this.findViewById(R.id.mileage);
        String mV=mileage.getText().toString();
        if(MyPreferenceEvo.getAmount(this)){
            mV = mV + "(" + getResources().getString(R.string.km) + ")";
            mileage.setText(mV);
        }else{
            mV = mV + "(" + getResources().getString(R.string.mile) + ")";
            mileage.setText(mV);
        }
        mOilUnit = (Button)this.findViewById(R.id.oil_unit);
        String[] mUnit_items = null;
        mUnit_items = getResources().getStringArray(R.array.oilunit_split);
        // The saved oil unit index picks the short unit name; insert treats index 1 as imperial
        // gallons, 2 as US gallons and any other value as already in litres.
        mOilUnit.setText(mUnit_items[MyPreferenceEvo.getOilAmount(this)]);

    }

    /**
     * Returns the start of the given local day in epoch milliseconds; clear() drops the current
     * time of day, so each date maps to one value. The month is zero-based.
     */
    private long getMilles(int year ,int month, int day){
        Calendar mTodayT;
        mTodayT = new GregorianCalendar();
        mTodayT.clear();
        mTodayT.set(year, month, day);
        return mTodayT.getTimeInMillis();
    }

    private int[] getDate(long TimeInMillis)
    {
        Calendar otherDate = Calendar.getInstance();
        otherDate.clear();
        otherDate.setTimeInMillis(TimeInMillis);

        int[] otherDateArray = {otherDate.get(Calendar.YEAR),otherDate.get(Calendar.MONTH),otherDate.get(Calendar.DAY_OF_MONTH)};
        return otherDateArray;
    }

    @Override
    protected void onDestroy()
    {
        // Closes the database opened in initDB, then its helper.
        db.close();
        mDC.close();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.addoil_day:
                showDialog(SHOW_DATE_PICKER);
                break;
            case R.id.oil_unit:
                // The long names fill the list and the short names label the button; both arrays
                // must share the same order, because one chosen index selects from each.
                final CharSequence[]  items = getResources().getStringArray(R.array.oilunit);
                final CharSequence[] items_split = getResources().getStringArray(R.array.oilunit_split);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.unit));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int item) {
                        Toast.makeText(getApplicationContext(), items[item], Toast.LENGTH_SHORT).show();
                        // The choice is saved at once, whether or not a refuelling is saved
                        // afterwards.
                        MyPreferenceEvo.saveOilAmount(AddOil.this,item);
                        mHandler.post(new Runnable(){
                            @Override
                            public void run() {
                                mOilUnit.setText(items_split[item]);
                            }
                        });
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
                break;
            case R.id.oiladd_sure:
                // Checks run in this order: empty amount, empty mileage, mileage below the last
                // stored one, then an amount that is not positive; only the first failing check
                // shows a toast.
                if(mRefuling_L.getText().toString().equals("")){
                    Toast.makeText(this, getResources().getString(R.string.the_amount_of_fuel__empty), Toast.LENGTH_SHORT).show();
                }else if(mRefuling_Miles.getText().toString().equals("")){
                    Toast.makeText(this, getResources().getString(R.string.mileage_can_not_be_empty), Toast.LENGTH_SHORT).show();
                }else{
                    // An amount that is not a number, such as a lone ".", reads as 0 and is
                    // refused below as an incorrect amount.
                    try{
                        mL = Double.parseDouble(mRefuling_L.getText().toString());
                    }catch(NumberFormatException e){
                        mL = 0;
                    }
                    // Mileage must be a whole number. Text like 12.5, which Integer.parseInt does
                    // not accept, reads as -1 and is refused below as an odometer error.
                    try{
                        mMiles = Integer.parseInt(mRefuling_Miles.getText().toString());
                    }catch(NumberFormatException e){
                        mMiles = -1;
                    }

                    // With a last mileage of 1200, entering 1150 is refused and the toast ends
                    // with 1200 and the unit name in brackets; on an empty table mLastMileage
                    // keeps its default of 0, so any whole non-negative reading passes.
                    if(mMiles < mLastMileage){

                        if(MyPreferenceEvo.getAmount(this)){
                            Toast.makeText(this, getResources().getString(R.string.mileage_error)+"("+mLastMileage+getResources().getString(R.string.km)+")", Toast.LENGTH_SHORT).show();
                        }else{
                            Toast.makeText(this, getResources().getString(R.string.mileage_error)+"("+mLastMileage+getResources().getString(R.string.mile)+")", Toast.LENGTH_SHORT).show();
                        }

                    }else if(mL <= 0){
                        Toast.makeText(this, getResources().getString(R.string.incorrect_amount_of_fuel), Toast.LENGTH_SHORT).show();
                    }else{
                        // Stores the picked date, not the time of entry, and then closes the
                        // screen.
                        insert(mYear, mMonth, mDay, mL, mMiles);
                        this.finish();
                    }

                }
                break;
            case R.id.oiladd_no:
                this.finish();
                break;
            default: break;
        }
    }
    private void insert(int year, int month, int day, double mL,double miles)
    {
        // The date is saved in the uts column as the start of that day in epoch milliseconds.
        long date = getMilles(year, month, day);
        int oil_unit = MyPreferenceEvo.getOilAmount(this);
        switch(oil_unit)
        {
            case 1:
                // Imperial gallons to litres: 10 becomes 45.461.
                mL = mEnGallon2L(mL);
                break;
            case 2:
                // US gallons to litres: 10 becomes 37.853.
                mL = mUSGallon2L(mL);
                break;
            case 0:
            default: break;

        }

        // The values are joined into the SQL text. A mileage entered in miles is stored as
        // kilometres, so 100 miles is saved as 160.9.
        String sql = "insert into myoils (uts, oil ,mileage) VALUES ("
                +date+","
                +mL+","
                +(!MyPreferenceEvo.getAmount(this) ? mMiles2Km(mMiles):miles)
                +");";
        db.execSQL(sql);
    }
    /**
     * Uses the same 1.609 factor as mKm2Miles, so a value converted there and back ends close to
     * where it started.
     */
    private double mMiles2Km(double mMiles)
    {
        return mMiles * 1.609;
    }
    private double mUSGallon2L(double mUSGallon)
    {
        return mUSGallon * 3.7853;
    }
    private double mEnGallon2L(double mEnGallon)
    {
        return mEnGallon * 4.5461;
    }
    private double mKm2Miles(double mKm)
    {
        return mKm / 1.609;
    }

    private double mL2USGallon(double mL)
    {
        return mL / 3.7853;
    }
    private double mL2EnGallon(double mL)
    {
        return mL / 4.5461;
    }

}
