// Replacement for the Firebase Realtime Database library, written for this project: the whole tree lives in memory.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

public class FirebaseDatabase {
    private static final String ID_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase sInstance;

    private final List<Registration> registrations = new ArrayList<>();
    private final List<String> deniedReads = new ArrayList<>();
    private final Random random = new SecureRandom();
    private final int[] idTail = new int[12];
    private long idTime = -1;
    private Object root;

    private static class Registration {
        final String path;
        final ValueEventListener listener;
        Object last;
        volatile boolean active = true;

        Registration(String path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
            sInstance.reset();
        }
        return sInstance;
    }

    static JSONObject readJson(String file) {
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    public DatabaseReference getReference(String path) {
        // Keys in the path are not checked here, whereas the library throws a DatabaseException
        // for a path holding '.', '#', '$', '[' or ']'.
        return new DatabaseReference(this, join("", path));
    }

    /**
     * readValue and writeValue belong to this stub only; the library's FirebaseDatabase has no
     * such methods.
     */
    public synchronized Object readValue(String path) {
        return plain(get(root, join("", path)));
    }

    public void writeValue(String path, Object value) {
        write(join("", path), Collections.singletonMap("", value));
    }

    // Back to the start: no listeners, and the "database" of the file that betpool.data names, or empty.
    public synchronized void reset() {
        for (Registration r : registrations)
            r.active = false;
        registrations.clear();
        deniedReads.clear();
        String file = System.getProperty("betpool.data");
        root = file == null ? null : normalise(fromJson(readJson(file).opt("database")), 0);
    }

    Task<Void> write(String base, Map<String, Object> values) {
        final TaskCompletionSource<Void> task = new TaskCompletionSource<>();
        final List<Runnable> events = new ArrayList<>();
        synchronized (this) {
            long now = System.currentTimeMillis();
            Map<String, Object> writes = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : values.entrySet())
                writes.put(join(base, e.getKey()), normalise(e.getValue(), now));
            for (Map.Entry<String, Object> e : writes.entrySet())
                root = put(root, e.getKey().isEmpty() ? new String[0] : e.getKey().split("/"), 0, e.getValue());
            for (final Registration r : registrations) {
                if (writes.keySet().stream().noneMatch(p -> related(p, r.path)))
                    continue;
                final Object value = copy(get(root, r.path));
                if (Objects.equals(value, r.last))
                    continue;
                r.last = value;
                events.add(() -> fire(r, value));
            }
        }
        post(() -> {
            for (Runnable event : events)
                event.run();
            task.setResult(null);
        });
        return task.getTask();
    }

    // As a security rule that denies reading this node would: reads at or below it are cancelled.
    public synchronized void denyRead(String path) {
        deniedReads.add(join("", path));
    }

    synchronized void listen(String path, ValueEventListener listener, boolean keep) {
        if (deniedReads.stream().anyMatch(d -> path.equals(d) || path.startsWith(d + "/"))) {
            post(() -> listener.onCancelled(DatabaseError.fromCode(DatabaseError.PERMISSION_DENIED)));
            return;
        }
        final Registration r = new Registration(path, listener);
        final Object value = r.last = copy(get(root, path));
        if (keep)
            registrations.add(r);
        post(() -> fire(r, value));
    }

    synchronized void unlisten(String path, ValueEventListener listener) {
        registrations.removeIf(r -> {
            boolean hit = r.path.equals(path) && r.listener.equals(listener);
            if (hit)
                r.active = false;
            return hit;
        });
    }

    private void fire(Registration r, Object value) {
        if (r.active)
            r.listener.onDataChange(new DataSnapshot(r.path, value));
    }

    synchronized String pushId() {
        long now = System.currentTimeMillis();
        if (now != idTime) {
            idTime = now;
            for (int i = 0; i < idTail.length; i++)
                idTail[i] = random.nextInt(64);
        } else {
            int i = idTail.length - 1;
            while (idTail[i] == 63)
                idTail[i--] = 0;
            idTail[i]++;
        }
        StringBuilder id = new StringBuilder();
        for (int shift = 42; shift >= 0; shift -= 6)
            id.append(ID_CHARS.charAt((int) (now >>> shift) & 63));
        for (int c : idTail)
            id.append(ID_CHARS.charAt(c));
        return id.toString();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static boolean related(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    static String join(String base, String path) {
        StringBuilder b = new StringBuilder(base);
        for (String s : path.split("/"))
            if (!s.isEmpty())
                b.append(b.length() == 0 ? "" : "/").append(s);
        return b.toString();
    }

    static Object get(Object node, String path) {
        for (String s : path.split("/"))
            if (!s.isEmpty())
                node = node instanceof Map ? ((Map<?, ?>) node).get(s) : null;
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, String[] parts, int i, Object value) {
        if (i == parts.length)
            return value;
        if (value == null && !(node instanceof Map))
            return node;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new HashMap<>();
        Object child = put(map.get(parts[i]), parts, i + 1, value);
        if (child == null)
            map.remove(parts[i]);
        else
            map.put(parts[i], child);
        return map.isEmpty() ? null : map;
    }

    private static Object normalise(Object value, long now) {
        // ServerValue.TIMESTAMP becomes this device's clock here, whereas the library fills in the
        // server's time.
        if (value instanceof Map && value.equals(ServerValue.TIMESTAMP))
            return now;
        if (value instanceof List) {
            Map<String, Object> map = new HashMap<>();
            for (int i = 0; i < ((List<?>) value).size(); i++)
                map.put(String.valueOf(i), ((List<?>) value).get(i));
            value = map;
        }
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = normalise(e.getValue(), now);
                if (v != null)
                    map.put(e.getKey().toString(), v);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9e18 ? (Object) (long) d : (Object) d;
        }
        if (value == null || value instanceof String || value instanceof Boolean)
            return value;
        throw new DatabaseException("Unsupported value type: " + value.getClass().getName());
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object node) {
        if (!(node instanceof Map))
            return node;
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet())
            map.put(e.getKey(), copy(e.getValue()));
        return map;
    }

    static Object plain(Object node) {
        if (!(node instanceof Map))
            return node;
        Map<?, ?> map = (Map<?, ?>) node;
        boolean list = true;
        for (int i = 0; i < map.size() && list; i++)
            list = map.containsKey(String.valueOf(i));
        if (list) {
            ArrayList<Object> result = new ArrayList<>();
            for (int i = 0; i < map.size(); i++)
                result.add(plain(map.get(String.valueOf(i))));
            return result;
        }
        HashMap<String, Object> result = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet())
            result.put((String) e.getKey(), plain(e.getValue()));
        return result;
    }

    private static Object fromJson(Object json) {
        if (json instanceof JSONObject) {
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).opt(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++)
                list.add(fromJson(((JSONArray) json).opt(i)));
            return list;
        }
        return json == JSONObject.NULL ? null : json;
    }
}
