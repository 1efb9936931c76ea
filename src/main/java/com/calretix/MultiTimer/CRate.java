package com.calretix.MultiTimer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

// 별점 내부적으로 주기...
public class CRate {

    /**
     * Each call counts one use. The review is requested on the 3rd call and then on every 20th:
     * 20, 40, 60.
     */
    static void checkRate(Context context){
        int rate = getRateCnt(context);
        if(rate<3)return;
        if(rate>3 && (rate % 20)>0)return;

        ReviewManager manager = ReviewManagerFactory.create(context);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                // The context must be an Activity. Play may still choose not to show the dialog.
                Task<Void> flow = manager.launchReviewFlow((Activity)context, reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                });
            }
        });
    }

    public static int getRateCnt(Context context){
        SharedPreferences sharedPreferences =    context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // The counter goes up on every call, so reading it also counts a use. apply() writes in
        // the background.
        int activityCount = sharedPreferences.getInt("activityCount", 0) + 1;
        sharedPreferences.edit().putInt("activityCount", activityCount).apply();
        return activityCount;
    }

}
