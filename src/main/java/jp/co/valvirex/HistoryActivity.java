/*
 * Shows the call history list and starts calls from it. Each onResume runs a fresh
 * HistoryAsyncTask for the view type saved in preferences. A row tap and the options dialog both
 * read their row from that task's data list by list position. Calls go out through
 * startActivityForResult, and the list reloads when they return. On Android P and later,
 * setHistoryInfo first writes the dialed number and start time held in the h_ fields to the
 * History table. The delete button opens HistoryListActivity.
 */
package jp.co.valvirex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class HistoryActivity extends Activity implements ShowInfoDialog.ShowTelDialog {

	// startActivityForResultのリクエストコード
	private static final int REQUEST_CALLBACKTEL = 123;
	/**
	 * Used for calls started on Android P and later. Its result makes onActivityResult call
	 * setHistoryInfo with the h_ fields before reloading.
	 */
	private static final int REQUEST_CALLCHANGED = 456;

	/**
	 * Replaced by every showHistory call. Its data list is the same list the adapter shows, so a
	 * ListView position indexes it directly.
	 */
	private HistoryAsyncTask historyAsyncTask = null;
	/**
	 * Row position of the last tap, kept so that showDialog and its item handler both read the
	 * same row after the dialog opens.
	 */
	private int listpos = 0;

	// 発信後の履歴登録用
	private String h_telno = null;
	/**
	 * Set just before a REQUEST_CALLCHANGED call is started and read back in onActivityResult,
	 * so each such call site must assign all three first.
	 */
	private String h_noPretelno = null;
	private Date h_date = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);	// タイトル非表示
		setContentView(R.layout.activity_history);

		Button buttonOutGoing = (Button)findViewById(R.id.button_outgoing);				// 発信
		Button buttonDelete = (Button)findViewById(R.id.deletebtn);				// 削除
		buttonOutGoing.setOnClickListener(new OutgoingClickListener());
		buttonDelete.setOnClickListener(new DeleteClickListener());

		ListView listView = (ListView) findViewById(R.id.historylist);
		listView.setOnItemClickListener(new onClickEvent());
		TextView emptyView =(TextView) findViewById(R.id.emptyTextView);
		listView.setEmptyView(emptyView);
	}

	@Override
	public void onResume() {
		super.onResume();
		showHistory(getPrevType());
	}

	// リスト クリックイベント
	class onClickEvent implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			listpos = position;
			// Rows appear only after onPostExecute sets the adapter, and by then data holds every
			// row shown.
			String telno = historyAsyncTask.data.get(position).get("telno");
			// タップされた行で振り分け処理
		    TelNoUtil tnUtil = new TelNoUtil(HistoryActivity.this);
			SharedPreferences sharedPref = getSharedPreferences(
					getString(R.string.preference_name),
					Context.MODE_PRIVATE
			);
			// Calls directly only when the number already starts with a prefix and the prefix
			// reuse preference is on. Otherwise the options dialog decides.
			if (tnUtil.startsWithPrefixIgnoreNotify(telno) && sharedPref.getBoolean(getString(R.string.is_use_prev_prefix), false)) {
				// すでにプレフィックスが付与されているし、設定でもプレフィックス使用に設定されている場合
				// ダイレクトに発信へ
				// CALL_PHONE permissionの確認
				if (ContextCompat.checkSelfPermission(HistoryActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
					// 本来はOSのバージョンを判定して処理しなくてはいけない（M未満なら最初にインストールされた段階で取得している）
				} else {
					Uri uri = Uri.parse("tel:" + telno);
					Intent intent = new Intent(Intent.ACTION_CALL, uri);
					// Below P the call returns through REQUEST_CALLBACKTEL and only reloads;
					// from P on the dialed number and start time are kept so this activity writes
					// the history row itself.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
						startActivityForResult(intent, REQUEST_CALLBACKTEL);
					} else {
						h_telno = telno;
						h_noPretelno = tnUtil.getTelNoWithoutPrefix(telno);
						h_date = new Date();
						startActivityForResult(intent, REQUEST_CALLCHANGED);
					}
				}
			} else if (tnUtil.isSelectPrefix(telno)) {
				// 選択が必要な番号の場合、ダイヤログを表示
				SharedPreferences preferences = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
				// When this preference is true, ShowInfoDialog opens with the DISPLAY_0067
				// contents from getContents instead of the options dialog.
				boolean is_show_info_0067 = preferences.getBoolean(getString(R.string.is_show_info_0067), false);
				if (is_show_info_0067) {
					new ShowInfoDialog(HistoryActivity.this).show(true);
				} else {
					showDialog();
				}
			} else {
				showDialog();
			}
		}
	}

	/*
	 * G-Callダイアログ
	 */
	@Override
	public void showDialog() {
		// 選択肢ダイヤログ表示
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    TelNoUtil tnUtil = new TelNoUtil(this);
		List<CharSequence> list = new ArrayList<>();
		// Numbers that need a prefix choice get two call entries, at indices 0 and 1, and other
		// numbers get one, so every later index shifts by one. Example: a prefix-choice number
		// with the prefix preference on gives 0 and 1 calls, 2 direct, 3 contacts, 4 carrier, 5
		// prefix setup, 6 cancel.
		if (tnUtil.isSelectPrefix(historyAsyncTask.data.get(listpos).get("telno"))) {
			list.add(Html.fromHtml(getString(R.string.button_callnotdisplay)));
			Calendar dateNow = Calendar.getInstance(); // 現在日
			Calendar dateComparison = Calendar.getInstance(); // 特定日
			dateComparison.set(2019, 9, 1, 0, 0, 0);
			// The label for index 1 depends on whether the current time is after the fixed
			// calendar point set just above.
			if (dateNow.compareTo(dateComparison) > 0) {
				list.add(Html.fromHtml("G-Call( <small>番号表示</small>)発信"));
			} else {
				// 10.1以前ならまだ10.26
				list.add(Html.fromHtml("G-Call( <small>番号表示</small>)発信<br><small>10.26円(税込)</small>"));
			}
		} else {
			list.add(getString(R.string.button_callgcall));
		}
		list.add(getString(R.string.button_calldirect));
		list.add(getString(R.string.button_regaddress));
		list.add(getString(R.string.button_regcarrier));
		SharedPreferences pref = getSharedPreferences(
				getString(R.string.preference_name),
				Context.MODE_PRIVATE
		);
		boolean is_use_prev_prefix = pref.getBoolean(getString(R.string.is_use_prev_prefix), false);
		// The prefix setup entry is added only when the prefix reuse preference is on. When it is
		// off, cancel takes its index.
		if (is_use_prev_prefix) {
			list.add(getString(R.string.button_regprefix));
		}
		list.add(getString(R.string.button_cancel));
		CharSequence[] items = list.toArray(new CharSequence[list.size()]);
		builder.setTitle(getString(R.string.title));
		builder.setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				HashMap<String, String> row = historyAsyncTask.data.get(listpos);
				String telno = row.get("telno");
				String name = row.get("name");
			    TelNoUtil tnUtil = new TelNoUtil(HistoryActivity.this);
				// Base for the index math below. With an offset of 1 for prefix-choice numbers and
				// 0 otherwise, direct call is offset+1, contacts offset+2, carrier offset+3 and
				// prefix setup offset+4. For a plain number these are 1, 2, 3 and 4.
				int listSize = 4;
				// CALL_PHONE権限が無い場合、発信の項目は何もしない
				boolean callable = ContextCompat.checkSelfPermission(HistoryActivity.this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
				// Index 0 always dials with a prefix, and index 1 does so only for prefix-choice
				// numbers. In both cases the prefix follows from which.
				if (callable && (which == 0 || (which == 1 && tnUtil.isSelectPrefix(telno)))) {
					// Dialプレフィックスを引いて発信画面へ飛ぶ
					// プレフィックスを置き換える
					tnUtil.replacePrefix(telno, which);
					Uri uri = Uri.parse("tel:" + tnUtil.getTelNoWithPrefix(telno, which));
					Intent intent = new Intent(Intent.ACTION_CALL, uri);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
						startActivityForResult(intent, REQUEST_CALLBACKTEL);
					} else {
						// Keeps the number exactly as dialed, plus the bare number that
						// HistoryAsyncTask joins against the Carrier table to find the kind.
						h_telno = tnUtil.getTelNoWithPrefix(telno, which);
						h_noPretelno = tnUtil.getTelNoWithoutPrefix(telno);
						h_date = new Date();
						startActivityForResult(intent, REQUEST_CALLCHANGED);
					}
				} else if (callable && which == ((tnUtil.isSelectPrefix(telno) ? 1 : 0) + listSize - 3)) {
					// プレフィックス抜き番号で発信画面へ飛ぶ
					tnUtil.replacePrefix(telno, which);
					telno = tnUtil.getTelNoWithoutPrefix(telno);
					Uri uri = Uri.parse("tel:" + telno);
					Intent intent = new Intent(Intent.ACTION_CALL, uri);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
						startActivityForResult(intent, REQUEST_CALLBACKTEL);
					} else {
						h_telno = telno;
						h_noPretelno = telno;
						h_date = new Date();
						startActivityForResult(intent, REQUEST_CALLCHANGED);
					}
				} else if (which == ((tnUtil.isSelectPrefix(telno) ? 1 : 0) + listSize - 2)) {
					// アドレス帳登録
					telno = tnUtil.getTelNoWithoutPrefix(telno);
					Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
					intent.putExtra(ContactsContract.Intents.Insert.PHONE, telno);
					intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
					startActivity(intent);
				} else if (which == ((tnUtil.isSelectPrefix(telno) ? 1 : 0) + listSize - 1)) {
					// キャリア登録
					Intent intent = new Intent(HistoryActivity.this, CarrierSetupActivity.class);
					intent.putExtra("TELNO", telno);
					intent.putExtra("NAME", name);
					intent.putExtra("SETUP", CarrierSetupActivity.CARRIER_SETUP);
					// Started for a result so that the list, including each row's kind from the
					// Carrier table, reloads on return.
					startActivityForResult(intent, REQUEST_CALLBACKTEL);
					overridePendingTransition(R.anim.fadein, R.anim.fadeout);
				} else if (which == listSize + (tnUtil.isSelectPrefix(telno) ? 1 : 0)) {
					// プレフィックスを設定である場合、設定画面へ移動
					SharedPreferences pref = getSharedPreferences(
							getString(R.string.preference_name),
							Context.MODE_PRIVATE
					);
					// Read again because when the preference is off this index is cancel, which
					// must do nothing.
					boolean is_use_prev_prefix = pref.getBoolean(getString(R.string.is_use_prev_prefix), false);
					if (is_use_prev_prefix) {
						// 設定画面へ
						Intent intent = new Intent(HistoryActivity.this, CarrierSetupActivity.class);
						intent.putExtra("TELNO", telno);
						intent.putExtra("NAME", name);
						intent.putExtra("SETUP", CarrierSetupActivity.PREFIX_SETUP);
						startActivity(intent);
						overridePendingTransition(R.anim.fadein, R.anim.fadeout);
					}
				} else {
					// キャンセル
				}
			}
		});

		// ダイアログ表示
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public ShowInfoDialog.Contents getContents() {
		return ShowInfoDialog.Contents.DISPLAY_0067;
	}

	class OutgoingClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showHistory(2);
			setType(2);
		}
	}


	class IncomingClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showHistory(1);
			setType(1);
		}
	}


	class DeleteClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(HistoryActivity.this, HistoryListActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent );
		// Both request codes end in a reload. Only REQUEST_CALLCHANGED writes a row first, from
		// the h_ fields set when the call started.
		if (requestCode == REQUEST_CALLBACKTEL) {
			// DB更新して再表示
			new HistoryAsyncTask(getBaseContext(), this, true).execute(2);
			showHistory(getPrevType());
		} else if (requestCode == REQUEST_CALLCHANGED) {
			// 履歴DB更新
			setHistoryInfo(h_telno, h_noPretelno, h_date);
			// DB更新して再表示
			new HistoryAsyncTask(getBaseContext(), this, true).execute(2);
			showHistory(getPrevType());
		}
	}

	private int getPrevType() {
		// Defaults to 2 when no type has been saved, the same type the outgoing button selects.
		return getPreferences().getInt(getString(R.string.history_type), 2);
	}

	private void setType(int type) {
		final SharedPreferences.Editor preferenceEditor = getPreferences().edit();
		preferenceEditor.putInt(getString(R.string.history_type), type);
		preferenceEditor.commit();
	}

	private SharedPreferences getPreferences() {
		return getSharedPreferences(
				getString(R.string.preference_name),
				Context.MODE_PRIVATE
		);
	}

	/**
	 * Type 1 passes a second argument, 3, to the task. Other types pass only the type.
	 */
	private void showHistory(int type) {
		setButton(type);
		historyAsyncTask = new HistoryAsyncTask(getBaseContext(), this, true);
		if (type == 1) {
			historyAsyncTask.execute(type, 3);
		} else {
			historyAsyncTask.execute(type);
		}
	}

	private void setButton(int type) {}

	@Override
	public Activity getActivity() {
		return this;
	}

	private void setHistoryInfo(String telno, String noPretelno, Date date) {
		// Writes one History row in its own transaction. On any exception it logs the error and
		// ends an open transaction without success. The database is closed either way.
		SQLiteDatabase db = new CreateProductHelper(this).getWritableDatabase();
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			// A number equal to the placeholder character that HistoryAsyncTask uses for missing
			// names and kinds is stored as empty.
			if (telno.equals("\uff0d")) {
				telno = "";
			}
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
			// The call start time goes into both createDT and date, and the write time into
			// updateDT. The list is ordered by createDT, newest first.
			String strCreateDT = TextUtils.isEmpty(format.format(date)) ? null : format.format(date);
			String strUpdateDT = format.format(new Date());
			// Elapsed seconds since the call started, shown as minutes and seconds: 125 seconds
			// gives "02:05". On Android P and later it is replaced by an empty string.
			long ms = (new Date().getTime() - date.getTime()) / 1000;
			String minute = String.format("%02d:%02d", ms / 60, ms % 60);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				minute = "";
			}
			values.put("createDT", strCreateDT);
			values.put("updateDT", strUpdateDT);
			values.put("name", "");
			values.put("telno", telno);
			values.put("noPretelno", noPretelno);
			values.put("date", strCreateDT);
			values.put("time", minute);
			// REPLACE inserts the row, first deleting any row that clashes on the (id, telno)
			// primary key declared in HistoryAsyncTask.
			db.replace("History", null, values);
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
