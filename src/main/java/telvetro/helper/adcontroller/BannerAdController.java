/*
 * Builds one consent manager from the activity when constructed and keeps it in a public field,
 * where callers reach it directly.
 */
package telvetro.helper.adcontroller;

import android.app.Activity;

/**
 * Stand-in for the ad banner controller: the ad service is not rebuilt, so no banner is loaded
 * into layoutId. It keeps the consent manager that the menu's privacy options item uses.
 */
public class BannerAdController {
	public GoogleMobileAdsConsentManager googleMobileAdsConsentManager;

	public BannerAdController(Activity activity, int adType, int layoutId) {
		googleMobileAdsConsentManager = new GoogleMobileAdsConsentManager(activity);
	}
}
