/*
 * Lists fuel-fill records from the SQLite table myoils, showing each fill's date, amount, odometer
 * reading and the distance per fuel unit up to the next fill, in the units chosen in
 * MyPreferenceEvo. onResume opens the database, labels the headers, wires listeners and loads rows
 * through getData, and onPause closes the database again. Tapping a row opens a menu whose choices
 * open an edit or delete form for that record. Those forms share the fields mEdit_*, dialog,
 * selectedIndex and mYear/mMonth/mDay, and onClick handles their buttons: it writes litres and
 * kilometres back to the table and reloads. The date picker writes its choice into the same date
 * fields that the edit form later saves.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pririria.analytics.AnalyticsTracker;
import com.pririria.app.speeddetector.api.MyPreferenceEvo;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;

public class OilList extends Activity implements View.OnClickListener {

	/**
	 * Rows handed to the adapter, one map per record, keyed "date", "L", "Meliage" and "average"
	 * to match the four text views of a row; null until getData finds at least one record.
	 */
	private ArrayList<HashMap<String, String>> mList;
	private SimpleAdapter sAdapter;
	/**
	 * Records in query order, so index i matches list position i; null while the table has no
	 * rows.
	 */
	private OilData mOilData[];

	private static final String DATABASSE_NAME = "Oil";
	private static final int DATABASE_VERSION = 1;
	private DBconnection mDC;
	private SQLiteDatabase db;
	private Button mBack;
	private ListView oli_list;
	private Handler mHandler = new Handler();
	private TextView mTitle_date, mTitle_amount, mTitle_mileage,
			mTitle_avg;
	private AlertDialog alert;
	private Button mEdit_sure, mEdit_cancel;
	private EditText mEdit_date, mEdit_l, mEdit_mileage;
	private TextView amount, mileage_amount;
	private LayoutInflater inflater;
	private Dialog dialog;

	/**
	 * Date of the record in the open form; mMonth is zero-based as Calendar gives it, which is why
	 * every displayed date adds 1. The picker opens at these values, its listener overwrites them,
	 * and the edit save turns them into uts.
	 */
	private int mYear, mMonth, mDay;
	/**
	 * Index into mOilData of the record whose form is open; the form's buttons use it to find that
	 * row's no.
	 */
	private int selectedIndex;
	private double mOil_l;
	private double mOil_mileage;

	/**
	 * Id passed to showDialog and removeDialog; onCreateDialog builds the date picker for it.
	 */
	private final int SHOW_DATE_PICKER = 1;
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;

			// mHandler was created with the activity, so this queues the text update on that
			// thread before it reaches the date field.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					mEdit_date.setText(String.valueOf(mYear + "/"
							+ String.valueOf(mMonth + 1) + "/"
							+ String.valueOf(mDay)));
				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ful_list);
		// Orientation preference: 1 is landscape, 2 is reverse landscape, 3 keeps whatever
		// orientation was already requested, and any other value gives portrait.
		int orientation;
		orientation = getRequestedOrientation();
		switch (MyPreferenceEvo.getScreenFlip(this)) {
		case 1:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			break;
		case 2:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			break;
		case 3:
			setRequestedOrientation(orientation);
			break;
		default:
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			break;
		}
	}

	/**
	 * Reads all rows ordered by uts, then mileage, and reads columns by position: 0 the row id, 1
	 * the timestamp, 2 the amount in litres, 3 the odometer reading in km. It fills mOilData, then
	 * builds one map per record and sets a new adapter.
	 */
	private void getData() {
		int i;
		// Both start null again, so when the table is empty they stay null and callers must check
		// for that.
		mOilData = null;
		mList = null;

		Cursor cursor = db
				.rawQuery("select * from myoils order by uts , mileage", null);
		if (cursor.getCount() > 0) {
			i = 0;
			mOilData = new OilData[cursor.getCount()];
			while (cursor.moveToNext()) {
				mOilData[i] = new OilData();
				mOilData[i].no = cursor.getInt(0);
				mOilData[i].uts = cursor.getLong(1);
				mOilData[i].L = cursor.getDouble(2);
				mOilData[i].Miles = cursor.getDouble(3);
				i++;
			}
			cursor.close();
			mList = new ArrayList<HashMap<String, String>>();

			int oil_amount;

			oil_amount = MyPreferenceEvo.getOilAmount(this);
			for (i = 0; i < mOilData.length; i++) {
				HashMap<String, String> item = new HashMap<String, String>();

				int date[] = getDate(mOilData[i].uts);

				String mDate = date[0] + "/" + (date[1] + 1) + "/" + date[2];
				item.put("date", mDate);

				// Oil-unit preference 0 is litres, 1 imperial gallons and 2 US gallons; 40 L shows
				// as 40.0, 8.8 or 10.57. Any other value puts no "L" key.
				switch (oil_amount) {
				case 0:
					item.put("L", String.valueOf(double_3(
							mOilData[i].L)));

					break;
				case 1:
					item.put("L", String.valueOf(double_3(
							mL2EnGallon(mOilData[i].L))));

					break;
				case 2:
					item.put("L", String.valueOf(double_3(
							mL2USGallon(mOilData[i].L))));

					break;
				}

				// true means kilometres, which are shown as stored; otherwise readings are divided
				// by 1.609, so 1609 shows as 1000.0 miles.
				if (MyPreferenceEvo.getAmount(this)) {
					item.put("Meliage",
							String.valueOf(mOilData[i].Miles
									));
					// The average pairs fill i's amount with the distance to fill i+1, so the last
					// record has no next reading and gets "0".
					if ((i + 1) < mOilData.length) {
						double oil = mOilData[i].L;
						item.put(
								"average",
								String.valueOf(double_3(((mOilData[i + 1].Miles - mOilData[i].Miles)
										/ oil))));
					} else {
						item.put("average", "0");
					}
				} else {
					item.put("Meliage", String.valueOf(double_3(mKm2Miles(mOilData[i].Miles
									))));
					if ((i + 1) < mOilData.length) {
						double oil = mOilData[i].L;
						item.put(
								"average",
								String.valueOf(double_3(
										mKm2Miles(((mOilData[i + 1].Miles - mOilData[i].Miles)	/ oil)))));
					} else {
						item.put("average", "0");
					}
				}

				// This block overwrites the "average" set just above, so the figure shown is
				// distance in the user's unit per unit chosen by the oil-unit preference. For
				// example, 500 between two fills over 40 L is 12.5 per litre, and times 4.5461
				// that is 56.83 per imperial gallon.
				if ((i + 1) < mOilData.length) {
					double oil, mileage;
					oil = mOilData[i].L;
					mileage = mOilData[i + 1].Miles - mOilData[i].Miles;
					if (!MyPreferenceEvo.getAmount(this))
						mileage = mKm2Miles(mileage);

					// Same unit codes as in the amount column above.
					int oilamount = MyPreferenceEvo.getOilAmount(this);
					switch (oilamount) {
					case 0:
						item.put("average",
								String.valueOf(double_3((mileage / oil))));

						break;
					case 1:

						item.put("average",
								String.valueOf(double_3(mEnGallon2L(mileage
										/ oil))));
						break;
					case 2:

						item.put("average",
								String.valueOf(double_3(mUSGallon2L(mileage
										/ oil))));
						break;
					}
				} else {
					item.put("average", "0");
				}

				mList.add(item);
			}

			// The four keys map, in order, onto the four text views of R.layout.row.
			sAdapter = new SimpleAdapter(this, mList,
					R.layout.row,
					new String[] { "date", "L", "Meliage", "average" },
					new int[] { R.id.textView1, R.id.textView2,
							R.id.textView3, R.id.textView4 });
			oli_list.setAdapter(sAdapter);
			oli_list.setTextFilterEnabled(true);
		}

	}

	/**
	 * Multiplying a per-litre rate by litres per gallon gives a per-gallon rate, which is how
	 * getData uses this; the edit form uses it to turn gallons into litres.
	 */
	private double mUSGallon2L(double mUSGallon) {
		return (mUSGallon) * 3.7853;
	}

	/**
	 * 4.5461 litres per imperial gallon; 10 gallons entered in the edit form are saved as 45.461
	 * L.
	 */
	private double mEnGallon2L(double mEnGallon) {
		return (mEnGallon) * 4.5461;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Single item with id 0, which onOptionsItemSelected sends to clearDB with a confirmation.
		menu.add(0, 0, 0, getResources().getString(R.string.delete_all));

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case 0:
			clearDB(true);
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the record at index no read-only, in the user's units, so the user can confirm the
	 * delete; its sure and cancel buttons are handled in onClick.
	 */
	private void clearOne(int no) {
		selectedIndex = no;

		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.oillist_delete,
				null);
		// Dialog width is the display width minus 20 pixels; height wraps the content.
		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				getWindowManager().getDefaultDisplay().getWidth() - 20,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		mEdit_date = (EditText) layout
				.findViewById(R.id.oillist_delete_date);

		// Also loads mYear, mMonth and mDay, the fields the date text is built from.
		int date[] = getDate(mOilData[no].uts);

		mYear = date[0];
		mMonth = date[1];
		mDay = date[2];

		mEdit_date.setText(String.valueOf(mYear) + "/"
				+ String.valueOf(mMonth + 1) + "/" + String.valueOf(mDay));
		mEdit_date.setOnClickListener(this);
		mEdit_date.setFocusable(false);

		mEdit_l = (EditText) layout
				.findViewById(R.id.oillist_delete_l);
		mEdit_l.setText(String.valueOf(shownL(mOilData[no].L)));
		mEdit_l.setFocusable(false);

		mEdit_mileage = (EditText) layout
				.findViewById(R.id.oillist_delete_mileage);
		mEdit_mileage.setText(String.valueOf(shownMiles(mOilData[no].Miles)));
		mEdit_mileage.setFocusable(false);

		amount = (TextView) layout.findViewById(R.id.amount);
		mileage_amount = (TextView) layout.findViewById(R.id.mileage_amount);

		String mileage_amountString = getString(R.string.mileage);

		if (MyPreferenceEvo.getAmount(this)) {
			mileage_amountString += "\n("
					+ getResources().getString(R.string.km) + ")";
			mileage_amount.setText(mileage_amountString);
		} else {
			mileage_amountString += "\n("
					+ getResources().getString(R.string.mile)
					+ ")";
			mileage_amount.setText(mileage_amountString);
		}

		int oil_amount;
		oil_amount = MyPreferenceEvo.getOilAmount(this);

		// A preference of 0 or less labels litres; any other value says gallons without saying
		// which kind.
		String amountString = getString(R.string.l_amount);;
		
		if (oil_amount < 1) {
			
			amountString += "\n(" + getResources().getString(R.string.l)
					+ ")";
			amount.setText(amountString);
		} else {
			amountString += "\n("
					+ getResources().getString(R.string.gallons) + ")";
			amount.setText(amountString);
		}

		mEdit_sure = (Button) layout
				.findViewById(R.id.oillist_delete_sure);
		mEdit_sure.setOnClickListener(this);

		mEdit_cancel = (Button) layout
				.findViewById(R.id.oillist_delete_cancel);
		mEdit_cancel.setOnClickListener(this);

		// Held in the field so onClick can dismiss it and null it when a button is pressed.
		dialog = new Dialog(this, R.style.Theme_CustomDialog);

		dialog.setContentView(layout, lp);
		dialog.show();

	}

	/**
	 * Same form as clearOne but editable; its date field opens the picker, and the modify button
	 * saves in onClick.
	 */
	private void editOne(int index) {
		selectedIndex = index;
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

		View layout = inflater.inflate(R.layout.oillist_edit, null);

		ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
				getWindowManager().getDefaultDisplay().getWidth() - 20,
				ViewGroup.LayoutParams.WRAP_CONTENT);

		mEdit_date = (EditText) layout.findViewById(R.id.oillist_edit_date);
		Log.e("index", index + "");
		int date[] = getDate(mOilData[index].uts);

		mYear = date[0];
		mMonth = date[1];
		mDay = date[2];
		mEdit_date.setText(String.valueOf(mYear) + "/"
				+ String.valueOf(mMonth + 1) + "/" + String.valueOf(mDay));
		mEdit_date.setOnClickListener(this);

		mEdit_l = (EditText) layout.findViewById(R.id.oillist_edit_l);
		mEdit_l.setText(String.valueOf(shownL(mOilData[index].L)));

		mEdit_mileage = (EditText) layout
				.findViewById(R.id.oillist_edit_mileage);
		mEdit_mileage.setText(String.valueOf(shownMiles(mOilData[index].Miles)));

		amount = (TextView) layout.findViewById(R.id.amount);
		mileage_amount = (TextView) layout.findViewById(R.id.mileage_amount);

		String mileage_amountString = getString(R.string.mileage);
		
		if (MyPreferenceEvo.getAmount(this)) {
			mileage_amountString += "\n("
					+ getResources().getString(R.string.km) + ")";
			mileage_amount.setText(mileage_amountString);
			
		} else {
			mileage_amountString += "\n("
					+ getResources().getString(R.string.mile)
					+ ")";
			mileage_amount.setText(mileage_amountString);
		}

		int oil_amount;
		oil_amount = MyPreferenceEvo.getOilAmount(this);

		String amountString = getString(R.string.l_amount);;
		if (oil_amount < 1) {
			
			amountString += "\n(" + getResources().getString(R.string.l)
					+ ")";
			amount.setText(amountString);
		} else {
			amountString += "\n("
					+ getResources().getString(R.string.gallons) + ")";
			amount.setText(amountString);
		}

		mEdit_sure = (Button) layout
				.findViewById(R.id.oillist_edit_modify);
		mEdit_sure.setOnClickListener(this);

		mEdit_cancel = (Button) layout
				.findViewById(R.id.oillist_edit_cancel);
		mEdit_cancel.setOnClickListener(this);

		dialog = new Dialog(this, R.style.Theme_CustomDialog);
		dialog.setContentView(layout, lp);
		dialog.show();

	}

	/**
	 * With delete true the user confirms first; with false the table is emptied at once. Removing
	 * the myoils row from sqlite_sequence restarts AUTOINCREMENT numbering from 1. mOilData is
	 * left as it was.
	 */
	private void clearDB(boolean delete) {
		AnalyticsTracker.getInstance().trackEvent(this, "OilDeleteAllButton");

		if (delete) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.delete_all)
					.setCancelable(false)
					.setPositiveButton(
							getResources().getString(R.string.sure),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int id) {
									db.execSQL("delete from myoils;");
									db.execSQL("DELETE FROM sqlite_sequence WHERE name = 'myoils'");

									// the list is null when no rows were loaded
									if (mList != null) {
										mList.clear();
									}
									// mList is cleared in place, the same list the adapter holds,
									// so the notify shows an empty list.
									mHandler.post(new Runnable() {

										@Override
										public void run() {
											if (sAdapter != null) {
												sAdapter.notifyDataSetChanged();

												oli_list.invalidate();
											}

										}
									});
								}
							})
					.setNegativeButton(
							getResources().getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

			AlertDialog alert = builder.create();
			alert.show();
		} else {
			db.execSQL("delete from myoils;");
			db.execSQL("DELETE FROM sqlite_sequence WHERE name = 'myoils'");

			// No null check here: this path is reached only from the delete button when mOilData
			// has one record, and getData built mList in that case.
			mList.clear();
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					if (sAdapter != null) {
						sAdapter.notifyDataSetChanged();
						oli_list.invalidate();
					}

				}
			});
		}

	}

	/**
	 * Opens the helper and a writable database on each resume; onPause closes both.
	 */
	private void initDB() {
		mDC = new DBconnection(this, DATABASSE_NAME, null,
				DATABASE_VERSION);
		db = mDC.getWritableDatabase();
	}

	/**
	 * Dismisses a row menu left open from an earlier visit, then sets up the back button and the
	 * row-click menu.
	 */
	private void initEvent() {
		if (alert != null) {
			if (alert.isShowing()) {
				alert.dismiss();
			}

		}

		mBack.setOnClickListener(this);

		oli_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				CharSequence[] items = getResources().getStringArray(
						R.array.oil_list_popmenu);
				AlertDialog.Builder builder = new AlertDialog.Builder(
						OilList.this);

				// The list position equals the mOilData index because both share
				// the query order.
				int date[] = getDate(mOilData[position].uts);
				// The menu title shows the record's date, amount and reading in the user's units.
				builder.setTitle(String.valueOf(date[0]) + "/"
						+ String.valueOf(date[1] + 1) + "/"
						+ String.valueOf(date[2]) + " "
						+ String.valueOf(shownL(mOilData[position].L)) + " "
						+ String.valueOf(shownMiles(mOilData[position].Miles)));

				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						Log.e("arg2", position + "");
						// Choices follow the order of R.array.oil_list_popmenu: 0 edit, 1 delete,
						// 2 delete all, 3 close.
						switch (item) {
						case 0:
							editOne(position);
							break;
						case 1:
							clearOne(position);
							break;
						case 2:
							clearDB(true);
							break;
						case 3:
							if (alert != null) {
								if (alert.isShowing()) {
									alert.dismiss();
								}
							}
						}
					}
				});
				// Kept in the field so choice 3 and initEvent can dismiss it.
				alert = builder.create();
				alert.show();
			}
		});

	}

	/**
	 * Finds the list views and writes the column headers in the user's units; the oil-unit
	 * preference indexes R.array.oilunit, so its value must be a valid index into that array.
	 */
	private void initView() {
		mBack = (Button) findViewById(R.id.oillist_back);
		oli_list = (ListView) findViewById(R.id.oli_list);

		mTitle_amount = (TextView) findViewById(R.id.oillist_titel_amount);
		int oil_amount;
		oil_amount = MyPreferenceEvo.getOilAmount(this);

		String[] oil_amout_str = getResources().getStringArray(R.array.oilunit);
		mTitle_amount.setText(getResources().getString(R.string.the_amount_of_fuel)
				+ "\n" + oil_amout_str[oil_amount]);

		mTitle_avg = (TextView) findViewById(R.id.oillist_titel_avg);
		mTitle_avg.setText(getResources().getString(R.string.average_oil) + "\n"
				+ oil_amout_str[oil_amount]);

		mTitle_date = (TextView) findViewById(R.id.oillist_titel_data);
		mTitle_date.setText(getResources().getString(R.string.date) + "\n(Y/M/D)");

		mTitle_mileage = (TextView) findViewById(R.id.oillist_titel_mileage);

		if (MyPreferenceEvo.getAmount(this)) {
			mTitle_mileage.setText(getResources().getString(R.string.mileage)
					+ "\n(" + getResources().getString(R.string.km) + ")");
		} else {
			mTitle_mileage.setText(getResources().getString(R.string.mileage)
					+ "\n(" + getResources().getString(R.string.mile) + ")");
		}

	}

	@Override
	protected void onDestroy() {
		AnalyticsTracker.getInstance().upload(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The database is reopened by onResume, so queries run only while the activity is resumed.
		db.close();
		mDC.close();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The database opens first because getData queries it, and views are found before
		// initEvent and getData use mBack and oli_list.
		initDB();
		initView();
		initEvent();
		getData();
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.oillist_back:
			OilList.this.finish();
			break;

		case R.id.oillist_delete_cancel:
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
			}

			break;
		case R.id.oillist_delete_sure:
			AnalyticsTracker.getInstance().trackEvent(this, "OilDeleteButton");

			// Deleting the only record empties the table through clearDB(false), which also resets
			// numbering without a second prompt; otherwise just that row's no is deleted and the
			// list reloads.
			if (mOilData.length == 1) {
				clearDB(false);
				if (dialog != null) {
					if (dialog.isShowing()) {
						dialog.dismiss();
						dialog = null;
					}
				}
			} else {
				db.execSQL("DELETE FROM myoils WHERE no = "
						+ mOilData[selectedIndex].no);
				if (dialog != null) {
					if (dialog.isShowing()) {
						dialog.dismiss();
						dialog = null;
					}
				}
				getData();
			}

			break;
		case R.id.oillist_edit_date:
			// The picker is built anew, so it opens at the date of the record now being edited.
			removeDialog(SHOW_DATE_PICKER);
			showDialog(SHOW_DATE_PICKER);
			break;

		case R.id.oillist_edit_cancel:
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
			}

			break;
		case R.id.oillist_edit_modify:

			AnalyticsTracker.getInstance()
					.trackEvent(this, "OilEditButton");

			// A field that is empty or not a number, or an amount of 0 or less, which AddOil
			// refuses too, leaves the form open and the record unchanged.
			try {
				mOil_l = Double.parseDouble(mEdit_l.getText().toString());
				mOil_mileage = Double.parseDouble(mEdit_mileage.getText()
						.toString());
			} catch (NumberFormatException e) {
				Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
				break;
			}
			if (mOil_l <= 0) {
				Toast.makeText(this, getString(R.string.incorrect_amount_of_fuel), Toast.LENGTH_SHORT).show();
				break;
			}
			// The form is in the user's units; the table keeps litres and kilometres.
			if (MyPreferenceEvo.getOilAmount(this) == 1)
				mOil_l = mEnGallon2L(mOil_l);
			if (MyPreferenceEvo.getOilAmount(this) == 2)
				mOil_l = mUSGallon2L(mOil_l);
			// Miles back to km: 100 entered is saved as 160.9.
			if (!MyPreferenceEvo.getAmount(this))
				mOil_mileage = mOil_mileage * 1.609;
			// getMilles gives local midnight of the chosen day, stored as text in uts.
			String newuts = String.valueOf(getMilles(mYear, mMonth, mDay));

			db.execSQL("update myoils set uts='" + newuts + "' , oil="
					+ mOil_l + " ,mileage=" + mOil_mileage + " where no="
					+ mOilData[selectedIndex].no);
			if (dialog != null) {
				if (dialog.isShowing()) {
					dialog.dismiss();
					dialog = null;
				}
			}

			// Reloading re-sorts by uts, so a changed date can move the record to a new list
			// position.
			getData();
			break;
		default:
			break;
		}
	}

	/**
	 * Called through showDialog; because onClick removes the old picker first, it runs each time
	 * and starts at the current mYear, mMonth and mDay.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case SHOW_DATE_PICKER:
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth,
					mDay);
			break;
		}
		return dialog;
	}

	/**
	 * Returns {year, zero-based month, day of month} for a millisecond time in the default time
	 * zone; getMilles turns these back into a time.
	 */
	private int[] getDate(long TimeInMillis) {
		Calendar otherDate = Calendar.getInstance();
		otherDate.clear();
		otherDate.setTimeInMillis(TimeInMillis);
		int[] otherDateArray = { otherDate.get(Calendar.YEAR),
				otherDate.get(Calendar.MONTH), otherDate.get(Calendar.DATE) };
		return otherDateArray;
	}

	/**
	 * Rounds to at most two decimals despite the name, so 3.14159 becomes 3.14. DecimalFormat
	 * rounds half-even by default. The text takes a '.' in every locale, so parseDouble reads it
	 * back.
	 */
	public Double double_3(double d) {
		DecimalFormat f = new DecimalFormat("#.##", new DecimalFormatSymbols(Locale.US));
		String new_d = f.format(d);

		return Double.parseDouble(new_d);
	}

	/**
	 * clear() zeroes the hour, minute, second and millisecond, so the result is local midnight of
	 * that day, which getDate maps back to the same three values.
	 */
	private long getMilles(int year, int month, int day) {
		Calendar date2 = new GregorianCalendar();
		date2.clear();
		date2.set(year, month, day);
		return date2.getTimeInMillis();
	}

	/**
	 * 37.853 L becomes 10 US gallons.
	 */
	private double mL2USGallon(double mL) {
		return (mL / (3.7853));
	}

	private double mL2EnGallon(double mL) {
		// 1USGallon = 3.7853L
		// 1EnGallon = 4.5461L
		return (mL / (4.5461));
	}

	/**
	 * 160.9 km becomes 100 miles.
	 */
	private double mKm2Miles(double mKm) {
		return (mKm / (1.609));
	}

	/** Stored litres in the unit chosen by the oil-unit preference, as the menu and forms show them. */
	private double shownL(double mL) {
		int oil_unit = MyPreferenceEvo.getOilAmount(this);
		return oil_unit == 1 ? double_3(mL2EnGallon(mL))
				: oil_unit == 2 ? double_3(mL2USGallon(mL)) : mL;
	}

	/** Stored kilometres in the user's distance unit, as the menu and forms show them. */
	private double shownMiles(double mKm) {
		return MyPreferenceEvo.getAmount(this) ? mKm : double_3(mKm2Miles(mKm));
	}

}
