/*
 * Collects checks through chained expect and require calls, then validate applies them to a JSON
 * answer and fails at the first mismatched value or missing key.
 */
package cn.m4399.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Checks an answer for expected values (compared as text) and required keys.
 */
public class ResponseValidator {
    /**
     * Keyed by the JSON key, so expecting the same key twice keeps only the last value.
     */
    private final Map<String, Object> expected = new HashMap<>();
    private final List<String> required = new ArrayList<>();

    public ResponseValidator expect(Object value, String key) {
        expected.put(key, value);
        return this;
    }

    public ResponseValidator require(String... keys) {
        for (String key : keys) {
            required.add(key);
        }
        return this;
    }

    public boolean validate(JSONObject json) {
        for (Map.Entry<String, Object> e : expected.entrySet()) {
            // A missing key gives null, which never equals the expected text; expecting 200
            // matches "200".
            if (!String.valueOf(e.getValue()).equals(json.optString(e.getKey(), null))) {
                return false;
            }
        }
        for (String key : required) {
            if (!json.has(key)) {
                return false;
            }
        }
        return true;
    }
}
