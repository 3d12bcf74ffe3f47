package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class BleManager {

  private BluetoothAdapter adapter = null;
  private BleScanner scanner = null;
  private BleGattManager gattManager = null;
  private GattUuids device = null;

  public DeviceSession session = null;

  private File logFile = null;
  private FileOutputStream logStream = null;

  private String logDirectory = "";

  public boolean loggingEnabled = false;
  private boolean reconnecting = false;
  private int retryCount = 0;

  // singleton
  public static BleManager instance = null;
  public static BleListener listener = null;
  static Context appContext = null;


  /**
   * Without the BLE feature, adapter, scanner and gattManager stay null; only isBluetoothAvailable
   * handles that.
   */
  public BleManager(Context context, BleListener p_listener) {

    appContext = context;
    listener = p_listener;

    session = new DeviceSession();

    PackageManager packageManager = context.getPackageManager();
    if (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      BluetoothManager bluetoothManager =
              (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
      adapter = bluetoothManager.getAdapter();
    }

    if (adapter != null) {
      scanner = new BleScanner(adapter);
      // Passed by value, so later changes to reconnecting or retryCount do not reach the gatt
      // manager.
      gattManager = new BleGattManager(adapter, reconnecting, retryCount);
    }

    logDirectory = Environment.getExternalStorageDirectory() + "/Acme";
    // loggingEnabled is still false here, so the directory is not created; connect creates it
    // when it opens the log.
    if (loggingEnabled) {
      File dir = new File(logDirectory);
      if (!dir.exists()) {
        dir.mkdir();
      }
    }
  }

  /**
   * Arguments count only on the first call; later ones are ignored.
   */
  public static BleManager getInstance(Context context, BleListener listener) {
    if (instance == null) {
      instance = new BleManager(context, listener);
    }
    return instance;
  }

  /**
   * {0x0A, 0xFF} gives "0A FF": 3n-1 chars. An empty array makes that size -1 and throws.
   */
  private String toHexSpaced(byte[] bytes) {
    char[] hexChars = "0123456789ABCDEF".toCharArray();
    char[] hexAsciiChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      int v = bytes[j] & 0xFF;
      hexAsciiChars[j * 2] = hexChars[v >>> 4];
      hexAsciiChars[j * 2 + 1] = hexChars[v & 0x0F];
    }
    char[] hexWithSpaceChars = new char[bytes.length * 3 - 1];
    for (int j = 0, k = 0; k < hexAsciiChars.length; k += 2) {
      if (k > 0) hexWithSpaceChars[j++] = ' ';
      hexWithSpaceChars[j++] = hexAsciiChars[k];
      hexWithSpaceChars[j++] = hexAsciiChars[k + 1];
    }

    return new String(hexWithSpaceChars);
  }

  private String timestamp() {
    return new SimpleDateFormat("[E MMM dd HH:mm:ss.SSS yyyy]").format(new Date());
  }

  /**
   * Returns null when logging is off, no stream is open, or nothing follows "%data" in prefix.
   */
  public String logData(String prefix, byte[] data) {
    if (loggingEnabled == false) {
      return null;
    }

    String message = "";

    try {
      // With "%time Tx: %data\r\n" and {0x01, 0x02} this gives "%time Tx: 01 02\r\n" before the
      // time is filled in.
      message = prefix.split("%data")[0] + toHexSpaced(data) + prefix.split("%data")[1];
      message = message.replace("%time", timestamp());
      byte[] bytes = message.getBytes();
      logStream.write(bytes, 0, bytes.length);
    } catch (Exception ex) {
      return null;
    }
    return message;
  }


  /**
   * Method stops logging and closes the connection.
   */
  public void disconnect() {
    // Disconnects even with logging off, and closes a stream opened before logging was turned
    // off. Nulling logFile makes the next connect open a fresh append stream.
    gattManager.disconnect();
    if (loggingEnabled || logStream != null) {
      try {
        if (logStream != null) {
          logStream.close();
        }
        logFile = null;
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Method sets scanning period to scan.
   *
   * @param milSecs time in milli sec.
   */
  public void setScanPeriod(long milSecs) {
    scanner.setScanPeriod(milSecs);
  }

  /**
   * Method sets BLE device as scanning.
   *
   * @param isScanning sets devices scanning if true.
   */
  public void setScanning(boolean isScanning) {
    // starts a scan only when none runs, and stops only a running one
    if (isEnabled() && scanner.isScanning() != isScanning) {
      scanner.scanDevice(isScanning);
    }
  }


  /**
   * Data transmission over BLE devices
   *
   * @param data bytes to send
   */
  public void sendData(byte[] data) {
    // send
    BluetoothGattService service = gattManager.gatt.getService(UUID.fromString("14839ac4-7d7e-415c-9a42-167340cf2339"));
    if (service == null) {
      return;
    }
    BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString("8b00ace7-eb0b-49b0-bbe9-9aee0a26e1a3"));
    if (characteristic == null) {
      return;
    }

    logData("%time Tx: %data\r\n", data);
    // each write carries at most 20 bytes
    if (data.length <= 20) {
      characteristic.setValue(data);
      gattManager.gatt.writeCharacteristic(characteristic);
      listener.onDataSent(data);
    } else {
      int bytes = 20;
      // Example: 45 bytes give ceil(2.25) = 3 chunks of 20, 20 and 5 bytes.
      int numIterations = (int) Math.ceil(data.length / 20.0);
      int i = 0;

      for (i = 0; i < numIterations; i++) {
        bytes = (data.length - (i * 20) > 20) ? 20 : data.length - (i * 20);
        byte[] chunk = new byte[bytes];
        for (int j = 0; j < bytes; j++) {
          chunk[j] = data[(i * 20) + j];
        }
        characteristic.setValue(chunk);

        // retry the chunk until the write is accepted
        boolean status = false;
        // Blocks the caller while the link is up, pausing 10 ms after every attempt, including
        // the accepted one. A dropped link ends the send.
        while (status != true && BleGattManager.connectionState == 4) {
          status = gattManager.gatt.writeCharacteristic(characteristic);
          try {
            Thread.sleep(10);
          } catch (Exception ex) {
          }
        }
        if (!status) {
          return;
        }
        listener.onDataSent(chunk);
      }

    }
  }


  // connect

  public boolean connect(String deviceAddress) {

    if (session == null) {
      session = new DeviceSession();
    }

    if (scanner.isScanning()) {
      setScanning(false);
    }

    if (deviceAddress != null) {
      device = gattManager.connect(deviceAddress);
    }

    if (loggingEnabled) {
      Date today = new Date();
      SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
      String date = format.format(today);

      if (logFile == null) {
        // One file per day, BleRaw_log_dd-MM-yyyy.txt, opened in append mode, so same-day sessions
        // share a file.
        logFile = new File(logDirectory + "/BleRaw_log_" + date + ".txt");
        logFile.getParentFile().mkdir();
        try {
          logStream = new FileOutputStream(logFile, true);
        } catch (Exception ex) {
          // the next connect tries again
          logFile = null;
        }
      }
    }

    return (device == null) ? false : true;
  }

  /**
   * Asks the scanner to enable Bluetooth when the adapter is off.
   */
  public void handleAdapterOff() {
    if (!adapter.isEnabled()) {
      scanner.enableBluetooth();
    }
  }

  public boolean isBluetoothAvailable() {
    if (adapter == null) {
      return false;
    }
    return true;
  }

  /**
   * Method checks if bluetooth enabled.
   *
   * @return {@code true} if bluetooth enabled false if not enabled.
   */
  public boolean isEnabled() {
    return adapter.isEnabled();
  }
}
