// Replacement for the Firebase Realtime Database library's DataSnapshot, written for this project.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    private final String path;
    private final Object value;

    DataSnapshot(String path, Object value) {
        this.path = path;
        this.value = value;
    }

    public Object getValue() {
        return FirebaseDatabase.plain(value);
    }

    public <T> T getValue(Class<T> type) {
        Object v = getValue();
        if (v instanceof Number) {
            Number n = (Number) v;
            if (type == Integer.class)
                v = n.intValue();
            else if (type == Long.class)
                v = n.longValue();
            else if (type == Double.class)
                v = n.doubleValue();
            else if (type == Float.class)
                v = n.floatValue();
        }
        return type.cast(v);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(FirebaseDatabase.join(this.path, path), FirebaseDatabase.get(value, path));
    }

    public boolean exists() {
        return value != null;
    }

    public boolean hasChild(String path) {
        return FirebaseDatabase.get(value, path) != null;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            Map<String, Object> sorted = new TreeMap<>((a, b) -> {
                Integer x = index(a), y = index(b);
                if (x != null && y != null)
                    return x.compareTo(y);
                return x != null ? -1 : y != null ? 1 : a.compareTo(b);
            });
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                sorted.put((String) e.getKey(), e.getValue());
            for (Map.Entry<String, Object> e : sorted.entrySet())
                children.add(new DataSnapshot(FirebaseDatabase.join(path, e.getKey()), e.getValue()));
        }
        return children;
    }

    private static Integer index(String key) {
        try {
            Integer i = Integer.valueOf(key);
            return i.toString().equals(key) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
