package com.jalvinex.sf.client.util;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONValue;

/**
 * Utilities for converting objects to JSON.
 */
public class JsonUtil {

    /**
     * This converts a collection of beans to a bunch of json objects.
     * 
     * @param json
     * @param collection
     * @param exclusions
     */
    public static void toJsonCollection(StringBuffer json, Collection collection, Set exclusions) {
        // An empty collection yields "[\n]\n".
        json.append("[\n");
        Iterator iterator = collection.iterator();
        while (iterator.hasNext()) {
            Object javaObject = iterator.next();
            if (javaObject instanceof Collection) {
                // Nested collections keep the exclusions, unlike the collection branch in
                // toJsonObject, which passes null.
                toJsonCollection(json, (Collection) javaObject, exclusions);
            } else {
                toJsonObject(json, javaObject, exclusions);
            }

            // Commas go only between elements, never after the last one.
            if (iterator.hasNext()) {
                json.append(",");
            }
            json.append("\n");
        }
        json.append("]\n");
    }

    /**
     * This converts a single bean to a json object
     * 
     * @param json
     * @param object
     * @param exclusions
     */
    public static void toJsonObject(StringBuffer json, Object object, Set exclusions) {

        if (object == null) {
            json.append("null");
            return;
        }

        // special case for a collection
        else if (object instanceof Collection) {
            // Exclusions are dropped for collections reached through this branch.
            toJsonCollection(json, (Collection) object, null);
            return;
        }

        // special case for string
        else if (object instanceof String) {
            json.append("\"").append(JSONValue.escape((String) object)).append("\"");
            return;
        }

        //Boolean
        else if (object instanceof Boolean){
            json.append(object.toString());
            return;
        }
        // Numbers
        else if (object instanceof Number){
            json.append(object.toString());
            return;
        }

        // Dates
        else if (object instanceof Date) {
            // Dates become the JavaScript expression "new Date(ms)", so the output is not strict
            // JSON and needs a script evaluator.
            json.append("new Date(").append(((Date) object).getTime()).append(
                ")");
            return;
        }

        PropertyMap propertyMap = PropertyMap
            .getPropertyMap(object.getClass());

        // Objects without bean properties are written via toString, unquoted and unescaped.
        if (propertyMap.getPropertyNames().size() == 0) {
            json.append(object.toString());
            return;
        }

        // make sure we only get the properties we need
        Map propertyValueMap = propertyMap.getPropertyValues(object, exclusions);

        // open brace
        json.append("{\n");

        Iterator iterator = propertyValueMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();

            // Keys are cast to String; a non-String key throws ClassCastException.
            json.append("\"").append(JSONValue.escape((String) entry.getKey())).append("\" : ");
            Object value = entry.getValue();
            // Exclusions apply only at the top level; nested values are written with null.
            toJsonObject(json, value, null);
            if (iterator.hasNext()) {
                json.append(",");
            }
            json.append("\n");
        }

        // closing brace
        json.append("}\n");
    }

}
