/*
 * Turns a report notification's intent into a mail draft. It cancels the notification named by the
 * ID extra, turns the report file and any attachment paths into file URIs, and hands them with
 * recipients, subject and body to a send-multiple chooser. IntentService runs onHandleIntent on a
 * worker thread, one intent at a time.
 */
package com.dratevan.crashnotifier;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

/**
 * Started by the notification's tap and its Report action. It cancels the notification and
 * opens the user's mail app with the report file and any attached files.
 */
public class EmailNotificationService extends IntentService {

	public EmailNotificationService() {
		super("EmailNotificationService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(intent.getIntExtra("ID", 0));

		ArrayList<Uri> uris = new ArrayList<Uri>();
		// The report file always comes first in the stream list, and FILEPATH must be present,
		// since a null path makes the File constructor throw.
		uris.add(Uri.fromFile(new File(intent.getStringExtra("FILEPATH"))));
		String[] attachmentFilePaths = intent.getStringArrayExtra("ATTACHMENTFILEPATHS");
		if (attachmentFilePaths != null) {
			for (int i = 0; i < attachmentFilePaths.length; i++) {
				uris.add(Uri.fromFile(new File(attachmentFilePaths[i])));
			}
		}

		Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
		emailIntent.setType("text/plain");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, intent.getStringArrayExtra("TO"));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, intent.getStringExtra("SUBJECT"));
		emailIntent.putExtra(Intent.EXTRA_TEXT, intent.getStringExtra("MAILBODY"));
		emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);

		Intent chooser = Intent.createChooser(emailIntent, "Send mail");
		// Starting an activity from a service context needs a new task.
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(chooser);
	}

}
