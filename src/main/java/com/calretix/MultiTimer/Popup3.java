/*
 * Alarm popup that turns the screen on over the lock screen and shows the asset page popup.htm in
 * a WebView. The page is filled with the date, the alarm text and the alarm id, and the ringtone
 * URI saved under rUri plays until the popup closes. Page calls come in on a WebView thread and go
 * through main-looper handlers, which either finish the popup or return to MainActivity. State
 * lives in static fields, so the static fillPage and the sibling popups see only the most recent
 * Popup3. Other popups' ringtones are silenced before this one plays.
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

public class Popup3 extends Activity  {
    private MediaPlayer mMediaPlayer;
    /**
     * Latest Popup3 created; read by Popup2 and Popup4 to stop its ringtone, and saved as prevThis
     * before onCreate overwrites it.
     */
    public static Popup3 mThis = null;
    /**
     * Shared with the static fillPage and goUrl; each new Popup3 replaces it with its own view.
     */
    public static WebView webView;
    public static String registrationID;
    /**
     * Set from the intent extras in onCreate. alarmId is later parsed as an int notification id,
     * so it must be numeric.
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
        Popup3 prevThis = mThis;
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
        // Methods exposed to the page under the name android. They run on a WebView thread, not
        // the main thread, so they do no work themselves and just post to the handlers below.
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
        // initJs from the page cannot be handled until onCreate returns on the main thread, so
        // cont and alarmId are filled in before fillPage reads them.
        goUrl();
        Intent intent =  mThis.getIntent();
        alarmId = intent.getStringExtra("alarmId");
        cont = intent.getStringExtra("cont");
        // Pauses one second before the ringtone lookup; an interrupt is only logged.
        try { Thread.sleep( 1000 ); } catch( InterruptedException e ) { e.printStackTrace(); }
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
            // Ringtone URI saved under the key rUri; the connection is closed right after this one
            // read.
            String queryResult = mDBHelper.getKeyData(db,"rUri");
        db.close();
        // Nothing plays when no URI is stored. Otherwise the prior Popup3 and the Popup1, Popup2
        // and Popup4 ringtones are stopped so two alarms never sound together.
        if (queryResult != null && !queryResult.equals("")) {
            if (prevThis != null && prevThis.alarmRingtone != null)
                prevThis.alarmRingtone.stop();
            if (Popup2.mThis!= null && Popup2.mThis.alarmRingtone != null)
                Popup2.mThis.alarmRingtone.stop();
            if (Popup1.mThis != null && Popup1.mThis.alarmRingtone != null)
                Popup1.mThis.alarmRingtone.stop();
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
        // parseInt turns alarmId into the notification id, e.g. "12" cancels notification 12; a
        // non-numeric value throws NumberFormatException.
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
     * Receives block calls from the page; handleMessage is empty, so those calls do nothing.
     */
    final Handler handler4 = new Handler( Looper.getMainLooper() ) {
        public void handleMessage( Message msg ) {
        }
    };
    // Escapes a value for use inside a single-quoted JavaScript string
    private static String escapeJs(String value) {
        if (value == null) return null;
        // Escaping backslashes before the other characters keeps the added escapes intact, e.g.
        // a\b becomes a\\b and it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
    public static void fillPage() throws InterruptedException {
        Calendar cal = Calendar.getInstance();
        // Calendar.DATE is the day of the month, so on the 21st the page gets sp2set('21 Day').
        int day = cal.get(Calendar.DATE);
        webView.loadUrl("javascript:sp2set('"+day+" Day')");
        webView.loadUrl("javascript:sp3set('"+escapeJs(cont)+"')");
        webView.loadUrl("javascript:imgset('"+escapeJs(alarmId)+"')");
    }
    public void okSet() throws InterruptedException {
        Intent mIntent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP and SINGLE_TOP, a running MainActivity is reused and the activities above
        // it are removed instead of a new copy being stacked.
        mIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        this.startActivity(mIntent);
        // Closing the popup runs onDestroy, which silences the ringtone and removes the
        // notification.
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
         * Every link is reloaded in this WebView and true is returned, so navigation never leaves
         * the popup.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }
}
