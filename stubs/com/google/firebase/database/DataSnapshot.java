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
        // Only maps keyed exactly 0 to size minus one become a List; the library also returns one
        // when integer keys fill over half their range.
        return FirebaseDatabase.plain(value);
    }

    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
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
