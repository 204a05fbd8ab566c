package com.vmops.internal.service.impl;

import java.util.Collection;
import java.util.Map;

import net.sf.json.util.JSONUtils;

/**
 * Writes API responses as JSON; a null object gives "{}".
 */
public class JsonAPIResponseGeneratorServiceImpl extends AbstractAPIResponseGeneratorService {

    @Override
    protected String write(Map<String, Object> response) {
        StringBuilder out = new StringBuilder();
        append(out, response);
        return out.toString();
    }

    private static void append(StringBuilder out, Object value) {
        if (value instanceof Map) {
            out.append('{');
            String separator = "";
            for (Map.Entry<?, ?> member : ((Map<?, ?>) value).entrySet()) {
                out.append(separator).append(JSONUtils.quote(String.valueOf(member.getKey()))).append(':');
                append(out, member.getValue());
                separator = ",";
            }
            out.append('}');
        } else if (value instanceof Collection) {
            out.append('[');
            String separator = "";
            for (Object member : (Collection<?>) value) {
                out.append(separator);
                append(out, member);
                separator = ",";
            }
            out.append(']');
        } else if (value == null) {
            out.append("null");
        } else if (value instanceof Number) {
            out.append(JSONUtils.numberToString((Number) value));
        } else if (value instanceof Boolean) {
            out.append(value);
        } else {
            out.append(JSONUtils.quote(value.toString()));
        }
    }
}
