/*
 * Reacts to connectivity broadcasts by restarting delivery of a crash mail that was saved while
 * offline. When the device has a connected active network and the stored IS_CONNECTED flag is not
 * "true", it sets the flag and starts SendBackgroundMailService. The start intent carries the
 * subject, device info and recipients read back from the secure preferences, plus
 * CONNECTIVITY_CHANGED. The service sets the flag back to false when it handles the intent, so
 * broadcasts arriving before then start no second request.
 */
package com.dratevan.crashnotifier.backgroundmail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.Set;

import dratevan.device.security.DratevanSecurePreferences;

public class ConnectivityChangedBroadcastReceiver extends BroadcastReceiver {


	@Override
	public void onReceive(final Context context, Intent intent) {

		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			final DratevanSecurePreferences preference = ConnectivityChangedBroadcastReceiver
					.getSecurePreferencesInstance(context);

			boolean isInternetAvailable = this.checkNetworkConnectivity(context);
			if (isInternetAvailable) {
				// Boolean.parseBoolean yields false for null or any text other than "true"
				// (ignoring case), so a missing entry counts as not connected.
				boolean isConnected = Boolean.parseBoolean(preference.getString(Constants.IS_CONNECTED));

				if (!isConnected) {
					preference.put(Constants.IS_CONNECTED, String.valueOf(true));
					Intent backgroundMailServiceIntent = new Intent(context, SendBackgroundMailService.class);

					String subject = preference.getString(Constants.SUBJECT);
					String deviceInformation = preference.getString(Constants.DEVICE_INFO);

					// Recipients are stored as a set and turned back into an array because the
					// service reads them with getStringArrayExtra.
					Set<String> setObject = preference.getStringSet(Constants.TOPERSON);
					String[] toRecipients = setObject.toArray(new String[setObject.size()]);

					backgroundMailServiceIntent.putExtra(Constants.DEVICE_INFO, deviceInformation);
					backgroundMailServiceIntent.putExtra(Constants.SUBJECT, subject);
					// This flag makes the service take the body from the saved file, which is why
					// no BODY extra is added.
					backgroundMailServiceIntent.putExtra(Constants.CONNECTIVITY_CHANGED, true);
					backgroundMailServiceIntent.putExtra(Constants.TOPERSON, toRecipients);

					context.startService(backgroundMailServiceIntent);
				}
			}
		}
	}

	/**
	 * Private method to check internet connectivity is valid or not.
	 * 
	 * @param _context
	 * @return boolean, true if internet is available. false if internet is not
	 *         available.
	 */
	private boolean checkNetworkConnectivity(Context _context) {
		ConnectivityManager connectivity = (ConnectivityManager) _context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// False both when there is no active network and when one exists but is not connected.
		if (connectivity.getActiveNetworkInfo() != null
				&& connectivity.getActiveNetworkInfo().isConnected()) {
			return true;
		}
		return false;
	}

	/**
	 * Create dratevan secure preference instance.
	 * 
	 * @param context
	 *            : Context instance of an application.
	 * 
	 * @return DratevanSecurePreferences: Instance of DratevanSecurePreferences.
	 */
	public static DratevanSecurePreferences getSecurePreferencesInstance(Context context) {
		// Each call opens a new instance on the same name and password constants, so the receiver
		// and the service work on one shared store.
		return new DratevanSecurePreferences(context,
				Constants.CRASH_NOTIFIER_SECURE_PREFERENCE_NAME, Constants.CRASH_NOTIFIER_SECURE_PREFERENCE_PASSWORD,
				true);
	}

}
