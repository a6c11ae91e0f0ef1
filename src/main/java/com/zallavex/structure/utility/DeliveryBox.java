/*
 * Keeps one shared key-to-object map for the whole process, with every access guarded by the
 * instance's lock.
 */
package com.zallavex.structure.utility;

import java.util.HashMap;

/**
 * Process-wide hand-off of objects between screens. The sender pushes an object under a key and
 * puts only the key into the Intent; the receiver gets the object back by that key. get does not
 * remove the entry, so a screen that is created again reads the same object.
 */
public class DeliveryBox {

    /**
     * Created on the first getInstance call; that method is synchronized so two threads cannot
     * create two boxes.
     */
    private static DeliveryBox instance;

    /**
     * Nothing here removes entries, so a pushed object stays reachable until another push replaces
     * it under the same key.
     */
    private final HashMap<String, Object> box = new HashMap<String, Object>();

    private DeliveryBox() {
    }

    public static synchronized DeliveryBox getInstance() {
        if (instance == null) {
            instance = new DeliveryBox();
        }
        return instance;
    }

    /** Stores object under key, replacing any object already stored under it. */
    public synchronized void push(String key, Object object) {
        box.put(key, object);
    }

    /** Returns the object stored under key, or null if there is none. */
    public synchronized Object get(String key) {
        return box.get(key);
    }
}
