package com.vmops.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.codehaus.jettison.json.JSONTokener;

/**
 * Conversion between JSON text and plain Java values: objects are maps, arrays are lists, and
 * strings, numbers, booleans and null stay as they are.
 */
public final class JSONUtils {

    private JSONUtils() {
    }

    /**
     * The JSON text of a value made of maps (with string keys), collections, strings, numbers,
     * booleans and nulls.
     */
    public static String toJSONString(Object value) {
        Object json = toJSON(value);
        // A top-level string is quoted. Other values give their JSON text, and a null gives
        // "null".
        return json instanceof String ? JSONObject.quote((String) json) : String.valueOf(json);
    }

    /**
     * Reads JSON text into the given type: a map type for an object, a collection type for an
     * array, or the type of the plain value. Nested objects and arrays become maps and lists.
     * 
     * @throws IOException when the text is not JSON or its value does not fit the type
     */
    @SuppressWarnings("unchecked")
    public static <T> T fromJSONString(String text, Class<T> type) throws IOException {
        Object value;
        try {
            JSONTokener tokener = new JSONTokener(text);
            value = tokener.nextValue();
            // nextClean returns 0 only at the end of the text, so "1 2" is rejected.
            if (tokener.nextClean() != 0) {
                throw new IOException("Text after the JSON value at " + tokener);
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
        Object plain = fromJSON(value);
        // JSON null fits any type.
        if (plain == null || type.isInstance(plain)) {
            return (T) plain;
        }
        try {
            // The type must be a concrete class with a no-argument constructor, such as TreeMap.
            // Otherwise the failure becomes an IOException.
            if (plain instanceof Map && Map.class.isAssignableFrom(type)) {
                Map<Object, Object> map = (Map<Object, Object>) type.newInstance();
                map.putAll((Map<Object, Object>) plain);
                return (T) map;
            }
            if (plain instanceof List && Collection.class.isAssignableFrom(type)) {
                Collection<Object> collection = (Collection<Object>) type.newInstance();
                collection.addAll((List<Object>) plain);
                return (T) collection;
            }
        } catch (InstantiationException e) {
            throw new IOException("Cannot create a " + type.getName(), e);
        } catch (IllegalAccessException e) {
            throw new IOException("Cannot create a " + type.getName(), e);
        }
        throw new IOException("A JSON " + plain.getClass().getSimpleName() + " does not fit " + type.getName());
    }

    @SuppressWarnings("unchecked")
    private static Object toJSON(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) value).entrySet()) {
                try {
                    // Keys become strings. Two keys with the same string keep the later value.
                    object.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
                } catch (JSONException e) {
                    throw new IllegalArgumentException(e.getMessage(), e);
                }
            }
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object element : (Collection<Object>) value) {
                array.put(toJSON(element));
            }
            return array;
        }
        // Strings, numbers and booleans are left for jettison to write.
        return value;
    }

    private static Object fromJSON(Object value) throws IOException {
        try {
            if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                // Keeps keys in the order the object gives them.
                Map<String, Object> map = new LinkedHashMap<String, Object>();
                Iterator<?> keys = object.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    map.put(key, fromJSON(object.get(key)));
                }
                return map;
            }
            if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                List<Object> list = new ArrayList<Object>(array.length());
                for (int i = 0; i < array.length(); i++) {
                    list.add(fromJSON(array.get(i)));
                }
                return list;
            }
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        }
        // JSON null becomes Java null at every depth.
        return JSONObject.NULL.equals(value) ? null : value;
    }
}
