package common;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A map that keeps its keys in the order they were first put.
 */
public class OrderedMap<V> {
    private final ArrayList<String> keys = new ArrayList<>();
    private final HashMap<String, V> values = new HashMap<>();

    public void put(String key, V value) {
        if (!values.containsKey(key)) keys.add(key);
        values.put(key, value);
    }

    public V get(String key) {
        return values.get(key);
    }

    public ArrayList<String> keys() {
        return new ArrayList<>(keys);
    }
}
