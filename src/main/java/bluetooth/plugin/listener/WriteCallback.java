package bluetooth.plugin.listener;

/**
 * Told of a characteristic write's outcome.
 */
public interface WriteCallback {
    void onWriteSuccess(String writeUuid);

    void onWriteFailure(String writeUuid, int errorCode);
}
