/*
 * Runs a dial pad screen that builds a phone number, shows the matching contact name and carrier,
 * and places the call. Keypad clicks edit the telno field and push it into the EditText through
 * setTelnoName, which mutes TelnoWatcher so that only typing by the user triggers the name lookup,
 * the carrier lookup and button enabling. The call button uses TelNoUtil's prefix index to either
 * dial at once or open a choice dialog whose item index is passed on to tel. Below API level P, a
 * PhoneReceiver is registered for call state. From P onward, the call is started for a result, and
 * the details saved beforehand are written to the History table when it returns. onResume applies
 * a name and number left in shared preferences while the update flag is set.
 */
package jp.co.valvirex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DialActivity extends BaseActivity implements ShowInfoDialog.ShowTelDialog {

    private EditText telnoEdit;
    private TextView nameView;
    private TextView carrierView;
    /**
     * Zero means the carrier view's original text size in pixels has not been captured yet; the
     * first setCarrierTextSize call records it.
     */
    private float carrierDefaultSize;

    private static final int NUM_OF_BUTTONS = 15;
    private String number;

    /**
     * The keypad appends a character only while telno is shorter than this, so keypad input stops
     * at 16 characters.
     */
    private static final int MAX_NUMBERS = 16;

    private Button addButton;
    private Button delButton;
    private Button dialButton;

    private String     telno;
    private String     name;
    private String     carrier;
    private TelnoWatcher   watcher;
    /**
     * Set when the info dialog is shown for a number that already has prefix index 1. The
     * following showDialog call then dials with that prefix instead of offering choices, and
     * clears the flag.
     */
    private Boolean isPrefixTel;

    /**
     * The h_ fields hold the dialled number, the number without prefix and the start time. They
     * are captured before the call is started for a result, so that onActivityResult can write the
     * history row.
     */
    private String h_telno;
    private String h_noPretelno;
    private Date h_date;

    PhoneReceiver myPhoneStateListener;
    TelephonyManager manager;
    /**
     * Static, so it is shared by every instance of this activity and prevents the call-state
     * listener from being registered twice. It is cleared in onDestroy only when a manager exists.
     */
    static boolean  alreadyListening = false;

    public DialActivity() {
        super();
        telnoEdit   = null;
        nameView = null;
        carrierView = null;
        carrierDefaultSize = 0;
        number = null;
        addButton   = null;
        delButton   = null;
        dialButton  = null;
        telno       = null;
        name        = null;
        carrier     = null;
        watcher     = null;
        isPrefixTel = false;

        h_telno = null;
        h_noPretelno = null;
        h_date = null;

    }
    
    /**
     * The order must match NUM_OF_BUTTONS and the click switch: entries 0 to 11 are the digits and
     * symbols, 12 is add, 13 is call and 14 is delete.
     */
    int buttonids []= {
     R.id.button1 ,
     R.id.button2 ,
     R.id.button3 ,
     R.id.button4 ,
     R.id.button5 ,
     R.id.button6 ,
     R.id.button7 ,
     R.id.button8 ,
     R.id.button9 ,
     R.id.button10,
     R.id.button11,
     R.id.button12,
     R.id.button13,
     R.id.button14,
     R.id.button15
    };

    String numbers[] = {
     "1" ,
     "2" ,
     "3" ,
     "4" ,
     "5" ,
     "6" ,
     "7" ,
     "8" ,
     "9" ,
     "*" ,
     "0" ,
     "#" ,
     "add",
     "call",
     "del"
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dial);

        // EditTextにハンドルを関連付け
        telnoEdit = (EditText)findViewById(R.id.editTelno);
        // 名前View・通信事業者Viewにハンドルを関連付け
        nameView = (TextView)findViewById(R.id.name);
        carrierView = (TextView)findViewById(R.id.carrier);
        
        //ボタンにリスナーを関連付け
        for(int i=0;i<NUM_OF_BUTTONS;i++) {
        	// Each of the 15 buttons gets its own click and long-click listener instance.
        	Button b = (Button)findViewById(buttonids[i]);
        	b.setOnClickListener(new ButtonClickListener());
            b.setOnLongClickListener(new ButtonLongClickListener());
        }

        // 発信ボタンにハンドルを関連付け
        dialButton = (Button)findViewById(R.id.button14);
        // 追加ボタンにハンドルを関連付け
        addButton = (Button)findViewById(R.id.button13);

        // 削除ボタンにハンドルを関連付け
        delButton = (Button)findViewById(R.id.button15);

        // 利用ボタンを無効に設定
        enableButtons(false);

        // タップ時にカーソルを表示
    	telnoEdit.setOnTouchListener(new View.OnTouchListener() {
			// Returning false leaves the touch to the EditText, so cursor placement still works
			// after the cursor is made visible.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				telnoEdit.setFocusableInTouchMode(true); 
				telnoEdit.setCursorVisible(true);        
				return false;
			}
		});

        // テキストリスナー
        watcher = new TelnoWatcher();
        // Turned on here so that typing in the field refreshes the lookups; setTelnoName switches
        // it off only around its own setText.
        watcher.setUserInput(true);
        telnoEdit.addTextChangedListener(watcher);

        SharedPreferences spref = getSharedPreferences(getString(R.string.preference_name), Activity.MODE_PRIVATE);
        // The info dialog appears only when the key has been stored as true; a missing key shows
        // nothing because of the contains check.
        if (spref.contains(getString(R.string.is_show_info_history)) &&
                spref.getBoolean(getString(R.string.is_show_info_history), true))
        {
            new ShowInfoDialog(this).show(false);
        }

        // Only the listener and the manager are created here. Registration happens in onResume. A
        // missing permission key counts as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        	if (spref.getBoolean(getString(R.string.is_permission_ok), true)) {
        		Log.v("", "リスナー登録（create）");
        		myPhoneStateListener = new PhoneReceiver (this);
        		manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        	} else {
        		Log.v("", "権限ないのでリスナー登録無し（create）");
        	}
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences spref = getSharedPreferences(getString(R.string.preference_name), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = spref.edit();

        // EditTextにハンドルを関連付け
        telnoEdit = (EditText)findViewById(R.id.editTelno);
        // 名前View・通信事業者Viewにハンドルを関連付け
        nameView = (TextView)findViewById(R.id.name);
        carrierView = (TextView)findViewById(R.id.carrier);

        String sTelNo = telno;
        // When another screen has set the update flag to yes, its saved name and number are shown
        // and the flag is reset to no, so they are applied only once. commit writes the change
        // synchronously.
        if (spref.getString(getString(R.string.update_flag), "").equals(getString(R.string.update_flag_yes))) {
            setUserName(spref.getString(getString(R.string.name_flag), ""));
            sTelNo = spref.getString(getString(R.string.telno_flag), "");
            setTelnoName(sTelNo);
            editor.putString(getString(R.string.update_flag), getString(R.string.update_flag_no));
            editor.commit();
            enableButtons(true);
        }
        // The carrier label is refreshed on every resume, from the saved number if one was applied
        // and otherwise from the current telno.
        carrier = getCarrierString(sTelNo);
        setCarrierName(carrier);
        telnoEdit.setCursorVisible(false);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        	if (spref.getBoolean(getString(R.string.is_permission_ok), true)) {
        		if (manager == null) {
        			Log.v("", "リスナー無いから登録（resume）");
                	myPhoneStateListener = new PhoneReceiver (this);
                    manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        		} else {
        			Log.v("", "リスナーあり（resume）");
        		}
        		// The static flag keeps a second resume, or a second instance, from calling listen
        		// again.
        		if (!alreadyListening) {
        			manager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        			Log.v("", "リスナー登録フラグ（resume）");
        			alreadyListening = true;
        		}
        	} else {
        		Log.v("", "権限ないのでリスナー登録無し（resume）");
        	}
        }


    }

    // ボタン活性/非活性
    public void enableButtons( Boolean enabled ) {

        addButton.setEnabled( enabled );
        delButton.setEnabled( enabled );
        dialButton.setEnabled( enabled );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // 123 marks a return from the contacts insert/edit screen, and 456 marks a return from a
        // call started in tel.
        if (requestCode == 123) {
            // 連絡帳のアクティビティから戻った時
            if (resultCode == Activity.RESULT_OK) {
                // 名前を表示させる
                showUserName();
            }
        }
        else if (requestCode == 456) {
            // 発信後に戻った時
            setHistoryInfo(h_telno, h_noPretelno, h_date);
        }
    }

    /**
     * If TelNoUtil finds a prefix in the number, that prefix string is returned as the label.
     * Otherwise the Carrier table is queried by the number without its prefix. When several rows
     * match, the last one read wins. "－" is returned when nothing matches or the query throws.
     */
    private String getCarrierString(String target) {
        String carrier = "－";
        TelNoUtil util = new TelNoUtil(this);
        String prefix = util.getPrefixString(target);
        if ("".equals(prefix)) {
            CreateProductHelper helper = new CreateProductHelper(this);
            SQLiteDatabase db = helper.getReadableDatabase();

            try {
                db.beginTransaction();
                String selection = "telno = ?";
                Cursor cursor = db.query("Carrier", new String[]{"carrier"}, selection,
                        new String[]{util.getTelNoWithoutPrefix(target)}, null, null, null);
                while (cursor.moveToNext()) {
                    carrier = cursor.getString(0);
                }
                cursor.close();
                db.setTransactionSuccessful();
                db.endTransaction();
            } catch (Exception e) {
                // On failure the transaction is ended without being marked successful; the
                // database is still closed below.
                if (db.inTransaction()) {
                    db.endTransaction();
                }
            }
            db.close();
            return carrier;
        }
        return prefix;
    }

    private void showCarrier() {
        carrier = getCarrierString(telno);
        setCarrierName(carrier);
    }

    private void showUserName() {
        new SearchAsyncTask(this).execute(telno);
    }

    public void setUserName(String name) {
        this.name = name;
        nameView.setText(this.name);
    }

    public void setCarrierName(String carrier) {
        this.carrier = carrier;
        carrierView.setText(this.carrier);
        setCarrierTextSize();
    }

    /**
     * The watcher is muted around setText so that this programmatic update does not rerun the
     * lookups or the button enabling, then it is restored for the user.
     */
    public void setTelnoName(String telno) {
        this.telno = telno;
        watcher.setUserInput(false);
        telnoEdit.setText(this.telno);
        watcher.setUserInput(true);
    }

    /**
     * テキストエリア監視クラス
     */
    class TelnoWatcher implements TextWatcher {
        private boolean isUserInput;

        public void setUserInput(boolean isUserInput) {
            this.isUserInput = isUserInput;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged( Editable editable ) {
           // Typed edits copy the text into telno, refresh the name and the carrier, and enable
           // the three action buttons only when the field is non-empty.
           if (isUserInput) {
               telno = editable.toString();
               showUserName();
               showCarrier();
               enableButtons(editable.length() > 0);
           }
        }
     }

    /**
     * ボタン共通リスナクラス
     */
    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {

            // telno is reread from the EditText first, so that keypad edits build on anything the
            // user typed directly.
            telno = telnoEdit.getText().toString();
            // タップされたボタンで分岐
            switch(v.getId()) {
            case R.id.button1:
                number = "1";
                break;
            case R.id.button2:
                number = "2";
                break;
            case R.id.button3:
                number = "3";
                break;
            case R.id.button4:
                number = "4";
                break;
            case R.id.button5:
                number = "5";
                break;
            case R.id.button6:
                number = "6";
                break;
            case R.id.button7:
                number = "7";
                break;
            case R.id.button8:
                number = "8";
                break;
            case R.id.button9:
                number = "9";
                break;
            case R.id.button10:
            	number = "*";
            	break;
            case R.id.button11:
                number = "0";
                break;
            case R.id.button12:
                number = "#";
                break;
            // Add, call and delete append nothing; their number is set to an empty string and they
            // are handled below.
            case R.id.button13:
                number = "";
                break;
            case R.id.button14:
                number = "";
                break;
            case R.id.button15:
                number = "";
                break;
            }
            if (v.getId() == R.id.button14) {
                // 発信ボタン
                if (telno.length() > 0) {
                    // 事業者発信対応
                    TelNoUtil util = new TelNoUtil(DialActivity.this);
                    // A non-negative index means the number already carries a known prefix. Index
                    // 1 with a selectable prefix and the info preference on shows the info dialog
                    // first, and isPrefixTel makes its follow-up showDialog dial with that index.
                    int index = util.getPrefixIndex(telno);
                    if (index >= 0) {
                        // 発信サービス済みの番号の場合
                        SharedPreferences spref = getSharedPreferences(getString(R.string.preference_name), Activity.MODE_PRIVATE);
                        if (util.isSelectPrefix(telno) && index == 1 && spref.getBoolean(getString(R.string.is_show_info_0067), false)) {
                            isPrefixTel = true;
                            new ShowInfoDialog(DialActivity.this).show(true);
                        } else {
                            tel(index);
                        }
                    } else if (util.isSelectPrefix(telno)) {
                        SharedPreferences spref = getSharedPreferences(getString(R.string.preference_name), Activity.MODE_PRIVATE);
                        if (spref.getBoolean(getString(R.string.is_show_info_0067), false)) {
                            new ShowInfoDialog(DialActivity.this).show(true);
                        } else {
                            showDialog();
                        }
                    } else {
                        // 発信サービス未登録の場合
                        showDialog();
                    }
                }
            } else if (v.getId() == R.id.button15) {
                // 一文字削除ボタン
                int length = telno.length();
                // length is taken before trimming, so length 1 means the field is now empty and
                // the buttons are disabled.
                if (length > 0) {
                    // 未入力で削除を押したときに例外発生するので事前にチェック
                    telno = telno.substring(0, telno.length() - 1);
                    showUserName();
                    showCarrier();
                }
                // 未入力時は追加・削除・発信ボタン共に無効
                if (length == 1) {
                    enableButtons(false);
                }
            } else if (v.getId() == R.id.button13) {
                // 追加ボタン
                AlertDialog.Builder abuilder = new AlertDialog.Builder(DialActivity.this);
                // Items are contacts (0), carrier setup (1), prefix setup (2, only when
                // isUsePrevPrefix holds) and cancel (last). Without the prefix item, index 2 is
                // cancel, which is why that branch rechecks isUsePrevPrefix.
                List<String> buttonList = new ArrayList<>();
                buttonList.add(getString(R.string.button_regaddress));
                buttonList.add(getString(R.string.button_regcarrier));
                if (isUsePrevPrefix()) {
                    buttonList.add(getString(R.string.button_regprefix));
                }
                buttonList.add(getString(R.string.button_cancel));
                CharSequence[] items = buttonList.toArray(new CharSequence[buttonList.size()]);
                abuilder.setTitle("選択してください");
                abuilder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface builder, int which) {
                        if (which == 0) {
                            // 連絡帳登録
                            telno = new TelNoUtil(DialActivity.this).getTelNoWithoutPrefix(telno);
                            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT );
                            intent.putExtra(ContactsContract.Intents.Insert.PHONE , telno);
                            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                            startActivityForResult(intent, 123);
                        } else if (which == 1) {
                            // 通信事業者登録
                            Intent intent = new Intent(DialActivity.this, CarrierSetupActivity.class);
                            intent.putExtra("TELNO", telno);
                            intent.putExtra("NAME", name);
                            intent.putExtra("SETUP", CarrierSetupActivity.CARRIER_SETUP);
                            startActivity(intent);
                        } else if (which == 2 && isUsePrevPrefix()){
                            // 接頭辞登録
                            Intent intent = new Intent(DialActivity.this, CarrierSetupActivity.class);
                            intent.putExtra("TELNO", telno);
                            intent.putExtra("NAME", name);
                            intent.putExtra("SETUP", CarrierSetupActivity.PREFIX_SETUP);
                            startActivity(intent);
                        }
                    }
                });
                abuilder.setCancelable(false);
                AlertDialog dialog = abuilder.create();
                dialog.show();
            } else {
                // 数値入力
                // 16桁以上の入力を押したとき対応
                if (telno.length() < MAX_NUMBERS) {
                    telno = telno + number;
                }
                enableButtons(true);
                showUserName();
                showCarrier();
            }
        	// Every button path ends here, mirroring telno into the EditText without firing the
        	// watcher.
        	setTelnoName(telno);
            telnoEdit.setCursorVisible(false);

        }

    }

    /**
     * ボタン共通リスナクラス
     */
    class ButtonLongClickListener implements View.OnLongClickListener {

        @Override
        public boolean onLongClick(View view) {
            // Only the delete button has a long-press action: it clears the number, carrier and
            // name and disables the buttons. Returning false leaves the event unconsumed.
            if (view.getId() == R.id.button15) {
                // 番号をリセット
                setTelnoName("");
                setCarrierName("－");

                // ユーザ情報をリセット
                setUserName("");

                // 発信・追加・削除ボタンを非活性
                enableButtons(false);
            }
            telnoEdit.setCursorVisible(false);
            return false;
        }
    }

    @Override
    public void showDialog() {
        // With a selectable prefix there are four items (two prefix calls, direct, cancel);
        // otherwise there are three (prefix call, direct, cancel). The chosen index goes straight
        // to tel. Cancel is 3 or 2 respectively, and tel matches neither branch for it, so nothing
        // is dialled.
        if (!isPrefixTel) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            int index = 0;
            CharSequence[] items = null;
            if (new TelNoUtil(this).isSelectPrefix(telno)) {
                items = new CharSequence[4];
                items[index++] = Html.fromHtml(getString(R.string.button_callnotdisplay));
                Calendar calendar = Calendar.getInstance();
                Calendar expire = Calendar.getInstance();
                expire.set(2019, 9, 1, 0, 0, 0);
                // After a fixed expiry moment the second item drops its extra second line.
                if (calendar.getTime().compareTo(expire.getTime()) > 0) {
                    items[index++] = Html.fromHtml("G-Call( <small>番号表示</small>)発信");
                } else {
                    items[index++] = Html.fromHtml("G-Call( <small>番号表示</small>)発信<br><small>10.26円(税込)</small>");
                }
            } else {
                items = new CharSequence[3];
                items[index++] = getString(R.string.button_callgcall);
            }
            items[index++] = getString(R.string.button_calldirect);
            items[index]   = getString(R.string.button_cancel);

            // When the choice is remembered for next time, a custom title adds a note saying so.
            if (isUsePrevPrefix()) {
                TextView text = new TextView(this);
                text.setTextSize(15);
                text.setText(Html.fromHtml("<big>選択してください</big><br><small>次回以降、選択した発信方法で発信されます</small>"));

                builder.setCustomTitle(text);
            } else {
                builder.setTitle("選択してください");
            }

            builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface builder, int which) {
                        tel(which);
                    }
                });
            builder.setCancelable(false);
            AlertDialog dialog = builder.create();
            dialog.show();

        } else {
            // The flag is consumed, and the call uses the prefix index already present in the
            // number.
            isPrefixTel = false;
            tel(new TelNoUtil(this).getPrefixIndex(telno));
        }
    }

    @Override
    public ShowInfoDialog.Contents getContents() {
        return ShowInfoDialog.Contents.INFO_HISTORY;
    }

    private void tel(int which) {
        // CALL_PHONE権限が無い場合は発信しない
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        TelNoUtil util = new TelNoUtil(this);
        // Index 0, or index 1 for a selectable prefix, dials the number with the prefix for that
        // index.
        if (which == 0 || (which == 1 && util.isSelectPrefix(telno))) {
            // G-Call
            util.replacePrefix(telno, which);
            Uri uri = Uri.parse("tel:" + util.getTelNoWithPrefix(telno, which));
            Intent intent = new Intent(Intent.ACTION_CALL, uri);

            // Below P the call is started plainly. From P onward the h_ fields are recorded and
            // request code 456 is used, so setHistoryInfo runs on return.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                startActivity(intent);
            } else {
                h_telno = util.getTelNoWithPrefix(telno, which);
                h_noPretelno = util.getTelNoWithoutPrefix(telno);
                h_date = new Date();
                startActivityForResult(intent, 456);
            }

        } else if (which == (util.isSelectPrefix(telno) ? 1 : 0) + 1) {
            // 直接発信
            util.replacePrefix(telno, which);
            telno = util.getTelNoWithoutPrefix(telno);
            Uri uri = Uri.parse("tel:" + telno);
            Intent intent = new Intent(Intent.ACTION_CALL, uri);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                startActivity(intent);
            } else {
                h_telno = telno;
                h_noPretelno = telno;
                h_date = new Date();
                startActivityForResult(intent, 456);
            }
        }
    }


    /**
     * The first call only records the current size; later calls first restore that size and then
     * measure. Width 0 means the view is not laid out yet, so no shrink happens. For example, a
     * default of 48 px with text measuring 300 px in a 250 px view gives 38 px.
     */
    private void setCarrierTextSize() {
        if (carrierDefaultSize == 0) {
            //　初期値を設定
            carrierDefaultSize = carrierView.getTextSize();
        } else {
            carrierView.setTextSize(TypedValue.COMPLEX_UNIT_PX, carrierDefaultSize);
        }

        // 表示文字列に合わせてサイズを調整
        Paint paint = new Paint();
        paint.setTextSize(carrierView.getTextSize());
        float dpWidth = carrierView.getWidth();
        // 0：レイアウトまだ、表示エリア<テキスト長さ：表示エリアに収まらない
        if (dpWidth != 0 && dpWidth < paint.measureText(carrierView.getText().toString())) {
            // はみ出した場合、縮小
            carrierView.setTextSize(TypedValue.COMPLEX_UNIT_PX, carrierDefaultSize - 10);
        }
    }

    private boolean isUsePrevPrefix() {
        SharedPreferences spref = getSharedPreferences(getString(R.string.preference_name), Activity.MODE_PRIVATE);
        return spref.getBoolean(getString(R.string.is_use_prev_prefix), false);
    }

    /**
     * A "－" placeholder number is stored as empty. The duration in seconds is formatted as mm:ss,
     * for example 125 s becomes "02:05", but on P and later it is replaced by an empty string.
     * replace overwrites a row that conflicts on a unique key instead of failing.
     */
    private void setHistoryInfo(String telno, String noPretelno, Date date) {
        CreateProductHelper helper = new CreateProductHelper(this);
        SQLiteDatabase db = helper.getWritableDatabase();

        try {
            db.beginTransaction();

            ContentValues values = new ContentValues();
            /* ContentValuesに値をセット */
            if (telno.equals("－")) {
                telno = "";
            }


            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.JAPAN);
            String teldateUpdate = null;
            if (!TextUtils.isEmpty(sdf.format(date))) {
                teldateUpdate = sdf.format(date);
            }
            String updateDT = sdf.format(new Date());

            long diff = (new Date().getTime() - date.getTime()) / 1000;

            String diffDate = String.format("%02d:%02d", diff / 60, diff % 60);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                diffDate = "";
            }

            values.put("createDT", teldateUpdate);
            values.put("updateDT", updateDT);
            values.put("name", "");
            values.put("telno", telno);
            values.put("noPretelno", noPretelno);
            values.put("date", teldateUpdate);
            values.put("time", diffDate);
            db.replace("History", null, values);
            db.setTransactionSuccessful();
            db.endTransaction();
        } catch (Exception e) {
            Log.e("DB ERROR", e.toString());
            if (db.inTransaction()) {
                db.endTransaction();
            }
        }
        db.close();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
        // Only a manager created below P is unregistered, and the static flag is cleared so that
        // the next instance registers again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        	Log.v("", "リスナー解除");
        	// 権限が無い場合はリスナー未登録
        	if (manager != null) {
        		manager.listen(myPhoneStateListener, PhoneStateListener.LISTEN_NONE);
        		alreadyListening = false;
        	}
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
