// Small working replacement for the outside library highchart-java-api (nl.pvanassen.highchart), written from the project's callers.
package nl.pvanassen.highchart.api.base;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Map;

/**
 * Base of the chart option objects. toJson writes the object as Highcharts options: each field
 * that is set becomes a member named like the field; fields never set (null) are left out.
 * Enum values are written as their lower-case names ("column", "datetime", "day").
 */
public class BaseObject {

    /**
     * @return the options as JSON
     */
    public String toJson() {
        StringBuilder json = new StringBuilder();
        write(json, this);
        return json.toString();
    }

    /**
     * @return the value written in place of this object; the object itself by default
     */
    protected Object jsonValue() {
        return this;
    }

    private static void write(StringBuilder json, Object value) {
        if (value instanceof BaseObject) {
            value = ((BaseObject) value).jsonValue();
        }
        if (value == null) {
            json.append("null");
        } else if (value instanceof String) {
            writeString(json, (String) value);
        } else if (value instanceof Double || value instanceof Float) {
            double number = ((Number) value).doubleValue();
            if (Double.isNaN(number) || Double.isInfinite(number)) {
                json.append("null");
            } else if (number == Math.rint(number) && Math.abs(number) < 1e15) {
                json.append((long) number);
            } else {
                json.append(number);
            }
        } else if (value instanceof Number || value instanceof Boolean) {
            json.append(value);
        } else if (value instanceof Enum) {
            writeString(json, jsonName((Enum<?>) value));
        } else if (value instanceof Map) {
            json.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (entry.getValue() == null) {
                    continue;
                }
                if (!first) {
                    json.append(',');
                }
                first = false;
                Object key = entry.getKey();
                writeString(json, key instanceof Enum ? jsonName((Enum<?>) key) : String.valueOf(key));
                json.append(':');
                write(json, entry.getValue());
            }
            json.append('}');
        } else if (value instanceof Collection) {
            json.append('[');
            boolean first = true;
            for (Object element : (Collection<?>) value) {
                if (!first) {
                    json.append(',');
                }
                first = false;
                write(json, element);
            }
            json.append(']');
        } else if (value instanceof BaseObject) {
            writeFields(json, value);
        } else {
            writeString(json, value.toString());
        }
    }

    private static void writeFields(StringBuilder json, Object object) {
        json.append('{');
        boolean first = true;
        for (Field field : object.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers())) {
                continue;
            }
            Object fieldValue;
            try {
                field.setAccessible(true);
                fieldValue = field.get(object);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot read chart option " + field.getName(), e);
            }
            if (fieldValue == null) {
                continue;
            }
            if (!first) {
                json.append(',');
            }
            first = false;
            writeString(json, field.getName());
            json.append(':');
            write(json, fieldValue);
        }
        json.append('}');
    }

    private static String jsonName(Enum<?> value) {
        return value.name().toLowerCase();
    }

    private static void writeString(StringBuilder json, String text) {
        json.append('"');
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '"':
                    json.append("\\\"");
                    break;
                case '\\':
                    json.append("\\\\");
                    break;
                case '\n':
                    json.append("\\n");
                    break;
                case '\r':
                    json.append("\\r");
                    break;
                case '\t':
                    json.append("\\t");
                    break;
                default:
                    if (ch < 0x20 || ch == '<' || ch == '>' || ch == '&' || ch == '\u2028' || ch == '\u2029') {
                        json.append(String.format("\\u%04x", (int) ch));
                    } else {
                        json.append(ch);
                    }
            }
        }
        json.append('"');
    }
}
