// Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging of the retired GCM client library
// (not served here). A plain stand-in for the push service: register gives a new random
// registration id, and a broadcast without a "message_type" extra is an ordinary message.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";

	private GoogleCloudMessaging() {
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}

	public String register(String senderId) throws IOException {
		return UUID.randomUUID().toString();
	}
}
