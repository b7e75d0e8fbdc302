/*
 * Screen for deleting history rows. onCreate loads the list with HistoryListAsyncTask. The header
 * checkbox sets every row's checkbox. The delete button collects the positions marked in the
 * adapter's checkList and, after confirmation, deletes each row by number and date, then reloads.
 * The back button only finishes this screen, and HistoryActivity reloads its own list in onResume.
 */
package jp.co.valvirex;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HistoryListActivity extends Activity {

    private HistoryListAsyncTask historyListAsyncTask = null;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_list);

        CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox1); // チェックボックス(全選択)
        listView = (ListView)findViewById(R.id.listView);

        /* イベントリスナー */
        checkBox.setOnCheckedChangeListener(new CheckBox1ClickListener());
        Button returnBtn = (Button)findViewById(R.id.returnBtn);				// 戻る
        returnBtn.setOnClickListener(new ReturnBtnClickListener());
        Button delBtn = (Button)findViewById(R.id.historyDelBtn);				// 削除
        delBtn.setOnClickListener(new HistoryDelBtnClickListener());

        /* 履歴表示 */
        showHistory(2);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // チェック(全選択)チェックイベント
    class CheckBox1ClickListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton checkBox1, boolean isChecked) {
            // Rows outside the visible range get a view newly built by the adapter through
            // getViewByPosition, not the one on screen.
            for(int i = 0; i < listView.getCount(); i++) {
                View view = getViewByPosition(i,listView);
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
                checkBox.setChecked(isChecked);
            }
        }
    }

    // 戻るボタンクリックイベント
    class ReturnBtnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            HistoryListActivity.this.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
            HistoryListActivity.this.finish();        //この画面を終了し、元の画面に戻る
        }
    }

    // 履歴削除ボタンクリックイベント
    class HistoryDelBtnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            List<Integer> list = new ArrayList<>();
            // Collects list positions, not database ids. checkList is indexed the same way as the
            // list.
            for(int i = 0; i < listView.getCount(); i++) {
                if (((HistoryListAdapter)listView.getAdapter()).checkList.get(i)){
                    list.add(i);
                }
            }

            // With nothing checked, only an informational dialog opens and nothing is deleted.
            if(list.size() > 0) {
                deleteCheck(list);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(HistoryListActivity.this);

                builder.setTitle("削除");
                builder.setMessage("履歴が選択されていません。");
                // 中立（neutral）ボタン押下時のリスナ処理
                builder.setNeutralButton("閉じる", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                builder.setCancelable(true);
                AlertDialog dialog = builder.create();
                dialog.show();
            }

        }
    }

    /**
     * Returns the on-screen child for a visible position. For any other position the adapter
     * builds a new view with no recycled view. Example: with first visible position 10 and 5
     * children, the range is 10 to 14, so position 12 is child 2.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }

    private void showHistory(int type) {
        historyListAsyncTask = new HistoryListAsyncTask(getBaseContext(), this, true);
        // Type 1 also passes 3, matching HistoryActivity.showHistory.
        if (type == 1) {
            historyListAsyncTask.execute(type, 3);
        } else {
            historyListAsyncTask.execute(type);
        }
    }

    /**
     * 選択した履歴の削除確認
     */
    private void deleteCheck(final List<Integer>list) {
        // AlertDialog.Builderクラスを使ってAlertDialogの準備をする
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HistoryListActivity.this);

        alertDialogBuilder.setTitle("削除");
        alertDialogBuilder.setMessage(list.size() + "件の履歴を削除します。");
        // 肯定ボタン押下時のリスナ処理
        alertDialogBuilder.setPositiveButton("削除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The header checkbox is unchecked before deleting, which also unchecks every row
                // through CheckBox1ClickListener.
                listView.clearChoices();
                CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox1); // チェックボックス(全選択)
                checkBox.setChecked(false);
                deleteItem(list);
            }
        });
        // 中立（neutral）ボタン押下時のリスナ処理
        alertDialogBuilder.setNeutralButton("キャンセル", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        alertDialogBuilder.setCancelable(true);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * 履歴の削除
     *
     */
    private void deleteItem(final List<Integer>list) {
        // All deletes run before showHistory's task replaces the adapter, so each position still
        // refers to the row that was checked.
        for(int i = 0; i < list.size(); i++){
            deleteHistory(list.get(i));
        }
        showHistory(2);
    }

    private void deleteHistory(int id) {

        // Each deletion opens its own database and transaction. Errors are logged and the
        // transaction is ended without success.
        SQLiteDatabase db = new CreateProductHelper(this).getWritableDatabase();
        String tablename = "History";

        try {
            db.beginTransaction();
            // Maps the position to its row, then deletes every History row with the same telno and
            // date, so duplicates of that pair are removed together.
            Map<String, String> row = (Map<String, String>) listView.getItemAtPosition(id);
            String date = row.get("date");
            String telno = row.get("telno");
            String whereClause = "telno = ? AND date = ?";
            String[] whereArgs = new String[] {telno, date};
            db.delete(tablename, whereClause, whereArgs);
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            Log.e("DB ERROR", e.toString());
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
        db.close();
    }
}
