package bluetooth.plugin.listener;

import android.bluetooth.BluetoothDevice;

import bluetooth.plugin.BluetoothConnection;

/**
 * Told of each device that a scan lets through, and of the scan's end.
 */
public interface ScanCallback {
    void onDeviceFound(BluetoothDevice device);

    void onScanFinished(BluetoothConnection btConnection);
}
