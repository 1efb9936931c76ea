/*
 * Receives both the boot broadcast and the per-timer alarm broadcasts that Common.setAlarm
 * schedules. On boot it re-arms every stored timer and then stops, since that broadcast carries no
 * alarmId. For an alarm with id 1 to 4 it clears that timer's stored time and posts a
 * high-importance notification whose tap opens the matching popup screen. It then fires that same
 * PendingIntent at once, so the popup opens without a tap.
 */
package com.calretix.MultiTimer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class AlarmReceiver extends BroadcastReceiver {
    MyDBHelper mDBHelper;

    @Override
    public void onReceive(Context context, Intent intent) {
        // 안드로이드가 재부팅되는 경우가 있으므로, 부팅후 알람다시 설정해...
        mDBHelper = new MyDBHelper(context, MyDBHelper.dbNm, null, MyDBHelper.dbVer);
        // Alarm intents from Common.setAlarm name only the receiver class and carry no action, so
        // getAction is null for them and must be checked before equals.
        if (intent.getAction() != null) {
            if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
                Common.setAlarm(context);
            }
        }

        int id = intent.getIntExtra("alarmId",-1);
        // -1 is the default when the extra is absent, as on the boot broadcast, which ends here
        // after rescheduling.
        if(id==-1){return;}

        Intent startintent=null;
        if(id==1){startintent = new Intent(context,Popup1.class);}
        if(id==2){startintent = new Intent(context,Popup2.class);}
        if(id==3){startintent = new Intent(context,Popup3.class);}
        if(id==4){startintent = new Intent(context,Popup4.class);}
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        // Blanking v<id> marks this timer done: setAlarm reads an empty value as 0 and cancels
        // that slot, so a later reboot will not re-arm it.
        mDBHelper.putKeyData(db,"v"+id,"");

        db.close();
        startintent.putExtra("alarmId",""+id);
        startintent.putExtra("dd","");

        startintent.putExtra("cont", "Finish !");
        int icon = R.drawable.ic_access_alarm_black_24dp;
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, startintent, PendingIntent.FLAG_IMMUTABLE);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String appName = context.getResources().getString(R.string.app_name);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(appName, appName, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);

            builder = new NotificationCompat.Builder(context.getApplicationContext(), channel.getId());
        } else {
            builder = new NotificationCompat.Builder(context.getApplicationContext());
        }
        builder.setSmallIcon(icon);
        builder.setTicker("Finish !");
        builder.setWhen(System.currentTimeMillis());
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setContentText("Finish !");

        builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        builder.setContentIntent(pendingIntent);
        builder.setAutoCancel(false);
        Notification notification = builder.build();
        // The notification id is the alarm id, which PopupN cancels when it closes.
        notificationManager.notify(id, notification);


        try {
            // Sending the PendingIntent opens the popup right away instead of waiting for the user
            // to tap the notification.
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

}
