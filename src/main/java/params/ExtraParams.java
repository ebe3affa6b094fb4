package params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extra values the game hands to the SDK (e.g. "NMCharacterID"): sent as HTTP headers, added to
 * web view URLs and logs. Listeners hear of each put and removal.
 */
public class ExtraParams {

    public interface Listener {
        void notifyElementPut(Map<String, Object> values, String key);

        void notifyElementUpdated(Map<String, Object> values, String key);

        void notifyElementRemoved(Map<String, Object> values, String key);
    }

    private final Map<String, Object> values = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();

    private ExtraParams() {}

    private static class InstanceHolder {
        static final ExtraParams INSTANCE = new ExtraParams();
    }

    public static ExtraParams getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public synchronized Set<String> getKeys() {
        return new HashMap<>(values).keySet();
    }

    public synchronized String getValue(String key) {
        Object value = values.get(key);
        return value != null ? value.toString() : null;
    }

    public synchronized void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * A new key is reported as put, a changed value as updated; an equal value is not reported.
     */
    public void put(String key, String value) {
        boolean existed;
        Map<String, Object> snapshot;
        List<Listener> targets;
        synchronized (this) {
            existed = values.containsKey(key);
            Object old = values.put(key, value);
            if (existed && (old == null ? value == null : old.equals(value))) {
                return;
            }
            snapshot = new HashMap<>(values);
            targets = new ArrayList<>(listeners);
        }
        for (Listener listener : targets) {
            if (existed) {
                listener.notifyElementUpdated(snapshot, key);
            } else {
                listener.notifyElementPut(snapshot, key);
            }
        }
    }

    public void remove(String key) {
        Map<String, Object> snapshot;
        List<Listener> targets;
        synchronized (this) {
            if (!values.containsKey(key)) {
                return;
            }
            snapshot = new HashMap<>(values);
            values.remove(key);
            targets = new ArrayList<>(listeners);
        }
        for (Listener listener : targets) {
            listener.notifyElementRemoved(snapshot, key);
        }
    }
}
