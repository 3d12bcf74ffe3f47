/*
 * Bytes the phone writes are gathered on one radio thread and cut into frames: 0x02, a command
 * code, a 7-bit payload length, the payload, then a one-byte sum of all earlier bytes. A bad start
 * byte or sum skips one byte and tries again. Commands only succeed in order: seed, unlock with
 * those same four bytes, channel 6, configuration with the vehicle's bus rate, filter, then send.
 * Each command gets a frame with a status byte and data, followed by 0x50 frames for bus replies
 * that match the filter's mask. While reachable, a connect completes 100 ms later.
 */
package com.al.obdroad.ble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the BLE OBD adapter (a device, so not rebuilt) and the vehicle behind it, for the
 * tests and the start. It plugs into Robolectric's Bluetooth shadows: it advertises as "DL..." to
 * running scans, offers the adapter's GATT service with its five characteristics, takes the
 * phone's writes as one byte stream and answers DeviceSession's commands (framing and codes as
 * written at the top of app.ble.DeviceSession) by notifications of at most 20 bytes, sent once the
 * phone has written the data characteristic's client configuration descriptor on the link.
 * Requests it sends on the bus are answered by the simulated vehicle from the values a test sets.
 */
public class ObdAdapterStandIn {

    public static final UUID SERVICE = UUID.fromString("14839ac4-7d7e-415c-9a42-167340cf2339");
    private static final String[] CHARACTERISTICS = {"0734594a-a8e7-4b1a-a6b1-cd5243059a57",
            "8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3", "ba04c4b2-892b-43be-b69c-5d13f2195392",
            "e06d5efb-4f4a-45c0-9eb1-371ae5a14ad4", "64616e6c-6177-6175-7468-656e74696361"};
    private static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int OK = 0, ERR_LOCKED = 1, ERR_KEY = 2, ERR_CHANNEL = 3, ERR_BUS = 4, ERR_ARG = 5;

    public final Vehicle vehicle = new Vehicle();
    public final String name;
    public final String address;
    /** False: the adapter advertises but no longer answers a connect (out of reach). */
    public volatile boolean reachable = true;

    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic transmit;
    private final BluetoothAdapter bluetooth;
    private final long started = System.currentTimeMillis();
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private volatile BluetoothGatt link;
    private volatile BluetoothGattCallback phone;
    private volatile boolean subscribed;
    // adapter state, kept while the adapter has power (across links)
    private byte[] seed;
    private boolean unlocked, channelOpen, filterSet;
    private int rate, mask, pattern;

    /**
     * Gives the phone Bluetooth LE, switched on, and puts an adapter named "DL-OBD" in range.
     */
    public static ObdAdapterStandIn install(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter bluetooth = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        bluetooth.enable();
        return new ObdAdapterStandIn(bluetooth, "DL-OBD 0417", "00:1B:DC:0F:04:17");
    }

    public ObdAdapterStandIn(BluetoothAdapter bluetooth, String name, String address) {
        this.bluetooth = bluetooth;
        this.name = name;
        this.address = address;
        for (int i = 0; i < CHARACTERISTICS.length; i++) {
            int properties = i == 1 ? BluetoothGattCharacteristic.PROPERTY_WRITE : BluetoothGattCharacteristic.PROPERTY_NOTIFY;
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(CHARACTERISTICS[i]), properties,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            if (i != 1) {
                characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIGURATION,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            }
            service.addCharacteristic(characteristic);
        }
        transmit = service.getCharacteristics().get(0);
        BluetoothDevice device = bluetooth.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
        advertise(new ScanResult(device, null, -60, 0));
    }

