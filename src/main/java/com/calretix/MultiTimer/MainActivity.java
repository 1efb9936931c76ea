/*
 * Runs four countdown slots whose end times are stored in the SQLite config table under the keys
 * v1 to v4. CountDown1 turns a length in seconds into an absolute end time and stores it. onStart
 * reads all four keys back and passes each to its countDn method, which builds a CountDownTimer
 * for the time left and draws mm:ss and an on or off image. Tapping a slot opens AddItem with that
 * slot's number. The popup menu opens the ringtone picker, and the chosen title and URI are saved
 * as rTitle and rUri and shown in textView5.
 */
package com.calretix.MultiTimer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

/**
 * Main screen with four countdown slots. The views, helper and timers are static so that static
 * methods such as showRingtoneTitle and CountDown1 can reach them through the most recently created
 * instance.
 */
public class MainActivity extends Activity {
	/**
	 * Latest created instance. CountDown1 passes it to Common.setAlarm, and the timer callbacks
	 * check it for null before they draw.
	 */
	static MainActivity mThis;
	private AdView adView;
	private String banner_id = "ca-app-pub-0000000000000000/0000000000";
	/**
	 * Set once the banner has been requested, so afterLoadBanner loads it at most once per
	 * instance.
	 */
	private boolean bannerLoaded = false;
	ImageView button1;
	static ImageView imageView1, imageView2, imageView3, imageView4;
	static TextView textView1, textView2, textView3, textView4, textView5;
	static LinearLayout LinearLayout01, LinearLayout02, LinearLayout03, LinearLayout04;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Must be set before the permission check and the helper below, because both take mThis.
		mThis = this;

		// CPermission is asked to check only on API 33 and above; onRequestPermissionsResult
		// handles request code 1.
		if (Build.VERSION.SDK_INT >= 33) {
			CPermission.checkMPermission(mThis);
		}

		mDBHelper = new MyDBHelper(mThis, MyDBHelper.dbNm, null, MyDBHelper.dbVer);
		// Opening the database once here makes the helper create the config table before onStart
		// and showRingtoneTitle read from it.
		SQLiteDatabase wd = mDBHelper.getWritableDatabase();
		wd.close();

		imageView1 = (ImageView) findViewById(R.id.imageView1);
		imageView2 = (ImageView) findViewById(R.id.imageView2);
		imageView3 = (ImageView) findViewById(R.id.imageView3);
		imageView4 = (ImageView) findViewById(R.id.imageView4);
		textView1 = (TextView) findViewById(R.id.textView1);
		textView2 = (TextView) findViewById(R.id.textView2);
		textView3 = (TextView) findViewById(R.id.textView3);
		textView4 = (TextView) findViewById(R.id.textView4);
		textView5 = (TextView) findViewById(R.id.textView5);
		LinearLayout01 = (LinearLayout) findViewById(R.id.LinearLayout01);
		LinearLayout02 = (LinearLayout) findViewById(R.id.LinearLayout02);
		LinearLayout03 = (LinearLayout) findViewById(R.id.LinearLayout03);
		LinearLayout04 = (LinearLayout) findViewById(R.id.LinearLayout04);

		LinearLayout01.setOnClickListener((View v) -> {
			act_LinearLayout01();
		});
		LinearLayout02.setOnClickListener((View v) -> {
			act_LinearLayout02();
		});
		LinearLayout03.setOnClickListener((View v) -> {
			act_LinearLayout03();
		});
		LinearLayout04.setOnClickListener((View v) -> {
			act_LinearLayout04();
		});

		button1 = (ImageView) findViewById(R.id.button1);
		button1.setOnClickListener((View v) -> {
			act_button1();
		});

