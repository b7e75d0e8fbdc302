/*
 * Shows a non-cancellable information dialog whose WebView page, title and remembered preference
 * depend on the Contents value from the ShowTelDialog caller. The constructor reads the caller's
 * Activity and Contents once, and each button's InfoListener reads them again. A button press
 * stores whether the information should appear next time and can then hand control back through
 * showDialog.
 */
package jp.co.valvirex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;

/**
 * 最新情報ダイアログを表示する
 */
public class ShowInfoDialog {

	/**
	 * Each constant selects one asset page and title in show, and one boolean preference key in
	 * InfoListener.
	 */
	enum Contents {

		DISPLAY_NO,				//最新情報
		SAVE_PREFIX,			//新機能のご案内
		DISPLAY_0067,			//0067のお知らせ
		INFO_HISTORY			//履歴のお知らせ
	}

	/**
	 * Implemented by screens that open the dialog; showDialog is called after a button press only
	 * when show received true.
	 */
	interface ShowTelDialog {

		/**
		 * ダイアログを表示する元のActivityを返す
		 *
		 * @return 呼び出し元のActivity
		 */
		Activity getActivity();

		Contents getContents();

		void showDialog();
	}

	/**
	 * ダイアログを表示する親のContext
	 */
	private Activity activity;

	private ShowTelDialog show;

	private Contents contents;

	/**
	 * 表示する情報ページのパス
	 */
	private static final String FILE_PATH_DISPLAY_NO = "file:///android_asset/info.html";

	private static final String FILE_PATH_SAVE_PREFIX = "file:///android_asset/infoSavePrefix.html";

	private static final String FILE_PATH_DISPLAY_0067 = "file:///android_asset/info0067.html";

	private static final String FILE_PATH_INFO_HISTORY = "file:///android_asset/infoHistory.html";

	/**
	 * 最新情報ダイアログのコンストラクタ
	 *
	 */
	public ShowInfoDialog(ShowTelDialog show) {

		this.show = show;
		activity = show.getActivity();
		contents = show.getContents();
	}

	/**
	 * 最新ダイアログを構築し表示
	 *
	 * @param isShowTel true:閉じた後にshowDialogを呼ぶ false:呼ばない
	 */
	public void show(boolean isShowTel) {

		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		// Not cancellable, so closing always goes through a button and the preference flag is
		// always written.
		dialog.setCancelable(false);
		// The positive button saves true so the information shows again later, and the negative
		// button saves false; both pass isShowTel on.
		dialog.setPositiveButton(R.string.button_showlater, new InfoListener(true, isShowTel, show));
		dialog.setNegativeButton(R.string.button_dontshow, new InfoListener(false, isShowTel, show));

		View view = activity.getLayoutInflater().inflate(R.layout.activity_information, null);
		final WebView info = (WebView)view.findViewById(R.id.informationView);

		// Each case pairs an asset file with a title, and the page loads into the inflated view
		// before the dialog is created.
		switch (contents) {

			case DISPLAY_NO:
				info.loadUrl(FILE_PATH_DISPLAY_NO);
				dialog.setTitle("最新情報");
				break;
			case DISPLAY_0067:
				info.loadUrl(FILE_PATH_DISPLAY_0067);
				dialog.setTitle("お知らせ");
				break;

			case INFO_HISTORY:
				info.loadUrl(FILE_PATH_INFO_HISTORY);
				dialog.setTitle("お知らせ");

				break;
			case SAVE_PREFIX:

				info.loadUrl(FILE_PATH_SAVE_PREFIX);
				dialog.setTitle("新機能のご案内");
				break;
		}

		dialog.setView(view);

		//ダイアログの表示
		dialog.create().show();
	}

	/**
	 * 最新情報ダイアログのボタン動作を実装
	 */
	class InfoListener implements DialogInterface.OnClickListener {

		private boolean isShowInfo = true;
		private boolean isShowTel = true;

		private Activity activity;
		private ShowTelDialog show;
		private Contents contents;

		/**
		 * コンストラクタ
		 *
		 * @param showInfo 次回も情報を表示するか
		 * @param isTel 閉じた後にshowDialogを呼ぶか
		 */
		InfoListener(boolean showInfo, boolean isTel, ShowTelDialog show) {

			// This is the value stored under the Contents key; for SAVE_PREFIX, false keeps
			// SetupActivity from showing the dialog again.
			isShowInfo = showInfo;
			isShowTel = isTel;
			this.show = show;

			activity = show.getActivity();
			contents = show.getContents();
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int i) {

			//情報を表示するかどうかのフラグを保存する
			SharedPreferences pref = activity.getSharedPreferences(activity.getString(R.string.preference_name), Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();

			switch(contents) {

				case DISPLAY_0067:
					editor.putBoolean(activity.getString(R.string.is_show_info_0067), isShowInfo);
					break;
				case DISPLAY_NO:
					editor.putBoolean(activity.getString(R.string.is_show_info), isShowInfo);
					break;
				case INFO_HISTORY:
					editor.putBoolean(activity.getString(R.string.is_show_info_history), isShowInfo);
					break;
				case SAVE_PREFIX:
					editor.putBoolean(activity.getString(R.string.is_show_info_save_prefix), isShowInfo);
					break;
			}

			// The flag is committed before showDialog runs, so the caller already sees the updated
			// value.
			editor.commit();

			//続けて呼び出し元のダイアログを表示する
			if (isShowTel) {
				show.showDialog();
			}
		}
	}
}
