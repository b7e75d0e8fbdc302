/*
 * Loads the History table into a list of maps for the history ListView. doInBackground creates the
 * table if it is missing and reads the rows newest first. It fills a missing name from the phone
 * contacts and a kind from the Carrier table, then builds a CustomAdapter over data. onPostExecute
 * binds that adapter and closes the progress dialog that onPreExecute opened. HistoryActivity
 * reads data by list position after binding, so data and the adapter share one list.
 */
package jp.co.valvirex;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryAsyncTask extends AsyncTask<Integer, Void, CustomAdapter> {

	/**
	 * Filled only in doInBackground and handed to the adapter as is, which is why HistoryActivity
	 * can index it with ListView positions.
	 */
	ArrayList<HashMap<String, String>> data = new ArrayList<>();
	private HistoryActivity activity;		// 渡されたActivityを格納
	private ProgressDialog mProgressDialog;	// プログレスダイアログ
	private boolean progress;
	private Context mContext;


	/**
	 * When bProgress is true, a progress dialog covers the whole load. context is used only for
	 * the adapter, and activity for the database, contacts and views.
	 */
	public HistoryAsyncTask(Context context, HistoryActivity activity, boolean bProgress) {
		this.activity = activity;
		progress = bProgress;
		mContext = context;
	}

	@Override
	 protected void onPreExecute() {
		if (progress==true) {
			mProgressDialog = new ProgressDialog(activity);
			mProgressDialog.setMessage("データ取得中...");
			mProgressDialog.show(); // プログレスダイアログ表示
		}
	}

	@Override
	protected CustomAdapter doInBackground(Integer... type) {
	// データ取得
		// データベース準備
		CreateProductHelper hlpCreate = new CreateProductHelper(activity);
		SQLiteDatabase db = hlpCreate.getWritableDatabase();
		String tablename = "History";	// テーブル名のみの変数を用意

		try {
			// テーブルが存在しなければ作成
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='" + tablename + "';", null);
			c.moveToFirst();
			if (c.getString(0).equals("0")) {
				Log.v(tablename, tablename + "存在しない");
				String sql = "create table " + tablename + " (id INTEGER, createDT, updateDT, name TEXT, telno TEXT, noPretelno TEXT, date TEXT, time TEXT, primary key(id, telno));";
				db.execSQL(sql);
			}
			c.close();

		} catch (Exception e) {
			Log.e("DB ERROR", e.toString());      // 例外が発生した場合、エラーログ表示
		}

		db.close();

		// データ抽出準備(ALL)
		db = hlpCreate.getReadableDatabase();
		// Completed for each row with its ROWID, to find the Carrier entry whose number matches
		// that row's prefix-less number.
		String query = "SELECT Carrier.carrier FROM Carrier INNER JOIN History ON Carrier.telno = History.noPretelno WHERE History.ROWID = ";

		try {
			db.beginTransaction();
			// 全件
			Cursor cursor = db.query(
				tablename,
				new String[]{"name, telno, date, time, ROWID"},
				null,
				null,
				null,
				null,
				"createDT desc"
			);

		    int n = 0;	// 検索対象の行を数える
			while (cursor.moveToNext()) {

				HashMap<String, String> row = new HashMap<>();

				String name = cursor.getString(0);
       		   	String telno = cursor.getString(1);
				String noPrefixTelNo = null;

       		   	// 名前が空の場合、プレフィックスを外した番号で連絡帳を検索する。
     			if (telno != null && (name == null || name.length() == 0)) {
					noPrefixTelNo = new TelNoUtil(activity).getTelNoWithoutPrefix(telno);
					ContentResolver cr = activity.getContentResolver();
					Cursor c = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
							"replace(data1,'-', '') = ?", new String[]{noPrefixTelNo.replace("-", "")}, null);
					while (c.moveToNext()) {
						int nameIndex = c.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
						name = c.getString(nameIndex);
						if(name != null) {
							break;
						}
					}
					c.close();
   		  		}

     			// プレフィックスを外して一致しなかった場合、さらにquery
				if(name == null || name.length() == 0) {
					// With no prefix stripped, the exact-number query would repeat the first one,
					// so the placeholder is used directly. Otherwise contacts are searched again
					// with the number as stored.
					if(noPrefixTelNo == null || noPrefixTelNo.equals(telno)) {
						name = "\uff0d";
					} else {
		            	ContentResolver cr1 = activity.getContentResolver();
		            	Cursor c1 = cr1.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, "data1 = ?", new String[]{String.valueOf(telno)}, null);
		            	while (c1.moveToNext()) {
		         			int nameIndex1 = c1.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
		         			name = c1.getString(nameIndex1);
		         			if(name != null) {
		         			  	break;
		         			}
		            	}
		        		c1.close();
		        		if(name == null || name.length() == 0) {
		        			name = "\uff0d";
		        		}
					}
				}

				String date = cursor.getString(2);
       		   	String time = cursor.getString(3);
				String query2 = query + cursor.getInt(4);
				Cursor cursor2 = db.rawQuery(query2, null);
		        String kind = "\uff0d";
				// When several Carrier rows match, the last non-empty carrier wins. With none,
				// kind stays the placeholder.
				while(cursor2.moveToNext()) {
				     if(cursor2.getString(0) != null && cursor2.getString(0).length() != 0) {
						kind = cursor2.getString(0);
				     }
				}

				cursor2.close();

				row.put("name", name);
				row.put("telno", telno);
		        row.put("kind", kind);
		        row.put("date", date);
		        row.put("time", time);
				data.add(row);
				// 検索対象行のカウント
				n++;
				// n counts rows already added, so the loop stops after the 51st row: at most 51
				// rows are shown.
				if(n > 50) {
					break;
				}
			}
			cursor.close();

			db.setTransactionSuccessful();	// トランザクション成功
			db.endTransaction();		// トランザクションの終了（成功ならcommit,失敗ならrollback）
		} catch (Exception e) {

			Log.e("DB ERROR", e.toString());		// 例外が発生した場合、エラーログ表示
			if (db.inTransaction()) {
				db.endTransaction();
			}
		}

		db.close();

		// Adapter準備
		return new CustomAdapter(
			mContext,
			data,
			R.layout.historyrow,
			new String[]{"name", "telno", "kind", "date", "time"},
			new int[]{R.id.value_name, R.id.value_telno, R.id.value_kind, R.id.value_date, R.id.value_teltime}
		);
	}

	 // 終了
	 @Override
	 protected void onPostExecute(CustomAdapter adapter) {

		 // Binding the adapter to the activity's list is what makes data available to row taps.
		 if (adapter != null) {
			 ListView listView = (ListView) activity.findViewById(R.id.historylist);
			 listView.setAdapter(adapter);
			 if (progress == true) {
				 mProgressDialog.dismiss();	// プログレスダイアログ非表示
			 }
		 } else {
			 // 取得できなかったのでメッセージ表示
			 if (progress == true) {
				 mProgressDialog.dismiss();	// プログレスダイアログ非表示
			 }
			 Toast.makeText(activity, "読み込みできませんでした。", Toast.LENGTH_SHORT).show();
		 }
	 }
}
