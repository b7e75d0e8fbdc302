/*
 * Looks up a contact display name for a phone number off the UI thread and passes it to
 * DialActivity.setUserName.
 */
package jp.co.valvirex;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;

/**
 * 非同期処理で名前の検索
 */
public class SearchAsyncTask extends AsyncTask<String, Void, String> {

	DialActivity activity;

	/**
	 * コンストラクタ
	 *
	 * @param act	検索結果を表示するActivity
	 */
	public SearchAsyncTask(DialActivity act) {
		activity = act;
	}

	@Override
	protected String doInBackground(String... strings) {

		String telNo = strings[0];
		String name = "";

		//電話帳からユーザー名を取得する
		String noPrefixTelNo = new TelNoUtil(activity).getTelNoWithoutPrefix(telNo);
		// The first search uses the number with its prefix removed by TelNoUtil.
		name = searchNameCore(noPrefixTelNo);

		// The second search, with the full number, runs only when the first found nothing and the
		// number starts with a prefix.
		if("".equals(name) && new TelNoUtil(activity).startsWithPrefix(telNo)) {

			//接頭辞を除いた番号で見つからない場合は接頭辞付きの番号で探す
			name = searchNameCore(telNo);
		}

		return name;
	}

	/**
	 * 電話帳と照合し名前を取得する
	 *
	 * @param searchTelNo	検索する電話番号
	 * @return 登録名
	 */
	private String searchNameCore(String searchTelNo) {

		String name = "";

		//電話帳からユーザー名を取得
		ContentResolver resolver = activity.getContentResolver();

		//電話帳の番号はハイフンの有無が混在するため、ハイフンを除いて比較する
		Cursor cursor = resolver.query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				null,
				"replace(" + ContactsContract.CommonDataKinds.Phone.NUMBER + ",'-','') = ?",
				new String[] { searchTelNo.replace("-", "") },
				null);

		// Hyphens are stripped on both sides, so "03-1234-5678" matches a stored "0312345678"; the
		// loop keeps the first non-null display name, and if every row has a null name the result
		// is null.
		while (cursor.moveToNext()) {

			//登録名を取得
			String regist_name = cursor.getString(cursor.getColumnIndex(
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
			name = regist_name;

			if (regist_name != null) {

				//登録名がある場合は検索を終了
				break;
			}
		}

		//カーソル解放
		cursor.close();
		return name;
	}

	@Override
	protected void onPostExecute(String name) {

		// An empty string from a miss is still passed to setUserName; only null is skipped.
		if(name != null) {
			activity.setUserName(name);
		}
	}
}
