// Stand-in for Google's User Messaging Platform (consent for ads), which no registry here
// serves: it answers as for a user who has already answered, where privacy options are required.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class UserMessagingPlatform {
	private static final ConsentInformation ANSWERED = new ConsentInformation() {
		public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
				OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
			onSuccess.onConsentInfoUpdateSuccess();
		}

		public boolean canRequestAds() {
			return true;
		}

		public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() {
			return PrivacyOptionsRequirementStatus.REQUIRED;
		}
	};

	public static ConsentInformation getConsentInformation(Context context) {
		return ANSWERED;
	}

	// The consent was already given, so no form is shown.
	public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
		listener.onConsentFormDismissed(null);
	}

	// The form is dismissed at once; the log line tells that it was reached.
	public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
		Log.i("UserMessagingPlatform", "privacy options form shown and dismissed");
		listener.onConsentFormDismissed(null);
	}
}
