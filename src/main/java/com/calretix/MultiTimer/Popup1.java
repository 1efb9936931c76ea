/*
 * Shows the alarm popup: a local HTML page in a WebView, raised over the lock screen while the
 * ringtone saved as rUri plays. The page controls the screen through a JavaScript object named
 * android. Each call posts to a main-thread handler that closes the popup, opens MainActivity,
 * fills in the day, the intent's cont text and alarmId, or does nothing. Opening a popup stops any
 * ringtone still playing in the previous Popup1 and in Popup2 to Popup4. Closing it stops the
 * sound and cancels the notification whose id is alarmId.
 */
package com.calretix.MultiTimer;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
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

public class Popup1 extends Activity {
	/**
	 * Latest instance; onCreate keeps the previous one so it can stop that ringtone.
	 */
	public static Popup1 mThis;
	public static String registrationID;
	/**
	 * Static, like cont and alarmId, so the static fillPage and goUrl act on the newest popup's
	 * WebView, text and id.
	 */
	public static WebView webView;
	Ringtone alarmRingtone = null;
	private MediaPlayer mMediaPlayer;
	static String cont;
	static String alarmId;
	MyDBHelper mDBHelper;

	/**
	 * JavaScript interface methods run off the main thread, so each bridge call goes through a
	 * handler on the main looper before it touches the activity or the WebView.
	 */
	final Handler handler1 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				finishW();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};
	final Handler handler2 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				okSet();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};
	final Handler handler3 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			try {
				fillPage();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	};
	final Handler handler4 = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// データ処理しない
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the popup show over the lock screen, turn the screen on and keep it on while it is
		// open.
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.popup);

		// Kept before mThis is replaced, so its ringtone can be stopped below.
		Popup1 prevThis = mThis;
		mThis = this;

		mDBHelper = new MyDBHelper(mThis, MyDBHelper.dbNm, null, MyDBHelper.dbVer);

		mMediaPlayer = new MediaPlayer();
		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebViewClient(new HelloWebViewClient());

		// WebChromeClientのインスタンス
		WebChromeClient webChromeClient = new WebChromeClient();

		webView.setWebChromeClient(webChromeClient);

		webView.setWillNotCacheDrawing(true);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setBuiltInZoomControls(false);
		// JavaScriptから画像を有効化する
		webView.getSettings().setLoadsImagesAutomatically(true);
		// localstrageを有効化
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAllowFileAccess(true);
		// background透明
		webView.setBackgroundColor(0);
		// Each bridge method ignores its id argument and only posts an empty message to its
		// handler.
		class JavaScriptExtention {
			@JavascriptInterface
			public void cancelUpdate(String id) {
				Message msg = handler1.obtainMessage();
				handler1.sendMessage(msg);
			}

			@JavascriptInterface
			public void okUpdate(String id) {
				Message msg = handler2.obtainMessage();
				handler2.sendMessage(msg);
			}

			@JavascriptInterface
			public void initJs(String id) {
				Message msg = handler3.obtainMessage();
				handler3.sendMessage(msg);
			}

			@JavascriptInterface
			public void block(String id) {
				Message msg = handler4.obtainMessage();
				handler4.sendMessage(msg);
			}
		}
		webView.addJavascriptInterface(new JavaScriptExtention(), "android");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Null when the preference has never been saved.
		registrationID = prefs.getString("registrationID", null);

		// メインのjsフレーム
		goUrl();

		// fillPage reads these statics when the page calls initJs.
		Intent intent = mThis.getIntent();
		alarmId = intent.getStringExtra("alarmId");
		cont = intent.getStringExtra("cont");

		try {
			// Blocks the main thread for one second before the ringtone is looked up.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		SQLiteDatabase sd = mDBHelper.getWritableDatabase();
		String rUri = mDBHelper.getKeyData(sd, "rUri");
		sd.close();

		// An empty or missing rUri, which is what is stored when Silent is picked, plays nothing.
		if (rUri != null && !rUri.equals("")) {
			if (prevThis != null && prevThis.alarmRingtone != null) {
				prevThis.alarmRingtone.stop();
			}
			if (Popup2.mThis != null && Popup2.mThis.alarmRingtone != null) {
				Popup2.mThis.alarmRingtone.stop();
			}
			if (Popup3.mThis != null && Popup3.mThis.alarmRingtone != null) {
				Popup3.mThis.alarmRingtone.stop();
			}
			if (Popup4.mThis != null && Popup4.mThis.alarmRingtone != null) {
				Popup4.mThis.alarmRingtone.stop();
			}

			alarmRingtone = RingtoneManager.getRingtone(this, Uri.parse(rUri));

			alarmRingtone.play();
		}

	}

	@Override
	public void onDestroy() {
		if (alarmRingtone != null) {
			alarmRingtone.stop();
		}
		mMediaPlayer.release();

		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// alarmId must hold a decimal integer: Integer.parseInt throws on null or on any other
		// text. The number is used as the id of the notification to cancel.
		nm.cancel(Integer.parseInt(alarmId));
		super.onDestroy();
	}

	/**
	 * Runs through handler3 when the page calls initJs. The day of the month, for example 7,
	 * becomes sp2set('7 Day'). cont and alarmId go through Popup2.escapeJs before they are put
	 * into the script strings.
	 */
	public static void fillPage() throws InterruptedException {
		// 現在日時取得
		Calendar c = Calendar.getInstance();
		int d = c.get(Calendar.DAY_OF_MONTH);

		webView.loadUrl("javascript:sp2set('" + d + " Day')");
		webView.loadUrl("javascript:sp3set('" + Popup2.escapeJs(cont) + "')");
		webView.loadUrl("javascript:imgset('" + Popup2.escapeJs(alarmId) + "')");

	}

	/**
	 * Brings up MainActivity, with CLEAR_TOP and SINGLE_TOP reusing an instance already in the
	 * task, and then closes this popup.
	 */
	public void okSet() throws InterruptedException {
		// 別画面へ
		Intent intent = new Intent(this, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
		this.finish();
	}

	public void finishW() throws InterruptedException {
		this.finish();
	}

	public static void goUrl() {
		// ファイル読み込み
		webView.loadUrl("file:///android_asset/popup.htm");
	}

	/**
	 * WebViewClientクラス
	 */
	class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}
