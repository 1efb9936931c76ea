/*
 * Static helpers shared by the timer screens and AlarmReceiver. The ringtone fields hold the
 * playing alarm sound between playAlarmRingtone and stopAlarmRingtone, so any caller can silence
 * it. setAlarm reads keys v1 to v4 from the database, each a wall-clock wake time in milliseconds,
 * and arms or cancels one AlarmManager alarm per timer. It runs again on boot because AlarmManager
 * alarms do not survive a restart.
 */
package com.calretix.MultiTimer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class Common {

	public static RingtoneManager ringtoneManager;
	public static Ringtone alarmRingtone;//알람 오디오객체
	public static Context ringtoneContext;

	//알람 오디오 재생
	public static void playAlarmRingtone(Context context) {
		ringtoneContext = context;
	    // 새로운 알림이 왔을 때 이전 알림의 벨소리가 계속 울리는 것을 방지
	    ringtoneManager = new RingtoneManager(context);
	    ringtoneManager.setStopPreviousRingtone(true);

		// A fresh manager knows no earlier ringtone, so this also stops the one kept in alarmRingtone.
		stopAlarmRingtone();

		MyDBHelper mDBHelper = new MyDBHelper(context, MyDBHelper.dbNm, null, MyDBHelper.dbVer);
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		String rUri = mDBHelper.getKeyData(db, "rUri");
		db.close();

	    ringtoneManager = new RingtoneManager(context);
		// A missing or empty rUri means no sound was chosen, so the alarm stays silent.
		if (rUri != null && !rUri.equals("")) {
			alarmRingtone = RingtoneManager.getRingtone(context, Uri.parse(rUri));
			alarmRingtone.play();
		}
	}

	//알람 오디오 종료
	public static void stopAlarmRingtone() {
	    if (ringtoneManager != null) {
	        ringtoneManager.stopPreviousRingtone();
	    }
		if (alarmRingtone != null  && alarmRingtone.isPlaying()) {
	        alarmRingtone.stop();
	    }
	}

    // 알람을 보내주는걸...initialize...
    public static void setAlarm(Context context) {
		MyDBHelper mDBHelper = new MyDBHelper(context, MyDBHelper.dbNm, null, MyDBHelper.dbVer);
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		String v1 = mDBHelper.getKeyData(db, "v1");
		String v2 = mDBHelper.getKeyData(db, "v2");
		String v3 = mDBHelper.getKeyData(db, "v3");
		String v4 = mDBHelper.getKeyData(db, "v4");
		db.close();
		// Missing or blank values become 0 so Long.valueOf does not throw, and 0 means the timer
		// is off.
		if(v1 == null || v1.equals(""))  v1 = "0";
		if(v2 == null || v2.equals(""))  v2 = "0";
		if(v3 == null || v3.equals(""))  v3 = "0";
		if(v4 == null || v4.equals(""))  v4 = "0";
		long[] scheduleTimes = new long[4];
		scheduleTimes[0] = Long.valueOf(v1);
		scheduleTimes[1] = Long.valueOf(v2);
		scheduleTimes[2] = Long.valueOf(v3);
		scheduleTimes[3] = Long.valueOf(v4);

        // When all four are 0 the loop is skipped, so no alarm is cancelled either.
        if (scheduleTimes[0] > 0 || scheduleTimes[1] > 0 || scheduleTimes[2] > 0 || scheduleTimes[3] > 0) {
            for (int i = 1; i <= 4; i++) {//set alarm
                Intent alarmIntent = new Intent(context, AlarmReceiver.class);
                alarmIntent.putExtra("alarmId", i);
                // Request code i keeps the four PendingIntents apart, because extras are ignored
                // when Android matches them, and cancel relies on the same code to find the alarm
                // it removes.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, i, alarmIntent,PendingIntent.FLAG_IMMUTABLE);
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

                long triggerTime = scheduleTimes[i - 1];
                // For times {T, 0, 0, 0}, slot 1 is set to wake the device at T and slots 2 to 4
                // are cancelled.
                if (triggerTime <= 0) {
                    alarmManager.cancel(pendingIntent);
                } else {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, pendingIntent);
                }
            }
        }
    }

	/**
	 * True only on a Samsung device with a phone radio, running in Korean with the country set to
	 * KR.
	 */
	public static boolean isCallOption(Context ctx){
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		boolean telVal = false;
		if (tm != null && tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
			telVal = true;
		}

		if( (Locale.getDefault().getCountry()).equalsIgnoreCase("KR") &&
			(Locale.getDefault().getLanguage()).equalsIgnoreCase("ko") &&
			(Build.MANUFACTURER != null && Build.MANUFACTURER.equalsIgnoreCase("samsung")) &&
			telVal){
			return true;
		}
		return false;
	}

}
