/*
 * Builds the JSON object a page uses to fill a field's value list: the field's required,
 * hidden-on-create and disabled flags, the parent field's name when one is given, and a "values"
 * array of id and name pairs taken from each value's guid and text.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.common.JSONRenderer;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;

import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class FieldJSONRenderer
    extends JSONRenderer
{
    @SuppressWarnings("unchecked")
    public static JSONObject renderFieldValues(FieldDO fieldDO)
    {
        // Renders every value of the field, in the field's own order, with no parent name.
        return renderFieldValues(fieldDO, Arrays.asList(fieldDO.getFieldValues()), null);
    }

    @SuppressWarnings("unchecked")
    public static JSONObject renderFieldValues(FieldDO fieldDO, Iterable<FieldValueDO> fieldValueDOs,
            String parentFieldName)
    {
        final JSONObject result = createJSONObject("render");

        result.put("fieldIsRequired", fieldDO.getIsRequired());
        result.put("fieldIsHiddenOnCreate", fieldDO.getIsHiddenOnCreate());
        result.put("fieldIsDisabled", fieldDO.getIsDisabled());
        // The key is left out entirely, not set empty, when no parent name is given.
        if (!StringUtil.isEmpty(parentFieldName))
        {
            result.put("fieldParentName", parentFieldName);
        }

        JSONArray values = new JSONArray();
        // A null list still yields an empty "values" array, so the client always finds the key.
        if (fieldValueDOs != null)
        {
            for (FieldValueDO fv : fieldValueDOs)
            {
                JSONObject value = new JSONObject();
                value.put("id", fv.getId().getGuid());
                value.put("name", fv.getValue());
                values.add(value);
            }
        }
        result.put("values", values);

        return result;
    }
}
