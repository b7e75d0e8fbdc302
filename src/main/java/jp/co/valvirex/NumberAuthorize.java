/*
 * Runs phone-number authorization for an Activity and records it in the app's private
 * SharedPreferences file named by R.string.preference_name. autoAuthorize, expireAuthorize and
 * authorize each pick a number (device line number, saved number or user input) and hand it to
 * NumberAuthorizeAsyncTask. The response comes back through setResult, which stores the auth flag,
 * a timestamp, the entered number and one yes/no flag per result position, then calls the
 * executePost hook. isAuthorized() and isExpired() read those stored values back so callers can
 * decide whether to authorize again.
 */
package jp.co.valvirex;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;

import java.util.Calendar;
import java.util.Date;

/**
 * 番号認証をするクラス
 */
public class NumberAuthorize {
	/**
	 * docomoのSIM国コード+ネットワークコード
	 */
	public static final String DOCOMO_MCCMNC = "44010";

	/**
	 * KDDIのMCCMNCコード
	 */
	public static final String[] KDDI_MCCMNC = { "44050", "44051", "44054" };

	/**
	 * 認証が成功したことを意味する文字
	 */
	public static final char AUTHORIZE_OK = '1';

	/**
	 * 端末の番号取得に必要なパーミッション
	 */
	String[] PERMISSIONS = {
			android.Manifest.permission.READ_SMS,
			android.Manifest.permission.READ_PHONE_NUMBERS,
			android.Manifest.permission.READ_PHONE_STATE
	};

	/**
	 * 認証待ち表示用ダイアログ
	 */
	private ProgressDialog dialog;

	/**
	 * 認証を行うActivity
	 */
	private Activity activity;

	/**
	 * ユーザが入力した番号
	 */
	private String inputedNumber;

	/**
	 * コンストラクタ
	 *
	 * @param act	番号認証をするActivity
	 */
	public NumberAuthorize(Activity act) {

		// The Activity supplies both the SharedPreferences file and every string-resource key used
		// as a preference name.
		activity = act;
	}

