/*
 * Alarm screen shown over the lock screen, built from the asset page popup.htm in a WebView.
 * onCreate wires the page's android bridge, reads the alarm id and text from the intent, and plays
 * the ringtone stored under rUri after stopping those of the other popups. Bridge calls arrive off
 * the main thread and are forwarded as messages to main-looper handlers that fill the page, finish
 * the popup, or open MainActivity. The static fields are overwritten by each new instance, so
 * fillPage and the sibling popups work with the latest Popup4.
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

public class Popup4 extends Activity  {
    private MediaPlayer mMediaPlayer;
    /**
     * Newest Popup4; Popup2 and Popup3 read it to stop its ringtone, and onCreate copies it to
     * prevThis before replacing it.
     */
    public static Popup4 mThis = null;
    /**
     * Static so the static fillPage and goUrl can load URLs into the current instance's view.
     */
    public static WebView webView;
    public static String registrationID;
    /**
     * Intent extras copied in onCreate for fillPage. onDestroy parses alarmId as an int
     * notification id, so it needs to be numeric.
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
        Popup4 prevThis = mThis;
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
        // Registered as android in the page. WebView invokes these on a background thread, so each
        // method only posts an empty message and the real work happens on the main looper.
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
        // The page finishes loading later. Its initJs message waits until onCreate returns on the
        // main thread, so cont and alarmId are set before fillPage runs.
        goUrl();
        Intent intent =  mThis.getIntent();
        alarmId = intent.getStringExtra("alarmId");
        cont = intent.getStringExtra("cont");
        // Holds for one second before reading the ringtone setting; an interrupt is only logged.
        try { Thread.sleep( 1000 ); } catch( InterruptedException e ) { e.printStackTrace(); }
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
            // The rUri key holds the ringtone URI; the database is closed once this value is read.
            String queryResult = mDBHelper.getKeyData(db,"rUri");
        db.close();
        // An empty or missing URI leaves the popup silent. Otherwise the previous Popup4 and the
        // Popup1, Popup2 and Popup3 ringtones stop first, so at most one alarm sound plays.
        if (queryResult != null && !queryResult.equals("")) {
            if (prevThis != null && prevThis.alarmRingtone != null)
                prevThis.alarmRingtone.stop();
            if (Popup2.mThis != null && Popup2.mThis.alarmRingtone != null)
                Popup2.mThis.alarmRingtone.stop();
            if (Popup3.mThis != null && Popup3.mThis.alarmRingtone != null)
                Popup3.mThis.alarmRingtone.stop();
            if (Popup1.mThis != null && Popup1.mThis.alarmRingtone != null)
                Popup1.mThis.alarmRingtone.stop();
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
        // Uses alarmId as an int notification id, e.g. "7" cancels notification 7; non-numeric
        // text makes parseInt throw NumberFormatException.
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
     * Handles the page's block call with an empty handleMessage, so that call has no effect.
     */
    final Handler handler4 = new Handler( Looper.getMainLooper() ) {
        public void handleMessage( Message msg ) {
        }
    };
    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        if (value == null) return null;
        // Backslash goes first so the escapes added later are not doubled, e.g. line one, newline,
        // it's becomes line one\nit\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
    public static void fillPage() throws InterruptedException {
        Calendar cal = Calendar.getInstance();
        // Day of the month from Calendar.DATE, e.g. the 3rd produces sp2set('3 Day').
        int day = cal.get(Calendar.DATE);
        webView.loadUrl("javascript:sp2set('"+day+" Day')");
        webView.loadUrl("javascript:sp3set('"+escapeJs(cont)+"')");
        webView.loadUrl("javascript:imgset('"+escapeJs(alarmId)+"')");
    }
    public void okSet() throws InterruptedException {
        Intent mIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP plus SINGLE_TOP reuses an existing MainActivity and drops the activities above
        // it rather than stacking a new one.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(mIntent);
        // Finishing triggers onDestroy, which stops the sound and clears the notification.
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
         * Loads each requested URL in this WebView and returns true, so navigation stays within
         * the popup.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
