package com.jalvinex.sf.server.common.querygenerator;

import com.galroto.ctf.dataobject.field.FieldValueData;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.FieldFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.fields.tracker.ArtifactMultiselectFields;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.field.UserValueDO;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Base of the post processors: a subclass works on one row in {@link #protectedProcessRow(DataRow)};
 * rows it keeps are passed on to the rest of the chain.
 */
public abstract class AbstractPostProcessor implements PostProcessor {

    private PostProcessor mNext;

    protected AbstractPostProcessor() {
    }

    /**
     * @param nextChain the processors to run after this one, or null
     */
    protected AbstractPostProcessor(PostProcessor nextChain) {
        mNext = nextChain;
    }

    /**
     * Works on one row.
     *
     * @param dataRow a row of the result
     * @return whether the row is kept
     */
    protected abstract boolean protectedProcessRow(DataRow dataRow);

    public boolean processRow(DataRow dataRow) {
        if (!protectedProcessRow(dataRow)) {
            return false;
        }
        return mNext == null || mNext.processRow(dataRow);
    }

    public void append(PostProcessor next) {
        if (mNext == null) {
            mNext = next;
        } else {
            mNext.append(next);
        }
    }

    /**
     * Gathers the values of the multiselect fields of one object.
     *
     * @param fieldValues the FieldValueData entries of the object, each naming its field in
     *        getFieldId() and holding one value
     * @param valuesMap filled here: field name to the List of its values
     * @param fields the names of the multiselect fields to return
     * @return the values by field name; a field without values gets an empty array
     */
    protected ValueMap getMultiSelectValues(List fieldValues, Map valuesMap, Set fields) {
        for (Iterator i = fieldValues.iterator(); i.hasNext();) {
            FieldValueData fieldValue = (FieldValueData) i.next();
            List values = (List) valuesMap.get(fieldValue.getFieldId());
            if (values == null) {
                values = new ArrayList();
                valuesMap.put(fieldValue.getFieldId(), values);
            }
            values.add(fieldValue.getValue());
        }
        ValueMap valueMap = new ValueMap();
        for (Iterator i = fields.iterator(); i.hasNext();) {
            String fieldName = (String) i.next();
            List values = (List) valuesMap.get(fieldName);
            valueMap.putValues(fieldName, values == null ? new String[0]
                    : (String[]) values.toArray(new String[values.size()]));
        }
        return valueMap;
    }

    /**
     * Selects the users held in the user fields of one artifact.
     *
     * @param artifactId the artifact GUID
     * @return rows of field name, user key, username and full name
     */
    protected List getMultiselectUsers(String artifactId) {
        Query query = new Query("user field values of an artifact");
        ArtifactMultiselectFields multiselectFields = new ArtifactMultiselectFields();
        FieldFields fieldFields = new FieldFields();
        UserFields userFields = new UserFields();

        FieldElement artifactIdField = query.addMember(multiselectFields.artifactId(),
                "multiselectArtifactId");
        FieldElement valueTypeField = query.addMember(multiselectFields.valueType(),
                "multiselectValueType");
        FieldElement valueIdField = query.addMember(multiselectFields.valueId(),
                "multiselectValueId");
        FieldElement userFieldIdField = query.addMember(multiselectFields.userFieldId(),
                "multiselectFieldId");
        FieldElement fieldIdField = query.addMember(fieldFields.id(), "fieldId");
        FieldElement fieldNameField = query.addMember(fieldFields.name(), "fieldName");
        FieldElement userIdField = query.addMember(userFields.id(), "userId");
        FieldElement usernameField = query.addMember(userFields.username(), "username");
        FieldElement fullNameField = query.addMember(userFields.fullName(), "fullname");

        query.addWhere(new EqualityClause(artifactIdField, EqualityClause.EQUALS, artifactId));
        query.addWhere(new EqualityClause(valueTypeField, EqualityClause.EQUALS, "sfuser"));
        query.addWhere(new EqualityClause(userFieldIdField, EqualityClause.EQUALS, fieldIdField));
        query.addWhere(new EqualityClause(valueIdField, EqualityClause.EQUALS, userIdField));

        query.addSelect(fieldNameField);
        query.addSelect(valueIdField);
        query.addSelect(usernameField);
        query.addSelect(fullNameField);
        return query.selectMultiple(null);
    }

    /**
     * Gathers the users of the user fields of one artifact.
     *
     * @param users the rows of {@link #getMultiselectUsers(String)}
     * @param valuesMap filled here: field name to the List of its UserValueDOs
     * @param fields the names of the user fields to return
     * @return the users by field name; a field without users gets an empty array
     */
    protected ValueMap getMultiSelectUsers(List users, Map valuesMap, Set fields) {
        for (Iterator i = users.iterator(); i.hasNext();) {
            Object[] row = (Object[]) i.next();
            UserValueDO userValue = new UserValueDO();
            userValue.setUserKey((UserKey) row[1]);
            userValue.setUsername((String) row[2]);
            userValue.setFullName((String) row[3]);
            List values = (List) valuesMap.get(row[0]);
            if (values == null) {
                values = new ArrayList();
                valuesMap.put(row[0], values);
            }
            values.add(userValue);
        }
        ValueMap valueMap = new ValueMap();
        for (Iterator i = fields.iterator(); i.hasNext();) {
            String fieldName = (String) i.next();
            List values = (List) valuesMap.get(fieldName);
            valueMap.putUserValueDOs(fieldName, values == null ? new UserValueDO[0]
                    : (UserValueDO[]) values.toArray(new UserValueDO[values.size()]));
        }
        return valueMap;
    }
}
