/*
 * Follows a timer under Robolectric from entry to alarm: AddItem stores the end time and schedules
 * a wakeup alarm, the fired alarm notifies and opens the slot's popup, the popup rings and talks
 * to its page, and a boot broadcast arms stored times again. Alarms are fired by hand and the
 * popup's WebView is swapped to record its calls.
 */
package com.calretix.MultiTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TimerTest {
	Context context = RuntimeEnvironment.getApplication();
	ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
	MainActivity activity = main.get();
	ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	List<String> pageCalls = new ArrayList<>();

	{
		// Runs after the fields above, taking the permission prompt that setup started so each
		// test's next started activity is its own.
		shadowOf(activity).getNextStartedActivity(); // the notification permission prompt
	}

	AddItem openSlot(LinearLayout slot, int pID, String minutes, String seconds) {
		slot.performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(pID, intent.getIntExtra("pID", 0));
		AddItem addItem = Robolectric.buildActivity(AddItem.class, intent).setup().get();
		((EditText) addItem.findViewById(R.id.editMin)).setText(minutes);
		((EditText) addItem.findViewById(R.id.editSec)).setText(seconds);
		addItem.findViewById(R.id.buttonStart).performClick();
		return addItem;
	}

	// Stands in for the page in the popup's WebView: records what the popup pushes into it.
	void recordPage() {
		// Both popups' static WebView fields point at a view that records each URL instead of
		// loading it, so the popup's later javascript: calls land in pageCalls.
		Popup1.webView = Popup2.webView = new WebView(context) {
			@Override
			public void loadUrl(String url) {
				pageCalls.add(url);
			}
		};
	}

	// What popup.htm does when it loads or when the user taps its buttons.
	static void callPage(WebView webView, String method) throws Exception {
		// The object the popup registered under "android", as popup.htm reaches it; the named
		// method is called by reflection with an empty argument, then posted work runs.
		Object android = shadowOf(webView).getJavascriptInterface("android");
		Method m = android.getClass().getMethod(method, String.class);
		m.setAccessible(true);
		m.invoke(android, "");
		ShadowLooper.idleMainLooper();
	}

	static boolean ringing(Activity popup) throws Exception {
		// getDeclaredField finds the field only where that popup class declares it, and get needs
		// it to be visible from this package.
		return ((Ringtone) popup.getClass().getDeclaredField("alarmRingtone").get(popup)).isPlaying();
	}

	@Test
	public void slotSetInAddItemCountsDownAndSchedulesItsAlarm() {
		// Main goes to the background first, as when AddItem covers it.
		main.pause().stop();
		AddItem addItem = openSlot(MainActivity.LinearLayout02, 2, "1", "30");
		assertTrue(addItem.isFinishing());
		long end = Long.parseLong(MainActivityTest.stored("v2"));
		// 1 min and 30 s make 90 s, so the end lies 90000 ms ahead, allowing 1000 ms for the
		// test's own run.
		assertEquals(System.currentTimeMillis() + 90000, end, 1000);

		List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
		assertEquals(1, scheduled.size());
		ShadowAlarmManager.ScheduledAlarm alarm = scheduled.get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(end, alarm.triggerAtTime);
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlarmReceiver.class.getName(), fired.getComponent().getClassName());
		// The alarm fires at that end time and reaches AlarmReceiver with the slot number.
		assertEquals(2, fired.getIntExtra("alarmId", -1));

		main.restart().resume();
		ShadowLooper.idleMainLooper();
		// A second may already have passed, so 01:29 is accepted too.
		assertTrue(MainActivity.textView2.getText().toString().matches("01:(30|29)"));
		assertEquals(R.drawable.g2_on, MainActivityTest.drawableOf(MainActivity.imageView2));
		// Advancing the looper 90 s runs the countdown to its end; the slot is then idle again.
		ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
		assertEquals("00:00", MainActivity.textView2.getText().toString());
		assertEquals(R.drawable.g2_off, MainActivityTest.drawableOf(MainActivity.imageView2));
	}

	@Test
	public void emptyEntryStartsNothingAndStaysOpen() {
		AddItem addItem = openSlot(MainActivity.LinearLayout03, 3, "", "");
		// 0 seconds in total: AddItem stays open, nothing is stored and no alarm is set.
		assertFalse(addItem.isFinishing());
		assertNull(MainActivityTest.stored("v3"));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void firedTimerNotifiesOpensPopupPlaysAndClosesClean() throws Exception {
		SQLiteDatabase db = MainActivity.mDBHelper.getWritableDatabase();
		MainActivity.mDBHelper.putKeyData(db, "rUri", MainActivityTest.sound(context).toString());
		db.close();
		MainActivity.CountDown1(60, 2);
		// Fires the alarm CountDown1 scheduled without waiting a minute; idling runs the receiver.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		ShadowLooper.idleMainLooper();

		// The slot's end time is cleared to an empty string, and notification id 2 matches the
		// slot.
		assertEquals("", MainActivityTest.stored("v2"));
		Notification notification = shadowOf(notifications).getNotification(2);
		assertEquals("Finish !", notification.extras.getString(Notification.EXTRA_TEXT));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Popup2.class.getName(), intent.getComponent().getClassName());

		ActivityController<Popup2> popup = Robolectric.buildActivity(Popup2.class, intent).setup();
		WebView page = Popup2.webView;
		assertEquals("file:///android_asset/popup.htm", shadowOf(page).getLastLoadedUrl());
		assertTrue(popup.get().alarmRingtone.isPlaying());

		// Recording starts after setup, so page still holds the popup's real interface while its
		// later pushes are captured.
		recordPage();
		callPage(page, "initJs");
		int day = Calendar.getInstance().get(Calendar.DATE);
		// initJs pushes the day of month, the text and the slot id in that order.
		assertEquals(List.of("javascript:sp2set('" + day + " Day')", "javascript:sp3set('Finish !')",
				"javascript:imgset('2')"), pageCalls);

		callPage(page, "cancelUpdate");
		assertTrue(popup.get().isFinishing());
		// Cancel finishes the popup without opening MainActivity; OK opens it.
		assertNull(shadowOf(activity).getNextStartedActivity());
		callPage(page, "okUpdate");
		assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		popup.destroy();
		// Destroying the popup stops the sound and leaves no notification.
		assertFalse(popup.get().alarmRingtone.isPlaying());
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void popupOnePushesDayContentAndId() throws Exception {
		Intent intent = new Intent(context, Popup1.class).putExtra("alarmId", "1").putExtra("cont", "It's up");
		Robolectric.buildActivity(Popup1.class, intent).setup();
		WebView page = Popup1.webView;
		recordPage();
		callPage(page, "initJs");
		assertEquals(3, pageCalls.size());
		assertTrue(pageCalls.get(0).matches("javascript:sp2set\\('\\d+ Day'\\)"));
		// The quote is escaped for the JavaScript string literal.
		assertEquals("javascript:sp3set('It\\'s up')", pageCalls.get(1));
		assertEquals("javascript:imgset('1')", pageCalls.get(2));
	}

	// The notification tapped while its popup still rings opens a second one: only the new one
	// rings, and Close on the older page closes the older popup.
	@Test
	public void secondPopupOfASlotRingsAloneAndEachPageClosesItsOwn() throws Exception {
		SQLiteDatabase db = MainActivity.mDBHelper.getWritableDatabase();
		MainActivity.mDBHelper.putKeyData(db, "rUri", MainActivityTest.sound(context).toString());
		db.close();
		for (Class<? extends Activity> type : List.of(Popup3.class, Popup4.class)) {
			Intent intent = new Intent(context, type).putExtra("alarmId", type == Popup3.class ? "3" : "4");
			Activity older = Robolectric.buildActivity(type, intent).setup().get();
			// The older popup's own page, taken before the newer one is built.
			WebView page = older.findViewById(R.id.webView1);
			Activity newer = Robolectric.buildActivity(type, intent).setup().get();
			// Starting the newer popup stopped the older one's ringtone.
			assertFalse(ringing(older));
			assertTrue(ringing(newer));
			callPage(page, "cancelUpdate");
			assertTrue(older.isFinishing());
			assertFalse(newer.isFinishing());
		}
	}

	@Test
	public void bootArmsStoredTimesAgain() {
		MainActivity.CountDown1(60, 3);
		long end = Long.parseLong(MainActivityTest.stored("v3"));
		// getNextScheduledAlarm removes it from the list, leaving none scheduled before the boot.
		alarms.getNextScheduledAlarm(); // the reboot drops it

		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		ShadowLooper.idleMainLooper();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// The boot receiver re-arms the same end time for slot 3.
		assertEquals(end, alarm.triggerAtTime);
		assertEquals(3, shadowOf(alarm.operation).getSavedIntent().getIntExtra("alarmId", -1));
	}
}
