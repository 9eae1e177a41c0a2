// Part of the Realm stand-in: the object store and its one file, in place of the native engine.
package io.realm;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import io.realm.annotations.Ignore;

import java.io.File;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Live objects per class, kept in memory and written as JSON to filesDir/default.realm on every
 * commit. Kept: the non-static, non-transient fields without @Ignore, declared below RealmObject.
 * A reference to another stored object is written as {"class", "index"} and resolved on load;
 * a reference to an object that is not stored is dropped.
 */
final class RealmStore {
    /**
     * The name matches Realm's default file in filesDir, but this stub writes JSON there, not
     * Realm's binary format, so neither can open a file written by the other.
     */
    static final String FILE_NAME = "default.realm";
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final Map<Class<?>, List<RealmModel>> objects = new LinkedHashMap<>();
    private static final Map<Class<?>, Map<String, Field>> fieldsByClass = new HashMap<>();
    private static Context context;
    private static File file;

    private RealmStore() {}

    static synchronized void open(Context ctx) {
        Context app = ctx.getApplicationContext();
        context = app != null ? app : ctx;
        file = new File(ctx.getFilesDir(), FILE_NAME);
        objects.clear();
        if (file.exists()) {
            try {
                load();
            } catch (Exception e) {
                // An unreadable file is logged and the store starts empty, so the next commit
                // overwrites it, while Realm throws when it cannot open its file.
                Log.w("Realm", "could not read " + file + ", starting empty", e);
                objects.clear();
            }
        }
    }

    static synchronized Context context() {
        return context;
    }

