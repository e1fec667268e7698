// Stand-in for Google's User Messaging Platform (com.google.android.ump), which no registry here
// serves: only the members this app calls. See UserMessagingPlatform.
package com.google.android.ump;

/**
 * Unlike the real class, this carries no error code.
 */
public class FormError {
	private final String message;

	public FormError(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}
}