    /** Every 100 ms the advertisement reaches the scans running then. */
    private void advertise(final ScanResult result) {
        BluetoothLeScanner scanner = bluetooth.getBluetoothLeScanner();
        if (scanner != null) {
            for (ScanCallback callback : new ArrayList<>(shadowOf(scanner).getScanCallbacks())) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        main.postDelayed(() -> advertise(result), 100);
    }

    private void onConnect(final BluetoothGatt gatt) {
        final ShadowBluetoothGatt shadow = shadowOf(gatt);
        final BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new Relay(app));
        shadow.addDiscoverableService(service);
        if (reachable) {
            radio.execute(() -> {
                pause(100); // the link takes its time to come up
                input.reset();
                subscribed = false; // a new link starts without notifications
                phone = app;
                link = gatt;
                shadow.notifyConnection(address);
            });
        }
    }

    /** Hands the phone's callbacks on, and takes what the phone writes on the link. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Relay(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED && gatt == link) {
                link = null;
            }
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (gatt == link && descriptor.getCharacteristic() == transmit && descriptor.getUuid().equals(CLIENT_CONFIGURATION)) {
                subscribed = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] bytes = characteristic.getValue().clone();
            if (gatt == link) {
                radio.execute(() -> receive(bytes));
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
        }
    }

    private void receive(byte[] bytes) {
        input.write(bytes, 0, bytes.length);
        byte[] in = input.toByteArray();
        int start = 0;
        while (in.length - start >= 4) {
            int length = in[start + 2] & 0x7F;
            if (in[start] != 0x02) {
                start++;
                continue;
            }
            if (in.length - start < length + 4) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(in, start, start + length + 4);
            if (checksum(frame) == frame[frame.length - 1]) {
                handle(frame[1] & 0xFF, Arrays.copyOfRange(frame, 3, 3 + length));
                start += frame.length;
            } else {
                start++;
            }
        }
        input.reset();
        input.write(in, start, in.length - start);
    }

    private void handle(int code, byte[] p) {
        int status;
        byte[] data = new byte[0];
        List<byte[]> bus = new ArrayList<>();
        switch (code) {
            case 0x10: // seed
                seed = new byte[4];
                new Random().nextBytes(seed);
                for (int i = 0; i < 4; i++) {
                    seed[i] |= (byte) 0x80;
                }
                unlocked = false;
                data = seed;
                status = OK;
                break;
            case 0x11: // unlock
                unlocked = seed != null && p.length >= 4 && Arrays.equals(Arrays.copyOf(p, 4), seed);
                status = unlocked ? OK : ERR_KEY;
                break;
            case 0x20: // channel
                channelOpen = unlocked && p.length == 2 && p[0] == 6;
                status = !unlocked ? ERR_LOCKED : channelOpen ? OK : ERR_ARG;
                break;
            case 0x30: // configuration
                status = channelOpen ? configure(p) : ERR_CHANNEL;
                break;
            case 0x40: // filter
                status = channelOpen && rate != 0 ? filter(p) : ERR_CHANNEL;
                break;
            case 0x60: // send
                status = filterSet ? send(p, bus) : ERR_CHANNEL;
                break;
            case 0xA0: // keep-alive
            case 0xA1: // mode
            case 0xB0: // timing
                status = unlocked ? OK : ERR_LOCKED;
                break;
            default:
                status = ERR_ARG;
        }
        byte[] answer = new byte[data.length + 1];
        answer[0] = (byte) status;
        System.arraycopy(data, 0, answer, 1, data.length);
        notifyPhone(frame(code, answer));
        for (byte[] message : bus) {
            notifyPhone(busFrames(p[0], message));
        }
    }

    /** Parameter 1, the data rate, must be the vehicle's bus rate, or the bus gives no ack. */
    private int configure(byte[] p) {
        if (p.length == 0 || p[0] != 6) {
            return ERR_ARG;
        }
        for (int i = 1; i + 5 <= p.length; i += 5) {
            if (p[i] == 1) {
                rate = readInt(p, i + 1) == vehicle.busRate() ? readInt(p, i + 1) : 0;
                if (rate == 0) {
                    filterSet = false;
                    return ERR_BUS;
                }
            }
        }
        return OK;
    }

