/*
 * Settings screen that shows the app version, opens ShowWebPage from a text link and saves the
 * is_use_prev_prefix checkbox in the shared preference file. On every resume it may show the
 * SAVE_PREFIX information dialog, acting as its own ShowTelDialog source.
 */
package jp.co.valvirex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class SetupActivity extends Activity implements ShowInfoDialog.ShowTelDialog {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setup);

		//バージョン情報を取得
		String version = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			// The version stays empty if package info cannot be read, because the catch swallows
			// every exception.
			version = packageInfo.versionName;
		}
		catch(Exception e) {
			//取得できない場合は空文字のまま
		}

		//バージョン情報の表示
		TextView verText = (TextView)findViewById(R.id.textVersion);
		verText.setText(version);

		TextView about = (TextView)findViewById(R.id.textView5);
		about.setClickable(true);
		about.setOnClickListener(new View.OnClickListener() {

			/**
			 * ShowWebPageを表示する
			 */
			@Override
			public void onClick (View v) {

				Intent intent = new Intent(SetupActivity.this, ShowWebPage.class);
				startActivity(intent);
			}
		});

		CheckBox check = (CheckBox)findViewById(R.id.checkUsePrevPrefix);
		SharedPreferences pref = getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);
		// The checkbox starts unchecked when the key was never written.
		check.setChecked(pref.getBoolean(getString(R.string.is_use_prev_prefix), false));

		//状態の変化に応じて処理をする
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				SharedPreferences pref = getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				// Each toggle is committed immediately, so no save step is needed when leaving the
				// screen.
				editor.putBoolean(getString(R.string.is_use_prev_prefix), b);
				editor.commit();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		SharedPreferences pref = getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);
		// A missing key reads as false, so the dialog is not shown until a true value is stored;
		// pressing either dialog button writes this flag again.
		boolean isShowInfo = pref.getBoolean(getString(R.string.is_show_info_save_prefix), false);

		if (isShowInfo) {

			//接頭辞保存機能の案内ダイアログを表示する
			ShowInfoDialog info = new ShowInfoDialog(this);
			// Passing false means the dialog's buttons never call showDialog on this Activity.
			info.show(false);
		}
	}

	@Override
	public ShowInfoDialog.Contents getContents() {
		// SAVE_PREFIX selects the asset page, the title and the preference key that the dialog and
		// its buttons use.
		return ShowInfoDialog.Contents.SAVE_PREFIX;
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	/**
	 * Left empty because this screen always opens the dialog with isShowTel false.
	 */
	@Override
	public void showDialog() {
	}
}
