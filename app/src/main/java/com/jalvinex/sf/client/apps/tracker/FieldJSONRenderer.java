/*
 * Turns a field's required, hidden-on-create, disabled and status flags and a list of its values
 * into one JSON object, each value becoming an {id, name} pair holding the value's GUID and text.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.client.common.JSONRenderer;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;

import java.util.Arrays;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class FieldJSONRenderer extends JSONRenderer {

	public static JSONObject renderFieldValues(FieldDO fieldDO) {
		// Uses every value of the field and no parent name, so fieldParentName is left out.
		return renderFieldValues(fieldDO, Arrays.asList(fieldDO.getFieldValues()), null);
	}
	
	public static JSONObject renderFieldValues(FieldDO fieldDO, Iterable<FieldValueDO> fieldValueDOs, String parentFieldName) {
		JSONObject result = createJSONObject("render");
		result.put("fieldIsRequired", fieldDO.getIsRequired());
		result.put("fieldIsHiddenOnCreate", fieldDO.getIsHiddenOnCreate());
		result.put("fieldIsDisabled", fieldDO.getIsDisabled());
		boolean isStatus = false;
		// Only the exact, case-sensitive name "status" sets fieldIsStatus.
		if (fieldDO.getName().equals("status")) {
			isStatus = true;
		}
		result.put("fieldIsStatus", isStatus);		
		if (!StringUtil.isEmpty(parentFieldName)) {
			result.put("fieldParentName", parentFieldName);
		}
		JSONArray values = new JSONArray();
		// A null value list yields an empty values array.
		if (fieldValueDOs != null) {
			for (FieldValueDO fv : fieldValueDOs) {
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
