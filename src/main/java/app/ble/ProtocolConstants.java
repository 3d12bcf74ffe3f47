package app.ble;

/**
 * The class is contains protocol constants mentioned below.
 */
public class ProtocolConstants {
    /**
     * Values above 0x7F turn negative as bytes: CODE_160 cast to byte is -96. FrameParser compares
     * bytes against such casts.
     */
    public static int HEADER_START = 0x02;
    public static int CODE_16 = 0x10;
    public static int CODE_32 = 0x20;
    public static int CODE_17 = 0x11;
    public static int CODE_48 = 0x30;
    public static int CODE_64 = 0x40;
    public static int CODE_80 = 0x50;
    public static int CODE_96 = 0x60;
    public static int CODE_160 = 0xA0;
    public static int CODE_176 = 0xB0;
    public static int CODE_240 = 0xF0;
    public static int CODE_7 = 0x07;
    public static int CODE_9 = 0x09;
    public static int CODE_161 = 0xA1;

    public static int CODE_51 = 0x33;
}
