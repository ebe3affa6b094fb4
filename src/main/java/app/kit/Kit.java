package app.kit;

/**
 * A module that takes TransferMessages addressed to its name (TransferRegistry).
 */
public interface Kit {
    String getKitName();

    void onReceived(Message2.TransferMessage message);
}
