/*
 * Builds a read-only map from OkHttp Headers in which every name maps to all of its values in
 * arrival order. Names are compared case-insensitively, and a caller-supplied value can be stored
 * under the null key.
 */
package com.milero.sdk.net.okhttp3;

import okhttp3.Headers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Converts {@link Headers} to a java.net style multimap.
 */
public final class JavaNetHeaders {

    /**
     * Case-insensitive field name header comparator.
     */
    public static final Comparator<String> FIELD_NAME_COMPARATOR = new Comparator<String>() {
        // Nulls sort before every string. toMultimap puts a null key into the TreeMap, which would
        // throw with natural ordering.
        @Override
        public int compare(String a, String b) {
            if (a == b) {
                return 0;
            } else if (a == null) {
                return -1;
            } else if (b == null) {
                return 1;
            }
            return String.CASE_INSENSITIVE_ORDER.compare(a, b);
        }
    };

    public static Map<String, List<String>> toMultimap(Headers headers, String valueForEmptyKey) {
        Map<String, List<String>> result = new TreeMap<>(FIELD_NAME_COMPARATOR);
        for (int i = 0, size = headers.size(); i < size; i++) {
            String fieldName = headers.name(i);
            String value = headers.value(i);

            // Stored lists are unmodifiable, so each repeat copies the old values into a new list.
            // For example, "Set-Cookie: a" then "set-cookie: b" yields one entry with [a, b], kept
            // under the first spelling because TreeMap.put keeps the existing key.
            List<String> allValues = new ArrayList<>();
            List<String> otherValues = result.get(fieldName);
            if (otherValues != null) {
                allValues.addAll(otherValues);
            }
            allValues.add(value);
            result.put(fieldName, Collections.unmodifiableList(allValues));
        }

        // When valueForEmptyKey is null, no null-key entry is added.
        if (valueForEmptyKey != null) {
            result.put(null, Collections.unmodifiableList(Collections.singletonList(valueForEmptyKey)));
        }
        return Collections.unmodifiableMap(result);
    }


}
