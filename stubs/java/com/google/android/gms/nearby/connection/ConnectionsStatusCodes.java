// A stand-in for Google Nearby Connections, loopback only: the status codes the app names.
package com.google.android.gms.nearby.connection;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class ConnectionsStatusCodes {

    public static final int STATUS_ERROR = CommonStatusCodes.ERROR;
    public static final int STATUS_CONNECTION_REJECTED = 8004;

    private ConnectionsStatusCodes() {
    }
}
