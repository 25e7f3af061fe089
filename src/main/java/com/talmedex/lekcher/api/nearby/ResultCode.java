package com.talmedex.lekcher.api.nearby;

/**
 * The outcome of a resource request, sent as one byte in a ResourceTransferMessage. 5 is the
 * peer-overload status that the presenter's metadata reply also uses.
 */
public enum ResultCode {
    SUCCESS((byte) 0),
    RESOURCE_NOT_FOUND((byte) 4),
    PEER_OVERLOAD((byte) 5);

    public final byte code;

    ResultCode(byte code) {
        this.code = code;
    }

    /**
     * Returns null for a byte that no constant has, such as 1, so callers must handle an unknown
     * code.
     */
    public static ResultCode fromCode(byte code) {
        for (ResultCode c : values()) {
            if (c.code == code) return c;
        }
        return null;
    }
}
