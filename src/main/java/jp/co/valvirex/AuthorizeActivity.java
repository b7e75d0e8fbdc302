/*
 * Collects a phone number and passes it to NumberAuthorize, whose `executePost` callback decides
 * the next step. A positive reply opens MainActivity and closes this screen. A null reply shows a
 * network-error dialog, and any other reply shows an authorization error in the message view. The
 * link text opens a web page in the browser, and starting the activity with the boolean extra
 * "expire" set to true replaces the message with the expiry text.
 */
package jp.co.valvirex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Authentication activity
 *
 */
public class AuthorizeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_authorize);

		Button nextButton = (Button) findViewById(R.id.button_auth);
		nextButton.setOnClickListener(new ButtonClickListener());

		TextView tv = (TextView) findViewById(R.id.link_textview);
		tv.setOnClickListener(new LinkClickListener());

		//有効期限切れ時
		Bundle data = this.getIntent().getExtras();
        // `getExtras` is null when the intent carries no extras, and `getBoolean` defaults to
        // false, so only an explicit true "expire" changes the message.
        if( data != null ) {
            if( data.getBoolean("expire")) {
        		TextView fx = (TextView) findViewById(R.id.textViewMsg);
                fx.setText(getString(R.string.expire_msg));
            }
        }
        
	}

	private void finishAuthorize() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
		// The fade animations apply to the switch to MainActivity, and `finish` removes this
		// screen so Back does not return to it.
		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        finish();
	}

	private void startBrowser() {
        Uri uri = Uri.parse("http://www.callservice.example/phone/phone01/phone.php");
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);
	}

	private void authorizeToServer() {
		EditText telnoText = (EditText) findViewById(R.id.editTextNumber);
		String telno = telnoText.getText().toString();

		// `executePost` receives the server reply for the number entered; a null `responseText` is
		// taken as a network failure, not as a refusal.
		new NumberAuthorize(this) {
			@Override
			protected void executePost(String responseText) {
				if (responseText == null) {
					showMessage("ネットワークエラーが発生しました");
				} else {
					TextView textViewMsg = (TextView) findViewById(R.id.textViewMsg);
					if (isAuthorized(responseText)) {
						// The old error text is cleared before leaving so it is not left behind on
						// this screen.
						textViewMsg.setText("");
						finishAuthorize();
					} else {
						textViewMsg.setText(R.string.autherror_msg);
					}
				}
			}
		}.authorize(telno);

	}

	private void showMessage(String msg) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(msg);
		// The empty handler means OK only dismisses the dialog; the user stays on this screen and
		// can retry.
		dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
			}
		});
		dialog.setCancelable(true);
		dialog.create().show();
	}

	class ButtonClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
			authorizeToServer();
		}
	}

	class LinkClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
			startBrowser();
		}
	}

}
