/*
 * Listens for call-state changes and writes one row per answered or placed call into the History
 * table through CreateProductHelper. An OFFHOOK state records the number and start time, and the
 * following IDLE state saves the row with its duration and then clears that state for the next
 * call. The context passed in must be an Activity, because the IDLE case casts it for TelNoUtil.
 */
package jp.co.valvirex;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PhoneReceiver extends PhoneStateListener {

	Context context;
	private Date createDate = null;
	private String telNo = "";
	/**
	 * Set only on OFFHOOK, so an IDLE that follows unanswered ringing saves nothing.
	 */
	private Boolean isTel = false;

	public PhoneReceiver(Context context) {
		this.context = context;
	}

	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		super.onCallStateChanged(state, incomingNumber);

		Log.v("","incomingNumber:"+telNo);

		switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				// The prefix-free form is computed on every IDLE, even when no call is saved.
				String prevTelNo = new TelNoUtil((Activity)context).getTelNoWithoutPrefix(telNo);

				//通話があった場合は履歴を保存する
				if (isTel) {
					setHistoryInfo(telNo, prevTelNo);
				}
				telNo = "";
				createDate = null;
				isTel = false;
				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:
				//通話開始
				if (createDate == null) {
					// The createDate guard keeps the first number and start time if OFFHOOK is
					// reported again before IDLE.
					telNo = incomingNumber;
					createDate = new Date();
					isTel = true;
				}
				break;

			case TelephonyManager.CALL_STATE_RINGING:
				break;
			default:
				break;
		}
	}

	/**
	 * 履歴情報を保存する
	 *
	 * @param number			電話番号
	 * @param noPrefixNumber	接頭辞を取り除いた電話番号
	 */
	private void setHistoryInfo(String number, String noPrefixNumber) {

		CreateProductHelper helper = new CreateProductHelper(context);
		SQLiteDatabase db = helper.getWritableDatabase();

		try {
			db.beginTransaction();

			ContentValues cv = new ContentValues();

			String telNo = number;
			// A number consisting of a full-width dash is stored as an empty telno.
			if (number.equals("－")) {
				telNo = "";
			}

			//現在時刻の取得
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
			String newCreateDT = null;
			if (!TextUtils.isEmpty(df.format(createDate))) {
				newCreateDT = df.format(createDate);
			}
			String updateDateString = df.format(new Date());

			//通話時間の取得
			long diff = (new Date()).getTime() - createDate.getTime();
			// Converts milliseconds to minutes and seconds: 125000 ms gives "02:05", and minutes
			// are not capped at 59.
			String time = String.format("%02d:%02d", diff/1000/60, diff/1000%60);

			cv.put("createDT", newCreateDT);
			cv.put("updateDT", updateDateString);
			cv.put("name", "");
			cv.put("telno", telNo);
			cv.put("noPretelno", noPrefixNumber);
			cv.put("date", newCreateDT);
			cv.put("time", time);
			// replace overwrites a row whose unique or primary key matches, and otherwise inserts.
			db.replace("History", null, cv);
			db.setTransactionSuccessful();
			db.endTransaction();
		} catch (Exception e) {
			Log.e("DB ERROR", e.toString());
			if (db.inTransaction()) {
				db.endTransaction();
			}
		}
		// The database closes whether or not the write succeeded.
		db.close();
	}
}
