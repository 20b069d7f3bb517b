// Stand-in for the Firebase Realtime Database server and its Android client (not the real library).
// The whole database is one JSON-like tree held in memory, started from the "database" part of
// /seed.json. Nodes are sorted maps that are never changed once built (a write builds new ones
// along its path); leaves are String, Long, Double or Boolean. Every listener callback is posted
// to the main looper, never called inside the call that caused it.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    // Maps records by their public getters, setters and fields, and skips unknown properties.
    final ObjectMapper mapper = new ObjectMapper();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> registrations = new ArrayList<>();
    private Object root;
    private long lastPushTime;
    private long pushCount;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    private FirebaseDatabase() {
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        mapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
        mapper.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.PUBLIC_ONLY);
        mapper.setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.PUBLIC_ONLY);
        mapper.setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.PUBLIC_ONLY);
        mapper.setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.PUBLIC_ONLY);
        root = normalize(readSeed(mapper).get("database"));
    }

    static Map<?, ?> readSeed(ObjectMapper mapper) {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream("/seed.json")) {
            return mapper.readValue(in, Map.class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read /seed.json", e);
        }
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        // Path characters are not checked here, whereas the real client throws a DatabaseException
        // for a path containing '.', '#', '$', '[' or ']'.
        return new DatabaseReference(this, join("", path));
    }

    // ---- paths and the tree ----

    static String join(String path, String child) {
        StringBuilder joined = new StringBuilder(path);
        for (String key : child.split("/")) {
            if (!key.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(key);
            }
        }
        return joined.toString();
    }

    static Object get(Object node, String path) {
        for (String key : path.split("/")) {
            if (key.isEmpty()) {
                continue;
            }
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return node;
    }

    // Returns the node with value put at keys[i..]; null stands for no data, and an emptied node goes.
    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) {
            return value;
        }
        @SuppressWarnings("unchecked")
        TreeMap<String, Object> copy = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        Object child = put(copy.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            copy.remove(keys[i]);
        } else {
            copy.put(keys[i], child);
        }
        return copy.isEmpty() ? null : Collections.unmodifiableSortedMap(copy);
    }

    // Turns what the app writes into tree values: whole numbers become Long, records go through Jackson.
    Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            double d = ((Number) value).doubleValue();
            if (value instanceof Double || value instanceof Float) {
                return d == Math.rint(d) && Math.abs(d) < 9.2e18 ? (Object) (long) d : (Object) d;
            }
            return ((Number) value).longValue();
        }
        // A list or array is stored as a node keyed "0", "1" and so on, and plain() later gives it
        // back as a HashMap. The real client returns a List from getValue() when the keys look
        // like array indices.
        if (value instanceof Collection || value.getClass().isArray()) {
            List<?> list = mapper.convertValue(value, List.class);
            Map<String, Object> byIndex = new LinkedHashMap<>();
            for (int i = 0; i < list.size(); i++) {
                byIndex.put(String.valueOf(i), list.get(i));
            }
            value = byIndex;
        }
        Map<?, ?> map = value instanceof Map ? (Map<?, ?>) value : mapper.convertValue(value, Map.class);
        TreeMap<String, Object> node = new TreeMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object child = normalize(entry.getValue());
            if (child != null) {
                node.put(String.valueOf(entry.getKey()), child);
            }
        }
        return node.isEmpty() ? null : Collections.unmodifiableSortedMap(node);
    }

    // A copy the app may keep and change: HashMap for a node, as the real client gives.
    static Object plain(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            copy.put((String) entry.getKey(), plain(entry.getValue()));
        }
        return copy;
    }

    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        pushCount = now == lastPushTime ? pushCount + 1 : 0;
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
        }
        // The last twelve characters count up from zero within one millisecond, whereas the real
        // client fills them with random characters.
        long count = pushCount;
        for (int i = 19; i >= 8; i--, count /= 64) {
            key[i] = PUSH_CHARS.charAt((int) (count % 64));
        }
        return new String(key);
    }

    // Writes each path's value (null deletes), then tells every listener whose data changed.
    synchronized Task<Void> write(Map<String, Object> values) {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            String path = entry.getKey();
            root = put(root, path.isEmpty() ? new String[0] : path.split("/"), 0, normalize(entry.getValue()));
        }
        for (Registration registration : new ArrayList<>(registrations)) {
            Object view = registration.query.view(root);
            if (!registration.once && !Objects.equals(view, registration.last)) {
                deliver(registration, registration.last, view);
                registration.last = view;
            }
        }
        final TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                done.setResult(null);
            }
        });
        return done.getTask();
    }

    // ---- listeners ----

    static final class Registration {
        final Query query;
        final ValueEventListener valueListener;
        final ChildEventListener childListener;
        final boolean once;
        Object last;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean once) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.once = once;
        }
    }

    synchronized void listen(Registration registration) {
        registration.last = registration.query.view(root);
        registrations.add(registration);
        deliver(registration, null, registration.last);
    }

    synchronized void unlisten(Query query, Object listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if ((registration.valueListener == listener || registration.childListener == listener)
                    && registration.query.sameAs(query)) {
                registrations.remove(registration);
            }
        }
    }

    // Still registered? A single-value registration is used up by this call.
    private synchronized boolean active(Registration registration) {
        return registration.once ? registrations.remove(registration) : registrations.contains(registration);
    }

    private void deliver(final Registration registration, Object before, Object now) {
        final DatabaseReference ref = registration.query.getRef();
        if (registration.valueListener != null) {
            final DataSnapshot snapshot = new DataSnapshot(ref, now);
            post(registration, new Runnable() {
                @Override
                public void run() {
                    registration.valueListener.onDataChange(snapshot);
                }
            });
            return;
        }
        // Only removed, added and changed events are raised here; onChildMoved never is. The real
        // client raises it when a child's place in an ordered query changes.
        final ChildEventListener listener = registration.childListener;
        Map<?, ?> old = before instanceof Map ? (Map<?, ?>) before : Collections.emptyMap();
        Map<?, ?> children = now instanceof Map ? (Map<?, ?>) now : Collections.emptyMap();
        for (Map.Entry<?, ?> entry : old.entrySet()) {
            if (!children.containsKey(entry.getKey())) {
                final DataSnapshot snapshot = new DataSnapshot(ref.child((String) entry.getKey()), entry.getValue());
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        listener.onChildRemoved(snapshot);
                    }
                });
            }
        }
        String previous = null;
        for (Map.Entry<?, ?> entry : children.entrySet()) {
            final String key = (String) entry.getKey();
            final String previousKey = previous;
            final boolean added = !old.containsKey(key);
            if (added || !entry.getValue().equals(old.get(key))) {
                final DataSnapshot snapshot = new DataSnapshot(ref.child(key), entry.getValue());
                post(registration, new Runnable() {
                    @Override
                    public void run() {
                        if (added) {
                            listener.onChildAdded(snapshot, previousKey);
                        } else {
                            listener.onChildChanged(snapshot, previousKey);
                        }
                    }
                });
            }
            previous = key;
        }
    }

    private void post(final Registration registration, final Runnable callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (active(registration)) {
                    callback.run();
                }
            }
        });
    }
}
