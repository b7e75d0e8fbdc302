/*
 * An Activity subclass whose `onResume` only calls the framework version.
 */
package jp.co.valvirex;

import android.app.Activity;

public class BaseActivity extends Activity {
	
    @Override
    public void onResume(){
        super.onResume();
    }
}
