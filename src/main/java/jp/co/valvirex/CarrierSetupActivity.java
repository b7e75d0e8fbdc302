/*
 * Edits per-number dialing settings in one of two modes, chosen by the "SETUP" int extra. In
 * carrier mode the user picks a carrier, and OK stores it in the Carrier table. In prefix mode the
 * user picks a dialing prefix, and OK hands its position to `TelNoUtil.replacePrefix`. The number
 * comes from the "TELNO" extra with its prefix stripped and is shown with the "NAME" extra. Both
 * buttons end in `finishSetup`, which returns whether anything was applied.
 */
package jp.co.valvirex;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

public class CarrierSetupActivity extends Activity {
	class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// The tag is "ok" or "cancel" (set in `onCreate`); anything other than "ok" closes the
			// screen without saving and leaves `update` false.
			String purpose = (String) view.getTag();
			if (purpose.equals("ok")) {
				if (setup == CARRIER_SETUP) {
					setCarrierInfo();
				} else {
					Spinner prefixSpinner = (Spinner) findViewById(R.id.spinner_carriers);
					TelNoUtil util = new TelNoUtil(CarrierSetupActivity.this);
					util.replacePrefix(telno, prefixSpinner.getSelectedItemPosition());
				}
				// `update` decides the result code in `finishSetup`, so it is set only after a
				// choice has been applied.
				update = true;
			}
			finishSetup();
		}
	}

	public static final int CARRIER_SETUP = 1;
	public static final int PREFIX_SETUP = 2;
	private String telno = null;
	private String name = null;
	private int setup;
	private boolean update = false;
	final String dbname;

	public CarrierSetupActivity() {
		dbname = "Carrier";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_carriersetup);

		Button nextButton = (Button) findViewById(R.id.button_auth);
		nextButton.setOnClickListener(new ButtonClickListener());
		nextButton.setTag("ok");

		Button cancelButton = (Button) findViewById(R.id.button_cancel);
		cancelButton.setOnClickListener(new ButtonClickListener());
		cancelButton.setTag("cancel");

		Intent intent = getIntent();
		telno = intent.getStringExtra("TELNO");

		TelNoUtil util = new TelNoUtil(this);
		// The prefix is stripped here and again in `setCarrierInfo`, so the lookup key matches the
		// key under which carriers are stored.
		telno = util.getTelNoWithoutPrefix(telno);
		name = intent.getStringExtra("NAME");

		TextView txview = (TextView) findViewById(R.id.textview_telno);
		// A missing number becomes "" so that `telno.equals` in `setCarrierInfo` and the query's
		// bind argument never get null.
		if (telno == null) {
			telno = "";
		}
		txview.setText(telno);

		txview = (TextView) findViewById(R.id.textview_name);
		if (name == null) {
			name = "";
		}
		txview.setText(name);
		
		// A missing extra means carrier mode; any value other than CARRIER_SETUP, not only
		// PREFIX_SETUP, takes the prefix branch.
		setup = intent.getIntExtra("SETUP", CARRIER_SETUP);
		
		TextView title = (TextView) findViewById(R.id.textview_title);
		
		Spinner carrierSpinner = (Spinner) findViewById(R.id.spinner_carriers);
		if (setup == CARRIER_SETUP) {
			title.setText("携帯電話会社：");
			
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
					this, R.array.array_carriers, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			carrierSpinner.setAdapter(adapter);

			String carrier = getCarrierInfo(telno);
			// The index into these names is passed to `setSelection`, so their order must match
			// `R.array.array_carriers`; for example, a stored "au" selects position 1. An empty
			// result from `getCarrierInfo` matches none of them and leaves the default selection.
			String values[] = { "docomo", "au", "SoftBank", "willcom" };
			for( int i = 0; i < values.length; i++ ) {
				if ( carrier.equals(values[i])) {
					carrierSpinner.setSelection(i);
					break;
				}
			}
		}
		else {
			title.setText("発信方法：");
			ArrayAdapter<CharSequence> adapter;
			// Numbers for which `isSelectPrefix` holds get a list whose entries are HTML,
			// converted to styled text with `Html.fromHtml`; other numbers get the plain resource
			// list.
			if (util.isSelectPrefix(telno)) {
				adapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
				String[] items = getResources().getStringArray(R.array.array_prefixes_select);
				for (String item: items) {
					adapter.add(Html.fromHtml(item));
				}
			}
			else {
				adapter = ArrayAdapter.createFromResource(
						this, R.array.array_prefixes, android.R.layout.simple_spinner_item);
			}
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			carrierSpinner.setAdapter(adapter);
			carrierSpinner.setSelection( util.getPrefixIndex(telno));
		}
	}

	private void finishSetup() {
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		Intent intent = new Intent();
		// The "result" extra repeats the choice between RESULT_OK and RESULT_CANCELED for callers
		// that read the intent instead of the code.
		intent.putExtra("result", update);
		if (update) {
			setResult(RESULT_OK, intent );
		}
		else {
			setResult(RESULT_CANCELED, intent);
		}
		finish();
	}

	private void setCarrierInfo() {
		Spinner carrierSpinner = (Spinner) findViewById(R.id.spinner_carriers);
		String carrier = (String) carrierSpinner.getSelectedItem();
		// Gets the data repository in write mode
		SQLiteDatabase dbWrite = new CreateProductHelper(this).getWritableDatabase();
		try{
			dbWrite.beginTransaction();
			//store values by insert
			ContentValues values = new ContentValues();
			// The fullwidth hyphen-minus stands for "no number" and is stored as an empty number.
			if (telno.equals("\uff0d")) {
				telno = "";
			}
			TelNoUtil util = new TelNoUtil(this);
			telno = util.getTelNoWithoutPrefix(telno);
			// The id is always 0 and the primary key is (id, telno), so `replace` keeps one row
			// per number; choosing "au" and then "docomo" for the same number leaves a single row
			// holding "docomo".
			values.put("id", 0);
			values.put("telno", telno);
			values.put("carrier", carrier);

			dbWrite.replace("Carrier", null, values);

			dbWrite.setTransactionSuccessful();
			dbWrite.endTransaction();
		}catch (Exception e) {
			Log.e("DB ERROR", e.toString());
			if (dbWrite.inTransaction()) {
				dbWrite.endTransaction();
			}
		}
		dbWrite.close();
	}

	private String getCarrierInfo(String telno) {
		SQLiteDatabase dbRead = new CreateProductHelper(this).getReadableDatabase();
		String carrier = "";
		try{
			dbRead.beginTransaction();

			String where = "telno = ?";
			Cursor cursor = dbRead.query("Carrier", new String[] {"carrier"}, where, new String[] {telno}, null, null, null);
			// Every matching row is read and the last one wins; with no row the method returns "".
			while (cursor.moveToNext()) {
				carrier = cursor.getString(0);
			}
			cursor.close();
			dbRead.setTransactionSuccessful();
			dbRead.endTransaction();
		}catch (Exception e) {
			Log.e("DB ERROR", e.toString());
			if (dbRead.inTransaction()) {
				dbRead.endTransaction();
			}
		}
		dbRead.close();
		return carrier;
	}

}
