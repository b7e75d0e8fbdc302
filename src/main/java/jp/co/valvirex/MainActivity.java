/*
 * The app's start: sends the user through the terms and the number authorization, then shows
 * the main screen, whose buttons open the dial pad, the history and the settings.
 */
package jp.co.valvirex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

public class MainActivity extends Activity implements ShowInfoDialog.ShowTelDialog {

	/**
	 * 認証期限切れによる再認証かどうか
	 */
	private boolean expire = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//利用規約に同意していない場合は同意画面へ
		SharedPreferences pref = getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);
		// The default false sends a first run, with nothing stored, to the agreement screen;
		// finish and return stop this screen from building its layout.
		if (!pref.getBoolean(getString(R.string.is_agree), false)) {
			startActivity(new Intent(this, AgreementActivity.class));
			finish();
			return;
		}

		setContentView(R.layout.activity_main);
		findViewById(R.id.button_dial).setOnClickListener(new ScreenClickListener(DialActivity.class));
		findViewById(R.id.button_history).setOnClickListener(new ScreenClickListener(HistoryActivity.class));
		findViewById(R.id.button_setup).setOnClickListener(new ScreenClickListener(SetupActivity.class));

		// The subclass receives the server reply in executePost and uses isAuthorized(response) to
		// pick between the info dialog and the authorization screen.
		NumberAuthorize authorize = new NumberAuthorize(this) {
			@Override
			protected void executePost(String response) {
				if (isAuthorized(response)) {
					showInformation();
				} else {
					//認証できない場合は番号認証画面へ
					Intent intent = new Intent(MainActivity.this, AuthorizeActivity.class);
					// expire is read only when the reply arrives, so it tells AuthorizeActivity
					// whether this was the expired branch.
					intent.putExtra("expire", expire);
					startActivity(intent);
					finish();
				}
			}
		};

		// Never authorized runs autoAuthorize, authorized but expired re-authorizes, and otherwise
		// the info dialog shows straight away.
		if (!authorize.isAuthorized()) {
			authorize.autoAuthorize();
		} else if (authorize.isExpired()) {
			// Must be set before expireAuthorize starts, since executePost reads it.
			expire = true;
			authorize.expireAuthorize();
		} else {
			showInformation();
		}
	}

	/**
	 * 最新情報ダイアログを表示する
	 */
	private void showInformation() {
		SharedPreferences pref = getSharedPreferences(getString(R.string.preference_name), MODE_PRIVATE);
		// The default true shows the dialog until false is stored under is_show_info.
		if (pref.getBoolean(getString(R.string.is_show_info), true)) {
			new ShowInfoDialog(this).show(false);
		}
	}

	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public ShowInfoDialog.Contents getContents() {
		return ShowInfoDialog.Contents.DISPLAY_NO;
	}

	/**
	 * Left empty because this screen always opens the dialog with isShowTel false.
	 */
	@Override
	public void showDialog() {
	}

	/**
	 * ボタンに対応する画面を開く
	 */
	class ScreenClickListener implements View.OnClickListener {

		private Class<?> screen;

		/**
		 * Each button gets its own listener holding the screen to open; the main screen is not
		 * finished, so back returns to it.
		 */
		ScreenClickListener(Class<?> screen) {
			this.screen = screen;
		}

		@Override
		public void onClick(View view) {
			startActivity(new Intent(MainActivity.this, screen));
		}
	}
}
