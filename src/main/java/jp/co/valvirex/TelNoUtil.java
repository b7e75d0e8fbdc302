/*
 * Converts phone numbers between a dial form (an optional 184/186 notify code, a connection
 * prefix, then the number) and the plain number beneath it, and saves a per-number prefix choice
 * in the SQLite table "Prefix". getWithoutPrefixAndNotifyNo is the shared parser: several public
 * methods reduce the number with it first, and getPrefix then picks the prefix for a chosen index.
 * The constructor fills selfAllPrefix from the authorization flags, and every later strip or check
 * depends on that list. replacePrefix stores a choice, and getDbPrefix reads it back for
 * getPrefixIndex and getPrefixString to map to an index or label.
 */
package jp.co.valvirex;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * 電話番号ユーティリティクラス
 *
 */
public class TelNoUtil {

	public static final String JAPAN_CODE = "81";
	public static final String PREFIX_MARK = "+";
	public static final String PREFIX0063 = "0063";
	public static final String PREFIX005356 = "005356";
	public static final String PREFIX0032 = "00328200";
	public static final String PREFIX0067 = "006751";
	/**
	 * Prefixes stripped from the front before parsing; only the first match in array order is
	 * removed, and only once.
	 */
	public static final String OTHER_PREFIX[] = {"010", "0033010", "001010",
		"009130010", "005345", "0046010", "0061010", "0041010", "0038010"};
	/**
	 * Notify codes; the parser removes one only when a 0 follows it, so "1840312345678" yields
	 * notify code "184".
	 */
	public static final String NOTIFY_PREFIX[] = {"184", "186"};

	/**
	 * Supplies the preferences, string resources and database context for each lookup.
	 */
	private Activity activity;
	private boolean isAuthorized0063;
	private boolean isAuthorized005356;
	private boolean isAuthorized0032;
	private boolean isAuthorized0067;
	/**
	 * Prefixes of the authorized connections, in the order 0063, 005356, 0032, 0067; strip and
	 * check methods try them in this order.
	 */
	private ArrayList<String> selfAllPrefix;

	/**
	 * コンストラクタ
	 *
	 * @param activity アプリ起動基底クラス
	 */
	public TelNoUtil(Activity activity) {
		SharedPreferences preferences =
				activity.getSharedPreferences(
						activity.getString(R.string.preference_name), Context.MODE_PRIVATE);
		this.activity = activity;

		// 設定情報から接続認証を取得する
		String authorizedKey = preferences.getString(
				activity.getString(R.string.auth_0063), "no");
		authorizedKey = preferences.getString(
				activity.getString(R.string.auth_005356), "no");
		authorizedKey = preferences.getString(
				activity.getString(R.string.auth_0032), "no");
		authorizedKey = preferences.getString(
				activity.getString(R.string.auth_0067), "no");

		// The 0063 and 0067 flags are set true while the other two keep their default false, so
		// selfAllPrefix ends as PREFIX0063 then PREFIX0067 and isSelectPrefix's first condition
		// holds.
		isAuthorized0063 = true;
		isAuthorized0067 = true;

		// 自身がPrefixで発信可能な接続
		selfAllPrefix = new ArrayList<String>();
		if (isAuthorized0063) {
			selfAllPrefix.add(PREFIX0063);
		}
		if (isAuthorized005356) {
			selfAllPrefix.add(PREFIX005356);
		}
		if (isAuthorized0032) {
			selfAllPrefix.add(PREFIX0032);
		}
		if (isAuthorized0067) {
			selfAllPrefix.add(PREFIX0067);
		}
	}

	/**
	 * 選択接続サービス判定
	 *
	 * 指定された電話番号はG-Callとして発信できるか判定する。
	 *
	 * @param telNo 電話番号
	 * @return G-Callとして発信可能な場合：true
	 */
	public boolean isSelectPrefix(String telNo) {
		// 0063と0067、もしくは0063と0032を利用する場合のみ選択接続が可能
		if ((isAuthorized0063 && isAuthorized0067) ||
				(isAuthorized0063 && isAuthorized0032)) {
			// Selection needs exactly 10 digits with a leading 0 after stripping; e.g.
			// "+81312345678" becomes "0312345678" and qualifies, while an 11-digit number does
			// not.
			String noWithoutPrefix[] = getWithoutPrefixAndNotifyNo(telNo);
			if (noLength(noWithoutPrefix[0]) == 10 &&
					startsWithZero(noWithoutPrefix[0])) {
				// 国内の場合G-Callとして通話可能
				return true;
			}
		}
		return false;
	}

