package app.ble;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Session with the BLE adapter, reached as BleManager.session.
 * <p>
 * Phone to adapter: one frame per command, in the framing FrameParser reads,
 * {@code 02 CODE LEN P0 .. P(LEN-1) CS}, LEN at most 0x7F, CS the low byte of the sum of every
 * byte before it, written with BleManager.sendData. The adapter answers each command with one
 * frame of the same CODE, {@code 02 CODE LEN STATUS DATA.. CS}; FrameParser keeps only code 0x50
 * for itself and hands these on in BleGattManager.rxBytes. STATUS 0 is success, any other value
 * is the adapter's error (getErrorCode; -1 when no answer came). Numbers are big-endian.
 * <pre>
 * 0x10 seed        a b c                             -> STATUS SEED(4)
 * 0x11 unlock      SEED(4) phone id (ASCII)          -> STATUS
 * 0x20 channel     type flags                        -> STATUS
 * 0x30 config      protocol (id value(4))..          -> STATUS   (id 1: data rate)
 * 0x40 filter      channel type MASK PATTERN FLOW    -> STATUS
 * 0x60 send        tag count MSG..                   -> STATUS
 * 0xA0 keep-alive  (none)                            -> STATUS
 * 0xA1 mode        type mode                         -> STATUS
 * 0xB0 timing      protocol                          -> STATUS
 * </pre>
 * MASK, PATTERN, FLOW and MSG are each {@code ID-WORD(4) LEN DATA}: the frame's canId word, then
 * its data (4-byte CAN id and service bytes). Bus messages come the other way as code 0x50 frames,
 * {@code 02 50 LEN CHANNEL TAG SEGMENT RECORD.. CS}, TAG the tag of the send they answer, SEGMENT 00
 * for a whole record, else 01, 02.. for 30-byte parts and FF to end; RECORD is status(4) time(4)
 * length(2) and the message (CAN id and reply). FrameParser puts each record in rxChunks, followed
 * by its TAG, and readAllMessages takes them from there.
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
    public class ConfigTable {
        private final Map<Integer, Integer> parameters = new LinkedHashMap<>();

        public void reset() {
            parameters.clear();
        }

        public void setParameter(int id, int value) {
            parameters.put(id, value);
        }

        public boolean apply(int protocol, int timeoutMs) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(protocol);
            for (Map.Entry<Integer, Integer> parameter : parameters.entrySet()) {
                out.write(parameter.getKey());
                writeInt(out, parameter.getValue());
            }
            return command(ProtocolConstants.CODE_CONFIG, out.toByteArray(), timeoutMs, false) != null;
        }
    }

    public final ConfigTable configTable = new ConfigTable();

    private int errorCode = -1;
    private byte[] seed;
    /** Counts the sends; its low byte tags each one. */
    private volatile int sends;

    public DeviceSession() {
    }

    /**
     * Returns the replies to the last max sends (at least one), in the order sent, waiting up to a
     * second for those still to come. Replies to earlier sends are dropped.
     */
    public CanFrame[] readAllMessages(int max) {
        int count = Math.max(max, 1), found = 0, last = sends;
        byte[][] replies = new byte[count][];
        List<byte[]> chunks = BleGattManager.rxChunks;
        long end = System.currentTimeMillis() + 1000;
        do {
            synchronized (chunks) {
                for (byte[] chunk : chunks) {
                    // record: status(4) time(4) length(2) message, then the tag of its send
                    int age = (last - chunk[chunk.length - 1]) & 0xFF;
                    if (chunk.length >= 11 && age < count && replies[count - 1 - age] == null) {
                        replies[count - 1 - age] = chunk;
                        found++;
                    }
                }
                chunks.clear();
            }
        } while (found < count && System.currentTimeMillis() < end && pause());
        ArrayList<CanFrame> messages = new ArrayList<>();
        for (byte[] chunk : replies) {
            if (chunk != null) {
                int length = Math.min(((chunk[8] & 0xFF) << 8) | (chunk[9] & 0xFF), chunk.length - 11);
                CanFrame frame = new CanFrame();
                frame.type = messageType.request;
                frame.data = Arrays.copyOfRange(chunk, 10, 10 + length);
                messages.add(frame);
            }
        }
        return messages.toArray(new CanFrame[0]);
    }

    public boolean sendFrames(CanFrame[] msgs, int timeoutMs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(++sends);
        out.write(msgs.length);
        for (CanFrame msg : msgs) {
            writeFrame(out, msg);
        }
        return command(ProtocolConstants.CODE_SEND, out.toByteArray(), timeoutMs, false) != null;
    }

    public boolean startMsgFilter(int channel, int type, CanFrame mask, CanFrame pattern, CanFrame flowControl, int timeoutMs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(channel);
        out.write(type);
        writeFrame(out, mask);
        writeFrame(out, pattern);
        writeFrame(out, flowControl);
        return command(ProtocolConstants.CODE_FILTER, out.toByteArray(), timeoutMs, false) != null;
    }

    /**
     * 0 after a command the adapter carried out, its error status otherwise, -1 when no answer
     * came (or there is no link).
     */
    public int getErrorCode() {
        return errorCode;
    }

    public void startSession(int timeoutMs) {
        command(ProtocolConstants.CODE_KEEP_ALIVE, new byte[0], timeoutMs, false);
    }

    public boolean setChannelMode(int type, int flags, int timeoutMs) {
        return command(ProtocolConstants.CODE_CHANNEL, new byte[]{(byte) type, (byte) flags}, timeoutMs, false) != null;
    }

    public void setTiming(int protocol, int timeoutMs) {
        command(ProtocolConstants.CODE_TIMING, new byte[]{(byte) protocol}, timeoutMs, false);
    }

    /**
     * The first command after a connect, so it waits (within its time) for the link to come up.
     */
    public boolean requestSeed(int a, int b, int c, int timeoutMs) {
        byte[] reply = command(ProtocolConstants.CODE_SEED, new byte[]{(byte) a, (byte) b, (byte) c}, timeoutMs, true);
        seed = (reply != null && reply.length == 4) ? reply : null;
        return seed != null;
    }

    /**
     * Answers the last seed: the seed followed by the phone's id.
     */
    public boolean unlockDevice(String deviceId, int timeoutMs) {
        if (seed == null) {
            return false;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(seed, 0, 4);
        byte[] id = deviceId.getBytes();
        out.write(id, 0, Math.min(id.length, 100));
        return command(ProtocolConstants.CODE_UNLOCK, out.toByteArray(), timeoutMs, false) != null;
    }

    public boolean configureMode(int type, int mode, int timeoutMs) {
        return command(ProtocolConstants.CODE_MODE, new byte[]{(byte) type, (byte) mode}, timeoutMs, false) != null;
    }

    /**
     * Sends one command and waits for its answer. Returns the answer's data on status 0, else
     * null.
     */
    private synchronized byte[] command(int code, byte[] payload, int timeoutMs, boolean waitForLink) {
        long end = System.currentTimeMillis() + timeoutMs;
        // 4: services discovered, the link is up
        while (BleGattManager.connectionState != 4) {
            if (!waitForLink || System.currentTimeMillis() > end || !pause()) {
                errorCode = -1;
                return null;
            }
        }
        synchronized (BleGattManager.rxBytes) {
            BleGattManager.rxBytes.clear();
        }
        BleManager.instance.sendData(frame(code, payload));
        while (System.currentTimeMillis() < end) {
            byte[] answer = takeAnswer(code);
            if (answer != null) {
                errorCode = answer[0];
                return errorCode == 0 ? Arrays.copyOfRange(answer, 1, answer.length) : null;
            }
            if (!pause()) {
                break;
            }
        }
        errorCode = -1;
        return null;
    }

    /**
     * Takes the first complete frame of this code from rxBytes, with the bytes before it, and
     * returns its payload; null while there is none.
     */
    private byte[] takeAnswer(int code) {
        List<Byte> rx = BleGattManager.rxBytes;
        synchronized (rx) {
            for (int i = 0; i + 3 < rx.size(); i++) {
                if (rx.get(i) != ProtocolConstants.HEADER_START || rx.get(i + 1) != (byte) code) {
                    continue;
                }
                int length = rx.get(i + 2) & 0xFF;
                if (i + 3 + length >= rx.size()) {
                    return null;
                }
                byte[] payload = new byte[length];
                int sum = 0;
                for (int j = 0; j < 3 + length; j++) {
                    sum += rx.get(i + j);
                    if (j >= 3) {
                        payload[j - 3] = rx.get(i + j);
                    }
                }
                boolean valid = length > 0 && (byte) sum == rx.get(i + 3 + length);
                rx.subList(0, i + 4 + length).clear();
                if (valid) {
                    return payload;
                }
                i = -1;
            }
        }
        return null;
    }

    static byte[] frame(int code, byte[] payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) ProtocolConstants.HEADER_START;
        frame[1] = (byte) code;
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        frame[frame.length - 1] = (byte) sum;
        return frame;
    }

    private static void writeFrame(ByteArrayOutputStream out, CanFrame frame) {
        writeInt(out, (int) frame.canId);
        out.write(frame.data.length);
        out.write(frame.data, 0, frame.data.length);
    }

    private static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    /**
     * False when the waiting thread was interrupted.
     */
    private static boolean pause() {
        try {
            Thread.sleep(5);
            return true;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