	/**
	 * 認証済みかどうか判断
	 *
	 * @return		true:認証済み false:未認証
	 */
	public boolean isAuthorized() {

		// Any stored value other than the auth_flag_yes string counts as not authorized, including
		// a missing key, which falls back to "no".
		SharedPreferences pref = activity.getSharedPreferences(activity.getString(R.string.preference_name), Context.MODE_PRIVATE);
		String auth = pref.getString(activity.getString(R.string.auth_flag), "no");

		//SharedPreferencesに保存したステータスと比較する
		if (auth.equals(activity.getString(R.string.auth_flag_yes))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 0032の認証結果が保存済みか判断
	 *
	 * @return		true:保存済み false:未保存
	 */
	public boolean containsAuthorized0032() {

		// Only checks that the key exists, so a stored auth_flag_no value still returns true;
		// setResult writes this key on every successful response.
		SharedPreferences pref = activity.getSharedPreferences(activity.getString(R.string.preference_name), Context.MODE_PRIVATE);							//データを保存してある場所
		return pref.contains(activity.getString(R.string.auth_0032));
	}

	/**
	 * 0067の認証結果が保存済みか判断
	 *
	 * @return		true:保存済み false:未保存
	 */
	public boolean containsAuthorized0067() {

		// This key is written only when a successful response has a fourth character, so a
		// three-character response leaves it absent.
		SharedPreferences pref = activity.getSharedPreferences(activity.getString(R.string.preference_name), Context.MODE_PRIVATE);							//データを保存してある場所
		return pref.contains(activity.getString(R.string.auth_0067));
	}

	/**
	 * 認証期限判断
	 *
	 * @return	true:期限切れ false:期限内
	 */
	public boolean isExpired() {

		SharedPreferences pref = activity.getSharedPreferences(activity.getString(R.string.preference_name), Context.MODE_PRIVATE);
		// auth_date holds epoch milliseconds as a decimal string written by setResult; when it is
		// missing, ret stays true, so a device never authorized is treated as expired.
		String strValue = pref.getString(activity.getString(R.string.auth_date), "");
		boolean ret = true;

		//認証済み日を調べる
		if(!"".equals(strValue)) {
			Date oldDate = new Date(Long.parseLong(strValue));
			Date nowDate = new Date();

			//日付が変わった場合、または認証日が現在より未来の場合は期限切れ
			ret = isExpiredBySync(oldDate);
			// A clock set back before the stored time gives a negative difference, which also
			// counts as expired.
			ret = ret || nowDate.getTime() - oldDate.getTime() < 0;
		}
		return ret;
	}

	/**
	 * アプリを起動する都度認証する
	 */
	public void autoAuthorize() {

		//自動認証の場合はダイアログを出さない

		//自分の携帯番号を取得する
		String number = getSystemNumber();

		if (number == null) {

			//番号の取得ができない場合は「000」で認証する
			executePost("000");
		} else {

			//番号の取得ができた場合は番号を使って認証する
			authorizeWithNumber(number);
		}
	}

	/**
	 * 認証期限が切れた場合に認証をかける
	 */
	public void expireAuthorize() {

		// The saved number is the one stored by setResult after a successful user-entered
		// authorization, and it takes priority over the device line number.
		String number = getSavedNumber();

		if("".equals(number)) {

			//認証番号が無い場合は本体番号を使って認証する
			number = getSystemNumber();

			if (number == null) {

				//番号の取得ができない場合は「000」で認証する
				executePost("000");
			} else {

				//番号の取得ができた場合は番号を使って認証する
				authorizeWithNumber(number);
			}

		}else {

			//認証番号が有る場合は認証番号を使って認証する
			authorizeWithNumber(number);
		}
	}

	/**
	 * ユーザが番号を入力して認証するケース
	 *
	 * @param number	ユーザが入力した番号
	 */
	public void authorize(String number) {

		// Remembered so that setResult can save it on success or mark the device unauthorized on
		// failure; the automatic paths leave it null unless an earlier authorize call set it.
		inputedNumber = number;

		authorizeWithNumber(inputedNumber);
	}

	/**
	 * 認証中のダイアログを表示する
	 */
	public void showProgressDialog() {

		// Creates the dialog field that setResult later dismisses.
		dialog = new ProgressDialog(activity);
		dialog.setMessage("認証中...");
		dialog.show();
	}

	/**
	 * 認証が終わった時に呼び出される
	 *
	 * @param result	サーバからのレスポンス
	 */
	public void setResult(String result) {

		// Requires showProgressDialog to have run first, because dialog is assigned only there.
		dialog.dismiss();

		if (result != null) {

			//レスポンスの改行(CR+LF)を取り除く
			String tmpResponse = result.replace("\r\n", "");
			// Removing CR+LF first keeps the positional characters aligned; for example, "101\r\n"
			// becomes "101".
			result = tmpResponse;

			//認証結果の判定
			if (isAuthorized(result)) {

				SharedPreferences pref = activity.getSharedPreferences(activity.getString(R.string.preference_name), Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.putString(activity.getString(R.string.auth_flag), activity.getString(R.string.auth_flag_yes));
				Date date = new Date();

				//認証日と認証番号の保存
				String dateString = Long.toString(Long.valueOf(date.getTime()));
				// Stored as epoch milliseconds in a string so that isExpired can parse it back
				// with Long.parseLong.
				editor.putString(activity.getString(R.string.auth_date), dateString);
				// Only authorize() sets this, so a user-entered number is kept for
				// expireAuthorize, while automatic runs keep the previously saved number.
				if (inputedNumber != null) {
					editor.putString(activity.getString(R.string.auth_num), inputedNumber);
				}

				//各キャリアの認証結果を保存
				editor.putString(activity.getString(R.string.auth_0063), getAuthFlag(result.charAt(0)));
				// Positions 1 and 2 go to auth_005356 and auth_0032, just as position 0 goes to
				// auth_0063; a response of "101" stores yes, no, yes across the three keys.
				editor.putString(activity.getString(R.string.auth_005356), getAuthFlag(result.charAt(1)));
				editor.putString(activity.getString(R.string.auth_0032), getAuthFlag(result.charAt(2)));

				//4桁目がある場合は0067の認証結果を保存
				if (result.length() > 3) {
					// For a response of "1011", this stores yes under auth_0067.
					editor.putString(activity.getString(R.string.auth_0067), getAuthFlag(result.charAt(3)));
				}

				// commit writes synchronously, so the flags can be read before executePost runs.
				editor.commit();
			} else {

				//入力した番号で認証に失敗した場合は未認証とする
				if (inputedNumber != null) {
					// A failure on an automatic path leaves the existing auth flag as it was; only
					// a user-entered number downgrades it to auth_flag_no.
					SharedPreferences pref = activity.getSharedPreferences(activity.getString(R.string.preference_name), Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = pref.edit();
					editor.putString(activity.getString(R.string.auth_flag), activity.getString(R.string.auth_flag_no));

					editor.commit();

				}
			}
		}

		// Runs even when the response is null, so an override of executePost receives null in that
		// case.
		executePost(result);
	}

	/**
	 * サーバからのレスポンスから認証するかどうかを判定する
	 */
	protected boolean isAuthorized(String response) {

		// Success means that any of the first three characters equals AUTHORIZE_OK, or any of the
		// first four when the response has at least four characters; "0010" is true because of
		// position 2, "000" is false, and characters past the fourth are ignored.
		boolean authorized = false;

		if(response == null) {

			return authorized;
		}
		else if (response.length() < 4) {

			if (AUTHORIZE_OK == response.charAt(0) || AUTHORIZE_OK == response.charAt(1) || AUTHORIZE_OK == response.charAt(2)) {

			//三文字の場合は1か所でも認証結果がOKなら認証成功とみなす
				authorized = true;
			} else {
				authorized = false;
			}
		} else {

			if (AUTHORIZE_OK == response.charAt(0) || AUTHORIZE_OK == response.charAt(1) || AUTHORIZE_OK == response.charAt(2) || AUTHORIZE_OK == response.charAt(3)) {

			//４文字以上の場合は1か所でも認証結果がOKなら認証成功とみなす
				authorized = true;
			} else {
				authorized = false;
			}
		}
		return authorized;
	}

	/**
	 * Has no body here; it is the last step of setResult and the "000" branch of autoAuthorize and
	 * expireAuthorize, and it receives the cleaned response.
	 */
	protected void executePost(String response) {

	}

	/**
	 * 保存された認証番号を取得する
	 *
	 * @return 認証された番号
	 */
	private String getSavedNumber() {

		SharedPreferences pref = activity.getSharedPreferences(activity.getString(R.string.preference_name), Context.MODE_PRIVATE);
		// The empty-string default is what expireAuthorize tests to choose between the saved
		// number and the device number.
		return pref.getString(activity.getString(R.string.auth_num), "");
	}

	/**
	 * 端末の電話番号を取得する
	 *
	 * @return 端末の電話番号(取得できない場合は空文字)
	 */
	private String getSystemNumber() {

		TelephonyManager telManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);

		// Runtime permission checks apply only from API 23; below that, getLine1Number is called
		// directly.
		if(android.os.Build.VERSION.SDK_INT >= 23) {
			// Returns empty only when none of the three permissions is granted; holding any one of
			// them lets the code go on to getLine1Number.
			if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED &&
					ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				// パーミッション未取得のため未認証
				return "";
			}
		}

		//端末から番号を取得する(取得できない場合がある)
		if(telManager.getLine1Number() != null) {
			// getLine1Number is called a second time for the return value, and a null from the
			// first call yields an empty string instead.
			return telManager.getLine1Number();
		}
		else {
			return "";
		}
	}

	/**
	 * 入力した番号による認証をする。
	 *
	 * @param number	ユーザーが入力した番号
	 */
	private void authorizeWithNumber(String number) {

		//認証のための非同期処理が動き出す
		NumberAuthorizeAsyncTask task = new NumberAuthorizeAsyncTask(this);
		// Each call creates a new task, because an AsyncTask instance may be executed only once.
		task.execute(number);
	}

	/**
	 * 認証成功の場合はauth_flag_yes、失敗の場合はauth_flag_noの値に変換する
	 *
	 * @param keta	各キャリアの認証結果
	 * @return		auth_flag_yes または auth_flag_no の値
	 */
	private String getAuthFlag(char keta) {

		// AUTHORIZE_OK maps to auth_flag_yes, and any other character, such as '0', maps to
		// auth_flag_no.
		if (AUTHORIZE_OK == keta) {

			return activity.getString(R.string.auth_flag_yes);
		} else {
			return activity.getString(R.string.auth_flag_no);
		}
	}

	/**
	 * 認証日と現在日を比較し、日付が変わっていれば認証期限切れとする
	 */
	private boolean isExpiredBySync(Date oldDate) {

		//日にちの判定を行う
		Calendar oldCal = Calendar.getInstance();
		oldCal.setTime(oldDate);

		Calendar nowCal = Calendar.getInstance();

		//11時を日付の切り替わりとするため11時間戻す
		oldCal.add(Calendar.HOUR_OF_DAY, -11);
		// Both times shift back 11 hours so that a day starts at 11:00; authorizing at 10:00
		// counts as the previous day, so a check at 12:00 on the same calendar day sees a
		// different day and returns true.
		nowCal.add(Calendar.HOUR_OF_DAY, -11);


		int oldYear = oldCal.get(Calendar.YEAR);
		int nowYear = nowCal.get(Calendar.YEAR);
		int oldMonth = oldCal.get(Calendar.MONTH);
		int nowMonth = nowCal.get(Calendar.MONTH);
		int oldDay = oldCal.get(Calendar.DATE);
		int nowDay = nowCal.get(Calendar.DATE);

		// Returns true when the shifted old year, month or day-of-month is smaller than the
		// current one, with each field compared on its own.
		return (oldYear < nowYear || oldMonth < nowMonth || oldDay < nowDay);
	}

	/**
	 * docomoまたはauのSIMかどうか判定
	 *
	 * @return [true]:対象 [false]:不対象
	 */
	private boolean isDocomoAu () {
		// Any SIM state other than READY returns false without reading operator details.
		TelephonyManager manager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);

		//Sim状態の取得
		switch (manager.getSimState()) {

			case TelephonyManager.SIM_STATE_READY:

				//SIMのMcc&Mnc
				String phone = manager.getSimOperator();

				//SIMのオペレータ名
				String phoneName = manager.getSimOperatorName();

				//docomoのMCCMNCまたはオペレータ名で判定
				if(DOCOMO_MCCMNC.equals(phone) || phoneName != null && phoneName.toLowerCase().contains("docomo"))
				{
					return true;
				}

				// After the DOCOMO_MCCMNC and name check, the operator code is matched against
				// each KDDI_MCCMNC entry, and finally the lowercased operator name is searched for
				// the second substring.
				for (String kddi_code : KDDI_MCCMNC) {
					if (kddi_code.equals(phone)) {
						return true;
					}
				}
				return (phoneName != null) && phoneName.toLowerCase().contains("kddi");
			default:                        //その他のSim状態
				break;
		}
		return false;
	}
}
