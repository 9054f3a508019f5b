/*
 * Drives BluetoothPlugin through FlutterHost the way a Dart app would, calling each method once in
 * a fixed order and printing each result followed by the events it caused. Robolectric's shadows
 * play the device "Band": FlutterHost advertises it and brings its GATT link up, and the main
 * looper's clock runs the timed steps. Events gather in host.events, and print() empties the list
 * after every step.
 */
package bluetooth.plugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The start: a host that plays the Flutter engine calls each method once, in a user's order, and
 * prints each result and each event, while Robolectric's shadows play one BLE device named "Band".
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothExample {
    private static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String NOTIFY = "0000fff1-0000-1000-8000-00805f9b34fb";
    private static final String WRITE = "0000fff2-0000-1000-8000-00805f9b34fb";
    private static final byte[] ADVERTISING = {5, 9, 'B', 'a', 'n', 'd', 0};

    private final FlutterHost host = new FlutterHost();

    @Test
    public void run() {
        call("scanDevice", Map.of("scanDuring", 3));
        host.advertise("AA:BB:CC:DD:EE:01", "Band", ADVERTISING);
        // Three seconds equal scanDuring, so the scan's own timer ends it here, and its end event
        // prints under this step rather than under stopScan.
        passTime(3);
        call("stopScan", null);

        Map<String, Object> connect = new HashMap<>();
        connect.put("connectType", 2);
        connect.put("uuidDataType", 0);
        connect.put("notifyUuid", Arrays.asList(NOTIFY));
        connect.put("scanDuring", 10);
        connect.put("connectTimeout", 10);
        connect.put("intervalNotifyTime", 1);
        connect.put("deviceName", "Band");
        call("connectDevice", connect);
        // Until an advertisement matches, no GATT exists, and connectWithService needs the GATT
        // that connectGatt made, so Band advertises again after connectDevice.
        BluetoothDevice band = host.advertise("AA:BB:CC:DD:EE:01", "Band", ADVERTISING);
        BluetoothGatt gatt = FlutterHost.connectWithService(band, SERVICE, BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, NOTIFY, WRITE);
        BluetoothGattCharacteristic notify = gatt.getService(UUID.fromString(SERVICE)).getCharacteristic(UUID.fromString(NOTIFY));
        notify.setValue(new byte[]{0x10, 0x20});
        // Hands the change straight to the plugin's GATT callback, as the device would; the
        // two-argument form reads the value set just above.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
        print();

        // With isWithResult true, the plugin test expects notification on NOTIFY to be switched on
        // before the bytes are written.
        call("sendData", Map.of("deviceName", "Band", "serviceUuid", SERVICE, "writeUuid", WRITE, "notifyUuid", NOTIFY, "data", new byte[]{1, 2, 3}, "isWithResult", true));
        System.out.println("Band received " + Arrays.toString(shadowOf(gatt).getLatestWrittenBytes()));
        // The device name is the whole argument here, not a map.
        call("disConnectDevice", "Band");
        // The disconnect event only comes once the link is reported down.
        shadowOf(band).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        print();

        call("checkBlueLackWhat", null);
        call("applyLocationPermission", null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        host.answerPermissionRequest(0, 0);
        print();
        call("openLocationService", null);
        // 0 is RESULT_CANCELED; the plugin test shows the outcome rests on whether location
        // providers are on, not on this code.
        host.answerActivityForResult(0);
        print();
        call("openBluetoothService", null);
        host.answerActivityForResult(-1);
        print();
        call("getBatteryLevel", null);
    }

    private void call(String method, Object arguments) {
        Object result = host.call(method, arguments);
        System.out.println("call " + method + " -> " + result);
        print();
    }

    private void passTime(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
        print();
    }

    private void print() {
        for (Object event : host.events) {
            // Arrays print as a type and hash code, so byte data is swapped for its listed values
            // in a copy of the map.
            if (event instanceof Map && ((Map) event).get("data") instanceof byte[]) {
                Map<Object, Object> shown = new HashMap<>((Map) event);
                shown.put("data", Arrays.toString((byte[]) shown.get("data")));
                event = shown;
            }
            System.out.println("  event " + event);
        }
        host.events.clear();
    }
}
