package com.galroto.ctf.rest.docman.util;

import com.jalvinex.sf.server.services.field.FieldDO;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * <p>
 * This class contains utility methods related to the field
 * data object.
 * </p>
 */
public class FieldUtil {
    public static final String MEMBER_NAME_MULTISELECT = "multiselect";
    public static final String MEMBER_NAME_USER = "user";
    public static final String COLUMN_NAME_SEPERATOR = "-";
    
    /**
     * This method returns simple 2 dimentional map where map[column-guid][atribute-key] = attribute-value.
     * So,this is basically data object of including type, name, and membername.
     * Disabled, deleted and member-less fields are skipped.
     */
    public static Map<String, Map<String,String>> getColumnMapWithoutDependency(FieldDO[] fields){
        // LinkedHashMap keeps the fields' input order; a repeated guid overwrites the earlier
        // entry but keeps its first position.
        Map<String, Map<String,String>> columnMap = new LinkedHashMap<String, Map<String,String>>();
        for(int i=0,max=fields.length;i<max;i++){
            FieldDO field = fields[i];
            Map<String, String> fieldInfo = null;
            // The null check on member name must come first, so the equals calls below never see
            // null.
            if(!field.getIsDisabled() && field.getMemberName() != null && !field.getDeleted()){
                fieldInfo = new HashMap<String, String>();
                fieldInfo.put("type", field.getFieldDisplayType().getValue());
                fieldInfo.put("name", field.getName());
                // Multiselect and user fields get the field name appended to membername, in the
                // same form getFlexFieldName builds, e.g. "user-Owner".
                if(field.getMemberName().equals(MEMBER_NAME_MULTISELECT) || field.getMemberName().equals(MEMBER_NAME_USER)){
                	fieldInfo.put("membername", field.getMemberName()+COLUMN_NAME_SEPERATOR+field.getName());
                }else{
                	fieldInfo.put("membername", field.getMemberName());
                }
                columnMap.put(field.getId().getGuid(), fieldInfo);
            }
        }
        return columnMap;
    }

    /**
     * This method retuens field name with membername prefix.
     */
    public static String getFlexFieldName(FieldDO fieldDO){
        // A null member name yields "null-Name".
        return fieldDO.getMemberName()+COLUMN_NAME_SEPERATOR+fieldDO.getName();
    }

}
