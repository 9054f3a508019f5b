/*
 * Runs one Bluetooth LE session: it scans with the legacy LE scan API and picks a target either by
 * an advertised data value or by device name. It then connects over GATT, caches every
 * characteristic per service after discovery, enables notification on the listed characteristics
 * at staggered delays, and writes values. The scan callback, the two handler timeouts and the GATT
 * callback all read and set the same state flags. A typical order is create, then
 * startScanIfPermitted, then connect and service discovery, then writeWithNotify. Writes depend on
 * the characteristic cache filled by discovery. Once disabled is set, every callback returns
 * early, so each instance serves a single session.
 */
package bluetooth.plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import bluetooth.plugin.listener.ConnectionCallback;
import bluetooth.plugin.listener.NotifyCallback;
import bluetooth.plugin.listener.ScanCallback;
import bluetooth.plugin.listener.WriteCallback;
import bluetooth.plugin.util.HexConverter;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class BluetoothConnection implements Serializable {

    /**
     * Device name matched exactly in MODE_NORMAL_CHARACTERISTIC.
     */
    private String targetName;
    /**
     * The modes that create takes.
     */
    private static final int MODE_ENABLE_CHARACTERISTIC = 1;
    private static final int MODE_NORMAL_CHARACTERISTIC = 2;
    private static final int MODE_ONLY_SCAN = 3;
    /**
     * Once true, the scan and GATT callbacks return at once. It is set on disconnect, on a connect
     * timeout before discovery, and on a scan timeout outside MODE_ONLY_SCAN, and nothing resets
     * it.
     */
    private boolean disabled = false;
    private boolean connected = false;
    private boolean scanning = false;
    private boolean targetFound = false;
    /**
     * Set as soon as the connection comes up; the connect timeout tears the link down only while
     * this is still false.
     */
    private boolean discoveryStarted = false;
    /**
     * Set by disconnect and cleared by startScan; it is read only through its getter.
     */
    private boolean disconnecting = false;
    private BluetoothGatt gatt;
    /**
     * Maps service UUID text to a map of characteristic UUID text to characteristic. Keys come
     * from UUID.toString, which is lowercase, so lookups need lowercase UUIDs. It is filled in
     * onServicesDiscovered and cleared on disconnect.
     */
    private HashMap<String, Map<String, BluetoothGattCharacteristic>> characteristicsByService = new HashMap<>();
    /**
     * Key is the expected data as lowercase hex, value is the advertising type to read it from.
     * Null accepts every device.
     */
    private Map<String, Integer> filters;
    /**
     * The no-argument Handler binds to the creating thread's Looper, so the timeouts and the
     * delayed notify enables run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Milliseconds; the constructor replaces them with its second values times 1000.
     */
    private int scanTimeout = 10000, connectTimeout = 10000;
    private int adType;
    private int notifyStepDelay = 3000;
    /**
     * UUIDs of characteristics whose notification is enabled or being enabled, so setNotify can
     * skip repeat enables.
     */
    private Set<String> notifiedUuids = new HashSet<>();
    /**
     * targetValue is compared against advertised data in MODE_ENABLE_CHARACTERISTIC;
     * descriptorUuid names the descriptor that setNotify writes.
     */
    private String targetValue, descriptorUuid;
    /**
     * Characteristic UUIDs to enable after discovery; a UUID's position sets its delay step.
     */
    private List notifyUuids;
    /**
     * The value writeWithNotify writes once its descriptor write completes.
     */
    private Runnable pendingWrite;

    private int mode;
    private Context context;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * The checks run in order: disabled, scanning, nameless device, filters. A target match stops
     * the scan, cancels the scan timeout, connects and arms the connect timeout. Every device that
     * passes the checks, the target included, goes to scanListener. In MODE_ONLY_SCAN nothing
     * matches, so the scan runs until timeout or stopScan.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, final int rssi, byte[] scanRecord) {
            System.out.println("进入了startLeScan()");
            if (disabled) return;
            if (!scanning) return;
            if (device.getName() == null || device.getName().trim().length() == 0) return;
            String scanRecordStr = HexConverter.toHex(scanRecord);
            if (filters!=null && !matchesFilters(scanRecordStr)) //如果设置了filters 且不匹配就返回
                return;
            System.out.println(device.getName()+"-------"+scanRecordStr);
            System.out.println( device.getAddress());
            // findAdValue returns lowercase hex, so the target value is lowered first. For
            // example, a target "AABB" with adType 3 matches the record "0303aabb".
            if ((mode == MODE_ENABLE_CHARACTERISTIC && targetValue.toLowerCase().equals(findAdValue(scanRecordStr, adType)))
                    || (mode == MODE_NORMAL_CHARACTERISTIC && targetName.equals(device.getName()))) {
                //扫描到目标设备后执行以下操作
                scanning = false;//标志停止了扫描
                // Keeps startScanIfPermitted from restarting a scan while this target is being
                // connected.
                targetFound = true;
                bluetoothAdapter.stopLeScan(this);//停止扫描
                handler.removeCallbacks(scanTimeoutTask);//取消扫描定时
                System.out.println("扫描到目标设备去连接");
                connect(device.getAddress());//去连接该设备
                // Any later connection state change removes this timeout, so it fires only if none
                // arrives within connectTimeout.
                handler.postDelayed(connectTimeoutTask, connectTimeout);
            }
            if (scanListener != null) {
                scanListener.onDeviceFound(device);
            }
        }
    };
    private ScanPermission scanPermission;

    /**
     * Fires scanTimeout ms after startScan and does nothing if the scan has already ended. Outside
     * MODE_ONLY_SCAN, a scan that ends this way without a target disables the instance.
     */
    private Runnable scanTimeoutTask = () -> {
        if (scanning) {//如果仍然在扫描就停下来
            System.out.println("到达最大扫描时间");
            scanning = false;
            bluetoothAdapter.stopLeScan(scanCallback);
            if(mode!=MODE_ONLY_SCAN){
                disabled = true;
                scanCallback = null;
            }
            if (this.scanListener != null) {
                this.scanListener.onScanFinished(BluetoothConnection.this);
            }
        }
    };
    /**
     * Fires only when no connection state change came in time; without a STATE_CONNECTED event it
     * closes the GATT client, disables the instance and reports a disconnect.
     */
    private Runnable connectTimeoutTask = () -> {
        System.out.println("到达最大连接时间,"+(connected?"已经连接上设备":"未连接上设备"));
        if (!discoveryStarted) { //未进行服务遍历时终止连接
            gatt.close();
            disabled = true;
            if (this.connectionListener != null) {
                this.connectionListener.onDisconnected(this);
            }
        }
    };


    /**
     * Takes milliseconds directly, unlike the constructor, which takes seconds; it applies from
     * the next startScan.
     */
    public void setScanTimeout(int scanTimeout) {
        this.scanTimeout = scanTimeout;
    }

    public void setConnectionListener(ConnectionCallback connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setNotifyListener(NotifyCallback notifyListener) {
        this.notifyListener = notifyListener;
    }

    public void setWriteListener(WriteCallback writeListener) {
        this.writeListener = writeListener;
    }

    public void setScanListener(ScanCallback scanListener) {
        this.scanListener = scanListener;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    /**
     * Example: with needResponse true and notification already enabled, writeNow is true,
     * setNotify returns early without a descriptor write, and the value is written at once. With
     * needResponse false, the write is parked in pendingWrite while setNotify disables
     * notification, and onDescriptorWrite runs it.
     */
    public void writeWithNotify(String writeServiceUuid, String writeCharacteristicUuid, String notifyCharacteristicUuid, byte[] writeValue, boolean needResponse){
        startScanIfPermitted();
        // A write happens only if the notify characteristic was already found by service discovery
        // and setNotify succeeded; needResponse chooses enabling or disabling notification on it.
        // Android's GATT client runs one operation at a time, so after a descriptor write the value
        // is written by onDescriptorWrite; a notification already enabled is written at once.
        BluetoothGattCharacteristic notifyCharacteristic = findCharacteristic(writeServiceUuid, notifyCharacteristicUuid);
        boolean writeNow = needResponse && notifyCharacteristic != null && notifiedUuids.contains(notifyCharacteristic.getUuid().toString());
        // The pending write must be stored before setNotify starts the descriptor write, so the
        // completion callback can find it.
        pendingWrite = writeNow ? null : () -> writeValue(writeServiceUuid, writeCharacteristicUuid, writeValue);
        if (setNotify(needResponse, notifyCharacteristic)) {
            if (writeNow) writeValue(writeServiceUuid, writeCharacteristicUuid, writeValue);
        } else pendingWrite = null;
    }

    public void setFilters(Map<String, Integer> filters) {
        this.filters = filters;
    }

    /**
     * Only starts the disconnect; the teardown and the listener call happen when
     * STATE_DISCONNECTED arrives in onConnectionStateChange.
     */
    public void disconnect(){
        if (connected) {
            disconnecting = true;
            gatt.disconnect();//调用此方法会使onConnectChanged回调方法收到状态为0的信息
        }
    }

    public int getMode(){
        return mode;
    }

    public String getTargetName(){
        return targetName;
    }

    public boolean getDiscoveryStarted(){
        return discoveryStarted;
    }

    public boolean getDisconnecting(){
        return disconnecting;
    }

    public boolean getTargetFound(){
        return targetFound;
    }

    private ConnectionCallback connectionListener;
    private NotifyCallback notifyListener;
    private WriteCallback writeListener;
    private ScanCallback scanListener;

    /**
     * Checked each time startScanIfPermitted runs; a false result means no scan starts.
     */
    public interface ScanPermission {
        public boolean isAllowed();
    }


    /**
     * Adds the advertising type and target value, which only MODE_ENABLE_CHARACTERISTIC reads.
     */
    private BluetoothConnection(int scanTimeout, int connectTimeout, int adType, String targetValue, String descriptorUuid, List notifyUuids, Context context, int mode, Activity activity, int requestCode, ScanPermission scanPermission, BluetoothAdapter bluetoothAdapter, int notifyStepDelay) {
        this(mode, scanTimeout, connectTimeout, descriptorUuid, notifyUuids, context, activity, requestCode, scanPermission, bluetoothAdapter, notifyStepDelay);
        this.adType = adType;
        this.targetValue = targetValue;
    }

    private BluetoothConnection(int scanTimeout, int connectTimeout, String descriptorUuid, List notifyUuids, Context context, int mode, Activity activity, int requestCode, ScanPermission scanPermission, BluetoothAdapter bluetoothAdapter, int notifyStepDelay) {
        this(mode, scanTimeout, connectTimeout, descriptorUuid, notifyUuids, context, activity, requestCode, scanPermission, bluetoothAdapter, notifyStepDelay);

    }


    /**
     * Timeouts and the step delay arrive in seconds, and -1 keeps the default. For example, a
     * scanTimeout of 5 becomes 5000 ms.
     */
    private BluetoothConnection(int mode, int scanTimeout, int connectTimeout, String descriptorUuid, List notifyUuids, Context context, Activity activity, int requestCode, ScanPermission scanPermission, BluetoothAdapter bluetoothAdapter, int notifyStepDelay){
        if(scanTimeout!=-1) this.scanTimeout = scanTimeout * 1000;
        if(connectTimeout!=-1) this.connectTimeout = connectTimeout * 1000;
        this.mode = mode;
        this.notifyUuids = notifyUuids;
        this.descriptorUuid = descriptorUuid;
        this.context = context;
        this.scanPermission = scanPermission;
        this.bluetoothAdapter = bluetoothAdapter;
        if (notifyStepDelay != -1) this.notifyStepDelay = notifyStepDelay * 1000;


        }
    //将使能等屏蔽
    private BluetoothConnection(int scanTimeout, Context context, int mode, Activity activity, int requestCode, ScanPermission scanPermission, BluetoothAdapter bluetoothAdapter, int notifyStepDelay) {
        // Passes -1 so the default connect timeout stays, with no descriptor UUID and no notify
        // list.
        this(mode, scanTimeout, -1, null, null, context, activity, requestCode, scanPermission, bluetoothAdapter, notifyStepDelay);
    }



    /**
     * Every callback first returns if the instance is disabled, so events from a torn-down session
     * change nothing.
     */
    private class GattCallback extends BluetoothGattCallback implements Serializable{
        //连接状态变化时调用
        @Override

        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            System.out.println("进入了onConnectionStateChange,status为:" + newState + " isDisable:" + disabled);
            if (disabled) return;

            // The connected guard makes this branch run once; service discovery follows, and its
            // results arrive in onServicesDiscovered.
            if (!connected && newState == BluetoothProfile.STATE_CONNECTED) {//刚刚连接上设备后执剋行此代码 且只执行一次
                connected = true;
                discoveryStarted = true;
                BluetoothConnection.this.gatt.discoverServices();
                if (connectionListener != null) {
                    connectionListener.onConnected(BluetoothConnection.this);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {//在需要断开或连接失败后执行此代码 且只执行一次
                // Closes the client, disables the instance and clears both caches, so the instance
                // cannot be reused after any disconnect.
                BluetoothConnection.this.gatt.close();
                scanCallback = null;
                //此连接对象作废，之后的回调不再处理
                disabled = true;
                targetFound = false;
                connected = false;
                characteristicsByService.clear();
                notifiedUuids.clear();
                if (connectionListener != null) {
                    connectionListener.onDisconnected(BluetoothConnection.this);
                }
            }
            // Runs for every state change, so a failed connect also cancels the connect timeout.
            handler.removeCallbacks(connectTimeoutTask);
        }

        //BluetoothGatt.discoverServices()完成后执行此代码
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (disabled) return;
            super.onServicesDiscovered(gatt, status);
            // A failed discovery leaves the cache empty, so later lookups return null and writes
            // find nothing.
            if (BluetoothConnection.this.gatt != null && status == BluetoothGatt.GATT_SUCCESS) {
                List<BluetoothGattService> services = BluetoothConnection.this.gatt.getServices();
                //获得所有的BluetoothGattService，以及 BluetoothGattService对应的所有的BluetoothGattCharacteristic
                //以及把所有的BluetoothGattCharacteristic存起来，以便后续的读写特征
                for (int i = 0; i < services.size(); i++) {
                    Map<String, BluetoothGattCharacteristic> characteristics = new HashMap<>();
                    BluetoothGattService gattService = services.get(i);
                    String suuid = gattService.getUuid().toString();
                    System.out.println("发现新服务：" + suuid);
                    List<BluetoothGattCharacteristic> characteristicList = gattService.getCharacteristics();
                    for (int j = 0; j < characteristicList.size(); j++) {
                        BluetoothGattCharacteristic characteristic = characteristicList.get(j);
                        characteristics.put(characteristic.getUuid().toString(), characteristic);
                        System.out.println("发现新特征值：" + characteristic.getUuid().toString());
                        String cuuid = characteristic.getUuid().toString();
                        if (notifyUuids.contains(cuuid)) {//如果你想使能这个特征值
                            // indexOf gives the first position, which sets the delay. For example,
                            // with [a, b, c] and a delay of 3000 ms, a is enabled now, b at 3000
                            // ms and c at 6000 ms.
                            int step = notifyUuids.indexOf(cuuid);
                            if (step == 0) {
                                setNotify(true, characteristic);
                            }
                            else
                                // 每两个使能间间隔延时，notifyStepDelay单位为ms  例如 0 3 6 9
                                handler.postDelayed(() -> {
                                    setNotify(true, characteristic);
                                }, notifyStepDelay * step);
                        }
                    }

                    // The delayed enables hold their characteristic directly, so they do not wait
                    // on this map.
                    characteristicsByService.put(suuid, characteristics);//根据service把对应的characteristic 存进map
                }
            }
        }

        //写描述符完成后执行等待中的写入
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Runs the parked write on any descriptor write completion, whatever the descriptor or
            // status. It is cleared before running, so it runs at most once.
            if (disabled) return;
            Runnable write = pendingWrite;
            pendingWrite = null;
            if (write != null) write.run();
        }

        //写特征值完成后执行此方法
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (disabled) return;
            super.onCharacteristicWrite(gatt, characteristic, status);
            // The result is reported by characteristic UUID; the status is passed on only for
            // failures.
            if (writeListener != null) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    writeListener.onWriteSuccess(characteristic.getUuid().toString());
                }
                else {
                    writeListener.onWriteFailure(characteristic.getUuid().toString(), status);
                }
            }
        }

        //收到特征值通知时执行此方法
        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (disabled) return;
            super.onCharacteristicChanged(gatt, characteristic);
            // The value read here is the one the notification just delivered.
            byte[] value = characteristic.getValue();
            if (notifyListener != null) {
                notifyListener.onNotify(BluetoothConnection.this, characteristic.getUuid().toString(), value);
            }
        }
    }

    /**
     * Returns null when the service is unknown, including before discovery, or when no key equals
     * cuuid exactly, since the keys are lowercase.
     */
    private BluetoothGattCharacteristic findCharacteristic(String suuid, String cuuid) {
        Map<String, BluetoothGattCharacteristic> characteristics = characteristicsByService.get(suuid);
        if (characteristics == null)
            return null;
        for (Map.Entry<String, BluetoothGattCharacteristic> entry : characteristics.entrySet()) {
            if (cuuid.equals(entry.getKey()))
                return entry.getValue();
        }
        return null;
    }

    /**
     * Fills in a fixed default descriptor UUID when none is given. MODE_ONLY_SCAN gets no connect
     * timeout, descriptor or notify list. An unknown mode returns null.
     */
    public static BluetoothConnection create(int mode, int adType, String targetValue, String descriptorUuid, List notifyUuids, int scanTimeout, int connectTimeout, Context context, Activity activity, int requestCode, ScanPermission scanPermission, BluetoothAdapter bluetoothAdapter, int notifyStepDelay) {
        BluetoothConnection connection = null;
        switch (mode) {

            case MODE_ENABLE_CHARACTERISTIC: //以扫描数据建立连接
                connection = new BluetoothConnection(scanTimeout, connectTimeout, adType, targetValue, descriptorUuid==null? "00002902-0000-1000-8000-00805f9b34fb":descriptorUuid, notifyUuids, context, MODE_ENABLE_CHARACTERISTIC, activity, requestCode, scanPermission, bluetoothAdapter, notifyStepDelay);
                break;
            case MODE_NORMAL_CHARACTERISTIC: //常规连接 并可设置CharacteristicUUID_NOTIFY
                connection = new BluetoothConnection(scanTimeout, connectTimeout, descriptorUuid==null? "00002902-0000-1000-8000-00805f9b34fb":descriptorUuid, notifyUuids, context, MODE_NORMAL_CHARACTERISTIC, activity, requestCode, scanPermission, bluetoothAdapter, notifyStepDelay);
                break;
            case MODE_ONLY_SCAN:
                connection = new BluetoothConnection(scanTimeout, context, MODE_ONLY_SCAN, activity, requestCode, scanPermission, bluetoothAdapter, notifyStepDelay);
                break;
        }
        return connection;
    }

    /**
     * Walks advertising structures in hex text, two characters per byte: a length byte counting
     * the type and data, a type byte, then the data. Example "0303aabb": length 3, type 0x03, data
     * from 4 to 3*2+4-2=8, giving "aabb". Returns lowercase data of the first structure of type
     * adType, or null on a zero length byte, truncated data or no match.
     */
    private String findAdValue(String scanRecord, final int adType) {
        int i = 0;
        // Stopping one character short ensures two characters remain for the length byte.
        int length = scanRecord.length() - 1;
        while (i < length) {
            int adLength = Integer.parseInt(scanRecord.substring(i, i + 2), 16);
            if (adLength == 0x00)
                return null;
            final  int typeIndex = i+2;
            // Stops if the record ends before the type byte.
            if (typeIndex + 2 > scanRecord.length())
                return null;
            final int messageType = Integer.parseInt(scanRecord.substring(typeIndex, typeIndex+2), 16);
            if (messageType == adType) {
                final  int dataIndex = typeIndex+2;
                final int end = adLength * 2 + dataIndex - 2;
                if (end > scanRecord.length())
                    return null;
                return scanRecord.substring(dataIndex, end).toLowerCase();
            }
            // Skips the length byte plus adLength bytes of type and data.
            i = i + adLength * 2 + 2;
        }
        return null;
    }

    //服务，写uuid，写哪些数值，
    private void writeValue(String suuid, String cuuid, byte[] values) {
        // The cache comes from discovery; the outcome of the write arrives later in
        // onCharacteristicWrite.
        BluetoothGattCharacteristic characteristic = findCharacteristic(suuid, cuuid);
        characteristic.setValue(values);
        gatt.writeCharacteristic(characteristic);

    }

    /**
     * Returns true after the descriptor write has been queued, or at once when enabling a
     * characteristic already enabled. Returns false when gatt or the characteristic is null, the
     * local enable is refused, the descriptor is missing, or the descriptor write does not start.
     */
    private boolean setNotify(boolean need, BluetoothGattCharacteristic characteristic) {
        if (gatt == null || characteristic == null) {
            return false;
        }

        if (need && notifiedUuids.contains(characteristic.getUuid().toString()))
            return true;
        if (!gatt.setCharacteristicNotification(characteristic, need)) {
            return false;
        }
        // Notification from the peer also needs this descriptor written on the remote side;
        // setCharacteristicNotification alone only changes local routing.
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString(descriptorUuid));
        if (clientConfig == null) {
            return false;
        }

        if (need) {
            // Recorded before the descriptor write, and dropped again if the write is refused.
            notifiedUuids.add(characteristic.getUuid().toString());
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            notifiedUuids.remove(characteristic.getUuid().toString());
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        // When the write does not start, no completion callback comes, so the UUID is removed to
        // let a later call try again.
        if (!gatt.writeDescriptor(clientConfig)) {
            notifiedUuids.remove(characteristic.getUuid().toString());
            return false;
        }
        return true;
    }

    private void connect(String address) {
        if (!connected) {
            // autoConnect false makes a direct connection attempt. Each call creates a new
            // callback, and the returned client replaces gatt.
            gatt = bluetoothAdapter.getRemoteDevice(address).connectGatt(context, false, new GattCallback());
        }

    }

    /**
     * An OR over all filters, for example {"aabb": 3} matches the record "0303aabb". Keys must be
     * lowercase hex to match.
     */
    private boolean matchesFilters(String scanRecord){
        for (Map.Entry<String, Integer> filter : filters.entrySet()){
            String filterValue = findAdValue(scanRecord, filter.getValue());
            if (filter.getKey().equals(filterValue)) return true;
        }
        return false;
    }

    /**
     * Stops any running scan first so the same callback is not registered twice, then resets the
     * per-scan flags.
     */
    private void startScan(){
        scanning = false;
        bluetoothAdapter.stopLeScan(scanCallback);
        scanning = true;//先停止扫描再开始 以免一个扫描方法多次执行
        targetFound = false;
        disconnecting = false;
        bluetoothAdapter.startLeScan(scanCallback);
        // A timeout still pending from an earlier scan would end this one early.
        handler.removeCallbacks(scanTimeoutTask);
        handler.postDelayed(scanTimeoutTask, scanTimeout);//到时间后终止蓝牙扫描
    }


    /**
*Description:用来开始扫描
*/
public void startScanIfPermitted(){
    // No scan while connected, or while the target found is being connected.
    if(!connected && !targetFound && scanPermission.isAllowed())
        startScan();
}


    /**
*Description:停止扫描
*/
public void stopScan(){
    // An already posted scan timeout does nothing, because scanning is now false; a new scan
    // cancels it.
    if(scanning) {
        bluetoothAdapter.stopLeScan(scanCallback);
        scanning = false;
        // The listener hears onScanFinished only when a scan was actually running.
        if(scanListener!=null) scanListener.onScanFinished(this);
    }
}
}
