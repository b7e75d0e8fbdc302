/*
 * Activity that loads the bundled callback.html asset into a WebView and closes with a fade when
 * its close button is pressed.
 */
package jp.co.valvirex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

/**
 * コールバックページを表示する
 */
public class ShowWebPage extends Activity {

    /**
     * コールバックページのパス
     */
    private static final String FILE_PATH_CALL_BACK = "file:///android_asset/callback.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webpage);

        //コールバックページを表示させる
        WebView page = (WebView)findViewById(R.id.showWebView);
        page.loadUrl(FILE_PATH_CALL_BACK);

        Button closeButton = (Button)findViewById(R.id.btn_close);

        closeButton.setOnClickListener(new View.OnClickListener() {

            /**
             * ページを閉じる
             */
            @Override
            public void onClick (View v) {

                // Sets the fadein and fadeout animations for the transition back to the previous
                // screen, before finish removes this Activity.
                overridePendingTransition(R.anim.fadein, R.anim.fadeout);
                finish();
            }
        });
    }
}
