// Stand-in for Google's User Messaging Platform (consent for ads), which no registry here
// serves: it answers as for a user who has already answered, where privacy options are required.
package com.google.android.ump;

import android.app.Activity;

public interface ConsentInformation {
	enum PrivacyOptionsRequirementStatus { REQUIRED }

	interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError formError);
	}

	void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
			OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure);

	boolean canRequestAds();

	PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus();
}
