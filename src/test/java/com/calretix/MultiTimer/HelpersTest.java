/*
 * Checks helper code against Robolectric's Android: when CRate asks for a rating, whether Common
 * plays the stored alarm sound, when Common offers the call option, and how the key-value table
 * keeps values.
 */
package com.calretix.MultiTimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
	Context context = RuntimeEnvironment.getApplication();
	/**
	 * Uses the app's own database name and version, so values put here are the ones Common reads.
	 */
	MyDBHelper mDBHelper = new MyDBHelper(context, MyDBHelper.dbNm, null, MyDBHelper.dbVer);

	/**
	 * Counts "PlayCore" log entries mentioning requestInAppReview; a higher count after a call
	 * marks one request.
	 */
	static long reviewRequests() {
		return ShadowLog.getLogsForTag("PlayCore").stream().filter(l -> l.msg.contains("requestInAppReview")).count();
	}

	@Test
	public void reviewAskedOnThirdStartThenEveryTwentieth() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		List<Integer> asked = new ArrayList<>();
		// Numbering starts at 2, taking the activity's launch above as start 1; idling lets any
		// posted request log before counting.
		for (int start = 2; start <= 40; start++) {
			long before = reviewRequests();
			CRate.checkRate(activity);
			ShadowLooper.idleMainLooper();
			if (reviewRequests() > before) asked.add(start);
		}
		// Over starts 2 to 40, requests come at 3, 20 and 40 only.
		assertEquals(List.of(3, 20, 40), asked);
	}

	@Test
	public void alarmRingtoneSilentWithoutStoredSoundPlaysAndStopsStoredOne() {
		Common.playAlarmRingtone(context);
		assertTrue(Common.alarmRingtone == null || !Common.alarmRingtone.isPlaying());

		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		// sound() raises the ring volume and registers the media, so the stored URI can play.
		mDBHelper.putKeyData(db, "rUri", MainActivityTest.sound(context).toString());
		db.close();
		Common.playAlarmRingtone(context);
		assertTrue(Common.alarmRingtone.isPlaying());
		Common.stopAlarmRingtone();
		assertFalse(Common.alarmRingtone.isPlaying());
	}

	@Test
	public void callOptionOnlyForKoreanSamsungPhone() {
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		ShadowBuild.setManufacturer("samsung");
		Locale.setDefault(Locale.KOREA);
		// A GSM phone, that manufacturer and a Korean locale together enable the option; each
		// later step changes one of the three and expects it off.
		assertTrue(Common.isCallOption(context));

		phone.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(Common.isCallOption(context));
		phone.setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		ShadowBuild.setManufacturer("Google");
		assertFalse(Common.isCallOption(context));
		ShadowBuild.setManufacturer("samsung");
		Locale.setDefault(Locale.US);
		assertFalse(Common.isCallOption(context));
	}

	@Test
	public void keyWrittenTwiceKeepsOneRowAndQuoteReadsAsBacktick() {
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		assertNull(mDBHelper.getKeyData(db, "rTitle"));
		mDBHelper.putKeyData(db, "rTitle", "Bell");
		mDBHelper.putKeyData(db, "rTitle", "It's");
		mDBHelper.putKeyData(db, "It's", "a");
		mDBHelper.putKeyData(db, "It's", "b");
		// A repeated key replaces its value, and a single quote in a value reads back as a
		// backtick.
		assertEquals("It`s", mDBHelper.getKeyData(db, "rTitle"));
		assertEquals("b", mDBHelper.getKeyData(db, "It's"));
		// Two keys give two rows, so the repeated writes added none.
		assertEquals(2, DatabaseUtils.queryNumEntries(db, "MultiTimerConfig"));
		db.close();
	}
}
