/*
 * Splits the bytes received over BLE into checksummed frames on its own thread and forwards the
 * payloads. appendBytes queues incoming bytes in rxBuffer, while run() walks them one at a time
 * through a start, code, length, payload and checksum state machine. Bytes that cannot begin a
 * valid frame go to BleGattManager.rxBytes. Frames that pass the checksum are sorted by their byte
 * 5: whole frames go straight to BleGattManager.rxChunks, and first and next parts are queued in
 * frames until an end frame joins them into one long frame. stopParsing ends the loop and empties
 * both buffers.
 */
package app.ble;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class preprocesses the data into frames.
 * <p>
 * Received bytes are buffered until a frame with a matching checksum is complete.
 * </p>
 */
public class FrameParser extends Thread {
    /**
     * Volatile so that stopParsing, called from another thread, ends the loop in run.
     */
    private volatile boolean running = false;
    /**
     * Pause after each byte is examined and while waiting for data, so each received byte costs at
     * least one sleep.
     */
    private int sleepMillis = 1;
    private List<Byte> rxBuffer = null;
    /**
     * Checksummed frames waiting to be joined, kept in arrival order; run touches it from the
     * parser thread and stopParsing clears it.
     */
    private ArrayList<byte[]> frames = null;

    FrameParser() {
        // appendBytes adds from the GATT thread while run() reads and removes
        rxBuffer = Collections.synchronizedList(new ArrayList<Byte>());
        frames = new ArrayList<byte[]>();
    }

    /**
     * @return the frame type, or 0 if the frame is not recognised
     *
     * @param frame
     */
    private int frameType(byte[] frame) {
        // The byte 5 values tested are disjoint (0, 1, 2 and up, and -1), so the order of the
        // checks does not change the result; other negative values give 0.
        if (isFirstPart(frame)) {
            return 2;
        } else if (isNextPart(frame)) {
            return 3;
        } else if (isWholeFrame(frame)) {
            return 1;
        } else if (isEndFrame(frame)) {
            return 4;
        }

        return 0;
    }

    /**
     * Assembles a long frame from the payloads of the queued frames.
     *
     * @return the long frame followed by byte 4 of the first frame, or null when the queued
     * frames hold fewer bytes than its length
     */
    private byte[] buildLongFrame() {
        int partSize = 30;
        byte tag;
        int i = 0;
        int offset = 0;
        int j = 0;
        // Bytes 14 and 15 of the first frame form a big-endian length, plus 10; for 0x00 0x32 the
        // long frame is 50 + 10 = 60 bytes. The first frame must hold at least 16 bytes, or the
        // exception reaches run's handler.
        int totalLength = ((frames.get(0)[14] << 8) & 0xff00 | (frames.get(0)[15]) & 0xff) + 10;

        tag = frames.get(0)[4];

        byte[] longFrame = new byte[totalLength + 1];

        byte[] first = frames.get(0);
        // The first frame supplies its bytes from index 6 on, at most 30 of them, and positions
        // past its end stay zero.
        for (i = 0; (i < partSize) && (i < totalLength); i++) {
            if (i + 6 < first.length) {
                longFrame[i] = first[i + 6];
            }
        }
        offset = i;

        i = 0;

        do {
            // Each pass drops the head of the queue first, so frames.get(i), with i still 0, reads
            // the next part. The loop empties the queue even after the long frame is full.
            frames.remove(0);
            for (j = 0; (offset < totalLength) && (j < partSize); j++, offset++) {
                try {
                    byte[] part = frames.get(i);
                    if (j + 6 < part.length) {
                        longFrame[offset] = part[j + 6];
                    }
                } catch (Exception ex) {
                    // The queue ran out before totalLength bytes were filled; the parts already
                    // taken off the queue are lost.
                    return null;
                }
            }
        } while (frames.size() > 0);

        longFrame[totalLength] = tag;

        return longFrame;
    }

    private boolean isNextPart(byte[] frame) {
        if (frame[0] != (byte) ProtocolConstants.HEADER_START) {
            return false;
        }
        if (frame[1] != (byte) ProtocolConstants.CODE_MESSAGE) {
            return false;
        }
        // Byte 5 is signed, so values from 0x80 to 0xFF are not next parts.
        if (frame[5] >= 2) {
            return true;
        }

        return false;
    }

