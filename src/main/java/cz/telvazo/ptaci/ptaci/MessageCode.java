package cz.telvazo.ptaci.ptaci;

/**
 * Message codes for threads communicating with UI thread.
 */
public final class MessageCode {

    /**
     * Values travel in Message.what, so they must stay distinct.
     */
    public static int NOT_CONNECTED = 1;
    public static int CONNECTED = 2;
    public static int COMM_ERROR = 3;
    public static int USB_WATCHDOG = 4;
    public static int WRITE_CONFIG = 5;
    public static int WRITE_TIME = 6;
    public static int READ_TIME = 7;
}
