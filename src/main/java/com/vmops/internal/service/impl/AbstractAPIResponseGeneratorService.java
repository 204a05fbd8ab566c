package com.vmops.internal.service.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.json.JSONException;
import net.sf.json.JSONSerializer;
import net.sf.json.util.JSONUtils;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.transaction.annotation.Transactional;

import com.vmops.internal.service.APIResponseGeneratorService;
import com.vmops.model.EntityBase;
import com.vmops.service.exceptions.api.ApiException;

/**
 * Turns the objects of a response into a tree of maps, lists and plain values, following the
 * class descriptions of api-response.properties; the subclasses write the tree as text. Only the
 * properties listed there are read, which keeps out cycles and unwanted lazy loading.
 */
@Transactional(readOnly = true)
public abstract class AbstractAPIResponseGeneratorService implements APIResponseGeneratorService {

    /**
     * Every file of this name on the class path is read and merged. Keys are a class name followed
     * by .name, .list, .fields, .json or .expand.
     */
    private static final String DESCRIPTIONS = "api-response.properties";

    /**
     * The Z is literal text; formatUTC makes it true, as in 2012-03-05T14:07:00Z.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private final Properties descriptions;

    /**
     * The descriptions are read once; a read failure stops the service from being created.
     */
    protected AbstractAPIResponseGeneratorService() {
        try {
            descriptions = PropertiesLoaderUtils.loadAllProperties(DESCRIPTIONS);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + DESCRIPTIONS, e);
        }
    }

    /**
     * Writes the object, or each member of a collection, under the names its description gives; a
     * null object gives an empty response. A depth of 0 expands nothing, and a negative depth
     * never reaches 0, so then only the expand paths limit expansion.
     */
    @Override
    public String mapObject(Object object, String className, int depth, String[] expand) {
        Map<String, Object> response = new LinkedHashMap<String, Object>();
        Paths paths = expandPaths(expand);
        if (object instanceof Collection) {
            Collection<?> members = (Collection<?>) object;
            // A collection takes its names from its first member's class, so an empty one needs a
            // described className.
            String described = topClass(className, members.isEmpty() ? null : members.iterator().next());
            Items items = new Items(required(described, "name"));
            for (Object member : members) {
                items.add(describe(member, paths, depth));
            }
            // The list key holds the array, whose members are named by the class's name entry.
            response.put(required(described, "list"), items);
        } else if (object != null) {
            response.put(required(topClass(className, object), "name"), describe(object, paths, depth));
        }
        return write(response);
    }

    /** The response as text: members of maps by their keys, collections as arrays. */
    protected abstract String write(Map<String, Object> response);

    /** An array whose members have a name of their own where the format names them. */
    protected static final class Items extends ArrayList<Object> {

        private static final long serialVersionUID = 1L;

        private final String itemName;

        Items(String itemName) {
            this.itemName = itemName;
        }

        public String getItemName() {
            return itemName;
        }
    }

    /** Expand paths as a tree: each step names the paths that go on from it. */
    private static final class Paths extends HashMap<String, Paths> {

        private static final long serialVersionUID = 1L;
    }

    /**
     * An entry may hold several comma-separated paths: "owner.tenant, owner.profile" gives owner
     * with tenant and profile under it. Null entries and empty steps add nothing.
     */
    private static Paths expandPaths(String[] expand) {
        Paths root = new Paths();
        if (expand != null) {
            for (String entry : expand) {
                for (String path : StringUtils.split(StringUtils.defaultString(entry), ',')) {
                    Paths node = root;
                    for (String step : StringUtils.split(path.trim(), '.')) {
                        if (!node.containsKey(step)) {
                            node.put(step, new Paths());
                        }
                        node = node.get(step);
                    }
                }
            }
        }
        return root;
    }

    /** The described class named, or else that of the sample object, that has a top-level key. */
    private String topClass(String className, Object sample) {
        // The given name wins only when it has a top-level name entry; otherwise the sample's
        // class must have one.
        if (className != null && descriptions.containsKey(className + ".name")) {
            return className;
        }
        String described = sample == null ? null : describedClass(sample.getClass());
        if (described == null || !descriptions.containsKey(described + ".name")) {
            throw new ApiException("The API does not describe " + className);
        }
        return described;
    }

    /** The nearest of the class and its superclasses (lazy proxies included) that is described. */
    private String describedClass(Class<?> type) {
        // Classes are found by their fields entry, so every described class needs one, even an
        // empty one.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            if (descriptions.containsKey(current.getName() + ".fields")) {
                return current.getName();
            }
        }
        return null;
    }

    private String required(String described, String entry) {
        String value = descriptions.getProperty(described + "." + entry);
        if (value == null) {
            throw new ApiException("The API gives no " + entry + " for " + described);
        }
        return value;
    }

    /**
     * A missing entry gives an empty list; names are trimmed, so "id, name" gives id and name.
     */
    private List<String> entries(String described, String entry) {
        String value = descriptions.getProperty(described + "." + entry);
        List<String> names = new ArrayList<String>();
        for (String name : StringUtils.split(StringUtils.defaultString(value), ',')) {
            names.add(name.trim());
        }
        return names;
    }

    /** The object as a map of its described properties, expanding those that the paths name. */
    private Map<String, Object> describe(Object object, Paths paths, int depth) {
        String described = describedClass(object.getClass());
        // A class with no description is written as its uuid alone, or left out when it has none.
        if (described == null) {
            return uuidOnly(object);
        }
        Map<String, Object> node = new LinkedHashMap<String, Object>();
        for (String field : entries(described, "fields")) {
            Object value = property(object, field);
            // Null properties are left out rather than written as null.
            if (value != null) {
                node.put(field, plain(value));
            }
        }
        for (String field : entries(described, "json")) {
            Object value = property(object, field);
            if (value != null) {
                // These properties hold JSON text and are written as the structure it parses to.
                node.put(field, parsed(value.toString()));
            }
        }
        for (String field : entries(described, "expand")) {
            Object value = property(object, field);
            if (value == null) {
                continue;
            }
            // Each expansion uses one step of the path and one level of depth; any other value is
            // shown by its uuid only, and dropped when it has none.
            Map<String, Object> written = paths.containsKey(field) && depth != 0 ? describe(value,
                    paths.get(field), depth - 1) : uuidOnly(value);
            if (written != null) {
                node.put(field, written);
            }
        }
        return node;
    }

    /** An entity as its uuid alone; null for anything else, or for an entity with no uuid. */
    private static Map<String, Object> uuidOnly(Object object) {
        if (object instanceof EntityBase && ((EntityBase) object).getUuid() != null) {
            return Collections.<String, Object> singletonMap("uuid", ((EntityBase) object).getUuid());
        }
        return null;
    }

    private static Object property(Object object, String name) {
        try {
            // PropertyUtils also takes nested names such as "tenant.owner"; any failure to read
            // becomes an ApiException.
            return PropertyUtils.getProperty(object, name);
        } catch (Exception e) {
            throw new ApiException("Cannot read " + name + " of " + object.getClass().getName(), e);
        }
    }

    /** Enums by name, dates in UTC (ISO 8601); numbers, booleans and text as they are. */
    private static Object plain(Object value) {
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof Date) {
            return DateFormatUtils.formatUTC((Date) value, DATE_FORMAT);
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value;
        }
        // Anything else is written as its toString.
        return value.toString();
    }

    /** The JSON text as maps, lists and plain values; text that is not JSON stays text. */
    private static Object parsed(String json) {
        try {
            // Text that json-lib cannot parse stays as it was written.
            return fromJson(JSONSerializer.toJSON(json));
        } catch (JSONException e) {
            return json;
        }
    }

    private static Object fromJson(Object value) {
        // JSON null becomes a Java null, which a map keeps under its key.
        if (JSONUtils.isNull(value)) {
            return null;
        }
        // json-lib's objects and arrays are copied into plain maps and lists, so the writers need
        // handle only those types.
        if (value instanceof Map) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), fromJson(entry.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<Object>();
            for (Object member : (List<?>) value) {
                list.add(fromJson(member));
            }
            return list;
        }
        return value;
    }
}
