/*
 * Sends a crash report mail on a worker thread, or keeps it for later. A direct request carries
 * the subject, body, device info and recipients as extras. A connectivity resend carries
 * CONNECTIVITY_CHANGED and takes the body from BackgroundException.txt. When the internet is
 * reachable and the body is non-empty, the mail goes out through GMailSender using credentials
 * from manifest meta-data. Otherwise, or on any exception, the subject, device info and recipients
 * go to secure preferences and the body is appended to the file for the receiver's next resend.
 */
package com.dratevan.crashnotifier.backgroundmail;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.dratevan.android.component.logging.DratevanLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import dratevan.device.security.DratevanSecurePreferences;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */
public class SendBackgroundMailService extends IntentService {

	private DratevanSecurePreferences preference;

	public SendBackgroundMailService() {
		super("SendBackgroundMailService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// IntentService calls onCreate before onHandleIntent, so the preferences are open before
		// any intent uses them.
		preference = ConnectivityChangedBroadcastReceiver.getSecurePreferencesInstance(getApplicationContext());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String mailSubject = "";
		String mailBody = "";
		String[] toRecipients = null;
		String deviceInformation = "";

		if (intent != null) {
			try {

				// Clearing the flag here lets the receiver trigger another resend on a later
				// broadcast.
				preference.put(Constants.IS_CONNECTED, String.valueOf(false));

				mailSubject = intent.getStringExtra(Constants.SUBJECT);
				boolean isConnectivityChanged = intent.getBooleanExtra(Constants.CONNECTIVITY_CHANGED, false);
				// On a resend, deviceInformation stays "" because the saved file already begins
				// with the device info written by the first save.
				if (!isConnectivityChanged) {
					mailBody = intent.getStringExtra(Constants.BODY);
					deviceInformation = intent.getStringExtra(Constants.DEVICE_INFO);
				} else {
					// Resend the body stored while offline
					mailBody = readFromFile();
				}
				toRecipients = intent.getStringArrayExtra(Constants.TOPERSON);

				boolean isInternetAvailable = GMailSender.hasActiveInternetConnection(getApplicationContext());
				// A null body, such as from an intent without BODY, throws here and reaches the
				// catch, where saving is then skipped.
				if (isInternetAvailable && !mailBody.equals("")) {
					// The sender account is read from the app's manifest meta-data, not kept in code.
					Bundle account = getPackageManager().getApplicationInfo(getPackageName(),
							PackageManager.GET_META_DATA).metaData;
					String senderEmailAddress = account.getString("com.dratevan.crashnotifier.SENDER_EMAIL");
					GMailSender sender = new GMailSender(senderEmailAddress,
							account.getString("com.dratevan.crashnotifier.SENDER_PASSWORD"));

					sender.sendMail(mailSubject, deviceInformation, mailBody, senderEmailAddress, toRecipients, "");
				} else {
					// On the resend path the file was already deleted by readFromFile, so this
					// rewrites the body for the next attempt.
					saveUnssubmittedBody(deviceInformation, mailBody, mailSubject, toRecipients);
				}
			} catch (Exception exception) {
				saveUnssubmittedBody(deviceInformation, mailBody, mailSubject, toRecipients);
				DratevanLogger.error(exception);
			}
		}
	}

	/**
	 * Returns "" when the file is absent, which makes the caller skip sending. Each line gets "\n"
	 * appended, e.g. "a\nb" becomes "a\nb\n". The file is deleted after reading.
	 */
	private String readFromFile() throws IOException {

		String root = getApplicationContext().getFilesDir().getAbsolutePath();
		String reportFilePath = root + File.separator;
		File reportFile = new File(reportFilePath, "/BackgroundException");
		File reportFileException = new File(reportFile, "BackgroundException.txt");
		// Read text from file

		StringBuilder mailBodyReadFromFile = new StringBuilder();
		if (reportFileException.exists()) {
			FileReader fileReader = new FileReader(reportFileException);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String content;

			while ((content = bufferedReader.readLine()) != null) {
				mailBodyReadFromFile.append(content + "\n");
			}

			fileReader.close();
			reportFileException.delete();
		}
		return mailBodyReadFromFile.toString();
	}

	private void saveUnssubmittedBody(String deviceInformation, String mailBody, String subject, String[] toRecipients) {
		try {
			// Nothing is stored if any argument is null.
			if (mailBody != null && subject != null && toRecipients != null && deviceInformation != null) {
				preference.put(Constants.DEVICE_INFO, deviceInformation);
				preference.put(Constants.SUBJECT, subject);

				// A set drops duplicates and order, e.g. ["a","a","b"] is stored as {a, b}.
				Set<String> setObject = new HashSet<String>();
				for (int i = 0; i < toRecipients.length; i++) {
					setObject.add(toRecipients[i]);
				}
				preference.put(Constants.TOPERSON, setObject);
				preference.put(Constants.IS_CONNECTED, String.valueOf(false));

				String root = getApplicationContext().getFilesDir().getAbsolutePath();
				String reportFilePath = root + File.separator;
				File reportFile = new File(reportFilePath, "/BackgroundException");
				if (!reportFile.exists()) {
					reportFile.mkdir();
				}

				// Get the text file
				String appendDeviceInfoToBody = mailBody;
				File reportFileException = new File(reportFile, "BackgroundException.txt");
				if (reportFileException != null) {
					// A missing or empty file has length 0, so device info is prefixed only to the
					// first body. For example, saving "B1" with info "D" and then "B2" gives
					// "DB1B2".
					if (reportFileException.length() <= 0) {
						appendDeviceInfoToBody = deviceInformation + mailBody;
					}
				}

				// Opened in append mode, so unsent bodies build up until readFromFile consumes
				// them.
				FileOutputStream f = new FileOutputStream(reportFileException, true);
				try {
					f.write(appendDeviceInfoToBody.getBytes());
				} finally {
					f.close();
				}
			}
		} catch (Exception exception) {
			DratevanLogger.error(exception);
		}

	}

}
