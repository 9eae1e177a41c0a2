// Stand-in for Realm's JsonUtils: date text from JSON (epoch milliseconds or ISO-8601 instant).
package io.realm.internal.android;

import java.time.Instant;
import java.util.Date;

public class JsonUtils {

    public static Date stringToDate(String date) {
        if (date == null || date.isEmpty()) return null;
        try {
            return new Date(Long.parseLong(date));
        } catch (NumberFormatException e) {
            return Date.from(Instant.parse(date));
        }
    }
}