    static synchronized String path() {
        if (file == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return file.getPath();
    }

    /**
     * Gives a plain instance and, unlike Realm, does not refuse a class with a primary key, for
     * which Realm requires createObject(Class, Object).
     */
    static synchronized <E extends RealmModel> E create(Class<E> clazz) {
        try {
            java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            E object = constructor.newInstance();
            listFor(clazz).add(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + clazz.getName(), e);
        }
    }

    /** Stores the object once; one whose "id" equals a stored object's of the same class replaces it. */
    static synchronized void put(RealmModel object) {
        List<RealmModel> list = listFor(object.getClass());
        for (RealmModel stored : list) {
            if (stored == object) return;
        }
        // The key is whichever field is named id, with or without @PrimaryKey, and a match is
        // replaced even for insert and copyToRealm, where Realm throws on a duplicate primary key.
        Field id = fields(object.getClass()).get("id");
        if (id != null) {
            Object value = read(id, object);
            for (int i = 0; i < list.size(); i++) {
                if (same(read(id, list.get(i)), value)) {
                    list.set(i, object);
                    return;
                }
            }
        }
        list.add(object);
    }

    static synchronized boolean remove(RealmModel object) {
        List<RealmModel> list = objects.get(object.getClass());
        if (list == null) return false;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == object) {
                list.remove(i);
                return true;
            }
        }
        return false;
    }

    static synchronized boolean contains(RealmModel object) {
        List<RealmModel> list = objects.get(object.getClass());
        if (list == null) return false;
        for (RealmModel stored : list) {
            if (stored == object) return true;
        }
        return false;
    }

    static synchronized void checkField(Class<?> clazz, String name) {
        if (!fields(clazz).containsKey(name)) {
            throw new IllegalArgumentException("Field '" + name + "' does not exist in " + clazz.getSimpleName() + ".");
        }
    }

    /** The stored objects of clazz whose fields equal all the values, in storing order (a snapshot). */
    @SuppressWarnings("unchecked")
    static synchronized <E extends RealmModel> List<E> find(Class<E> clazz, List<String> names, List<Object> values) {
        List<E> found = new ArrayList<>();
        List<RealmModel> list = objects.get(clazz);
        if (list == null) return found;
        Map<String, Field> fields = fields(clazz);
        outer:
        for (RealmModel object : list) {
            for (int i = 0; i < names.size(); i++) {
                if (!same(read(fields.get(names.get(i)), object), values.get(i))) continue outer;
            }
            found.add((E) object);
        }
        return found;
    }

    /**
     * Every object in memory is written, whether it was changed inside a transaction or not, while
     * Realm rejects changes to managed objects made outside a write transaction.
     */
    static synchronized void save() {
        if (file == null) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        IdentityHashMap<Object, JsonObject> refs = new IdentityHashMap<>();
        for (Map.Entry<Class<?>, List<RealmModel>> entry : objects.entrySet()) {
            List<RealmModel> list = entry.getValue();
            for (int i = 0; i < list.size(); i++) {
                JsonObject ref = new JsonObject();
                ref.addProperty("class", entry.getKey().getName());
                ref.addProperty("index", i);
                refs.put(list.get(i), ref);
            }
        }
        JsonObject root = new JsonObject();
        for (Map.Entry<Class<?>, List<RealmModel>> entry : objects.entrySet()) {
            JsonArray array = new JsonArray();
            for (RealmModel object : entry.getValue()) {
                JsonObject json = new JsonObject();
                for (Field field : fields(entry.getKey()).values()) {
                    json.add(field.getName(), encode(read(field, object), refs));
                }
                array.add(json);
            }
            root.add(entry.getKey().getName(), array);
        }
        File tmp = new File(file.getPath() + ".tmp");
        try {
            file.getParentFile().mkdirs();
            try (Writer writer = Files.newBufferedWriter(tmp.toPath(), StandardCharsets.UTF_8)) {
                GSON.toJson(root, writer);
            }
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Could not write " + file, e);
        }
    }

    private static void load() throws Exception {
        JsonObject root;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        }
        Map<String, List<RealmModel>> loaded = new HashMap<>();
        Map<String, Class<? extends RealmModel>> classes = new HashMap<>();
        for (String name : root.keySet()) {
            Class<?> clazz;
            try {
                clazz = Class.forName(name, true, RealmStore.class.getClassLoader());
            } catch (ClassNotFoundException e) {
                continue;
            }
            if (!RealmModel.class.isAssignableFrom(clazz)) continue;
            Class<? extends RealmModel> model = clazz.asSubclass(RealmModel.class);
            List<RealmModel> list = new ArrayList<>();
            for (int i = root.getAsJsonArray(name).size(); i > 0; i--) {
                java.lang.reflect.Constructor<? extends RealmModel> constructor = model.getDeclaredConstructor();
                constructor.setAccessible(true);
                list.add(constructor.newInstance());
            }
            loaded.put(name, list);
            classes.put(name, model);
        }
        for (Map.Entry<String, List<RealmModel>> entry : loaded.entrySet()) {
            JsonArray array = root.getAsJsonArray(entry.getKey());
            Map<String, Field> fields = fields(classes.get(entry.getKey()));
            for (int i = 0; i < array.size(); i++) {
                JsonObject json = array.get(i).getAsJsonObject();
                RealmModel object = entry.getValue().get(i);
                for (Field field : fields.values()) {
                    // A field that is not in the file keeps its constructor value, where Realm
                    // would demand a migration for the schema change.
                    if (!json.has(field.getName())) continue;
                    Object value = decode(json.get(field.getName()), field.getGenericType(), loaded);
                    if (value == null && field.getType().isPrimitive()) continue;
                    field.set(object, value);
                }
            }
            objects.put(classes.get(entry.getKey()), entry.getValue());
        }
    }

    private static JsonElement encode(Object value, IdentityHashMap<Object, JsonObject> refs) {
        if (value == null) return JsonNull.INSTANCE;
        if (value instanceof Date) return GSON.toJsonTree(((Date) value).getTime());
        // A link to an object that is not stored is written as null here, and such objects are
        // left out of lists below, while Realm's insert and copyToRealm store linked objects along
        // with the parent.
        if (value instanceof RealmModel) {
            JsonObject ref = refs.get(value);
            return ref != null ? ref : JsonNull.INSTANCE;
        }
        if (value instanceof Collection) {
            JsonArray array = new JsonArray();
            for (Object element : (Collection<?>) value) {
                if (element instanceof RealmModel && !refs.containsKey(element)) continue;
                array.add(encode(element, refs));
            }
            return array;
        }
        return GSON.toJsonTree(value);
    }

    private static Object decode(JsonElement json, Type type, Map<String, List<RealmModel>> loaded) {
        if (json == null || json.isJsonNull()) return null;
        Class<?> raw = rawClass(type);
        if (Date.class.isAssignableFrom(raw)) return new Date(json.getAsLong());
        if (RealmModel.class.isAssignableFrom(raw)) {
            JsonObject ref = json.getAsJsonObject();
            List<RealmModel> list = loaded.get(ref.get("class").getAsString());
            int index = ref.get("index").getAsInt();
            return list != null && index < list.size() ? list.get(index) : null;
        }
        if (Collection.class.isAssignableFrom(raw)) {
            Type elementType = type instanceof ParameterizedType
                    ? ((ParameterizedType) type).getActualTypeArguments()[0] : Object.class;
            boolean models = RealmModel.class.isAssignableFrom(rawClass(elementType));
            RealmList<Object> list = new RealmList<>();
            for (JsonElement element : json.getAsJsonArray()) {
                Object value = decode(element, elementType, loaded);
                if (value != null || !models) list.add(value);
            }
            return list;
        }
        return GSON.fromJson(json, type);
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return rawClass(((ParameterizedType) type).getRawType());
        if (type instanceof WildcardType) return rawClass(((WildcardType) type).getUpperBounds()[0]);
        return Object.class;
    }

    private static List<RealmModel> listFor(Class<?> clazz) {
        return objects.computeIfAbsent(clazz, c -> new ArrayList<>());
    }

    private static Map<String, Field> fields(Class<?> clazz) {
        Map<String, Field> fields = fieldsByClass.get(clazz);
        if (fields == null) {
            fields = new LinkedHashMap<>();
            for (Class<?> c = clazz; c != null && c != RealmObject.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || field.isAnnotationPresent(Ignore.class) || fields.containsKey(field.getName())) {
                        continue;
                    }
                    field.setAccessible(true);
                    fields.put(field.getName(), field);
                }
            }
            fieldsByClass.put(clazz, fields);
        }
        return fields;
    }

    private static Object read(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Numbers compare by value (an Int matches a Long field); null matches null. */
    private static boolean same(Object a, Object b) {
        if (a == null || b == null) return a == b;
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
                return ((Number) a).doubleValue() == ((Number) b).doubleValue();
            }
            return ((Number) a).longValue() == ((Number) b).longValue();
        }
        return a.equals(b);
    }
}
