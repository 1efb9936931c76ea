/*
 * Shows an alarm screen over the lock screen. It loads an HTML page from the app's assets into a
 * WebView, fills it with the day of the month, the alarm text and the alarm id, and plays the
 * ringtone stored in the database. Calls from the page reach the android bridge object, which only
 * posts messages to main-looper handlers that close the popup or open MainActivity. The static
 * mThis, webView, cont and alarmId always describe the latest instance, so the static fillPage and
 * the other popup classes act on whichever Popup2 was created last.
 */
package com.calretix.MultiTimer;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Calendar;

public class Popup2 extends Activity  {
    private MediaPlayer mMediaPlayer;
    /**
     * Most recently created instance. Popup3 and Popup4 read it to stop this popup's ringtone, and
     * onCreate keeps the old value in prevThis before replacing it.
     */
    public static Popup2 mThis = null;
    /**
     * Static so the static fillPage and goUrl can reach the view; each new instance replaces it.
     */
    public static WebView webView;
    public static String registrationID;
    /**
     * Alarm text and id from the launching intent, kept static so fillPage can read them. alarmId
     * must be a whole number because onDestroy parses it as the notification id.
     */
    static String cont;
    static String alarmId;
    MyDBHelper mDBHelper;
    Ringtone alarmRingtone = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);  // 잠자고있을때 화면이 자연스럽게 켜진다.
        setContentView(R.layout.popup);
        Popup2 prevThis = mThis;
        mThis = this;
        mDBHelper = new MyDBHelper(mThis, MyDBHelper.dbNm, null, MyDBHelper.dbVer);
        mMediaPlayer = new MediaPlayer();
        webView = (WebView)findViewById(R.id.webView1);
        webView.setWebViewClient(new HelloWebViewClient());
        WebChromeClient wbc = new WebChromeClient();
        webView.setWebChromeClient( wbc );
        webView.setWillNotCacheDrawing(true);
        webView.getSettings().setJavaScriptEnabled( true );
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);// html5 support
        webView.getSettings().setAllowFileAccess(true);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Bridge exposed to the page as android. WebView calls these methods on its own background
        // thread, so each one only posts an empty message to a main-looper handler, and the
        // activity and view are touched there.
        class JavaScriptExtention
        {
            @JavascriptInterface
            public void cancelUpdate(String s)
            {
                Message msg = handler1.obtainMessage();
                handler1.sendMessage(msg);
            }
            @JavascriptInterface
            public void okUpdate(String s)
            {
                Message msg = handler2.obtainMessage();
                handler2.sendMessage(msg);
            }
            @JavascriptInterface
            public void initJs(String s)
            {
                Message msg = handler3.obtainMessage();
                handler3.sendMessage(msg);
            }
            @JavascriptInterface
            public void block(String s)
            {
                Message msg = handler4.obtainMessage();
                handler4.sendMessage(msg);
            }
        }
        webView.addJavascriptInterface(new JavaScriptExtention(), "android");

        SharedPreferences spf = PreferenceManager.getDefaultSharedPreferences(this);
        registrationID = spf.getString("registrationID", null);
        // The page loads asynchronously. Its initJs callback is handled on the main thread only
        // after onCreate returns, so cont and alarmId below are already set when fillPage runs.
        goUrl();
        Intent intent =  mThis.getIntent();
        alarmId = intent.getStringExtra("alarmId");
        cont = intent.getStringExtra("cont");
        try { Thread.sleep( 1000 ); } catch( InterruptedException e ) { e.printStackTrace(); }
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
            // Reads the ringtone URI stored under the key rUri; the database is closed right after
            // this single read.
            String queryResult = mDBHelper.getKeyData(db,"rUri");
        db.close();
        // A null or empty value means no ringtone is set, so the popup stays silent. Otherwise the
        // ringtones of the previous Popup2 and the other popups are stopped first, so only this
        // one sounds.
        if (queryResult != null && !queryResult.equals("")) {
            if (prevThis != null && prevThis.alarmRingtone != null)
                prevThis.alarmRingtone.stop();
            if (Popup1.mThis != null && Popup1.mThis.alarmRingtone != null)
                Popup1.mThis.alarmRingtone.stop();
            if (Popup3.mThis != null && Popup3.mThis.alarmRingtone != null)
                Popup3.mThis.alarmRingtone.stop();
            if (Popup4.mThis != null && Popup4.mThis.alarmRingtone != null)
                Popup4.mThis.alarmRingtone.stop();
            alarmRingtone = RingtoneManager.getRingtone(this, Uri.parse(queryResult));
            alarmRingtone.play();
        }
    }
    @Override
    public void onDestroy() {
        if (alarmRingtone != null)
            alarmRingtone.stop();
        mMediaPlayer.release();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels the notification whose int id is alarmId, e.g. "4" cancels notification 4; a
        // non-numeric alarmId makes parseInt throw NumberFormatException.
        nm.cancel(Integer.parseInt(alarmId));
        super.onDestroy();
    }
    final Handler handler1 = new Handler( Looper.getMainLooper() ) {
        public void handleMessage( Message msg ) {
            try { finishW(); } catch( InterruptedException e ) { e.printStackTrace(); }
        }
    };
    final Handler handler2 = new Handler( Looper.getMainLooper() ) {
        public void handleMessage( Message msg ) {
            try { okSet(); } catch( InterruptedException e ) { e.printStackTrace(); }
        }
    };
    final Handler handler3 = new Handler( Looper.getMainLooper() ) {
        public void handleMessage( Message msg ) {
            try { fillPage(); } catch( InterruptedException e ) { e.printStackTrace(); }
        }
    };
    /**
     * Target of the page's block call; its empty handleMessage means that call has no effect.
     */
    final Handler handler4 = new Handler( Looper.getMainLooper() ) {
        public void handleMessage( Message msg ) {
        }
    };
    // Escapes a value for use inside a single-quoted JavaScript string. Popup1 uses it too.
    static String escapeJs(String value) {
        if (value == null) return null;
        // Backslashes are doubled first so the ones added before quotes and line breaks are not
        // doubled again, e.g. it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
    public static void fillPage() throws InterruptedException {
        Calendar cal = Calendar.getInstance();
        // Day of the month, e.g. on the 7th the page receives sp2set('7 Day').
        int day = cal.get(Calendar.DATE);
        webView.loadUrl("javascript:sp2set('"+day+" Day')");
        webView.loadUrl("javascript:sp3set('"+escapeJs(cont)+"')");
        webView.loadUrl("javascript:imgset('"+escapeJs(alarmId)+"')");
    }
    public void okSet() throws InterruptedException {
        Intent mIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and clears the
        // activities above it, rather than adding another copy.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(mIntent);
        // Finishing leads to onDestroy, which stops the ringtone and cancels the notification.
        this.finish();
    }
    public void finishW() throws InterruptedException {
        this.finish();
    }
    public static void goUrl() {
        webView.loadUrl("file:///android_asset/popup.htm");
    }
    class HelloWebViewClient extends WebViewClient {
        /**
         * Loads every navigated URL in this same WebView and returns true, so links stay inside
         * the popup.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
