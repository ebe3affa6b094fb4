package element;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.HashSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Extra common log fields set by the app or other modules. CommonLogManager and RequiredLog copy
 * them into their fields and, as listeners, follow each later put or removal.
 */
public class ElementStore {

    public interface Listener {
        void notifyElementPut(Map<String, Object> collections, String key);

        void notifyElementUpdated(Map<String, Object> collections, String key);

        void notifyElementRemoved(Map<String, Object> collections, String key);
    }

    private final Map<String, Object> elements = new HashMap<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private ElementStore() {
    }

    private static class InstanceHolder {
        static final ElementStore instance = new ElementStore();
    }

    public static ElementStore getInstance() {
        return InstanceHolder.instance;
    }

    public synchronized Set<String> getKeys() {
        return new HashSet<>(elements.keySet());
    }

    public synchronized String getValue(String key) {
        return (String) elements.get(key);
    }

    public void addListener(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * A new key is reported as put, an existing one as updated. Listeners get a copy of the
     * store as it is after the change.
     */
    public void put(String key, String value) {
        boolean existed;
        Map<String, Object> snapshot;
        synchronized (this) {
            existed = elements.containsKey(key);
            elements.put(key, value);
            snapshot = new HashMap<>(elements);
        }
        for (Listener listener : listeners) {
            if (existed) {
                listener.notifyElementUpdated(snapshot, key);
            } else {
                listener.notifyElementPut(snapshot, key);
            }
        }
    }

    public void remove(String key) {
        Map<String, Object> snapshot;
        synchronized (this) {
            if (!elements.containsKey(key)) {
                return;
            }
            elements.remove(key);
            snapshot = new HashMap<>(elements);
        }
        for (Listener listener : listeners) {
            listener.notifyElementRemoved(snapshot, key);
        }
    }
}