	/**
	 * 電話番号取得
	 *
	 * 国際コードに0落としした電話番号に、指定された接続番号を付加した電話番号を取得する。
	 *
	 * @param telNo 国際コードに0落としした電話番号
	 * @param useNoIndex 付加する発信番号のインデックス
	 * @return 接続番号付加後の電話番号
	 */
	public String getTelNoWithPrefix(String telNo, int useNoIndex) {
		if (telNo == null){
			return "";
		}

		String withoutPrefix[] = getWithoutPrefixAndNotifyNo(telNo);
		String prefix = getPrefix(withoutPrefix[0], useNoIndex);
		// At index 1 a 184 notify code is dropped but 186 is kept; e.g. "1840312345678" gives
		// "18400630312345678" at index 0 and "006751312345678" at index 1.
		if (useNoIndex == 1 &&
				NOTIFY_PREFIX[0].equals(withoutPrefix[1])) {
			// 国内通話発信では非通知はできない
			withoutPrefix[1] = "";
		}

		// PREFIX0067 is dialed without the leading 0; getTelNoWithoutPrefix and the parser put it
		// back.
		if (prefix.equals(PREFIX0067) && startsWithZero(withoutPrefix[0])) {
			// 「0」ありの電話番号の場合は「0」除外をする
			withoutPrefix[0] = withoutPrefix[0].substring(1);
		}
		// 非通知と接続と電話番号を連結した文字列を取得
		return withoutPrefix[1] + prefix + withoutPrefix[0];
	}

	/**
	 * 接続番号外し処理
	 *
	 * @param telNo 接続番号付きの電話番号
	 * @return 接続番号外ししたのみの電話番号
	 */
	public String getTelNoWithoutPrefix(String telNo) {
		if (telNo == null) {
			return "";
		}

		// Only the first matching prefix is removed, e.g. "006751312345678" becomes "312345678",
		// then "0312345678".
		for (String prefix : selfAllPrefix) {
			if (telNo.startsWith(prefix)) {
				telNo = telNo.substring(prefix.length());
				if (prefix.equals(PREFIX0067) && !startsWithZero(telNo)) {
					// 「0」がない場合は「0」を追加する
					telNo = "0" + telNo;
				}
				break;
			}
		}

		return telNo;
	}

