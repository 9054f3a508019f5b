package bluetooth.plugin.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import bluetooth.plugin.BluetoothPlugin;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Plays the host's part for BluetoothPlugin under Robolectric: the Flutter engine that attaches it,
 * calls its methods and listens to its events, the activity that hands it results, and a BLE
 * device through Robolectric's Bluetooth shadows.
 */
public class FlutterHost {
    public static final String METHOD_CHANNEL = "my.flutter.io/bluetooth";
    public static final String EVENT_CHANNEL = "my.flutter.event/bluetooth";
    public static final String NOT_IMPLEMENTED = "notImplemented";
    public static final String NO_ANSWER = "no answer";
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final FlutterEngine engine = new FlutterEngine();
    public final BluetoothPlugin plugin = new BluetoothPlugin();
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    public final ActivityPluginBinding activityBinding = new ActivityPluginBinding(activity);
    public final BluetoothAdapter adapter;
    /** Event maps as they come; an error as the list [code, message, details]. */
    public final List<Object> events = new ArrayList<>();

    public final EventChannel.EventSink sink = new EventChannel.EventSink() {
        @Override
        public void success(Object event) {
            events.add(event);
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            events.add(Arrays.asList(errorCode, errorMessage, errorDetails));
        }
    };

    public FlutterHost() {
        Context context = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        plugin.onAttachedToEngine(new FlutterPluginBinding(context, engine));
        plugin.onAttachedToActivity(activityBinding);
        stream().onListen(null, sink);
    }

    public EventChannel.StreamHandler stream() {
        return (EventChannel.StreamHandler) engine.getDartExecutor().getMessageHandler(EVENT_CHANNEL);
    }

    /** Calls a method as Dart would; returns its result, NOT_IMPLEMENTED, or NO_ANSWER when none came. */
    public Object call(String method, Object arguments) {
        Object[] answer = {NO_ANSWER};
        MethodChannel.MethodCallHandler handler = (MethodChannel.MethodCallHandler) engine.getDartExecutor().getMessageHandler(METHOD_CHANNEL);
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
            }

            @Override
            public void notImplemented() {
                answer[0] = NOT_IMPLEMENTED;
            }
        });
        return answer[0];
    }

    /** Answers the permission request that the activity recorded, as FlutterActivity would. */
    public ShadowActivity.PermissionsRequest answerPermissionRequest(int... grantResults) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activityBinding.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grantResults);
        return request;
    }

    /** Answers the next activity started for a result, as FlutterActivity would. */
    public ShadowActivity.IntentForResult answerActivityForResult(int resultCode) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        activityBinding.onActivityResult(started.requestCode, resultCode, null);
        return started;
    }

    /** A device that advertises the raw scan record to every LeScanCallback the adapter holds. */
    public BluetoothDevice advertise(String address, String name, byte[] scanRecord) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            callback.onLeScan(device, -60, scanRecord);
        }
        return device;
    }

    /** The GATT that connectGatt made for the device, or null before it ran. */
    public static BluetoothGatt gattOf(BluetoothDevice device) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        return gatts.isEmpty() ? null : gatts.get(0);
    }

    /**
     * Gives the GATT that connectGatt made for the device a service of the named characteristics,
     * each with a 0x2902 descriptor, then brings the link up; returns that GATT.
     */
    public static BluetoothGatt connectWithService(BluetoothDevice device, String serviceUuid, int properties, String... characteristicUuids) {
        BluetoothGatt gatt = gattOf(device);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : characteristicUuids) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadowOf(gatt).allowCharacteristicNotification(characteristic);
        }
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(0, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }
}
