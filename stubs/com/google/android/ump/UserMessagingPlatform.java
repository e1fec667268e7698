// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry here
// serves. It asks no consent server: privacy options are not required and the form shows nothing,
// unless a test's own call to setStandInAnswers says otherwise. Showing the form answers its
// listener at once with the error set there, null by default.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
	private static boolean privacyOptionsRequired;
	private static FormError formError;

	public static void setStandInAnswers(boolean required, FormError error) {
		privacyOptionsRequired = required;
		formError = error;
	}

	/**
	 * The context is ignored here, unlike the real call. The status is read from setStandInAnswers
	 * each time it is asked for, not when this object is made.
	 */
	public static ConsentInformation getConsentInformation(Context context) {
		return () -> privacyOptionsRequired
				? ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED
				: ConsentInformation.PrivacyOptionsRequirementStatus.NOT_REQUIRED;
	}

	public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
		listener.onConsentFormDismissed(formError);
	}
}
