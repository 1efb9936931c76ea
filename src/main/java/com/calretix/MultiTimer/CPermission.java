/*
 * Helpers for the POST_NOTIFICATIONS permission. They ask for it and build a dialog for when it
 * was refused, which offers either a new request or a jump to the app's system settings page. The
 * Context passed in is cast to Activity, so it must be one.
 */
package com.calretix.MultiTimer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class CPermission {
    static final int PERMISSION =1;

    public static void checkMPermission(Context context ) {
        ((Activity)context).requestPermissions(
                new String[] {Manifest.permission.POST_NOTIFICATIONS}, 1);
    }


    protected static Dialog createDialog(int id,Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        // Any other id yields an empty dialog with no message or buttons.
        if(id == PERMISSION){
            builder.setMessage(context.getResources().getString(R.string.sNoAgree));
            // The rationale flag is false once the system will no longer show the prompt, so only
            // the settings page can grant the permission then.
            if(((Activity)context).shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)){
                builder.setPositiveButton(context.getResources().getString(R.string.retry), (dialog,which)->{
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                            checkMPermission(context);
                });
            }else {
                builder.setPositiveButton(context.getResources().getString(R.string.ssSetting), (dialog,which)->{
                        goPermissionSetting(context);
                });
            }
            builder.setNeutralButton(context.getResources().getString(R.string.sExit), (dialog,which)->{ });// exit
        }

        return builder.create();
    }

    public static void goPermissionSetting(Context context){
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(Uri.parse("package:"+context.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // NEW_TASK allows starting from a non-Activity context, and the other two flags keep the
        // settings screen out of history and the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

}
