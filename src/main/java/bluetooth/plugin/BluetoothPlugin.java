/*
 * Connects a Flutter method channel and event channel to Android Bluetooth and location services.
 * Dart calls arrive in onMethodCall. They either drive one shared scanner or create a
 * BluetoothConnection per device, which is kept in a map keyed by its target name. The scan,
 * connection and notify callbacks turn what those objects report into maps with a string "code"
 * and push them to Dart through the event sink; write results are only logged. Permission,
 * location and Bluetooth-enable prompts run through the activity, and their answers come back
 * later as events from listeners matched by request codes 2, 3 and 4. onAttachedToEngine must run
 * before any call, since it sets the context, adapter, scanner and stream handler.
 */
package bluetooth.plugin;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import bluetooth.plugin.listener.ConnectionCallback;
import bluetooth.plugin.listener.NotifyCallback;
import bluetooth.plugin.listener.ScanCallback;
import bluetooth.plugin.listener.WriteCallback;

import bluetooth.plugin.util.HexConverter;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the plugin entry point, the method-call handler and the activity-aware component, so one
 * instance holds all channel, device and activity state.
 */
public class BluetoothPlugin implements FlutterPlugin, MethodCallHandler, ActivityAware {

    /**
     * Null until onAttachedToActivity runs; the permission and settings prompts need it.
     */
    private Activity activity;
    private Context context;
    private BluetoothManager bluetoothManager;
    /**
     * 每个设备一个连接，以设备名为键
     */
    private Map<String, BluetoothConnection> connections = new HashMap<>();
    /**
     * Taken from the BluetoothManager and stays null when that service is unavailable.
     */
    private BluetoothAdapter bluetoothAdapter;

    private MethodChannel methodChannel;

    /**
     * Set by onListen and cleared by onCancel; while it is null, sendEvent and sendErrorEvent drop
     * their events.
     */
    private EventChannel.EventSink eventSink;

    /**
     * Created with mode 3 in onAttachedToEngine and used only by scanDevice and stopScan; the mode
     * 3 check in onScanFinished recognises it.
     */
    private BluetoothConnection deviceScanner;
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 扫描到设备的回调函数
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onDeviceFound(BluetoothDevice device) {
            System.out.println("扫描到一个！");
            Map<String, Object> detail = new HashMap<>(2);
            detail.put("code", "80006");
            detail.put("deviceName", device.getName());
            sendEvent(detail);
        }

