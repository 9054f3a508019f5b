package bluetooth.plugin.listener;

import bluetooth.plugin.BluetoothConnection;

/**
 * Told of each value that a characteristic with notification on sends.
 */
public interface NotifyCallback {
    void onNotify(BluetoothConnection btConnection, String notifyUuid, byte[] data);
}
