// A stand-in for Google Nearby Connections, loopback only: hands out one ConnectionsClient per app.
package com.google.android.gms.nearby;

import android.content.Context;

import com.google.android.gms.nearby.connection.ConnectionsClient;

import java.util.Map;
import java.util.WeakHashMap;

public final class Nearby {

    private static final Map<Context, ConnectionsClient> clients = new WeakHashMap<>();

    private Nearby() {
    }

    /** The same client for every context of one app, as the radio is shared by the whole app. */
    public static synchronized ConnectionsClient getConnectionsClient(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return clients.computeIfAbsent(app, ConnectionsClient::new);
    }
}
