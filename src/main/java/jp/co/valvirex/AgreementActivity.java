package jp.co.valvirex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

/**
 * User's agreement activity
 *
 */
public class AgreementActivity extends Activity {
	// Asset file to open
	private static final String FILE_PATH = "file:///android_asset/rule.html";
	// Required permissions
	String[] PERMISSIONS = {
			Manifest.permission.CALL_PHONE,
			Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.READ_PHONE_NUMBERS};

	/**
	 * Subset of PERMISSIONS without READ_PHONE_NUMBERS; used whenever the SDK is Android 8.0 or
	 * below.
	 */
	String[] PERMISSIONS_UP_TO_O = {
			Manifest.permission.CALL_PHONE,
			Manifest.permission.WRITE_CONTACTS,
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.READ_PHONE_STATE};

	// request permission result code
	private int REQUEST_PERMISSION = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On Android 6.0 and later the is_permission_ok flag is decided by checkPermission; below
		// that, runtime grants do not exist and the flag is stored as true at once.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
			//Android 6.0 or later
			//Verify the access permissions to be managed by the application
			checkPermission();
		} else {
			//If there is no permission confirmation in Android 5.x or below, save the information of true
			SharedPreferences pref = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean(getString(R.string.is_permission_ok), true);
			editor.commit();
		}

		setContentView(R.layout.activity_agreement);

		// Load a home page / to open
		WebView webview = (WebView) findViewById(R.id.agreementView);
		webview.loadUrl(FILE_PATH);

		Button nextButton = (Button) findViewById(R.id.button_agree);
		nextButton.setTag("agree");
		nextButton.setOnClickListener(new ButtonClickListener());

		Button cancelButton = (Button) findViewById(R.id.button_disagree);
		cancelButton.setTag("disagree");
		cancelButton.setOnClickListener(new ButtonClickListener());

	}

	/**
	 * The agreement flag is committed synchronously before MainActivity starts, so it is already
	 * stored when that activity reads it.
	 */
	private void finishAgreement() {
		SharedPreferences pref = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(getString(R.string.is_agree), true);
		editor.commit();

		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		// Must follow startActivity so that the fade animations apply to this transition.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		finish();
	}

	/**
	 * アプリに必要なアクセスに関する権限の確認
	 */
	public void checkPermission() {

		// The flag is written false before a request is made, so a stale true from an earlier run
		// never survives a revoked permission.
		SharedPreferences pref = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// Strictly greater than O, so Android 8.0 itself takes the PERMISSIONS_UP_TO_O branch; the
		// same test picks the array in requestPermission, showAlertDialog and
		// onRequestPermissionsResult, and all of them must agree.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.O) {
			//Android8.1以上の判定
			if (hasPermissions(this, PERMISSIONS)) {
				//既に必要な設定は許可済みの場合（trueを保存する)
				editor.putBoolean(getString(R.string.is_permission_ok), true);
				editor.commit();
				return;
			} else {
				// if you haven't been allowed, request permission
				editor.putBoolean(getString(R.string.is_permission_ok), false);
				editor.commit();
				requestPermission();
			}
		}else{
			//Android8.0以下の判定
			if (hasPermissions(this, PERMISSIONS_UP_TO_O)) {
				//既に必要な設定は許可済みの場合（trueを保存する)
				editor.putBoolean(getString(R.string.is_permission_ok), true);
				editor.commit();
				return;
			} else {
				// if you haven't been allowed, request permission
				editor.putBoolean(getString(R.string.is_permission_ok), false);
				editor.commit();
				requestPermission();
			}
		}
	}

	/**
	 * Once when all the permissions are denied and then requesting again
	 */
	private void requestPermission() {
		// Whether you have the authority and you have already "continued checking"
		// In this case you need to show the reason for permission
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.O) {
			// If any permission in the set should show a rationale, the explanation dialog is
			// shown instead, and its OK button makes the request; this method then returns without
			// requesting.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE) ||
					ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS) ||
					ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS) ||
					ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE) ||
					ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_NUMBERS)) {

				// If you want to tell you why you need permission at the time of requesting authority again
				showAlertDialog("アクセス許可について", "このアプリを利用するには電話番号、連絡先へのアクセス許可が必要です");
				return;
			}
		}else{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE) ||
					ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS) ||
					ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS) ||
					ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {

				// If you want to tell you why you need permission at the time of requesting authority again
				showAlertDialog("アクセス許可について", "このアプリを利用するには電話番号、連絡先へのアクセス許可が必要です");
				return;
			}
		}

		// permission request (the result is received by callback on onRequestPermissionsResult)
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.O){
			ActivityCompat.requestPermissions(this, PERMISSIONS, REQUEST_PERMISSION);
		}else{
			ActivityCompat.requestPermissions(this,PERMISSIONS_UP_TO_O, REQUEST_PERMISSION);
		}
	}

	/**
	 * permission request reason alert
	 * @param title
	 * @param content
	 */
	public void showAlertDialog(CharSequence title, CharSequence content) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(content)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(Build.VERSION.SDK_INT>Build.VERSION_CODES.O){
							// permission request (the result is received by callback on onRequestPermissionsResult)
							ActivityCompat.requestPermissions(AgreementActivity.this, PERMISSIONS, REQUEST_PERMISSION);
						}else{
							ActivityCompat.requestPermissions(AgreementActivity.this,PERMISSIONS_UP_TO_O, REQUEST_PERMISSION);
						}
					}
				}).create().show();
	}


	/**
	 * Permission request callback (the result is determined)
	 * @param requestCode
	 * @param permissions
	 * @param grantResults
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only results for REQUEST_PERMISSION are handled here; other codes go to the superclass.
		if (requestCode == REQUEST_PERMISSION) {

			// An empty result array means the request was interrupted, so nothing is stored and no
			// dialog is shown; the flag keeps the false written by checkPermission.
			if (grantResults.length > 0) {
				//Android 8.1 以上の場合
				if(Build.VERSION.SDK_INT>Build.VERSION_CODES.O) {
					//all permission authorization judgment
					if (hasPermissions(this, PERMISSIONS)) {
						//If access permission is granted, permission confirmation is successful
						SharedPreferences pref = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean(getString(R.string.is_permission_ok), true);
						editor.commit();
						return;
					}

					//If you denied this time, if you have already told the reason why you need permission
					//Ask for permission again
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE) ||
							ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS) ||
							ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS) ||
							ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE) ||
							ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_NUMBERS)) {
						//Denied by ng button pushing, etc but can get permission and you end permission confirmation processing
						new AlertDialog.Builder(this)
								.setTitle("アクセス許可取得エラー")
								.setMessage("アプリを終了します。")
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										AgreementActivity.this.finish();
									}
								}).create().show();

					} else {
						// If you request authority again while checking, you can request permission again
						// If it is, it came here when the dialog "Do not ask again" was checked
						// In case of check on "No inquiry again" App Settings Set from> permission
						// Need instruction to turn ON

						new AlertDialog.Builder(this)
								.setTitle("アクセス許可取得エラー")
								.setMessage("今後は許可しないが選択されました。" +
										"アプリ設定＞権限をチェックしてください（権限をON/OFFすることで状態はリセットされます）")
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										openSettings();
									}
								}).create().show();
					}

				}else {
					//Android 8.0以下の場合
					//all permission authorization judgment
					if (hasPermissions(this, PERMISSIONS_UP_TO_O)) {
						//If access permission is granted, permission confirmation is successful
						SharedPreferences pref = getSharedPreferences(getString(R.string.preference_name), Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = pref.edit();
						editor.putBoolean(getString(R.string.is_permission_ok), true);
						editor.commit();
						return;
					}

					//If you denied this time, if you have already told the reason why you need permission
					//Ask for permission again
					if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE) ||
							ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_CONTACTS) ||
							ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS) ||
							ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
						//Denied by ng button pushing, etc but can get permission and you end permission confirmation processing
						new AlertDialog.Builder(this)
								.setTitle("アクセス許可取得エラー")
								.setMessage("アプリを終了します。")
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										AgreementActivity.this.finish();
									}
								}).create().show();

					} else {
						// If you request authority again while checking, you can request permission again
						// If it is, it came here when the dialog "Do not ask again" was checked
						// In case of check on "No inquiry again" App Settings Set from> permission
						// Need instruction to turn ON

						new AlertDialog.Builder(this)
								.setTitle("アクセス許可取得エラー")
								.setMessage("今後は許可しないが選択されました。" +
										"アプリ設定＞権限をチェックしてください（権限をON/OFFすることで状態はリセットされます）")
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										openSettings();
									}
								}).create().show();
					}
				}

			}
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/**
	 * Always true below Android 6.0, or when context or permissions is null; otherwise false on
	 * the first permission that is not granted.
	 */
	private boolean hasPermissions(Context context, String... permissions) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
			for (String permission : permissions) {
				if ( ContextCompat.checkSelfPermission(context, permission) !=  PackageManager.PERMISSION_GRANTED) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Jump to setting screen
	 */
	private void openSettings() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		intent.setData(Uri.fromParts("package", getPackageName(), null));
		startActivity(intent);
	}

	class ButtonClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// Buttons are told apart only by the tag strings set in onCreate; any tag other than
			// "agree" opens the quit dialog.
			if(view.getTag().toString().equals("agree")) {
				finishAgreement();
			}
			else {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AgreementActivity.this);
				alertDialogBuilder.setTitle("利用規約");
				alertDialogBuilder.setMessage("アプリを終了します。");
				alertDialogBuilder.setNegativeButton("戻る", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// no process
					}
				});
				alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
				alertDialogBuilder.show();
			}
		}
	}

}
