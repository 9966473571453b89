// Stand-in for Google's InstanceID (play-services-gcm is not served here): tokens are made on the
// device, with no network, from an instance id kept in the app's preferences, the sender and the
// scope. An empty sender can't be registered and fails as the push service would.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public class InstanceID {
    private final String id;

    private InstanceID(String id) {
        this.id = id;
    }

    public static InstanceID getInstance(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
        String id = prefs.getString("id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("id", id).apply();
        }
        return new InstanceID(id);
    }

    public String getToken(String authorizedEntity, String scope) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_SENDER");
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((id + "|" + authorizedEntity + "|" + scope).getBytes(StandardCharsets.UTF_8));
            StringBuilder token = new StringBuilder(id.substring(0, 8)).append(':');
            for (byte b : digest) {
                token.append(String.format("%02x", b));
            }
            return token.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
