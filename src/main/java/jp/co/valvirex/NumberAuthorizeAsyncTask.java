/*
 * Posts the number to the authorization server off the UI thread and hands the reply text to
 * NumberAuthorize.setResult; no reply (any I/O failure) is handed on as null.
 */
package jp.co.valvirex;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 非同期処理で番号認証
 */
public class NumberAuthorizeAsyncTask extends AsyncTask<String, Void, String> {

	/**
	 * 認証サーバのアドレス
	 */
	private static final String AUTHORIZE_URL = "http://www.callservice.example/phone/authorize.php";

	private NumberAuthorize authorize;

	/**
	 * コンストラクタ
	 *
	 * @param auth	認証結果を受け取るNumberAuthorize
	 */
	public NumberAuthorizeAsyncTask(NumberAuthorize auth) {
		authorize = auth;
	}

	@Override
	protected void onPreExecute() {
		// setResult dismisses this dialog.
		authorize.showProgressDialog();
	}

	@Override
	protected String doInBackground(String... numbers) {

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(AUTHORIZE_URL).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);

			//番号を送信する
			OutputStream out = connection.getOutputStream();
			out.write(("telno=" + URLEncoder.encode(numbers[0], "UTF-8")).getBytes("UTF-8"));
			out.close();

			// The reply is kept as it is, CR LF included, for setResult to read.
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[256];
			for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return reply.toString("UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		authorize.setResult(result);
	}
}
