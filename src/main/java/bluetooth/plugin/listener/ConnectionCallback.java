package bluetooth.plugin.listener;

import bluetooth.plugin.BluetoothConnection;

/**
 * Told when a connection's link comes up, and when it goes down or never came up.
 */
public interface ConnectionCallback {
    void onConnected(BluetoothConnection btConnection);

    void onDisconnected(BluetoothConnection btConnection);
}