    private int filter(byte[] p) {
        // channel, type, then mask, pattern and flow control frames: id word(4) length data
        if (p.length != 29 || p[1] != 3) {
            return ERR_ARG;
        }
        mask = readInt(p, 7);
        pattern = readInt(p, 16);
        filterSet = true;
        return OK;
    }

    /** tag, count, then each message; the replies carry the send's tag. */
    private int send(byte[] p, List<byte[]> bus) {
        int at = 2;
        for (int n = 0; n < (p[1] & 0xFF); n++) {
            int length = p[at + 4] & 0xFF;
            byte[] message = Arrays.copyOfRange(p, at + 5, at + 5 + length);
            at += 5 + length;
            byte[] reply = message.length > 4 ? vehicle.answer(readInt(message, 0), Arrays.copyOfRange(message, 4, message.length)) : null;
            if (reply != null && (readInt(reply, 0) & mask) == (pattern & mask)) {
                bus.add(reply);
            }
        }
        return OK;
    }

    /** One 0x50 frame for a record that fits, else 30-byte parts and an end frame. */
    private byte[] busFrames(byte tag, byte[] message) {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        writeInt(record, 0);
        writeInt(record, (int) (System.currentTimeMillis() - started));
        record.write(message.length >> 8);
        record.write(message.length);
        record.write(message, 0, message.length);
        byte[] r = record.toByteArray();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (r.length + 3 <= 0x7F) {
            write(out, frame(0x50, concat(new byte[]{1, tag, 0}, r)));
        } else {
            for (int at = 0, part = 1; at < r.length; at += 30, part++) {
                write(out, frame(0x50, concat(new byte[]{1, tag, (byte) part}, Arrays.copyOfRange(r, at, Math.min(r.length, at + 30)))));
            }
            write(out, frame(0x50, new byte[]{1, tag, (byte) 0xFF}));
        }
        return out.toByteArray();
    }

    private void notifyPhone(byte[] bytes) {
        for (int at = 0; at < bytes.length; at += 20) {
            BluetoothGatt gatt = link;
            if (gatt == null || !subscribed) {
                return;
            }
            transmit.setValue(Arrays.copyOfRange(bytes, at, Math.min(bytes.length, at + 20)));
            phone.onCharacteristicChanged(gatt, transmit);
        }
    }

    private static byte[] frame(int code, byte[] payload) {
        byte[] frame = concat(new byte[]{2, (byte) code, (byte) payload.length}, concat(payload, new byte[1]));
        frame[frame.length - 1] = checksum(frame);
        return frame;
    }