        @Override
        public void onScanFinished(BluetoothConnection btConnection) {
            if (btConnection.getMode() == 3) {
                Map<String, Object> detail = new HashMap<>(1);
                detail.put("code", "80007");
                sendEvent(detail);
            } else if (!btConnection.getTargetFound()) {
                System.out.println("扫描不到目标设备！");
                String deviceName = btConnection.getTargetName();
                connections.remove(deviceName);
                //扫描不到目标设备
                sendErrorEvent("90001", "扫描不到目标设备", deviceName);
            }
        }
    };

    /**
     * 设备连接情况的回调函数
     */
    private ConnectionCallback connectionCallback = new ConnectionCallback() {
        @Override
        public void onConnected(BluetoothConnection btConnection) {
            System.out.println("连接成功！");
            String deviceName = btConnection.getTargetName();

            Map<String, Object> detail = new HashMap<>(2);
            detail.put("code", "80001");
            detail.put("deviceName", deviceName);
            sendEvent(detail);
        }

        @Override
        public void onDisconnected(BluetoothConnection btConnection) {
            if (btConnection.getDisconnecting()) {
                //手动断开
                System.out.println("连接被手动断开");
                Map<String, Object> detail = new HashMap<>(2);
                detail.put("deviceName", btConnection.getTargetName());
                detail.put("code", "80002");
                connections.remove(btConnection.getTargetName());
                sendEvent(detail);
            } else if (!btConnection.getDiscoveryStarted()) {
                System.out.println("连接不上设备");
                connections.remove(btConnection.getTargetName());
                //连接不上设备
                sendErrorEvent("90002", "设备连接失败", btConnection.getTargetName());
            } else if (btConnection.getDisconnecting()) {
                return;
            } else {
                System.out.println("连接自己断开");
                connections.remove(btConnection.getTargetName());
                //与设备的连接断开
                sendErrorEvent("90002", "与设备的连接断开", btConnection.getTargetName());
            }

        }

    };

    /**
     * Forwards notify data as code 80005 with the raw byte array; the hex form is only for the
     * log.
     */
    private NotifyCallback notifyCallback = (btConnection, notifyUuid, data) -> {
        System.out.println("notify特征值：" + notifyUuid + "传来数据：" + HexConverter.toHex(data));
        Map<String, Object> detail = new HashMap<>(4);
        String deviceName = btConnection.getTargetName();
        detail.put("code", "80005");
        detail.put("deviceName", deviceName);
        detail.put("notifyUuid", notifyUuid);
        detail.put("data", data);
        sendEvent(detail);

    };

    /**
     * Only logs; no event or channel result reports write success or failure to Dart.
     */
    private WriteCallback writeCallback = new WriteCallback() {
        @Override
        public void onWriteSuccess(String writeUuid) {
            System.out.println("特征值：" + writeUuid + "写入成功！");
        }

        @Override
        public void onWriteFailure(String writeUuid, int errorCode) {
            System.out.println("特征值：" + writeUuid + "写入失败！" + "state:" + errorCode);
        }
    };

    /**
     * Returns true on every call, so each connection's permission check always passes.
     */
    private BluetoothConnection.ScanPermission scanPermission = () -> true;

    @Override
    public void onMethodCall(MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "scanDevice":
                System.out.println("去扫描周边蓝牙设备啦");
                Map arguments = call.arguments();
                deviceScanner.setFilters((Map) arguments.get("passUuid"));
                // scanDuring is given in seconds and converted to milliseconds, so 10 becomes
                // 10000. The argument must be present, because the cast unboxes it.
                deviceScanner.setScanTimeout((Integer) arguments.get("scanDuring") * 1000);
                deviceScanner.startScanIfPermitted();
                result.success("80008");
                break;
            case "stopScan":

                System.out.println("去停止扫描周边蓝牙设备");
                deviceScanner.stopScan();
                result.success("80009");
                break;
            case "connectDevice":
                System.out.println("去连接设备啦");
                Map connectArguments = call.arguments();
                // Every numeric argument is unboxed, so connectType, uuidDataType, scanDuring,
                // connectTimeout and intervalNotifyTime must all be sent.
                BluetoothConnection connection = BluetoothConnection.create((Integer) connectArguments.get("connectType"), (Integer) connectArguments.get("uuidDataType"), (String) connectArguments.get("deviceUuid"), (String) connectArguments.get("notify_d"), (List) connectArguments.get("notifyUuid"), (Integer) connectArguments.get("scanDuring"), (Integer) connectArguments.get("connectTimeout"), context, activity, 4, scanPermission, bluetoothAdapter, (Integer) connectArguments.get("intervalNotifyTime"));
                connection.setFilters((Map) connectArguments.get("passUuid"));
                connection.setTargetName((String) connectArguments.get("deviceName"));
                connection.setScanListener(scanCallback);
                connection.setConnectionListener(connectionCallback);
                connection.setNotifyListener(notifyCallback);
                connection.setWriteListener(writeCallback);
                // Registered before scanning starts so the callbacks can find and remove it by
                // name. An existing entry with the same name is replaced.
                connections.put(connection.getTargetName(), connection);
                connection.startScanIfPermitted();
                result.success("80003");
                break;
            case "sendData":
                Map writeArguments = call.arguments();
                // The device must have an entry from connectDevice that no callback has removed
                // yet, and isWithResult must be a non-null boolean.
                connections.get(writeArguments.get("deviceName")).writeWithNotify((String) writeArguments.get("serviceUuid"), (String) writeArguments.get("writeUuid"), (String) writeArguments.get("notifyUuid"), (byte[]) writeArguments.get("data"), (boolean) writeArguments.get("isWithResult"));
                // The result is null; the write's outcome is only logged.
                result.success(null);
                break;
            case "disConnectDevice":
                System.out.println("要去断开连接啦");
                // For this call the arguments are just the device name string.
                String deviceName = call.arguments();
                // The entry stays in the map until onDisconnected removes it.
                connections.get(deviceName).disconnect();
                result.success(null);
                break;
            case "checkBlueLackWhat":
                // Answers with a list of the unmet conditions, where 0 is permission, 1 is
                // location service and 2 is Bluetooth.
                List<Integer> missingRequirements = getMissingRequirements();
                result.success(missingRequirements);
                break;
            case "applyLocationPermission":
                // The result is null. The answer comes as event 8000D or 90003 through the
                // permission listener with request code 2.
                requestLocationPermission();
                result.success(null);
                break;
            case "openLocationService":
                openLocationSettings();
                result.success(null);
                break;
            case "openBluetoothService":
                requestBluetoothEnable();
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Stops Dart calls from reaching this instance.
        methodChannel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Both channel names must match the ones used on the Dart side.
        methodChannel = new MethodChannel(binding.getFlutterEngine().getDartExecutor(), "my.flutter.io/bluetooth");
        methodChannel.setMethodCallHandler(this);
        context = binding.getApplicationContext();

        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Returning early leaves the adapter and scanner null and registers no stream handler, so
        // Dart receives no events in that case.
        if (bluetoothManager == null) {
            Toast.makeText(context, "蓝牙不可用", Toast.LENGTH_LONG).show();
            return;
        }
        bluetoothAdapter = bluetoothManager.getAdapter();
        // Mode 3 marks this object as the general scanner that onScanFinished reports as 80007.
        deviceScanner = BluetoothConnection.create(3, 0, null, null, null, 10, -1, context, activity, 4, scanPermission, bluetoothAdapter, -1);
        deviceScanner.setScanListener(scanCallback);

        EventChannel eventChannel = new EventChannel(binding.getBinaryMessenger(), "my.flutter.event/bluetooth");
        // Holds a single sink, so a new listener replaces the previous one.
        eventChannel.setStreamHandler(new EventChannel.StreamHandler() {
            @Override
            public void onCancel(Object arguments) {
                System.out.println("删除了一个观察者");
                eventSink = null;
            }

            @Override
            public void onListen(Object arguments, EventChannel.EventSink events) {
                System.out.println("添加了一个观察者");
                eventSink = events;
            }
        });
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // The activity is needed to launch the prompts whose answers these listeners handle.
        activity = binding.getActivity();
        // Code 3 comes from openLocationSettings and code 4 from requestBluetoothEnable. Returning
        // true marks the result as handled, and false leaves it to other listeners.
        binding.addActivityResultListener((requestCode, resultCode, data) -> {
            System.out.println("进来了onActivityResult");
            if (requestCode == 3) {
                System.out.println("resultCode:" + resultCode);
                // The decision checks the actual provider state instead of resultCode, so turning
                // location on in the settings screen counts whatever code comes back.
                if (isLocationEnabled(context)) {
                    Map<String, Object> detail = new HashMap<>(1);
                    detail.put("code", "8000E");
                    sendEvent(detail);
                } else {
                    //用户不同意开启定位功能
                    sendErrorEvent("90004", "用户不同意开启定位功能", null);
                }
                return true;
            } else if (requestCode == 4) {
                //正常 resultCode -1 异常 resultCode 0
                if (resultCode == Activity.RESULT_OK) {
                    Map<String, Object> detail = new HashMap<>(1);
                    detail.put("code", "8000A");
                    sendEvent(detail);
                    //用户同意开启蓝牙功能
                } else {
                    sendErrorEvent("90005", "用户不同意开启蓝牙功能", null);
                    //用户不同意开启蓝牙功能
                }
                return true;
            }
            return false;

        });
        // Code 2 comes from requestLocationPermission. Only the first result, for fine location,
        // decides, and an empty result array counts as a refusal.
        binding.addRequestPermissionsResultListener((requestCode, permissions, grantResults) -> {
            System.out.println("进来了onRequestPermissionsResult");
            if (requestCode == 2) {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //用户同意授于定位权限
                    Map<String, Object> detail = new HashMap<>(1);
                    detail.put("code", "8000D");
                    sendEvent(detail);
                } else {

                    //用户不同意授予定位权限
                    sendErrorEvent("90003", "用户不同意授予定位权限", null);
                }
                return true;
            }
            return false;

        });
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {

    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding activityPluginBinding) {

    }

    @Override
    public void onDetachedFromActivity() {

    }

    /**
     * Collects codes in a fixed order. For example, with permission granted but location and
     * Bluetooth off, the list is [1, 2]. It needs a non-null bluetoothAdapter.
     */
    private List<Integer> getMissingRequirements() {
        List<Integer> missingList = new ArrayList<>(3);
        if (!hasLocationPermission()) {
            missingList.add(0);
        }
        if (!isLocationEnabled(context)) {
            missingList.add(1);
        }
        if (!bluetoothAdapter.isEnabled()) {
            missingList.add(2);
        }
        return missingList;
    }

    /**
     * On either SDK branch it returns true only when both fine and coarse location are granted.
     */
    private boolean hasLocationPermission() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            Log.i("dd", "sdk <=28 Q");
            if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        } else {
            if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED
            ) {
                return false;
            }

        }
        return true;
    }

    /**
     * Location counts as on when either the network provider or the GPS provider is enabled.
     */
    private boolean isLocationEnabled(Context context) {

        //判断是否开启了定位服务
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        //是否有网络定位
        boolean networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        //是否有GPS定位
        boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        //网络定位和GPS定位有一个开启就可以
        return networkProvider || gpsProvider;
    }

    /**
     * Runs the task at once on the main thread and otherwise posts it; mainHandler is set when the
     * field is created, so posting is always possible.
     */
    private void runOnMainThread(Runnable r) {
        if (isMainThread()) {
            r.run();
        } else {
            if (mainHandler != null) {
                mainHandler.post(r);
            }
        }
    }

    private boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * EventSink must be called on the main thread. Scan and connection callbacks may come from
     * other threads, so delivery goes through runOnMainThread, and the posted code checks the sink
     * again in case onCancel ran meanwhile.
     */
    private void sendEvent(Object args) {
        if (eventSink != null) {
            runOnMainThread(() -> {
                if (eventSink != null) eventSink.success(args);
            });
        }
    }

    /**
     * Delivered as an error on the event stream. The details hold the device name for codes 90001
     * and 90002 and null for the prompt refusals.
     */
    private void sendErrorEvent(String errorCode, String errorMessage, Object errorDetails) {
        if (eventSink != null) {
            runOnMainThread(() -> {
                if (this.eventSink != null) this.eventSink.error(errorCode, errorMessage, errorDetails);
            });
        }
    }

    /**
     * Request code 2 ties the answer to the permission listener set up in onAttachedToActivity,
     * which sends 8000D or 90003.
     */
    private void requestLocationPermission() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            Log.i("dd", "sdk <=28 Q");
            String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            };
            ActivityCompat.requestPermissions(activity, permissions, 2);
        } else {
            String[] permissions = new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
            };
            ActivityCompat.requestPermissions(activity, permissions, 2);
        }
    }

    /**
     * Request code 4 makes the activity-result listener report 8000A when the user allows
     * Bluetooth and 90005 otherwise.
     */
    private void requestBluetoothEnable(){
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        activity.startActivityForResult(enableIntent,4);
    }

    /**
     * Request code 3 makes the activity-result listener re-check location and report 8000E or
     * 90004.
     */
    private void openLocationSettings(){
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivityForResult(intent, 3);
    }
}
