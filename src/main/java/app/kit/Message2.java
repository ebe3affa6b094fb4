package app.kit;

import android.os.Bundle;

import app.auth.TransferRegistry;

/**
 * Messages between the SDK's modules, delivered through TransferRegistry.
 */
public class Message2 {

    /**
     * Hands the message to the kit named by its receiver. Returns TransferRegistry's code: 0
     * delivered, 1 null message, 2 no receiver, 3 no kit of that name.
     */
    public static int send(TransferMessage message) {
        return TransferRegistry.getInstance().send(message);
    }

    public static class TransferMessage {
        /** The sending component, e.g. "Core". */
        public String component;
        /** The name of the kit that is to receive the message, e.g. "Log". */
        public String receiver;
        /** What the receiver is asked to do, e.g. "log/send/platform". */
        public String uri;
        public Bundle requestParams;

        @Override
        public String toString() {
            return "TransferMessage{component=" + component + ", receiver=" + receiver + ", uri=" + uri
                    + ", requestParams=" + requestParams + "}";
        }
    }
}
