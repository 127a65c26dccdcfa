// Stand-in for the Facebook Android SDK's FacebookError (sign-in service; not the real SDK).
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
