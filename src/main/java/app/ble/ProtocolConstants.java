package app.ble;

/**
 * The class is contains protocol constants mentioned below.
 */
public class ProtocolConstants {
    /**
     * Values above 0x7F turn negative as bytes: CODE_KEEP_ALIVE cast to byte is -96. FrameParser
     * compares bytes against such casts.
     */
    public static int HEADER_START = 0x02;
    public static int CODE_SEED = 0x10;
    public static int CODE_CHANNEL = 0x20;
    public static int CODE_UNLOCK = 0x11;
    public static int CODE_CONFIG = 0x30;
    public static int CODE_FILTER = 0x40;
    public static int CODE_MESSAGE = 0x50;
    public static int CODE_SEND = 0x60;
    public static int CODE_KEEP_ALIVE = 0xA0;
    public static int CODE_TIMING = 0xB0;
    public static int CODE_240 = 0xF0;
    public static int CODE_7 = 0x07;
    public static int CODE_9 = 0x09;
    public static int CODE_MODE = 0xA1;

    public static int CODE_51 = 0x33;
}