    /**
     * Returns the payload of the last queued frame, the one just received, followed by its byte 4
     * and takes it off the queue; the parts of a long frame queued before it stay.
     */
    private byte[] takeShortFrame() {
        byte tag;
        byte[] frame = frames.remove(frames.size() - 1);

        // Bytes 3 to 5 are skipped and the checksum is left out. For a length byte of 10, the
        // frame is 14 bytes long, so the payload is min(7, 8) = 7 bytes, taken from indexes 6 to
        // 12.
        int length = Math.max(0, Math.min(frame[2] - 3, frame.length - 6));

        tag = frame[4];

        byte[] shortFrame = new byte[length + 1];

        for (int i = 0; i < length; i++) {
            shortFrame[i] = frame[i + 6];
        }
        shortFrame[length] = tag;

        return shortFrame;
    }

    private boolean isFirstPart(byte[] frame) {
        if (frame[0] != (byte) ProtocolConstants.HEADER_START) return false;
        if (frame[1] != (byte) ProtocolConstants.CODE_MESSAGE) return false;
        if (frame[5] == 1) return true;

        return false;
    }

    private boolean isEndFrame(byte[] frame) {
        if (frame[0] != (byte) ProtocolConstants.HEADER_START) return false;
        if (frame[1] != (byte) ProtocolConstants.CODE_MESSAGE) return false;
        // -1 is byte 0xFF, which marks the end part of a long frame.
        if (frame[5] == -1) return true;

        return false;
    }

    private boolean isWholeFrame(byte[] frame) {
        if (frame[0] != (byte) ProtocolConstants.HEADER_START) return false;
        if (frame[1] != (byte) ProtocolConstants.CODE_MESSAGE) return false;
        if (frame[5] == 0) return true;

        return false;
    }

    /**
     * {@code stopParsing}, stops the parsing process and clears buffer and frames
     */
    public void stopParsing() {
        running = false;
        rxBuffer.clear();
        frames.clear();
    }

    /**
     * Appends received bytes to the buffer.
     *
     * @param bytes
     */
    public void appendBytes(byte[] bytes) {
        // Holding the list's lock adds the whole array as one block, relative to the individually
        // locked reads and removes in run.
        synchronized (rxBuffer) {
            for (int i = 0; i < bytes.length; i++) {
                rxBuffer.add(bytes[i]);
            }
        }
    }

