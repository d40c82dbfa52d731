package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging (not served here). There is no push
 * server on this machine: register hands out a new random registration id, and getMessageType
 * reads the "message_type" extra that the push broadcast carries.
 */
public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging();
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra("message_type");
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }

    public String register(String senderId) throws IOException {
        if (senderId == null || senderId.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        return UUID.randomUUID().toString().replace("-", "");
    }
}
