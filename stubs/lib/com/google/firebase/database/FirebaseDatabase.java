// Stand-in for Firebase Realtime Database's FirebaseDatabase (firebase-database is not served
// here): one in-process tree for the whole process, nothing leaves the device. Values are stored
// as copies (objects as maps of their fields) when setValue runs. A ChildEventListener on a path
// gets onChildAdded for the children there when it is added, then onChildAdded/onChildChanged
// for each child written below that path later. Callbacks are posted to the main looper
// (Handler), like Firebase's, so they may touch views.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /**
     * Keys sort as plain strings here ("10" before "9"), unlike Firebase, which puts integer-like
     * keys first in numeric order.
     */
    private final TreeMap<String, Object> root = new TreeMap<>();
    private final List<Object[]> listeners = new ArrayList<>(); // {path, ChildEventListener}
    private Handler mainHandler;
    private long lastPushTime;
    private int pushCount;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, normalize(path));
    }

    private static String normalize(String path) {
        return path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now > lastPushTime) {
            lastPushTime = now;
            pushCount = 0;
        }
        // Keys here are a dash, 13-digit milliseconds and a 6-digit counter, unlike Firebase's
        // 20-character push IDs with a random part.
        return String.format("-%013d%06d", lastPushTime, pushCount++);
    }

    synchronized void set(String path, Object value) {
        Object stored = toStored(value);
        // Listeners above the written path: the first segment below theirs is the child concerned.
        List<Object[]> events = new ArrayList<>();
        for (Object[] l : listeners) {
            String lp = (String) l[0];
            String prefix = lp.isEmpty() ? "" : lp + "/";
            if (path.startsWith(prefix) && path.length() > prefix.length()) {
                String rest = path.substring(prefix.length());
                String childKey = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
                Map<String, Object> parent = node(lp);
                events.add(new Object[] {l[1], lp, childKey, parent != null && parent.containsKey(childKey)});
            }
        }
        write(path, stored);
        for (Object[] e : events) {
            ChildEventListener listener = (ChildEventListener) e[0];
            TreeMap<String, Object> parent = node((String) e[1]);
            String childKey = (String) e[2];
            // Removed children are skipped, so this stub never calls onChildRemoved, unlike
            // Firebase, which reports removals.
            if (parent == null || !parent.containsKey(childKey)) {
                continue;
            }
            DataSnapshot snapshot = new DataSnapshot(copy(parent.get(childKey)));
            String previous = parent.lowerKey(childKey);
            if ((Boolean) e[3]) {
                post(listener, () -> listener.onChildChanged(snapshot, previous));
            } else {
                post(listener, () -> listener.onChildAdded(snapshot, previous));
            }
        }
    }

    synchronized void addListener(String path, ChildEventListener listener) {
        listeners.add(new Object[] {path, listener});
        TreeMap<String, Object> node = node(path);
        if (node == null) {
            return;
        }
        String previous = null;
        for (Map.Entry<String, Object> child : node.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(copy(child.getValue()));
            String prev = previous;
            post(listener, () -> listener.onChildAdded(snapshot, prev));
            previous = child.getKey();
        }
    }

    synchronized void removeListener(ChildEventListener listener) {
        // This drops the listener from every path it was added to, unlike Firebase, which removes
        // it only from the reference it is called on.
        listeners.removeIf(l -> l[1] == listener);
    }

    private synchronized boolean registered(ChildEventListener listener) {
        for (Object[] l : listeners) {
            if (l[1] == listener) {
                return true;
            }
        }
        return false;
    }

    /** Runs the callback on the main looper unless the listener has been removed by then. */
    private void post(ChildEventListener listener, Runnable callback) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(() -> {
            if (registered(listener)) {
                callback.run();
            }
        });
    }

    /** The map node at path, or null when there is none. */
    @SuppressWarnings("unchecked")
    private TreeMap<String, Object> node(String path) {
        Object current = root;
        if (!path.isEmpty()) {
            for (String segment : path.split("/")) {
                if (!(current instanceof TreeMap)) {
                    return null;
                }
                current = ((TreeMap<String, Object>) current).get(segment);
            }
        }
        return current instanceof TreeMap ? (TreeMap<String, Object>) current : null;
    }

    @SuppressWarnings("unchecked")
    private void write(String path, Object stored) {
        if (path.isEmpty()) {
            root.clear();
            if (stored instanceof TreeMap) {
                root.putAll((TreeMap<String, Object>) stored);
            }
            return;
        }
        String[] segments = path.split("/");
        TreeMap<String, Object> parent = root;
        for (int i = 0; i < segments.length - 1; i++) {
            Object next = parent.get(segments[i]);
            if (!(next instanceof TreeMap)) {
                next = new TreeMap<String, Object>();
                parent.put(segments[i], next);
            }
            parent = (TreeMap<String, Object>) next;
        }
        if (stored == null) {
            parent.remove(segments[segments.length - 1]);
        } else {
            parent.put(segments[segments.length - 1], stored);
        }
    }

    /** Leaves (strings, numbers, booleans) as they are; maps and objects as maps of copies. */
    private static Object toStored(Object value) {
        if (value == null || value instanceof String || value instanceof Number
                || value instanceof Boolean || value instanceof Character) {
            // Numbers keep their own type here, unlike Firebase, which returns whole numbers as
            // Long and others as Double.
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = toStored(e.getValue());
                if (v != null) {
                    map.put(String.valueOf(e.getKey()), v);
                }
            }
            return map;
        }
        // Every non-static, non-transient field is read, private ones included, and getters are
        // not, unlike Firebase, which maps public fields and public getters.
        for (Class<?> c = value.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    Object v = toStored(field.get(value));
                    if (v != null) {
                        map.put(field.getName(), v);
                    }
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    private static Object copy(Object value) {
        if (!(value instanceof TreeMap)) {
            return value;
        }
        TreeMap<String, Object> map = new TreeMap<>();
        for (Map.Entry<String, Object> e : ((TreeMap<String, Object>) value).entrySet()) {
            map.put(e.getKey(), copy(e.getValue()));
        }
        return map;
    }
}
