/*
 * Holds the consent information fetched once at construction and reads its privacy options status
 * from it. Showing the form goes straight to the User Messaging Platform and does not touch that
 * field.
 */
package telvetro.helper.adcontroller;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Asks the User Messaging Platform whether the privacy options entry must show, and shows its form.
 */
public class GoogleMobileAdsConsentManager {
	private final ConsentInformation consentInformation;

	public GoogleMobileAdsConsentManager(Context context) {
		consentInformation = UserMessagingPlatform.getConsentInformation(context);
	}

	public boolean isPrivacyOptionsRequired() {
		// Only REQUIRED counts: NOT_REQUIRED and UNKNOWN both give false, so the entry stays
		// hidden until the status is known to be required.
		return consentInformation.getPrivacyOptionsRequirementStatus()
				== ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
	}

	public void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener onConsentFormDismissedListener) {
		// The listener receives a FormError when the form fails, or null when it closes normally.
		UserMessagingPlatform.showPrivacyOptionsForm(activity, onConsentFormDismissedListener);
	}
}
