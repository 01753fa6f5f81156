/*
 * HashMap whose two-argument get stores the given default for an absent key, then returns the
 * mapped value.
 */
package com.IxbeVex.SimpleForms.model.utils;

import java.util.HashMap;

public class HashMapDefault<K, V> extends HashMap<K, V> {
    public V get(K key, V value) {
        if (!this.containsKey(key))
            this.put(key, value);
        return this.get(key);
    }
}
