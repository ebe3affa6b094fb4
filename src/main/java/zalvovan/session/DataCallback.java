package zalvovan.session;

import java.util.Map;

/**
 * Callback delivering a result code and data
 */
public interface DataCallback {

    /**
     * Callback delivering a result code and data
     *
     * @param code   result code
     * @param result result data
     */
    void onData(int code, Map<String, Object> result);
}
