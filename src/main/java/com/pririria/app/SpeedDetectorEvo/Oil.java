/*
 * Shows a fuel log kept in the SQLite table myoils. On each resume it builds its views, opens the
 * database, draws a fuel-efficiency chart into an Oil_canver, and fills text fields with the
 * latest refueling, the recent and overall efficiency and the odometer reading. Rows are read in
 * ascending uts, then mileage order, and each efficiency value is the distance to the next fill
 * divided by the fuel of the earlier fill. Tapping the chart cycles draw_type through the last ten
 * intervals, the current month and the twelve months of the current year. getAmount false divides
 * kilometres by 1.609, and getOilAmount 1 or 2 scales per-liter rates by the liters in an imperial
 * or US gallon.
 */
package com.pririria.app.SpeedDetectorEvo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Oil extends Activity implements View.OnClickListener
{
  private TextView mRecentRefuelingday, mRecentavg, mRecentRefueling, mMileage, mTotalConsumption, mTotalConsumptionAmount;

  private Button back, add, mlist;
  private Oil_canver mOC;
  /**
   * Chart labels, one per plotted value, rebuilt by getDrawData for the current draw_type.
   */
  private String[] day;
  /**
   * Plotted efficiency values, parallel to day, already converted to the chosen distance and fuel
   * units.
   */
  private double[] avg_oil;
  /**
   * Overall efficiency from getDisplayData, kept in a field so the posted runnables can read it.
   */
  private double total_oil;
  private DBconnection mDC;
  private SQLiteDatabase db;
  public static final String DATABASSE_NAME = "Oil";
  private static final int DATABASE_VERSION = 1;
  private Handler mHandler = new Handler();
  private Calendar mToday;

  /**
   * Every row in ascending order, loaded by getDisplayData for the text fields.
   */
  private OilData[] mOilData;
  /**
   * Rows for the current chart mode; in mode 0 these are only the eleven newest rows.
   */
  private OilData[] mOilData_draw;
  private ArrayList<OilData> listOilDatayears;

  /**
   * Chart mode: 0 is the last ten intervals, 1 this month, 2 this year; tapping the chart advances
   * it.
   */
  private int draw_type = 0;
  private int mLastDay;
  private int mFirstDay;
  private long mLastDayUTS;
  private long mFirstDayUTS;

  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.ful);

    int orientation = getRequestedOrientation();

    // Preference 3 reapplies the orientation read before the switch, 1 and 2 force landscape or
    // reversed landscape, and any other value gives portrait.
    switch (MyPreferenceEvo.getScreenFlip(this))
    {
    case 3:
    {
      setRequestedOrientation(orientation);
      break;
    }

    case 1:
    {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
      break;
    }

    case 2:
    {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
      break;
    }

    default:
    {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
      break;
    }
    }
  }

  private void getDrawData()
  {
    mOilData = null;
    mlist = null;
    day = null;
    mOC.clear();
    String sql_str = "";
    switch (draw_type)
    {
    case 0:
      // The inner query keeps the eleven newest rows and the outer one puts them back in ascending
      // order; eleven fills give ten intervals.
      sql_str = "select * from (select * from myoils order by uts desc limit 11) order by uts , mileage ;";
      break;

    case 1:
      // Modes 1 and 2 read every row and filter it by time in Java below.
      sql_str = "select * from myoils order by uts , mileage;";
      break;

    case 2:
      sql_str = "select * from myoils order by uts , mileage;";
      break;
    }

    Cursor cursor = db.rawQuery(sql_str, null);

    int index = 0;
    // With no rows the chart stays cleared and only the cursor is closed.
    if (cursor.getCount() > 0)
    {
      mOilData_draw = new OilData[cursor.getCount()];
      while (cursor.moveToNext())
      {
        mOilData_draw[index] = new OilData();

        mOilData_draw[index].no = cursor.getInt(0);
        mOilData_draw[index].uts = cursor.getLong(1);
        mOilData_draw[index].L = cursor.getDouble(2);
        mOilData_draw[index].Miles = cursor.getDouble(3);
        index++;
      }

      // Each value needs a pair of fills, so with fewer than two rows no mode draws anything.
      if (cursor.getCount() >= 2)
      {
        switch (draw_type)
        {
        case 0:
        {
          avg_oil = new double[cursor.getCount() - 1];
          day = new String[cursor.getCount() - 1];
          for (int i = 0; i < cursor.getCount() - 1; i++)
          {
            // Distance driven from fill i to fill i+1, divided by the fuel put in at fill i; e.g.
            // 1000 km with 40 L, then 1500 km, gives 500 / 40 = 12.5 km/L.
            avg_oil[i] = mOilData_draw[i + 1].Miles - mOilData_draw[i].Miles;
            avg_oil[i] = avg_oil[i] / mOilData_draw[i].L;
            int[] date = getDate(mOilData_draw[i].uts);
            // The label comes from the earlier fill: two-digit year, month made 1-based, then day;
            // e.g. year 2024, month 0, day 5 gives " 24/1/5".
            day[i] = " " + String.valueOf(date[0]).substring(2, 4) + "/" + String.valueOf(date[1] + 1) + "/" + String.valueOf(date[2]);
          }
          // A false preference means miles: 12.5 km/L / 1.609 gives about 7.77 miles per liter.
          if (!MyPreferenceEvo.getAmount(this))
            for (int i = 0; i < avg_oil.length; i++)
              avg_oil[i] = mKm2Miles(avg_oil[i]);

          // Values 1 and 2 turn the per-liter rate into a per-gallon rate, using the liters in an
          // imperial (4.5461) or US (3.7853) gallon.
          int oil_amount = MyPreferenceEvo.getOilAmount(this);
          if (oil_amount == 1)
            for (int i = 0; i < avg_oil.length; i++)
              avg_oil[i] = mEnGallon2L(avg_oil[i]);

          if (oil_amount == 2)
            for (int i = 0; i < avg_oil.length; i++)
              avg_oil[i] = mUSGallon2L(avg_oil[i]);

          mOC.setText(getResources().getString(R.string.last_10_refueling));
          mOC.setoil(avg_oil, day);
          break;
        }

        case 1:
        {
          mToday = Calendar.getInstance();
          // getMinimum returns 1, so the range starts at local midnight of the first day.
          mFirstDay = mToday.getMinimum(Calendar.DAY_OF_MONTH);
          mFirstDayUTS = getMilles(mToday.get(Calendar.YEAR), mToday.get(Calendar.MONTH), mFirstDay);

          // getMilles gives midnight at the start of the month's last day, and that instant is the
          // upper bound.
          mLastDay = mToday.getActualMaximum(Calendar.DAY_OF_MONTH);
          mLastDayUTS = getMilles(mToday.get(Calendar.YEAR), mToday.get(Calendar.MONTH), mLastDay);

          ArrayList<OilData> listOilData = new ArrayList<OilData>();
          for (int i = 0; i < mOilData_draw.length; i++)
          {
            if ((mOilData_draw[i].uts >= mFirstDayUTS) && (mOilData_draw[i].uts <= mLastDayUTS))
            {
              listOilData.add(mOilData_draw[i]);
            }
          }

          OilData[] monthFills = new OilData[listOilData.size()];
          listOilData.toArray(monthFills);
          // Only pairs of fills inside this month count: a single fill gives empty arrays, and no
          // fill leaves the chart cleared.
          if (monthFills.length > 0)
          {
            avg_oil = new double[monthFills.length - 1];
            day = new String[monthFills.length - 1];
            for (int i = 0; i < monthFills.length - 1; i++)
            {
              avg_oil[i] = monthFills[i + 1].Miles - monthFills[i].Miles;
              avg_oil[i] = avg_oil[i] / monthFills[i].L;
              int[] date = getDate(monthFills[i].uts);
              day[i] = " " + String.valueOf(date[0]).substring(2, 4) + "/" + String.valueOf(date[1] + 1) + "/" + String.valueOf(date[2]);
            }
            if (!MyPreferenceEvo.getAmount(this))
              for (int i = 0; i < avg_oil.length; i++)
                avg_oil[i] = mKm2Miles(avg_oil[i]);

            int oil_amount = MyPreferenceEvo.getOilAmount(this);
            if (oil_amount == 1)
              for (int i = 0; i < avg_oil.length; i++)
                avg_oil[i] = mEnGallon2L(avg_oil[i]);
            if (oil_amount == 2)
              for (int i = 0; i < avg_oil.length; i++)
                avg_oil[i] = mUSGallon2L(avg_oil[i]);

            mOC.setoil(avg_oil, day);

          }
          mOC.setText(getResources().getString(R.string.this_month));
          break;
        }

        case 2:
        {
          // A calendar is created only if none exists yet; its year is used in the twelve month
          // labels.
          if (mToday == null)
            mToday = Calendar.getInstance();
          // Twelve slots, one for each month of the current year, labelled e.g. " 2024/3".
          day = new String[12];
          avg_oil = new double[12];
          for (int i = 0; i < day.length; i++)
            day[i] = String.valueOf(" " + mToday.get(Calendar.YEAR)) + "/" + (i + 1);

          long[] mFirstDayuts = new long[12];
          long[] mLastDayuts = new long[12];

          int[] Month =
          {
              0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11
          };
          // The day count of each month comes from a calendar moved to day 1 of that month, so a
          // date such as the 31st does not roll into the next month, and the bounds run from day 1
          // to the last day, both at midnight.
          for (int i = 0; i < day.length; i++)
          {
            mToday = Calendar.getInstance();
            mToday.set(Calendar.DAY_OF_MONTH, 1);
            mToday.set(Calendar.MONTH, Month[i]);
            mLastDay = mToday.getActualMaximum(Calendar.DAY_OF_MONTH);
            mToday = Calendar.getInstance();
            // The bounds use the current year, and month index i is 0-based, matching
            // Calendar.MONTH.
            mFirstDayuts[i] = getMilles(mToday.get(Calendar.YEAR), i, 1);
            mLastDayuts[i] = getMilles(mToday.get(Calendar.YEAR), i, mLastDay);
          }

          listOilDatayears = new ArrayList<OilData>();
          for (int i = 0; i < day.length; i++)
          {
            // The list is reused for every month, so it is emptied before each one.
            listOilDatayears.clear();
            int monthLast = 0;
            for (int j = 0; j < mOilData_draw.length; j++)
            {
              if ((mOilData_draw[j].uts >= mFirstDayuts[i]) && (mOilData_draw[j].uts <= mLastDayuts[i]))
              {
                listOilDatayears.add(mOilData_draw[j]);
                // monthLast ends as the index of the month's latest fill, or 0 if nothing matched.
                monthLast = j;
              }
            }
            // The fill after the month's last one closes that interval; when nothing matched,
            // monthLast 0 adds only row 1, which leaves a single entry and gives a zero below.
            if (monthLast + 1 < mOilData_draw.length)
              listOilDatayears.add(mOilData_draw[monthLast + 1]);

            OilData[] monthFills = new OilData[listOilDatayears.size()];
            listOilDatayears.toArray(monthFills);
            // Monthly efficiency is the total distance divided by the fuel of every fill except
            // the closing one; e.g. 1000 km/40 L, 1500 km/35 L, closing 1900 km gives 900 / 75 =
            // 12. Months with fewer than two entries plot 0.
            if (monthFills.length > 1)
            {
              double oil = 0;
              for (int l = 0; l < monthFills.length - 1; l++)
                oil += monthFills[l].L;
              avg_oil[i] = monthFills[monthFills.length - 1].Miles - monthFills[0].Miles;
              avg_oil[i] /= oil;
              Log.e("Miles", " " + (monthFills[monthFills.length - 1].Miles - monthFills[0].Miles) + " " + oil);
            }
            else
              avg_oil[i] = 0;
          }

          mOC.setText(getResources().getString(R.string.this_year));
          if (!MyPreferenceEvo.getAmount(this))
          {
            for (int i = 0; i < avg_oil.length; i++)
              avg_oil[i] = mKm2Miles(avg_oil[i]);
          }
          int oil_amount = MyPreferenceEvo.getOilAmount(this);
          if (oil_amount == 1)
            for (int i = 0; i < avg_oil.length; i++)
              avg_oil[i] = mEnGallon2L(avg_oil[i]);
          if (oil_amount == 2)
            for (int i = 0; i < avg_oil.length; i++)
              avg_oil[i] = mUSGallon2L(avg_oil[i]);
          mOC.setoil(avg_oil, day);

          break;
        }
        }

      }
    }
    cursor.close();
  }

  /**
   * Clearing first zeroes the time fields, so the result is local midnight of that date; month is
   * 0-based.
   */
  private long getMilles(int year, int month, int day)
  {
    Calendar date2 = new GregorianCalendar();
    date2.clear();
    date2.set(year, month, day);
    return date2.getTimeInMillis();
  }

  /**
   * Divides by 1.609 km per mile.
   */
  private double mKm2Miles(double mKm)
  {
    mKm = mKm / 1.609;
    return mKm;
  }

  /**
   * Multiplies by 3.7853; applied to a per-liter rate, it gives a per-US-gallon rate.
   */
  private double mUSGallon2L(double mUSGallon)
  {
    mUSGallon = mUSGallon * 3.7853;
    return mUSGallon;
  }

  /**
   * Multiplies by 4.5461; applied to a per-liter rate, it gives a per-imperial-gallon rate.
   */
  private double mEnGallon2L(double mEnGallon)
  {
    mEnGallon = mEnGallon * 4.5461;
    return mEnGallon;
  }

  /**
   * Divides a liter amount by 3.7853 to give US gallons.
   */
  private double mL2USGallon(double mL)
  {
    mL = mL / 3.7853;
    return mL;
  }

  /**
   * Divides a liter amount by 4.5461 to give imperial gallons.
   */
  private double mL2EnGallon(double mL)
  {
    mL = mL / 4.5461;
    return mL;
  }

  /**
   * Returns {year, 0-based month, day of month} in the default time zone; callers add 1 to the
   * month for display.
   */
  private int[] getDate(long TimeInMillis)
  {
    Calendar otherDate = Calendar.getInstance();
    otherDate.clear();
    otherDate.setTimeInMillis(TimeInMillis);
    int[] otherDateArray =
    {
        otherDate.get(Calendar.YEAR), otherDate.get(Calendar.MONTH), otherDate.get(Calendar.DAY_OF_MONTH)
    };
    return otherDateArray;
  }

  /**
   * Opens the writable database that both queries read; onResume calls this, and onPause closes it
   * again.
   */
  private void initDB()
  {
    mDC = new DBconnection(Oil.this, DATABASSE_NAME, null, DATABASE_VERSION);
    db = mDC.getWritableDatabase();
  }

  /**
   * Makes this activity the click handler of the three buttons and the chart; onClick tells them
   * apart by view id.
   */
  private void initEvent()
  {
    back.setOnClickListener(this);
    add.setOnClickListener(this);
    mlist.setOnClickListener(this);
    mOC.setOnClickListener(this);
  }

  /**
   * Looks up the views and sets the default labels; the unit label combines getAmount (km or mile)
   * with getOilAmount (L below 1, gal otherwise).
   */
  private void initView()
  {
    back = (Button) findViewById(R.id.oil_back);
    add = (Button) findViewById(R.id.oil_add);
    mOC = (Oil_canver) findViewById(R.id.Canvas);
    mlist = (Button) findViewById(R.id.oil_list);
    mRecentRefuelingday = (TextView) findViewById(R.id.oil_recentday);
    mRecentRefuelingday.setText(getResources().getString(R.string.recent_refueling_day));
    mRecentavg = (TextView) findViewById(R.id.avg_oil);
    mRecentavg.setText(getResources().getString(R.string.average_oil));
    mRecentRefueling = (TextView) findViewById(R.id.last_refueling);
    mRecentRefueling.setText(getResources().getString(R.string.recent_refueling_amount));
    mMileage = (TextView) findViewById(R.id.mileage);
    mMileage.setText(getResources().getString(R.string.mileage));
    mTotalConsumption = (TextView) findViewById(R.id.total_ful);
    mTotalConsumption.setText("0.0");
    mTotalConsumptionAmount = (TextView) findViewById(R.id.oil_amonut);
    int oil_amount = MyPreferenceEvo.getOilAmount(this);

    if (MyPreferenceEvo.getAmount(this))
      if (oil_amount < 1)
        mTotalConsumptionAmount.setText("km/L");
      else
        mTotalConsumptionAmount.setText("km/gal");
    else
      if (oil_amount < 1)
        mTotalConsumptionAmount.setText("mile/L");
      else
        mTotalConsumptionAmount.setText("mile/gal");
  }

  protected void onDestroy()
  {
    AnalyticsTracker.getInstance().upload(this);
    super.onDestroy();
  }

  protected void onPause()
  {
    // mDC is set only by initDB, so this check skips closing when the database was never opened.
    if (mDC != null)
    {
      db.close();
      mDC.close();
    }
    super.onPause();
  }

  /**
   * Views and listeners come first because getDrawData uses mOC; the database is opened next
   * because getDrawData and getDisplayData both query it.
   */
  protected void onResume()
  {
    super.onResume();
    initView();
    initEvent();
    initDB();
    getDrawData();
    getDisplayData();
  }

  protected void onStart()
  {
    super.onStart();
    AnalyticsTracker.getInstance().startTrackPage(this, "OilPage");
  }

  protected void onStop()
  {
    super.onStop();
    AnalyticsTracker.getInstance().stopTrackPage(this, "OilPage");
  }

  public void onClick(View v)
  {
    switch (v.getId())
    {
    case R.id.Canvas:
      mOC.clear();
      // Pre-increment followed by modulo cycles the mode 0, 1, 2, 0; invalidate then redraws the
      // chart with the new data.
      draw_type = ++draw_type % 3;
      getDrawData();
      mOC.invalidate();
      Log.e("mOC", "mOC touch" + draw_type);
      break;

    case R.id.oil_list:
      AnalyticsTracker.getInstance().trackEvent(this, "OilHistoryButton");
      Intent i = new Intent();
      i.setClass(this, OilList.class);
      startActivity(i);
      break;

    case R.id.oil_back:
      finish();
      break;

    case R.id.oil_add:
      AnalyticsTracker.getInstance().trackEvent(this, "OilAddButton");
      Intent addi = new Intent();
      addi.setClass(this, AddOil.class);
      startActivity(addi);
      break;

    }
  }

  /**
   * Loads every row in ascending order, then posts work to mHandler that fills the text fields
   * from the newest rows; an empty table updates nothing.
   */
  private void getDisplayData()
  {
    String sql_str = "select * from  myoils order by uts , mileage ;";
    Cursor cursor = db.rawQuery(sql_str, null);
    mOilData = new OilData[cursor.getCount()];
    int index = 0;

    while (cursor.moveToNext())
    {
      mOilData[index] = new OilData();
      mOilData[index].no = cursor.getInt(0);
      mOilData[index].uts = cursor.getLong(1);
      mOilData[index].L = cursor.getDouble(2);
      mOilData[index].Miles = cursor.getDouble(3);
      index++;
    }
    cursor.close();
    if (mOilData.length > 0)
    {
      // This runnable, and those it posts, run later on the thread that created the activity; the
      // nested posts run only after this one returns.
      mHandler.post(new Runnable()
      {
        public void run()
        {

          int oil_amount = MyPreferenceEvo.getOilAmount(Oil.this);
          // The latest fill amount is shown in liters for 0, or divided into imperial (1) or US
          // (2) gallons; any other value leaves the label unchanged.
          switch (oil_amount)
          {
          case 0:
          {
            mHandler.post(new Runnable()
            {
              public void run()
              {
                mRecentRefueling.setText(getResources().getString(R.string.recent_refueling_amount)
                                         + "\n"
                                         + double_3(mOilData[mOilData.length - 1].L)
                                         + "\n"
                                         + getResources().getString(R.string.l));
              }
            });
            break;

          }
          case 1:
          {
            mHandler.post(new Runnable()
            {
              public void run()
              {
                mRecentRefueling.setText(getResources().getString(R.string.recent_refueling_amount)
                                         + "\n"
                                         + double_3(mL2EnGallon(mOilData[mOilData.length - 1].L))
                                         + "\n"
                                         + getResources().getString(R.string.gallons));
              }
            });
            break;
          }
          case 2:
          {
            mHandler.post(new Runnable()
            {
              public void run()
              {
                mRecentRefueling.setText(getResources().getString(R.string.recent_refueling_amount)
                                         + "\n"
                                         + double_3(mL2USGallon(mOilData[mOilData.length - 1].L))
                                         + "\n"
                                         + getResources().getString(R.string.gallons));
              }
            });
            break;
          }
          }
          // Date of the newest fill, with the month made 1-based.
          int[] datTemp = getDate(mOilData[mOilData.length - 1].uts);
          mRecentRefuelingday.setText(getResources().getString(R.string.recent_refueling_day)
                                      + " "
                                      + datTemp[0]
                                      + "/"
                                      + (datTemp[1] + 1)
                                      + "/"
                                      + datTemp[2]);

          mHandler.post(new Runnable()
          {
            public void run()
            {
              double mileage = mOilData[mOilData.length - 1].Miles;
              double avgL = 0;

              // Recent efficiency uses the last interval: the distance between the two newest
              // fills over the fuel of the earlier one; a single row gives 0.
              if (mOilData.length > 1)
                avgL = (mOilData[mOilData.length - 1].Miles - mOilData[mOilData.length - 2].Miles) / mOilData[mOilData.length - 2].L;
              int oil_amount = MyPreferenceEvo.getOilAmount(Oil.this);
              boolean km_mph = MyPreferenceEvo.getAmount(Oil.this);
              switch (oil_amount)
              {
              case 0:
              {
                if (km_mph)
                  mRecentavg.setText(getResources().getString(R.string.average_oil) + "\n" +
                                     double_3(avgL) + "\n" + getResources().getString(R.string.km));
                else
                  mRecentavg.setText(getResources().getString(R.string.average_oil) + "\n" +
                                     double_3(mKm2Miles(avgL)) + "\n" + getResources().getString(R.string.mile));
                break;
              }
              case 1:
              {
                // The per-liter rate is scaled to per imperial gallon before the km-or-mile
                // choice.
                avgL = mEnGallon2L(avgL);
                if (km_mph)
                  mRecentavg.setText(getResources().getString(R.string.average_oil) + "\n" +
                                     double_3(avgL) + "\n" + getResources().getString(R.string.km));
                else
                  mRecentavg.setText(getResources().getString(R.string.average_oil) + "\n" +
                                     double_3(mKm2Miles(avgL)) + "\n" + getResources().getString(R.string.mile));
                break;
              }
              case 2:
              {
                avgL = mUSGallon2L(avgL);
                if (km_mph)
                  mRecentavg.setText(getResources().getString(R.string.average_oil) + "\n" +
                                     double_3(avgL) + "\n" + getResources().getString(R.string.km));
                else
                  mRecentavg.setText(getResources().getString(R.string.average_oil) + "\n" +
                                     double_3(mKm2Miles(avgL)) + "\n" + getResources().getString(R.string.mile));
                break;
              }
              }

              // The odometer reading is rounded, converted to miles when getAmount is false, then
              // rounded again for display.
              if (!MyPreferenceEvo.getAmount(Oil.this))
              {
                mileage = mKm2Miles(double_3(mileage));
                mMileage.setText(getResources().getString(R.string.mileage)
                                 + "\n" + double_3(mileage) + "\n"
                                 + getResources().getString(R.string.mile));
              }
              else
              {
                mileage = double_3(mileage);
                mMileage.setText(getResources().getString(R.string.mileage)
                                 + "\n" + double_3(mileage) + "\n"
                                 + getResources().getString(R.string.km));
              }
            }
          });

          // Overall efficiency is the distance from the first to the last fill over all fuel
          // except the newest fill's, since no distance after it is recorded; e.g. 1000/40,
          // 1500/35, 1900/30 gives 900 / (105 − 30) = 12.
          total_oil = 0;
          if (mOilData.length > 1)
          {
            for (int i = 0; i < mOilData.length; i++)
              total_oil = total_oil + mOilData[i].L;
            double total_mileage = mOilData[mOilData.length - 1].Miles - mOilData[0].Miles;
            total_oil = total_oil - mOilData[mOilData.length - 1].L;
            total_oil = total_mileage / total_oil;
            switch (oil_amount)
            {
            case 1:
              total_oil = mEnGallon2L(total_oil);
              break;

            case 2:
              total_oil = mUSGallon2L(total_oil);
              break;

            }

            // When getAmount is false, the km-based value is converted to miles only as it is
            // shown.
            if (MyPreferenceEvo.getAmount(Oil.this))
            {
              mHandler.post(new Runnable()
              {
                public void run()
                {
                  mTotalConsumption.setText(String.valueOf(double_3(total_oil)));
                }
              });
            }
            else
            {
              mHandler.post(new Runnable()
              {
                public void run()
                {
                  mTotalConsumption.setText(String.valueOf(double_3(mKm2Miles(total_oil))));
                }
              });
            }
          }
          else
          {
            // This already runs on the handler's thread, so the text is set directly.
            mTotalConsumption.setText("0.0");
          }

        }
      });
    }
  }

  /**
   * Rounds to at most two fractional digits through DecimalFormat's default half-even rounding,
   * e.g. 10.456 becomes 10.46. The text takes a '.' in every locale, so parseDouble reads it back.
   */
  public Double double_3(double num)
  {
    DecimalFormat formatter = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
    String new_num = formatter.format(num);
    return Double.parseDouble(new_num);
  }
}