		// showRingtoneTitle needs both textView5 and mDBHelper, so it must stay after both are
		// assigned.
		showRingtoneTitle();
		AdAdmob.AdPrivacy(this);
		CRate.checkRate(this);
	}

	public void afterLoadBanner() {
		// Loads the banner only when AdAdmob allows ad requests and no banner is loaded yet. A
		// call made while ads are not yet allowed does nothing, so a later call can still load it.
		if (bannerLoaded == false && AdAdmob.canRequestAds()) {
			AdAdmob.initAdmob(this);
			adView = AdAdmob.loadBanner(this, banner_id);
			bannerLoaded = true;
		}
	}

	@Override
	public void onPause() {
		AdAdmob.adPause(adView);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		AdAdmob.adResume(adView);
	}

	@Override
	public void onDestroy() {
		AdAdmob.adDestroy(adView);
		// The timers hold this activity and its views. onStart starts them again from the stored times.
		for (CountDownTimer cd : new CountDownTimer[] { cd1, cd2, cd3, cd4 }) {
			if (cd != null) cd.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Absolute end time in epoch milliseconds, last computed by CountDown1; it is -1 until then.
	 */
	static long endTime = -1;

	static MyDBHelper mDBHelper;

	/**
	 * Reads rTitle and shows it after the note sign; a missing key shows just "♬:". It opens and
	 * closes its own database handle on each call.
	 */
	public static void showRingtoneTitle() {
		SQLiteDatabase sd = mDBHelper.getWritableDatabase();
		String rTitle = mDBHelper.getKeyData(sd, "rTitle");

		if (rTitle == null) {
			rTitle = "";
		}

		textView5.setText("♬:" + rTitle);
		sd.close();
	}

	public static void CountDown1(final long v, final int pID) {
		// Seconds become an absolute deadline: v = 90 at time T gives T + 90000 ms. It is saved as
		// text under v1 to v4 by pID, so onStart can rebuild the timer after a restart.
		endTime = (v * 1000) + System.currentTimeMillis();
		SQLiteDatabase sd2 = mDBHelper.getWritableDatabase();
		mDBHelper.putKeyData(sd2, "v" + pID, endTime + "");
		sd2.close();

		Common.setAlarm(mThis);
	}

	/**
	 * Refreshes the ringtone title each time the window gets focus back, for example after the
	 * ringtone picker or AddItem closes.
	 */
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			showRingtoneTitle();
		}
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Opens AddItem for slot 1. CLEAR_TOP with SINGLE_TOP reuses an AddItem already in the task
	 * instead of stacking a new one.
	 */
	private void act_LinearLayout01() {
		Intent intent1 = new Intent(MainActivity.this, AddItem.class);
		intent1.putExtra("pID", 1);
		intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent1);
	}

	/**
	 * Same as slot 1, with pID 2.
	 */
	private void act_LinearLayout02() {
		Intent intent1 = new Intent(MainActivity.this, AddItem.class);
		intent1.putExtra("pID", 2);
		intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent1);
	}

	/**
	 * Same as slot 1, with pID 3.
	 */
	private void act_LinearLayout03() {
		Intent intent1 = new Intent(MainActivity.this, AddItem.class);
		intent1.putExtra("pID", 3);
		intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent1);
	}

	/**
	 * Same as slot 1, with pID 4.
	 */
	private void act_LinearLayout04() {
		Intent intent1 = new Intent(MainActivity.this, AddItem.class);
		intent1.putExtra("pID", 4);
		intent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent1);
	}

	private void act_button1() {
		// The popup is anchored to button1 and filled from the activity_main menu resource. The
		// privacy item is shown only while AdAdmob.privacy_menu_visiable is true.
		PopupMenu popup = new PopupMenu(this, button1);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.activity_main, popup.getMenu());

		popup.getMenu().findItem(R.id.menu_app_privacy).setVisible(AdAdmob.privacy_menu_visiable);

		popup.setOnMenuItemClickListener(m -> {
			clickMenu(m);
			return true;
		});
		popup.show();
	}

	/**
	 * Adds no items and returns true; menu actions come from the popup built in act_button1.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Sends any options-menu selection to the same handler that the popup uses.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		clickMenu(item);
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handles items from both the popup and the options menu; any other id does nothing.
	 */
	public void clickMenu(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_settings0:
			// The picker offers silent and default entries and all ringtone types. Its answer
			// comes back in onActivityResult with request code 0.
			Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			String title = "Alarm Setting";

			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);

			intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALL);
			startActivityForResult(intent, 0);
			break;

		case R.id.menu_app_apps: {
			Intent intentG = new Intent(Intent.ACTION_VIEW);
			intentG.setData(Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000"));
			startActivity(intentG);
		}
			break;

		case R.id.menu_app_privacy:
			AdAdmob.presentForm(this);
			break;
		default:
			break;
		}
	}

	/**
	 * Every returned intent is read as a picker answer, whatever the request or result code. A
	 * null intent leaves the saved choice as it was.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (data == null) {
			return;
		}
		Uri pickedUri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

		if (pickedUri != null) {
			// Title and URI are saved together. An empty rUri later makes Popup1 play nothing.
			Ringtone mRingtone = RingtoneManager.getRingtone(this, pickedUri);

			SQLiteDatabase sd2 = mDBHelper.getWritableDatabase();
			mDBHelper.putKeyData(sd2, "rTitle", mRingtone.getTitle(this));
			mDBHelper.putKeyData(sd2, "rUri", "" + pickedUri.toString());

			textView5.setText("♬:" + mRingtone.getTitle(this));
			sd2.close();
		} else {
			// "Silent" was selected
			SQLiteDatabase sd2 = mDBHelper.getWritableDatabase();
			mDBHelper.putKeyData(sd2, "rTitle", "");
			mDBHelper.putKeyData(sd2, "rUri", "");

			textView5.setText("♬:");
			sd2.close();
		}
	}

	@Override
	public void onStart() {
		// The timers are rebuilt on every start from the stored deadlines, which is why onDestroy
		// can cancel them.
		super.onStart();

		SQLiteDatabase sd = mDBHelper.getWritableDatabase();
		String sv1 = mDBHelper.getKeyData(sd, "v1");
		String sv2 = mDBHelper.getKeyData(sd, "v2");
		String sv3 = mDBHelper.getKeyData(sd, "v3");
		String sv4 = mDBHelper.getKeyData(sd, "v4");
		sd.close();

		// A slot that was never set reads as 0, an end time long past, so its countDn shows 00:00
		// and the off image. Any other non-numeric text makes Long.valueOf throw
		// NumberFormatException.
		if (sv1 == null || sv1.equals("")) sv1 = "0";
		if (sv2 == null || sv2.equals("")) sv2 = "0";
		if (sv3 == null || sv3.equals("")) sv3 = "0";
		if (sv4 == null || sv4.equals("")) sv4 = "0";

		long k1 = Long.valueOf(sv1);
		long k2 = Long.valueOf(sv2);
		long k3 = Long.valueOf(sv3);
		long k4 = Long.valueOf(sv4);

		countDn1(k1);
		countDn2(k2);
		countDn3(k3);
		countDn4(k4);
	}

	/**
	 * One timer per slot. Each countDn cancels the slot's previous timer before replacing it, so a
	 * slot never runs two at once.
	 */
	static CountDownTimer cd1, cd2, cd3, cd4;

	/**
	 * Takes an absolute deadline in milliseconds and counts down the time left, ticking once per
	 * second. A tick with 125000 ms left gives c = 125, m = 2, s = 5 and shows 02:05. Minutes are
	 * not split into hours, so one hour shows 60:00.
	 */
	public void countDn1(long k) {
		if (cd1 != null) {
			cd1.cancel();
		}
		// Deadline minus now; zero or less means the slot has already expired.
		k -= System.currentTimeMillis();
		if (k <= 0) {
			textView1.setText("00:00");
			imageView1.setImageResource(R.drawable.g1_off);
		} else {
			cd1 = new CountDownTimer(k, 1000) {
				public void onTick(long millisUntilFinished) {
					long c = millisUntilFinished / 1000;
					long m = c / 60;
					long s = c % 60;

					String sm = m + "";
					String ss = s + "";
					// Pads only values below 10, so 100 minutes or more show three digits.
					if (m < 10) sm = "0" + sm;
					if (s < 10) ss = "0" + ss;

					if (mThis != null) textView1.setText(sm + ":" + ss);
				}

				public void onFinish() {
					textView1.setText("00:00");
					imageView1.setImageResource(R.drawable.g1_off);
				}
			};
			if (mThis != null) imageView1.setImageResource(R.drawable.g1_on);
			cd1.start();
		}
	}

	/**
	 * Same as countDn1 for slot 2, using textView2, imageView2 and the g2 images.
	 */
	public void countDn2(long k) {
		if (cd2 != null) {
			cd2.cancel();
		}
		k -= System.currentTimeMillis();
		if (k <= 0) {
			textView2.setText("00:00");
			imageView2.setImageResource(R.drawable.g2_off);
		} else {
			cd2 = new CountDownTimer(k, 1000) {
				public void onTick(long millisUntilFinished) {
					long c = millisUntilFinished / 1000;
					long m = c / 60;
					long s = c % 60;

					String sm = m + "";
					String ss = s + "";
					if (m < 10) sm = "0" + sm;
					if (s < 10) ss = "0" + ss;

					if (mThis != null) textView2.setText(sm + ":" + ss);
				}

				public void onFinish() {
					textView2.setText("00:00");
					imageView2.setImageResource(R.drawable.g2_off);
				}
			};
			if (mThis != null) imageView2.setImageResource(R.drawable.g2_on);
			cd2.start();
		}
	}

	/**
	 * Same as countDn1 for slot 3, using textView3, imageView3 and the g3 images.
	 */
	public void countDn3(long k) {
		if (cd3 != null) {
			cd3.cancel();
		}
		k -= System.currentTimeMillis();
		if (k <= 0) {
			textView3.setText("00:00");
			imageView3.setImageResource(R.drawable.g3_off);
		} else {
			cd3 = new CountDownTimer(k, 1000) {
				public void onTick(long millisUntilFinished) {
					long c = millisUntilFinished / 1000;
					long m = c / 60;
					long s = c % 60;

					String sm = m + "";
					String ss = s + "";
					if (m < 10) sm = "0" + sm;
					if (s < 10) ss = "0" + ss;

					if (mThis != null) textView3.setText(sm + ":" + ss);
				}

				public void onFinish() {
					textView3.setText("00:00");
					imageView3.setImageResource(R.drawable.g3_off);
				}
			};
			if (mThis != null) imageView3.setImageResource(R.drawable.g3_on);
			cd3.start();
		}
	}

	/**
	 * Same as countDn1 for slot 4, using textView4, imageView4 and the g4 images.
	 */
	public void countDn4(long k) {
		if (cd4 != null) {
			cd4.cancel();
		}
		k -= System.currentTimeMillis();
		if (k <= 0) {
			textView4.setText("00:00");
			imageView4.setImageResource(R.drawable.g4_off);
		} else {
			cd4 = new CountDownTimer(k, 1000) {
				public void onTick(long millisUntilFinished) {
					long c = millisUntilFinished / 1000;
					long m = c / 60;
					long s = c % 60;

					String sm = m + "";
					String ss = s + "";
					if (m < 10) sm = "0" + sm;
					if (s < 10) ss = "0" + ss;

					if (mThis != null) textView4.setText(sm + ":" + ss);
				}

				public void onFinish() {
					textView4.setText("00:00");
					imageView4.setImageResource(R.drawable.g4_off);
				}
			};
			if (mThis != null) imageView4.setImageResource(R.drawable.g4_on);
			cd4.start();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
		case 1:
			if (grantResults.length <= 0) {
				// 権限がない
				CPermission.createDialog(1, mThis).show();
			} else {
				// Stops at the first refusal, so the dialog is shown only once.
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						// 権限がない
						CPermission.createDialog(1, mThis).show();
						break;
					}
				}
			}
			break;
		default:
			break;
		}
	}
}