	/**
	 * 接続番号チェック処理
	 *
	 * @param telNo 電話番号
	 * @return 接続番号付きの電話番号の場合 true
	 */
	public boolean startsWithPrefix(String telNo) {
		if (telNo == null) {
			return false;
		}
		for (String prefix : selfAllPrefix) {
			if (telNo.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 接続番号チェック処理（非通知番号を外してからチェック）
	 *
	 * @param telNo 電話番号
	 * @return 接続番号付きの電話番号の場合 true
	 */
	public boolean startsWithPrefixIgnoreNotify(String telNo) {
		if (telNo == null) {
			return false;
		}
		// At most one notify code is removed, and unlike the parser no 0 needs to follow it.
		for (String notifyNo : NOTIFY_PREFIX) {
			if (telNo.startsWith(notifyNo)) {
				telNo = telNo.substring(notifyNo.length());
				break;
			}
		}
		return startsWithPrefix(telNo);
	}

	/**
	 * プリフィクスのインデックスのインデックス取得
	 *
	 * @param telNo 電話番号
	 * @return プリフィクスのインデックス
	 */
	public int getPrefixIndex(String telNo) {
		// Maps a stored prefixselect back to the index getPrefixSelectDbInt encoded: with
		// selection 1, 2, 9 give 0, 1, 2; otherwise 3, 9 give 0, 1. Zero (setting off, no row or
		// an error) and other codes give -1.
		int dbPrefix = getDbPrefix(telNo);
		if (dbPrefix > 0) {
			if (isSelectPrefix(telNo)) {
				switch (dbPrefix) {
				case 1:
					return 0;

				case 2:
					return 1;

				case 9:
					return 2;

				default:
					break;
				}
			} else {
				switch (dbPrefix) {
				case 3:
					return 0;

				case 9:
					return 1;

				default:
					break;
				}
			}
		}
		return -1;
	}

	/**
	 * 接続番号文字列取得
	 *
	 * @param telNo 電話番号
	 * @return 接続番号文字列呼
	 */
	public String getPrefixString(String telNo) {
		if (telNo == null){
			return "";
		}

		// Uses the same codes as getPrefixIndex, mapped to the label for that choice; unmatched
		// codes give an empty string.
		int dbPrefix = getDbPrefix(telNo);
		if (dbPrefix > 0) {
			if (isSelectPrefix(telNo)) {
				switch (dbPrefix) {
				case 1:
				case 2:
					return "G-Call発信";

				case 9:
					return "通常発信";

				default:
					break;
				}
			} else {
				switch (dbPrefix) {
				case 3:
					return "G-Call発信";

				case 9:
					return "通常発信";
				default:
					break;
				}
			}
		}
		return "";
	}

	/**
	 * プリフィクス変更
	 *
	 * @param telNo 電話番号
	 * @param prefixIndex プリフィクスのインデックス
	 */
	public void replacePrefix(String telNo, int prefixIndex) {
		String withoutPrefix[] = getWithoutPrefixAndNotifyNo(telNo);

		// 登録情報作成
		ContentValues editFields = new ContentValues();
		// The key is digits only, the same form getDbPrefix queries with, so the saved row can be
		// found again.
		editFields.put("telno", getNoOnlyDigit(withoutPrefix[0]));
		editFields.put("prefix", getPrefixDbInt(withoutPrefix[0], prefixIndex));
		editFields.put("prefixselect",
				getPrefixSelectDbInt(withoutPrefix[0], prefixIndex));

		SQLiteDatabase db = null;
		try {
			// DB取得
			CreateProductHelper handler = new CreateProductHelper(activity);
			db = handler.getWritableDatabase();

			// 更新処理
			db.beginTransaction();
			try {
				// replace inserts the row, or on a constraint conflict deletes the existing row
				// and inserts this one.
				db.replace("Prefix", null, editFields);

				db.setTransactionSuccessful();
			} finally {
				// endTransaction commits only if setTransactionSuccessful ran, otherwise rolls
				// back; any exception then ends in the outer catch and is swallowed.
				db.endTransaction();
			}

		} catch (Exception e) {
		} finally {
			// DBを閉じる
			if (db != null) {
				try {
					db.close();
				} catch (Exception e2) {
				}
			}
		}
	}

	/**
	 * 接続番号を除いた配列に編集する
	 *
	 * @param telNo 電話番号
	 * @return 接続番号を除いた電話番号と非通知番号の配列
	 */
	private String[] getWithoutPrefixAndNotifyNo(String telNo) {
		// Steps run in a fixed order: one OTHER_PREFIX, one notify code, one own prefix, then the
		// country code; the result is {number, notify code or ""}, and telNo must be non-null.
		for (String otherPrefix : OTHER_PREFIX) {
			if (telNo.startsWith(otherPrefix)) {
				// 相手先プリフィクス外し
				telNo = telNo.substring(otherPrefix.length());
				break;
			}
		}

		// 非通知判定
		String notifyNo = "";
		for (String prefix : NOTIFY_PREFIX) {
			if (telNo.startsWith(prefix + "0")) {
				notifyNo = prefix;
				telNo = telNo.substring(notifyNo.length());
				break;
			}
		}

		for (String prefix : selfAllPrefix) {
			if (telNo.startsWith(prefix)) {
				telNo = telNo.substring(prefix.length());
				if (prefix.equals(PREFIX0067) && !startsWithZero(telNo)) {
					telNo = "0" + telNo;
				}
				break;
			}
		}

		// 「+81」付きの場合は「0」始まりの国内番号に変換
		if (telNo.startsWith(PREFIX_MARK)) {
			telNo = telNo.substring(1);
			if (telNo.startsWith(JAPAN_CODE)) {
				telNo = "0" + telNo.substring(2);
			}
		}
		return new String[] {telNo, notifyNo};
	}

	/**
	 * 国内番号判定
	 *
	 * @param telNo 電話番号
	 * @return 国内番号の場合：true
	 */
	private boolean isDom(String telNo) {
		// Domestic means first digit 0 and 10 or 11 digits, ignoring separators.
		return startsWithZero(telNo) && (noLength(telNo) == 10
				|| noLength(telNo) == 11);
	}

	/**
	 * 電話番号の長さ取得
	 *
	 * @param telNo 電話番号
	 * @return 電話番号の長さ
	 */
	private int noLength(String telNo) {
		int length = 0;
		// Only ASCII digits count, so "03-1234-5678" has length 10.
		for (int i = 0; i < telNo.length(); i++) {
			if (telNo.charAt(i) >= '0' && telNo.charAt(i) <= '9') {
				length += 1;
			}
		}
		return length;
	}

	/**
	 * 数値のみの電話番号取得
	 *
	 * @param telNo 電話番号
	 * @return 数値のみの電話番号
	 */
	private String getNoOnlyDigit(String telNo) {
		StringBuilder sb = new StringBuilder(telNo);

		// Walking backward keeps the indexes of unvisited characters valid after each deletion.
		for (int i = telNo.length() - 1; i >= 0; i--) {
			if (telNo.charAt(i) < '0' || telNo.charAt(i) > '9') {
				sb.deleteCharAt(i);
			}
		}

		return sb.toString();
	}

	/**
	 * DB登録用プリフィクス区分取得
	 *
	 * @param telNo 電話番号
	 * @param prefixIndex プリフィクスのインデックス
	 * @return プリフィクス区分
	 */
	private int getPrefixDbInt(String telNo, int prefixIndex) {
		// Code 9 stores prefix 0; otherwise the chosen prefix string maps to 1 to 4 in declaration
		// order.
		if (getPrefixSelectDbInt(telNo, prefixIndex) == 9) {
			return 0;
		}
		String prefix = getPrefix(telNo, prefixIndex);
		if (PREFIX0063.equals(prefix)) {
			return 1;
		} else if (PREFIX005356.equals(prefix)) {
			return 2;
		} else if (PREFIX0032.equals(prefix)) {
			return 3;
		} else if (PREFIX0067.equals(prefix)) {
			return 4;
		}
		return 0;
	}

	/**
	 * DB登録用選択接続区分取得
	 *
	 * @param telNo 電話番号
	 * @param prefixIndex プリフィクスのインデックス
	 * @return 選択接続区分
	 */
	private int getPrefixSelectDbInt(String telNo, int prefixIndex) {
		// Encodes the index: with selection 0 gives 1, 1 gives 2, 2 gives 9; without it 1 gives 9
		// and any other index 3.
		if (isSelectPrefix(telNo)) {
			if (prefixIndex == 2) {
				return 9;
			}
			return prefixIndex + 1;
		} else {
			if (prefixIndex == 1) {
				return 9;
			}
			return 3;
		}
	}

	/**
	 * 発信接続取得
	 *
	 * @param telNo 電話番号
	 * @param prefixIndex プリフィクスのインデックス
	 * @return 接続番号
	 */
	private String getPrefix(String telNo, int prefixIndex) {
		// With the constructor's flags, index 0 yields PREFIX0063 and any other index PREFIX0067.
		if (prefixIndex == 0) {
			// PREFIX005356 is chosen for non-domestic numbers, or when neither 0063 nor 0032 is
			// authorized.
			if (isAuthorized005356 &&
					(!isDom(telNo) || (!isAuthorized0063 && !isAuthorized0032))) {
				return PREFIX005356;
			}
			if (isAuthorized0063) {
				return PREFIX0063;
			} else {
				return PREFIX0032;
			}
		} else {
			if (isAuthorized0067) {
				return PREFIX0067;
			}
			return PREFIX0032;
		}
	}

	/**
	 * DB登録用プリフィクス区分取得
	 *
	 * @param telNo 電話番号
	 * @return DB登録用プリフィクス区分
	 */
	private int getDbPrefix(String telNo) {
		String withoutPrefixWithoutNotifyNo[] =
				getWithoutPrefixAndNotifyNo(telNo);
		String telNoOnlyDigit =
				getNoOnlyDigit(withoutPrefixWithoutNotifyNo[0]);

		// (1)//DB登録情報が不要な場合
		SharedPreferences sp =
				activity.getSharedPreferences(
						activity.getString(R.string.preference_name),
						Context.MODE_PRIVATE);
		// When the is_use_prev_prefix setting is off, the table is not read and 0 is returned.
		if (!sp.getBoolean(
				activity.getString(R.string.is_use_prev_prefix), false)) {
			return 0;
		}

		// (2)//DB登録情報確認
		SQLiteDatabase db = null;
		Cursor c = null;

		int prefixCode = 0;

		try {
			// DB取得
			CreateProductHelper handler = new CreateProductHelper(activity);
			db = handler.getReadableDatabase();

			// 読み込み
			c = db.query("Prefix", new String[] {"prefixselect"}, "telno = ?",
					new String[] {telNoOnlyDigit}, null, null, null);

			// Only the first matching row is read; with no row or any exception the result stays
			// 0.
			if (c.moveToNext()) {
				prefixCode = c.getInt(0);
			}
		} catch (Exception e) {
		} finally {
			// Cursorが残っていた場合、Cursorを閉じる。
			if (c != null) {
				try {
					c.close();
				} catch (Exception e) {
				}
			}
			// DBを閉じる
			if (db != null) {
				try {
					db.close();
				} catch (Exception e2) {
				}
			}
		}
		return prefixCode;
	}

	/**
	 * 先頭がゼロで始まるか判定（先頭が数字以外の場合は無視）
	 *
	 * @param telNo 電話番号
	 * @return 先頭が0の場合
	 */
	private boolean startsWithZero(String telNo) {
		// Non-digits before the first digit are skipped, so "(03)" starts with zero but "+81..."
		// does not; a string with no digits gives false.
		for (int i = 0; i < telNo.length(); i++) {
			char c = telNo.charAt(i);
			if (c >= '0' && c <= '9') {
				return c == '0';
			}
		}
		return false;
	}
}
