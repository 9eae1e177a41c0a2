// Stand-in for Realm's RealmQuery: equality conditions on field names, all of which must hold.
package io.realm;

import java.util.ArrayList;
import java.util.List;

public class RealmQuery<E extends RealmModel> {
    private final Class<E> clazz;
    private final List<String> names = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    RealmQuery(Class<E> clazz) {
        this.clazz = clazz;
    }

    /** fieldName is the Java field's name; numbers compare by value, null matches null. */
    public RealmQuery<E> equalTo(String fieldName, Object value) {
        RealmStore.checkField(clazz, fieldName);
        names.add(fieldName);
        values.add(value);
        return this;
    }

    public E findFirst() {
        List<E> found = RealmStore.find(clazz, names, values);
        return found.isEmpty() ? null : found.get(0);
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(RealmStore.find(clazz, names, values));
    }
}
