/*
 * Checks BluetoothPlugin against the Flutter host and BLE device that FlutterHost plays, one
 * behaviour per test: channel setup, scans and their advertising filters, connecting by name or by
 * advertising value, timed failures, notifications, writes, disconnection, and the requirement,
 * permission, location and Bluetooth prompts. Each test gets a fresh FlutterHost whose constructor
 * has already attached the plugin and started listening, and it reads host.call results and the
 * events gathered in host.events. Time moves only through passSeconds, which runs the main
 * looper's delayed tasks, so the timed steps are checked at exact seconds.
 */
package bluetooth.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.ContextWrapper;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;

import bluetooth.plugin.example.FlutterHost;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPluginTest {
    private static final String SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
    private static final String NOTIFY_A = "0000fff1-0000-1000-8000-00805f9b34fb";
    private static final String NOTIFY_B = "0000fff2-0000-1000-8000-00805f9b34fb";
    private static final String WRITE = "0000fff3-0000-1000-8000-00805f9b34fb";
    private static final String BAND_ADDRESS = "AA:BB:CC:DD:EE:01";
    /**
     * The filter test expects this record to pass the passUuid entry "aabb" of type 3, while the
     * records built like it there are not expected to pass.
     */
    private static final byte[] RECORD = {2, 1, 6, 3, 3, (byte) 0xaa, (byte) 0xbb, 0};
    private static final int NOTIFY_AND_WRITE = BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE;

    /**
     * JUnit builds a new instance for each test method, so every test starts with its own host,
     * plugin and event list.
     */
    private final FlutterHost host = new FlutterHost();
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * deviceName is left out rather than set to null, because a map holding a null value is not
     * equal to one without that key.
     */
    private static Map<String, Object> event(String code, String deviceName) {
        Map<String, Object> event = new HashMap<>();
        event.put("code", code);
        if (deviceName != null) event.put("deviceName", deviceName);
        return event;
    }

    private static void passSeconds(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * connectType 2 finds the device by deviceName; intervalNotifyTime 2 puts the two
     * notifications' descriptor writes two seconds apart, as the connect test checks.
     */
    private Map<String, Object> connectArguments() {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("connectType", 2);
        arguments.put("uuidDataType", 0);
        arguments.put("notifyUuid", Arrays.asList(NOTIFY_A, NOTIFY_B));
        arguments.put("scanDuring", 10);
        arguments.put("connectTimeout", 10);
        arguments.put("intervalNotifyTime", 2);
        arguments.put("deviceName", "Band");
        return arguments;
    }

    /** Connects to "Band" and serves it NOTIFY_A, NOTIFY_B and WRITE; the events are cleared. */
    private BluetoothGatt connectBand() {
        // Until a matching advertisement arrives no GATT exists, and connectWithService needs the
        // one connectGatt made.
        host.call("connectDevice", connectArguments());
        BluetoothGatt gatt = FlutterHost.connectWithService(host.advertise(BAND_ADDRESS, "Band", RECORD), SERVICE, NOTIFY_AND_WRITE, NOTIFY_A, NOTIFY_B, WRITE);
        // Drops the 80006 and 80001 of the connection itself.
        host.events.clear();
        return gatt;
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGatt gatt, String uuid) {
        return gatt.getService(UUID.fromString(SERVICE)).getCharacteristic(UUID.fromString(uuid));
    }

    /**
     * Null until the plugin writes the descriptor, which lets a test tell an enabled notification
     * from one not yet reached.
     */
    private static byte[] clientConfig(BluetoothGatt gatt, String uuid) {
        return characteristic(gatt, uuid).getDescriptor(FlutterHost.CLIENT_CONFIG).getValue();
    }

    @Test
    public void startRegistersBothChannelsAndDetachDropsTheMethodHandler() {
        // The plugin object is itself the method handler, so the same instance is expected back;
        // after a detach with a null binding, no handler should remain.
        assertSame(host.plugin, host.engine.getDartExecutor().getMessageHandler(FlutterHost.METHOD_CHANNEL));
        assertNotNull(host.stream());
        host.plugin.onDetachedFromEngine(null);
        assertNull(host.engine.getDartExecutor().getMessageHandler(FlutterHost.METHOD_CHANNEL));
    }

    @Test
    public void withoutBluetoothManagerOnlyAToastIsShown() {
        // Null only for the Bluetooth service, so the plugin finds no BluetoothManager while the
        // toast and other services still work.
        Context noBluetooth = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return Context.BLUETOOTH_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        };
        FlutterEngine engine = new FlutterEngine();
        new BluetoothPlugin().onAttachedToEngine(new FlutterPluginBinding(noBluetooth, engine));
        assertEquals("蓝牙不可用", ShadowToast.getTextOfLatestToast());
        // Besides the toast, the event channel is expected to stay unregistered.
        assertNull(engine.getDartExecutor().getMessageHandler(FlutterHost.EVENT_CHANNEL));
    }

    @Test
    public void aNewListenerReplacesTheSinkAndCancelDropsEvents() {
        FlutterHost other = new FlutterHost();
        // Listening again replaces the plugin's sink with other.sink, so events go there and none
        // reach host.events.
        host.stream().onListen(null, other.sink);
        host.call("scanDevice", Map.of("scanDuring", 5));
        host.call("stopScan", null);
        assertEquals(List.of(event("80007", null)), other.events);
        assertTrue(host.events.isEmpty());

        // After onCancel the same scan and stop add nothing, so events with no listener are
        // dropped.
        host.stream().onCancel(null);
        host.call("scanDevice", Map.of("scanDuring", 5));
        host.call("stopScan", null);
        assertEquals(1, other.events.size());
    }

    @Test
    public void scanReportsEachNamedDeviceUntilScanDuringEnds() {
        // scanDevice answers 80008 at once; devices and the scan's end come later as events.
        assertEquals("80008", host.call("scanDevice", Map.of("scanDuring", 2)));
        host.advertise(BAND_ADDRESS, "Band", RECORD);
        // A device with no name is expected to be left out.
        host.advertise("AA:BB:CC:DD:EE:02", null, RECORD);
        passSeconds(1);
        assertEquals(List.of(event("80006", "Band")), host.events);
        // Two seconds in all reach scanDuring, which brings the end event 80007.
        passSeconds(1);
        assertEquals(List.of(event("80006", "Band"), event("80007", null)), host.events);
    }

    @Test
    public void scanFiltersMatchTheAdvertisingDataOfTheirType() {
        // Each record after the match differs in one way: other data, another type, a length
        // longer than the bytes left, or a zero length before the matching entry.
        host.call("scanDevice", Map.of("passUuid", Map.of("aabb", 3), "scanDuring", 10));
        host.advertise("AA:BB:CC:DD:EE:01", "Match", RECORD);
        host.advertise("AA:BB:CC:DD:EE:02", "OtherData", new byte[]{3, 3, (byte) 0xcc, (byte) 0xdd});
        host.advertise("AA:BB:CC:DD:EE:03", "OtherType", new byte[]{3, 2, (byte) 0xaa, (byte) 0xbb});
        host.advertise("AA:BB:CC:DD:EE:04", "CutShort", new byte[]{5, 3, (byte) 0xaa, (byte) 0xbb});
        host.advertise("AA:BB:CC:DD:EE:05", "ZeroLength", new byte[]{0, 3, 3, (byte) 0xaa, (byte) 0xbb});
        host.call("stopScan", null);
        // With an empty passUuid the same record is expected to give no event, so only the first
        // scan's 80006 and its stop's 80007 remain.
        host.call("scanDevice", Map.of("passUuid", Collections.emptyMap(), "scanDuring", 10));
        host.advertise("AA:BB:CC:DD:EE:01", "Match", RECORD);
        assertEquals(List.of(event("80006", "Match"), event("80007", null)), host.events);
    }

    @Test
    public void stopScanEndsARunningScan() {
        // With no scan running, stopScan still answers 80009 but sends no event.
        assertEquals("80009", host.call("stopScan", null));
        assertTrue(host.events.isEmpty());
        host.call("scanDevice", Map.of("scanDuring", 5));
        passSeconds(3);
        assertEquals("80009", host.call("stopScan", null));
        assertEquals(List.of(event("80007", null)), host.events);
        // Started at second 3: the stopped scan would have ended at second 5, so a single event at
        // second 7 shows its timer was removed; this scan ends at second 8.
        host.call("scanDevice", Map.of("scanDuring", 5));
        passSeconds(4);
        assertEquals(1, host.events.size());
        passSeconds(1);
        assertEquals(List.of(event("80007", null), event("80007", null)), host.events);
    }

    @Test
    public void connectDeviceByNameConnectsAndEnablesNotificationsStepByStep() {
        // connectDevice answers 80003 at once; the rest comes as events.
        assertEquals("80003", host.call("connectDevice", connectArguments()));
        BluetoothGatt gatt = FlutterHost.connectWithService(host.advertise(BAND_ADDRESS, "Band", RECORD), SERVICE, BluetoothGattCharacteristic.PROPERTY_NOTIFY, NOTIFY_A, NOTIFY_B);
        // 80006 reports the device found by the connection's scan, 80001 the link.
        assertEquals(List.of(event("80006", "Band"), event("80001", "Band")), host.events);
        // NOTIFY_A is switched on as soon as the link is up; NOTIFY_B waits intervalNotifyTime, 2
        // seconds, so at second 1 its descriptor is still unwritten.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, clientConfig(gatt, NOTIFY_A));
        passSeconds(1);
        assertNull(clientConfig(gatt, NOTIFY_B));
        passSeconds(1);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, clientConfig(gatt, NOTIFY_B));
    }

    @Test
    public void connectTypeOneFindsTheDeviceByItsAdvertisingValueInAnyCase() {
        Map<String, Object> arguments = connectArguments();
        arguments.put("connectType", 1);
        arguments.put("uuidDataType", 0xff);
        // Uppercase on purpose: the record holds a1 b2, and the match is expected to ignore case.
        arguments.put("deviceUuid", "A1B2");
        host.call("connectDevice", arguments);
        // Named Band, yet its data ends in b3, so connectType 1 must not pick it by name.
        BluetoothDevice other = host.advertise("AA:BB:CC:DD:EE:02", "Band", new byte[]{3, (byte) 0xff, (byte) 0xa1, (byte) 0xb3});
        BluetoothDevice target = host.advertise("AA:BB:CC:DD:EE:03", "Scale", new byte[]{3, (byte) 0xff, (byte) 0xa1, (byte) 0xb2});
        assertNull(FlutterHost.gattOf(other));
        assertNotNull(FlutterHost.gattOf(target));
    }

    @Test
    public void aConnectionThatNeverFindsItsDeviceReports90001() {
        Map<String, Object> arguments = connectArguments();
        arguments.put("scanDuring", 2);
        host.call("connectDevice", arguments);
        // No advertisement within scanDuring 2 gives 90001 with the device name as details.
        passSeconds(2);
        assertEquals(List.of(Arrays.asList("90001", "扫描不到目标设备", "Band")), host.events);

        // A negative scanDuring is not expected to fail at once: the second 90001 comes only at
        // second 10.
        arguments.put("scanDuring", -1);
        host.call("connectDevice", arguments);
        passSeconds(9);
        assertEquals(1, host.events.size());
        passSeconds(1);
        assertEquals(2, host.events.size());
    }

    @Test
    public void noLinkWithinConnectTimeoutIsAFailedConnection() {
        Map<String, Object> arguments = connectArguments();
        // Band is found at once, so no link by second 3 is expected to give 90002 and a closed
        // GATT.
        arguments.put("connectTimeout", 3);
        host.call("connectDevice", arguments);
        BluetoothGatt gatt = FlutterHost.gattOf(host.advertise(BAND_ADDRESS, "Band", RECORD));
        passSeconds(2);
        // Only the 80006 of the found device so far.
        assertEquals(1, host.events.size());
        passSeconds(1);
        assertEquals(Arrays.asList("90002", "设备连接失败", "Band"), host.events.get(1));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void aLinkThatDropsByItselfIsALostConnection() {
        BluetoothGatt gatt = connectBand();
        // A drop without disConnectDevice keeps the code 90002 of a failed connection but carries
        // another message.
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(List.of(Arrays.asList("90002", "与设备的连接断开", "Band")), host.events);
    }

    @Test
    public void notificationsArriveAs80005() {
        BluetoothGatt gatt = connectBand();
        BluetoothGattCharacteristic notify = characteristic(gatt, NOTIFY_A);
        byte[] data = {0x10, 0x20};
        notify.setValue(data);
        // The three-argument form hands the value over itself, and the event is expected to carry
        // those same bytes.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, data);
        Map<?, ?> event = (Map<?, ?>) host.events.get(0);
        assertEquals("80005", event.get("code"));
        assertEquals("Band", event.get("deviceName"));
        assertEquals(NOTIFY_A, event.get("notifyUuid"));
        assertArrayEquals(data, (byte[]) event.get("data"));
    }

    @Test
    public void sendDataSwitchesNotificationAndWritesOnlyWhenThatSucceeds() {
        BluetoothGatt gatt = connectBand();
        Map<String, Object> arguments = new HashMap<>(Map.of("deviceName", "Band", "serviceUuid", SERVICE, "writeUuid", WRITE,
                "notifyUuid", "0000ffff-0000-1000-8000-00805f9b34fb", "data", new byte[]{1, 2}, "isWithResult", false));
        // A notifyUuid the service lacks is expected to make sendData write nothing.
        host.call("sendData", arguments);
        assertNull(characteristic(gatt, WRITE).getValue());

        // The device completes each descriptor write only when the test says so.
        BluetoothGattCallback plugin = shadowOf(gatt).getGattCallback();
        List<Runnable> descriptorWrites = new ArrayList<>();
        // Holding each descriptor-write completion back lets the test see the state between
        // switching notification and writing the data.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                descriptorWrites.add(() -> plugin.onDescriptorWrite(gatt, descriptor, status));
            }
        });
        // isWithResult false switches NOTIFY_A's notification off first, and the data goes out
        // only once that descriptor write completes.
        arguments.put("notifyUuid", NOTIFY_A);
        assertNull(host.call("sendData", arguments));
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, clientConfig(gatt, NOTIFY_A));
        // The shadow's latest written bytes still show the descriptor write, so the data has not
        // been written yet.
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
        descriptorWrites.remove(0).run();
        assertArrayEquals(new byte[]{1, 2}, shadowOf(gatt).getLatestWrittenBytes());

        // isWithResult true switches notification on instead, again before the write.
        arguments.put("isWithResult", true);
        arguments.put("data", new byte[]{3});
        host.call("sendData", arguments);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, clientConfig(gatt, NOTIFY_A));
        descriptorWrites.remove(0).run();
        assertArrayEquals(new byte[]{3}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void disConnectDeviceReports80002OnceTheLinkIsDown() {
        BluetoothGatt gatt = connectBand();
        // disConnectDevice answers null and sends nothing until the link is reported down.
        assertNull(host.call("disConnectDevice", "Band"));
        assertTrue(host.events.isEmpty());
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(List.of(event("80002", "Band")), host.events);
    }

    @Test
    public void checkBlueLackWhatListsEachMissingRequirement() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Location stays on so that only the permissions decide the first two answers.
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With only fine location granted the list holds 0; granting coarse too empties it.
        assertEquals(List.of(0), host.call("checkBlueLackWhat", null));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(List.of(), host.call("checkBlueLackWhat", null));
        // Location off gives 1; with it on again and the adapter off, only 2 is listed.
        shadowOf(locationManager).setLocationEnabled(false);
        assertEquals(List.of(1), host.call("checkBlueLackWhat", null));
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(host.adapter).setEnabled(false);
        assertEquals(List.of(2), host.call("checkBlueLackWhat", null));
    }

    @Test
    public void locationPermissionIsGrantedOrDenied() {
        assertNull(host.call("applyLocationPermission", null));
        // 0 is PERMISSION_GRANTED for both; the request the plugin made carries code 2 and both
        // location permissions.
        ShadowActivity.PermissionsRequest request = host.answerPermissionRequest(0, 0);
        assertEquals(2, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, request.requestedPermissions);
        // The same recorded request is answered again: one -1, PERMISSION_DENIED, counts as a
        // refusal, and so does an empty result, as Android gives for an interrupted request.
        host.answerPermissionRequest(-1, 0);
        host.answerPermissionRequest();
        List<String> denied = Arrays.asList("90003", "用户不同意授予定位权限", null);
        assertEquals(List.of(event("8000D", null), denied, denied), host.events);
    }

    @Test
    public void openLocationServiceChecksTheProvidersAfterwards() {
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setLocationEnabled(true);
        assertNull(host.call("openLocationService", null));
        // The result code is ignored: 0, RESULT_CANCELED, still gives 8000E because providers are
        // on, and -1 below gives 90004 because they are off.
        ShadowActivity.IntentForResult started = host.answerActivityForResult(0);
        assertEquals(3, started.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        shadowOf(locationManager).setLocationEnabled(false);
        host.call("openLocationService", null);
        host.answerActivityForResult(-1);
        assertEquals(List.of(event("8000E", null), Arrays.asList("90004", "用户不同意开启定位功能", null)), host.events);
    }

    @Test
    public void openBluetoothServiceFollowsTheResultCode() {
        assertNull(host.call("openBluetoothService", null));
        // -1 is RESULT_OK and gives 8000A; 0 below gives 90005.
        ShadowActivity.IntentForResult started = host.answerActivityForResult(-1);
        assertEquals(4, started.requestCode);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
        host.call("openBluetoothService", null);
        host.answerActivityForResult(0);
        // Request code 5 belongs to no prompt of the plugin, so no listener takes it and the
        // binding returns false.
        assertFalse(host.activityBinding.onActivityResult(5, -1, null));
        assertEquals(List.of(event("8000A", null), Arrays.asList("90005", "用户不同意开启蓝牙功能", null)), host.events);
    }

    @Test
    public void anyOtherMethodIsNotImplemented() {
        // An unknown method name is expected to reach notImplemented.
        assertEquals(FlutterHost.NOT_IMPLEMENTED, host.call("getBatteryLevel", null));
    }
}