    private static byte checksum(byte[] frame) {
        int sum = 0;
        for (int i = 0; i < frame.length - 1; i++) {
            sum += frame[i];
        }
        return (byte) sum;
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    private static void pause(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    static void writeInt(ByteArrayOutputStream out, int value) {
        out.write(value >>> 24);
        out.write(value >>> 16);
        out.write(value >>> 8);
        out.write(value);
    }

    static int readInt(byte[] b, int at) {
        return (b[at] & 0xFF) << 24 | (b[at + 1] & 0xFF) << 16 | (b[at + 2] & 0xFF) << 8 | (b[at + 3] & 0xFF);
    }

    /**
     * The vehicle on the bus: one diagnosable ECU, 104 (29-bit ids 18DA00FA / 18DAFA00 at 250
     * kbit/s) or 103 (11-bit 7E0 / 7E8 at 500 kbit/s), 0 for none. Live values are physical values
     * by identifier, encoded with the inverse of the app's scaling; status identifiers take the
     * value the screen shows (005D 0..5, 0061 0/10/20/21/30, switches 0/1).
     */
    public static class Vehicle {
        /** identifier, scaling (raw = value x scaling; T: tenths of kelvin; S: status byte), value */
        private static final String TABLE = "0026 100 60,005E 2 850,0009 81.92 25,010F 1000 1.25,010B 1000 1.01,"
                + "0065 T 89.86,0069 T 95.46,0112 T 40.06,0068 1000 3.5,0007 5 700,0008 5 350,0083 5 2100,"
                + "010D 5 1800,0110 5 2500,0109 5 4000,0078 5 1500,0063 5 900,0067 5 1700,0074 5 2600,0191 5 1100,"
                + "0077 1 1200,0079 1 1150,00A4 1 18,0190 81.92 37.5,011C 81.92 25,011D 100 45,0085 0.01 350000,"
                + "0086 0.01 360000,007C 0.1 2000,0094 50 20,005D S 3,0061 S 30,001E S 0,0012 S 1,000F S 1,"
                + "0011 S 1,0002 S 1";
        private final Map<String, String> scaling = new LinkedHashMap<>();
        public final Map<String, Double> values = new ConcurrentHashMap<>();
        /** trouble code as four hex digits (P0123: "0123") and its status byte (bits 7-6 00: stored) */
        public final Map<String, Integer> troubleCodes = new LinkedHashMap<>();
        public volatile String vin = "MA1TA2WB3C4D56789";
        public volatile int ecu = 104;

        public Vehicle() {
            for (String row : TABLE.split(",")) {
                String[] f = row.split(" ");
                scaling.put(f[0], f[1]);
                values.put(f[0], Double.valueOf(f[2]));
            }
            troubleCodes.put("0087", 0xE0);
            troubleCodes.put("0234", 0x08);
        }

        int busRate() {
            return ecu == 104 ? 250000 : ecu == 103 ? 500000 : 0;
        }

        /** The ECU's reply (reply id and bytes) to a request on the bus, null when none answers. */
        byte[] answer(int id, byte[] request) {
            if (id != (ecu == 104 ? 0x18DA00FA : ecu == 103 ? 0x7E0 : -1)) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            writeInt(out, ecu == 104 ? 0x18DAFA00 : 0x7E8);
            int service = request[0] & 0xFF;
            String identifier = request.length == 3 ? String.format("%02X%02X", request[1], request[2]) : "";
            if (service == 0x21 && values.containsKey(identifier)) {
                write(out, new byte[]{0x61, request[1], request[2]});
                String scale = scaling.get(identifier);
                double value = values.get(identifier);
                if (scale.equals("S")) {
                    write(out, new byte[]{(byte) Integer.parseInt(String.valueOf((int) value), 16), 0});
                } else {
                    long raw = Math.round(scale.equals("T") ? value * 10 + 2731.4 : value * Double.parseDouble(scale));
                    write(out, new byte[]{(byte) (raw >> 8), (byte) raw});
                }
            } else if (service == 0x18 || service == 0x03) {
                List<String> codes;
                synchronized (troubleCodes) {
                    codes = new ArrayList<>(troubleCodes.keySet());
                }
                write(out, new byte[]{(byte) (service + 0x40), (byte) codes.size()});
                for (String code : codes) {
                    write(out, new byte[]{(byte) Integer.parseInt(code.substring(0, 2), 16), (byte) Integer.parseInt(code.substring(2), 16)});
                    if (service == 0x18) {
                        out.write(troubleCodes.get(code));
                    }
                }
            } else if (service == 0x1A && request.length == 2 && request[1] == (byte) 0x90) {
                write(out, concat(new byte[]{0x5A, (byte) 0x90}, vin.getBytes()));
            } else if (service == 0x09 && request.length == 2 && request[1] == 0x02) {
                write(out, concat(new byte[]{0x49, 0x02, 0x01}, vin.getBytes()));
            } else {
                // negative response: identifier out of range, or service not supported
                write(out, new byte[]{0x7F, (byte) service, (byte) (service == 0x21 ? 0x31 : 0x11)});
            }
            return out.toByteArray();
        }
    }
}
