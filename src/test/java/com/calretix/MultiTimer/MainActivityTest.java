/*
 * Drives MainActivity as a user would under Robolectric and checks what its static views, started
 * intents and database helper show afterwards: a fresh screen, the sound chosen in the ringtone
 * picker, the store link, a refused notification permission, and consent with the banner.
 */
package com.calretix.MultiTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * setup() takes the activity through create, start and resume, so its views, permission
	 * request and banner exist when a test begins.
	 */
	ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
	MainActivity activity = controller.get();

	/**
	 * Gives the resource id the view's drawable was loaded from, so slot images compare against
	 * R.drawable ids.
	 */
	static int drawableOf(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}

	// Opens button1's menu and taps the item, as the user does.
	PopupMenu tapMenu(int itemId) {
		activity.findViewById(R.id.button1).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// Calls the popup's item listener with the item, as a tap delivers it; the popup is
		// returned for checks on its menu.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
		return popup;
	}

	// A sound that the device holds, as the ringtone picker returns it, with the ring volume up.
	static Uri sound(Context context) {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		Uri uri = Uri.parse("content://media/internal/audio/media/7");
		// Duration 5000 ms and no preparation delay; without this entry Robolectric's media player
		// has no media to play for the URI.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(5000, 0));
		return uri;
	}

	static String stored(String key) {
		SQLiteDatabase db = MainActivity.mDBHelper.getWritableDatabase();
		// Gives null for a key never written and the stored string otherwise; the database is
		// closed after each read.
		String data = MainActivity.mDBHelper.getKeyData(db, key);
		db.close();
		return data;
	}

	@Test
	public void freshStartShowsFourIdleSlots() {
		TextView[] texts = { MainActivity.textView1, MainActivity.textView2, MainActivity.textView3, MainActivity.textView4 };
		ImageView[] images = { MainActivity.imageView1, MainActivity.imageView2, MainActivity.imageView3, MainActivity.imageView4 };
		int[] off = { R.drawable.g1_off, R.drawable.g2_off, R.drawable.g3_off, R.drawable.g4_off };
		for (int i = 0; i < 4; i++) {
			// Each of the four slots shows zero time and its own off image.
			assertEquals("00:00", texts[i].getText().toString());
			assertEquals(off[i], drawableOf(images[i]));
		}
		assertEquals("♬:", MainActivity.textView5.getText().toString());
	}

	@Test
	public void alarmSettingStoresPickedRingtoneSilentClearsCancelKeeps() {
		tapMenu(R.id.menu_settings0);
		ShadowActivity shadow = shadowOf(activity);
		// The settings item starts the ringtone picker for a result, which the test answers by
		// hand.
		Intent picker = shadow.getNextStartedActivityForResult().intent;
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());

		Uri uri = sound(activity);
		// Result code -1 is RESULT_OK: the URI and a nonempty title are stored and the label shows
		// the title.
		shadow.receiveResult(picker, -1, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri));
		String title = stored("rTitle");
		assertEquals(uri.toString(), stored("rUri"));
		assertTrue(title.length() > 0);
		assertEquals("♬:" + title, MainActivity.textView5.getText().toString());

		// Code 0, RESULT_CANCELED, leaves both stored values and the label as they were.
		shadow.receiveResult(picker, 0, null);
		assertEquals(uri.toString(), stored("rUri"));
		assertEquals("♬:" + title, MainActivity.textView5.getText().toString());

		// RESULT_OK with no picked URI clears both values to empty strings rather than removing
		// them.
		shadow.receiveResult(picker, -1, new Intent());
		assertEquals("", stored("rUri"));
		assertEquals("", stored("rTitle"));
		assertEquals("♬:", MainActivity.textView5.getText().toString());
	}

	@Test
	public void moreAppsOpensStorePage() {
		tapMenu(R.id.menu_app_apps);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertTrue(intent.getDataString().startsWith("https://play.google.com/store/apps/dev?id="));
	}

	@Test
	public void refusedPermissionOffersSettingsOrRetryAndExit() {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Setup already asked for POST_NOTIFICATIONS with code 1; taking the prompt off the list
		// leaves the settings intent as the next started activity.
		shadowOf(activity).getNextStartedActivity(); // the system's permission prompt
		assertEquals(1, request.requestCode);
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);

		// A denial without rationale gives a dialog with Exit and Settings; Settings opens this
		// app's details page once the main looper runs.
		activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.sExit), dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		assertEquals(activity.getString(R.string.ssSetting), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.calretix.MultiTimer", settings.getDataString());

		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
		// When a rationale should be shown, an empty result array gives a dialog whose button is
		// Retry, and Retry issues a new request.
		activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[0]);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.retry), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void consentLoadsBannerAndPrivacyItemReachesForm() {
		LinearLayout adLayout = activity.findViewById(R.id.adLayout);
		AdView adView = (AdView) adLayout.getChildAt(0);
		// The banner is the first child of adLayout and carries the unit id expected here.
		assertEquals("ca-app-pub-0000000000000000/0000000000", adView.getAdUnitId());

		PopupMenu popup = tapMenu(R.id.menu_app_privacy);
		// The privacy item is visible because consent reports privacy options as required; tapping
		// it reaches the form, which logs under its tag.
		assertTrue(popup.getMenu().findItem(R.id.menu_app_privacy).isVisible());
		assertTrue(ShadowLog.getLogsForTag("UserMessagingPlatform").size() > 0);

		// Runs the remaining lifecycle without assertions; the test fails only if a step throws.
		controller.pause().resume().pause().stop().destroy();
		ShadowLooper.idleMainLooper();
	}
}
