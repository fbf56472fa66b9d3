package net.pelvevik.androidcolocator.constants;

/**
 * Codes of the entries queued for the server; the code is the android.os.Message what.
 */
public enum MessageType {
    LOCATION(1),
    BLUETOOTH(2),
    IBEACON(3),
    WIFI(4),
    ALIAS(5),
    CLIENT(6),
    CONNECT(7);

    public final int code;

    private MessageType(int code) {
        this.code = code;
    }

    /**
     * Throws IllegalArgumentException for a code that no type has.
     */
    public static MessageType fromCode(int code) {
        for (MessageType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown message type " + code);
    }
}
