package com.allaren.stub.backend;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

/**
 * Part of the stand-in for the app's backend server (see BackendServer): the one generic in-memory
 * store. Each table holds rows as JSON objects with a numeric "id" given on insert. Nothing is
 * seeded; every row comes from a request (or an operator call on BackendServer).
 */
final class Store {

    private final Map<String, Table> tables = new HashMap<>();

    /** Bytes of uploaded files, by row id of table "files". */
    final Map<Long, byte[]> blobs = new HashMap<>();

    synchronized Table t(String name) {
        return tables.computeIfAbsent(name, n -> new Table());
    }

    static long now() {
        return System.currentTimeMillis();
    }

    static boolean same(Object a, Object b) {
        if (a == null || b == null) return a == b;
        return Objects.equals(String.valueOf(a), String.valueOf(b));
    }

    static Long toLong(Object v) {
        if (v == null) return null;
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return Long.parseLong(String.valueOf(v).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Newest first by the given time key. */
    static Comparator<JSONObject> newest(String key) {
        return (a, b) -> Long.compare(b.getLongValue(key), a.getLongValue(key));
    }

    static final class Table {
        private final LinkedHashMap<Long, JSONObject> rows = new LinkedHashMap<>();
        private long next = 1;

        JSONObject add(JSONObject row) {
            long id = next++;
            row.put("id", id);
            rows.put(id, row);
            return row;
        }

        JSONObject get(Object id) {
            Long l = toLong(id);
            return l == null ? null : rows.get(l);
        }

        List<JSONObject> where(Predicate<JSONObject> p) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject r : rows.values()) if (p.test(r)) out.add(r);
            return out;
        }

        List<JSONObject> all() {
            return new ArrayList<>(rows.values());
        }

        JSONObject first(Predicate<JSONObject> p) {
            for (JSONObject r : rows.values()) if (p.test(r)) return r;
            return null;
        }

        int count(Predicate<JSONObject> p) {
            int n = 0;
            for (JSONObject r : rows.values()) if (p.test(r)) n++;
            return n;
        }

        boolean remove(Object id) {
            Long l = toLong(id);
            return l != null && rows.remove(l) != null;
        }

        int removeIf(Predicate<JSONObject> p) {
            int before = rows.size();
            rows.values().removeIf(p);
            return before - rows.size();
        }
    }
}
