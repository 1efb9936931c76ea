package com.calretix.MultiTimer;

import android.app.Activity;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Consent through the User Messaging Platform, then the banner of the Google Mobile Ads SDK.
 */
public class AdAdmob {
	static ConsentInformation consentInformation;
	// Shows the privacy item in MainActivity's menu.
	static boolean privacy_menu_visiable = false;

	/**
	 * Updates the consent information, shows the consent form when one is required, and has
	 * MainActivity load its banner once ads may be requested.
	 */
	public static void AdPrivacy(MainActivity activity) {
		consentInformation = UserMessagingPlatform.getConsentInformation(activity);
		ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
		consentInformation.requestConsentInfoUpdate(activity, params, () -> {
			UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, formError -> {
				privacy_menu_visiable = consentInformation.getPrivacyOptionsRequirementStatus()
						== ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
				activity.afterLoadBanner();
			});
		}, formError -> { });
		// Consent given in an earlier session allows ads before the update answers.
		activity.afterLoadBanner();
	}

	public static boolean canRequestAds() {
		return consentInformation.canRequestAds();
	}

	public static void initAdmob(Activity activity) {
		MobileAds.initialize(activity);
	}

	/**
	 * Puts a banner with the given unit id at the bottom of activity_main and loads an ad into it.
	 */
	public static AdView loadBanner(Activity activity, String banner_id) {
		AdView adView = new AdView(activity);
		adView.setAdSize(AdSize.BANNER);
		adView.setAdUnitId(banner_id);
		LinearLayout adLayout = (LinearLayout) activity.findViewById(R.id.adLayout);
		adLayout.addView(adView);
		adView.loadAd(new AdRequest.Builder().build());
		return adView;
	}

	public static void adPause(AdView adView) {
		if (adView != null) adView.pause();
	}

	public static void adResume(AdView adView) {
		if (adView != null) adView.resume();
	}

	public static void adDestroy(AdView adView) {
		if (adView != null) adView.destroy();
	}

	public static void presentForm(Activity activity) {
		UserMessagingPlatform.showPrivacyOptionsForm(activity, formError -> { });
	}
}
