/*
 * Loads the call history off the main thread and hands the list screen an adapter. It makes sure
 * the History table exists, reads History newest first, fills in missing names from the device
 * contacts and a kind from the Carrier table, and builds one map per row. onPostExecute attaches
 * the adapter to the activity's list, closes the activity when there are no rows, and dismisses
 * the progress dialog if onPreExecute showed one.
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

public class HistoryListAsyncTask extends AsyncTask<Integer, Void, HistoryListAdapter> {

    /**
     * Map keys and view IDs pair up by index, so name goes to value_name, check goes to checkBox,
     * and so on; both arrays must keep the same length and order.
     */
    private final String[] FROM = {"name", "telno", "kind", "date", "time", "check"};
    private final int[] TO = {R.id.value_name, R.id.value_telno, R.id.value_kind, R.id.value_date, R.id.value_teltime, R.id.checkBox};
    /**
     * Filled by doInBackground with one map per History row; the adapter is built on this list.
     */
    ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
    private HistoryListActivity activity;
    private Context mContext;

    private ProgressDialog mProgressDialog;

    /**
     * When true, onPreExecute creates the dialog and both branches of onPostExecute dismiss it;
     * when false the dialog is never created.
     */
    private boolean progress;

    public HistoryListAsyncTask(Context context, HistoryListActivity activity, boolean progress) {
        this.activity = activity;
        this.progress = progress;
        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
        if(progress) {
            //プログレスダイアログを表示
            mProgressDialog = new ProgressDialog(activity);
            mProgressDialog.setMessage("データ取得中...");
            mProgressDialog.show();
        }
    }

    @Override
    protected HistoryListAdapter doInBackground(Integer... id) {
        // DBヘルパーを生成
        CreateProductHelper cph = new CreateProductHelper(activity);
        SQLiteDatabase db = null;
        SQLiteDatabase dbs = null;   //利用履歴のSQLiteDatabaseオブジェクト
        //検索クエリ
        String sql = null;
        Cursor csr = null;

        db = cph.getWritableDatabase();
        try {
            //テーブル存在チェック
            csr = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='History';", null);
            csr.moveToFirst();
            if (csr.getString(0).equals("0")) {
                //テーブルが存在しない場合は作成
                Log.v("History","History存在しない");
                sql = "create table History (id INTEGER, createDT, updateDT, name TEXT, telno TEXT, noPretelno TEXT, date TEXT, time TEXT, " + "primary key(id, telno));";
                db.execSQL(sql);
            }
            csr.close();
        } catch (Exception e) {
            Log.e("DB ERROR", e.toString());
        }
        // The writable handle is closed before reading opens a readable one from the same helper.
        db.close();

        //利用日が直近の履歴 50件
        dbs = cph.getReadableDatabase();
        try {
            dbs.beginTransaction();
            // A single string holds the whole column list and is passed through as written, so the
            // cursor indexes are name 0, telno 1, date 2, time 3 and ROWID 4.
            String columns[] = {"name, telno, date, time, ROWID"};
            Cursor cursor = dbs.query("History", columns, null,
                    null, null, null, "createDT desc");

            int i = 0;
            while (cursor.moveToNext()) {
                HashMap<String, Object> map = new HashMap<String, Object>();

                /*登録データから履歴データを作成*/
                String name = cursor.getString(0);
                String number = cursor.getString(1);
                String noPrefixTelNo = null;
                if(number != null && (name == null || name.length() == 0)) {
                    // 名前が未登録の場合は電話帳から名前を検索
                    TelNoUtil telNoUtil = new TelNoUtil(activity);
                    noPrefixTelNo = telNoUtil.getTelNoWithoutPrefix(number);
                    ContentResolver resolver = activity.getContentResolver();
                    // Contact numbers with hyphens removed are matched against the TelNoUtil
                    // result with hyphens removed, so a contact stored as 12-34 matches 1234; the
                    // first non-null display name found is kept.
                    Cursor c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            "replace(data1,'-','')" + " = ?", new String[]{noPrefixTelNo.replace("-","")}, null);
                    while(c.moveToNext()) {
                        name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        if(name != null) {
                            break;
                        }
                    }
                    c.close();
                }
                String kind = "－";

                if(name != null && name.length() != 0 ) {

                }else{
                    // プレフィックス付きの番号のまま電話帳を再検索
                    if(noPrefixTelNo != null && !noPrefixTelNo.equals(number)) {
                        ContentResolver resolver = activity.getContentResolver();
                        Cursor c = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                                ContactsContract.CommonDataKinds.Phone.NUMBER  +" = ?", new String[]{String.valueOf(number)}, null);
                        while(c.moveToNext()) {
                            name = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                            if(name != null) {
                                break;
                            }
                        }
                        c.close();
                        if(name == null || name.length() == 0){
                            name = "－";
                        }
                    }else {
                        name = "－";
                    }
                }


                String date = cursor.getString(2);
                String time = cursor.getString(3);
                //キャリアテーブルから種別を取得
                Cursor kindCursor = dbs.rawQuery("SELECT Carrier.carrier FROM Carrier INNER JOIN History ON Carrier.telno = History.noPretelno WHERE History.ROWID = " + cursor.getInt(4), null);
                while (kindCursor.moveToNext()) {
                    if (kindCursor.getString(0) != null && kindCursor.getString(0).length() != 0) {
                        kind = kindCursor.getString(0);
                    }
                }
                kindCursor.close();
                map.put("name", name);
                map.put("telno", number);
                map.put("kind", kind);
                map.put("date", date);
                map.put("time", time);
                // Every row starts unchecked; the adapter copies this flag into its checkList.
                map.put("check", false);

                data.add(map);
                i = i + 1;
                // i counts rows already added, so after the 51st row i is 51 and the loop stops;
                // since rows come newest first, older rows are never read.
                if (i > 50) {
                    break;
                }

            }
            cursor.close();
            // Marking success before endTransaction commits the read transaction; on an exception,
            // the catch ends it without that mark.
            dbs.setTransactionSuccessful();
            dbs.endTransaction();
        } catch (Exception e) {
            Log.e("DB ERROR", e.toString());
            if (dbs.inTransaction()) {
                dbs.endTransaction();
            }
        }
        dbs.close();

        return new HistoryListAdapter(mContext, data ,R.layout.list, FROM, TO);
    }

    @Override
    protected void onPostExecute(HistoryListAdapter adapter) {
        if(adapter!=null){
            ListView listView = (ListView) activity.findViewById(R.id.listView);
            listView.setAdapter(adapter);
            // An empty history closes the list screen with a fade instead of showing an empty
            // list.
            if(adapter!=null && adapter.getCount() == 0) {
                activity.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                activity.finish();
            }
            if(progress) {
                mProgressDialog.dismiss();
            }
        }else{
            if(progress) {
                mProgressDialog.dismiss();
            }
            //アダプタが取得できない場合ダイアログ表示
            Toast.makeText(activity, "読み込みできませんでした。", Toast.LENGTH_SHORT).show();
        }
    }
}
