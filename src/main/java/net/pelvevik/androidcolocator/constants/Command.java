package net.pelvevik.androidcolocator.constants;

/**
 * Codes of the android.os.Message commands that the connector and its sensors exchange. Each code
 * is distinct from the others and from the MessageType codes, as both go through the same handlers.
 */
public enum Command {
    WIFI_TRIGGER(100),
    OFFLINE_MESSAGE(101),
    ONLINE_MESSAGE(102),
    WIFI_SETTINGS_MESSAGE(103),
    STOP_WIFI(104),
    STOP_ALL(105),
    GEO_SETTINGS_MESSAGE(106),
    STOP_GEO(107),
    BT_SETTINGS_MESSAGE(108),
    STOP_BT(109);

    public final int code;

    private Command(int code) {
        this.code = code;
    }
}
