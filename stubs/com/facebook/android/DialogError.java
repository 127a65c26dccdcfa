// Stand-in for the Facebook Android SDK's DialogError (sign-in service; not the real SDK).
package com.facebook.android;

public class DialogError extends Throwable {

	public DialogError(String message) {
		super(message);
	}
}