    @Override
    public void run() {
        running = true;

        byte maskByte = 0x03;
        ArrayList<Byte> tempFrame = new ArrayList<Byte>();
        // 0: start byte, 1: code byte, 2: length byte, 3: payload, 4: checksum byte
        byte state = 0;
        int currFrameIndex = 0;
        int sizeOfFrame = 0;
        int bytesLeft = 0;
        int chkSum = 0;
        // Each pass examines exactly one byte, at currFrameIndex, which is relative to the head of
        // rxBuffer.
        while (running) {
            if (rxBuffer == null || rxBuffer.size() == 0) {
                try {
                    Thread.sleep(sleepMillis);
                } catch (Exception ex) {
                }
                continue;
            }

            // The frame is not yet complete; the bytes read so far stay in place until more
            // arrive.
            if (currFrameIndex >= rxBuffer.size()) {
                try {
                    Thread.sleep(sleepMillis);
                } catch (Exception ex) {
                }
                continue;
            }

            // Every examined byte is copied, so in state 4 tempFrame also holds the checksum byte
            // at index sizeOfFrame.
            tempFrame.add(rxBuffer.get(currFrameIndex));
            parse:
            switch (state) {
                case 0:
                    try {
                        // In state 0, currFrameIndex is 0, so a byte that is not a start byte is
                        // the head of the buffer and is moved to rxBytes alone.
                        if (rxBuffer.get(currFrameIndex) != (byte) ProtocolConstants.HEADER_START) {
                            tempFrame.clear();
                            BleGattManager.rxBytes.add(rxBuffer.get(0));
                            rxBuffer.remove(0);
                            currFrameIndex = 0;
                        } else {
                            state = 1;
                            currFrameIndex++;
                            sizeOfFrame++;
                        }
                    } catch (Exception ex) {
                        String error = "Error1 State=" + state + ": " + ex.getMessage() + "\r\n";
                        BleManager.instance.logData("%time %data\r\n", error.getBytes());
                    }
                    break;

                case 1:
                    try {
                        if (rxBuffer.get(currFrameIndex) == ProtocolConstants.CODE_MESSAGE) {
                            state = 2;
                            currFrameIndex++;
                            sizeOfFrame++;
                        } else {
                            tempFrame.clear();
                            // Forwards the start and code bytes, currFrameIndex + 1 of them, to
                            // rxBytes and begins searching again at the next byte.
                            for (int i = 0; i < (currFrameIndex + 1); i++) {
                                BleGattManager.rxBytes.add(rxBuffer.get(0));
                                rxBuffer.remove(0);
                            }
                            state = 0;
                            currFrameIndex = 0;
                            sizeOfFrame = 0;
                        }
                    } catch (Exception ex) {
                        String error = "Error2 State=" + state + ": " + ex.getMessage();
                        BleManager.instance.logData("%time %data\r\n", error.getBytes());
                    }
                    break;

                case 2:
                    try {
                        byte length = rxBuffer.get(currFrameIndex);
                        // A length byte of 0x80 or more reads as negative and is rejected; a
                        // length of 0 skips straight to the checksum.
                        if (length < 0) {
                            tempFrame.clear();
                            for (int i = 0; i < (currFrameIndex + 1); i++) {
                                BleGattManager.rxBytes.add(rxBuffer.get(0));
                                rxBuffer.remove(0);
                            }
                            state = 0;
                            currFrameIndex = 0;
                            sizeOfFrame = 0;
                            break;
                        }
                        state = (byte) ((length == 0) ? 4 : 3);
                        currFrameIndex++;
                        sizeOfFrame++;
                        bytesLeft = length;
                    } catch (Exception ex) {
                        String error = "Error3 State=" + state + ": " + ex.getMessage();
                        BleManager.instance.logData("%time %data\r\n", error.getBytes());
                    }
                    break;

                case 3:
                    currFrameIndex++;
                    sizeOfFrame++;
                    // A length of n consumes exactly n payload bytes before the checksum state.
                    if (--bytesLeft == 0) {
                        state = 4;
                    }
                    break;

                case 4: {
                    // Sums the signed bytes before the checksum; for 02 50 01 AA that is 2 + 80 +
                    // 1 - 86 = -3, whose low byte 0xFD must match the next byte.
                    for (int i = 0; i < sizeOfFrame; i++) {
                        try {
                            chkSum += tempFrame.get(i);
                        } catch (Exception ex) {
                            String error = "Error4 State=" + state + ": " + ex.getMessage();
                            BleManager.instance.logData("%time %data\r\n", error.getBytes());
                            tempFrame.clear();
                            currFrameIndex = 0;
                            sizeOfFrame = 0;
                            break parse;
                        }
                    }

                    try {
                        // On a mismatch, control falls through to the removal below, so the frame
                        // is dropped without being forwarded to rxBytes.
                        if (((byte) chkSum) == rxBuffer.get(currFrameIndex)) {
                            chkSum = 0;

                            byte[] frame = new byte[tempFrame.size()];
                            for (int i = 0; i < tempFrame.size(); i++) {
                                frame[i] = tempFrame.get(i);
                            }

                            int type = frameType(frame);
                            if (type == 1) {
                                frames.add(frame);

                                // Only a frame whose byte 9 has both low bits clear is passed on;
                                // takeShortFrame takes this frame off the queue.
                                byte ack = (byte) (frames.get(frames.size() - 1)[9] & maskByte);
                                if (ack == 0) {
                                    BleGattManager.rxChunks.add(takeShortFrame());
                                } else {
                                    frames.remove(frames.size() - 1);
                                }
                            } else if (type == 4) {
                                // The end frame itself is not queued; the long frame is built only
                                // from the parts queued before it.
                                byte[] longFrame = buildLongFrame();
                                if (longFrame != null) {
                                    BleGattManager.rxChunks.add(longFrame);
                                }
                            } else {
                                // First parts, next parts and unrecognised type 0 frames are all
                                // queued for the next long frame.
                                frames.add(frame);
                            }

                            chkSum = 0;
                        }
                    } catch (Exception ex) {
                        String error = "Error5 State=" + state + ": " + ex.getMessage();
                        BleManager.instance.logData("%time %data\r\n", error.getBytes());
                        tempFrame.clear();
                        currFrameIndex = 0;
                        sizeOfFrame = 0;
                        break;
                    }

                    chkSum = 0;
                    tempFrame.clear();

                    // currFrameIndex points at the checksum byte, so this removes the whole frame,
                    // including the checksum.
                    for (int j = 0; j < (currFrameIndex + 1); j++) {
                        rxBuffer.remove(0);
                    }
                    currFrameIndex = 0;
                    state = 0;
                    sizeOfFrame = 0;
                    break;
                }

                default:
                    break;
            }

            try {
                Thread.sleep(sleepMillis);
            } catch (Exception ex) {
            }
        }
    }
}
