package app.ble;

import java.util.HashMap;
import java.util.Map;

/**
 * Session with the BLE adapter, reached as BleManager.logger. Only the members that BleManager and
 * BaseActivity call are here. The commands these members send to the adapter are not written yet:
 * every request reports failure and no message is ever read.
 */
public class DeviceSession {

    /**
     * Message kinds put into CanFrame.type and passed to setChannelMode / configureMode.
     */
    public static final class messageType {
        public static final int request = 6;
    }

    /**
     * Filter kinds for startMsgFilter.
     */
    public static final class filterType {
        public static final int flowControl = 3;
    }

    /**
     * One bus message: flags, message kind, the id word and the bytes (4-byte CAN id followed by
     * the service bytes).
     */
    public static class CanFrame {
        public int flags;
        public int type;
        public long canId;
        public byte[] data;
    }

    /**
     * Parameters (for example 1 = data rate) that apply sends to the adapter.
     */
    public static class ConfigTable {
        private final Map<Integer, Integer> parameters = new HashMap<>();

        public void reset() {
            parameters.clear();
        }

        public void setParameter(int id, int value) {
            parameters.put(id, value);
        }

        /**
         * Not sent yet, so the table is never applied.
         */
        public boolean apply(int protocol, int timeoutMs) {
            return false;
        }
    }

    public final ConfigTable configTable = new ConfigTable();

    public DeviceSession() {
    }

    /**
     * Returns the messages received since the last read, at most max of them. Nothing is read
     * yet, so the array is empty.
     */
    public CanFrame[] readAllMessages(int max) {
        return new CanFrame[0];
    }

    public boolean sendFrames(CanFrame[] msgs, int timeoutMs) {
        return false;
    }

    public boolean startMsgFilter(int channel, int type, CanFrame mask, CanFrame pattern, CanFrame flowControl, int timeoutMs) {
        return false;
    }

    /**
     * -1: no adapter command has been carried out.
     */
    public int getErrorCode() {
        return -1;
    }

    public void startSession(int timeoutMs) {
    }

    public boolean setChannelMode(int type, int flags, int timeoutMs) {
        return false;
    }

    public void setTiming(int protocol, int timeoutMs) {
    }

    public boolean requestSeed(int a, int b, int c, int timeoutMs) {
        return false;
    }

    public boolean unlockDevice(String deviceId, int timeoutMs) {
        return false;
    }

    public boolean configureMode(int type, int mode, int timeoutMs) {
        return false;
    }
}
