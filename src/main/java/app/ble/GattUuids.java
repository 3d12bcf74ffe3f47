/*
 * Keeps one static map shared by every instance, from GATT service and characteristic UUID strings
 * to readable names. Each construction writes the same eight entries again, so repeated
 * construction leaves the map unchanged.
 */
package app.ble;

import android.bluetooth.BluetoothGatt;

import java.util.HashMap;

/**
 * Class stores the GATT UUid's
 *
 */
public class GattUuids {
    /**
     * Filled only when a GattUuids is constructed; before that, it is empty.
     */
    public static HashMap<String, String> uuidNames;

    static {
        uuidNames = new HashMap();
    }

    public GattUuids(BluetoothGatt gatt) {

        uuidNames.put("00001800-0000-1000-8000-00805f9b34fb", "ACME_HEART_BEAT_UUID");
        uuidNames.put("00002a00-0000-1000-8000-00805f9b34fb", "ACME_HEART_BEAT_CHARACTERISTIC_UUID");

        uuidNames.put("14839ac4-7d7e-415c-9a42-167340cf2339", "ACME_SERVICE_UUID");
        uuidNames.put("0734594a-a8e7-4b1a-a6b1-cd5243059a57", "ACME_CHARACTERSTIC_TRANSMIT_UUID");
        uuidNames.put("ba04c4b2-892b-43be-b69c-5d13f2195392", "ACME_CHARACTERSTIC_TRANSMIT_CREDIT_UUID");
        uuidNames.put("8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3", "ACME_CHARACTERSTIC_RECEIVE_UUID");
        uuidNames.put("e06d5efb-4f4a-45c0-9eb1-371ae5a14ad4", "ACME_CHARACTERSTIC_RECEIVE_CREDIT_UUID");
        uuidNames.put("64616e6c-6177-6175-7468-656e74696361", "ACME_AUTH_CHARACTERSTIC");

    }
}
