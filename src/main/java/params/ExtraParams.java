/*
 * Holds a single process-wide map of extra values behind a lazily created holder singleton, along
 * with a list of listeners in which each listener is registered once. The instance methods shown
 * all synchronize on the singleton, so reads and listener registration do not interleave.
 */
package params;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Extra values the game hands to the SDK (e.g. "NMCharacterID"): sent as HTTP headers, added to
 * web view URLs and logs.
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
        // Copies the map first, so the returned key set is a snapshot that later puts and removals
        // do not change.
        return new HashMap<>(values).keySet();
    }

    public synchronized String getValue(String key) {
        Object value = values.get(key);
        // Values of any type come back through toString. A missing key or a null value gives null.
        return value != null ? value.toString() : null;
    }

    public synchronized void addListener(Listener listener) {
        // A listener that is already registered, compared by equals, is not added a second time.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
