/*
 * Holds the string keys that the receiver and the mail service share, used both as intent extra
 * names and as secure preference keys, plus the store name and password.
 */
package com.dratevan.crashnotifier.backgroundmail;

public class Constants {

	public static final String CRASH_NOTIFIER_SECURE_PREFERENCE_NAME = "CRASH_NOTIFIER";
	public static final String CRASH_NOTIFIER_SECURE_PREFERENCE_PASSWORD = "YOUR_PREFERENCE_PASSWORD";
	public static final String REQUEST_AUTHORIZATION = "CRASH_NOTIFIER_AUTHORIZATION";
	public static final String FILE_DATA_KEY = "FILE_DATA";
	public static final String CONNECTIVITY_CHANGED = "CONNECTIVITY_CHANGED";
	public static final String IS_CONNECTED = "IS_CONNECTED";
	/**
	 * Extras and preference entries use the value "SUB", not the constant's name.
	 */
	public static final String SUBJECT = "SUB";
	public static final String BODY = "BODY";
	public static final String TOPERSON = "TOPERSON";
	public static final String DEVICE_INFO = "DEVICE_INFO";
}
