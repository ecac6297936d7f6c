/*
 * Describes a user-type tracker field and keeps its default users and user filter in step with the
 * field's stored data. A processor is filled either by the constructor, which calls initialize, or
 * by setFieldDataProcessor from an existing FieldDO, and both paths set mDefaultUsers and
 * mUserFilter. The assert methods then check the filter and default users. createFieldValues
 * writes one default-user record per key, and retrieveAndCopyFieldValues reads them back onto a
 * FieldDO. Both obtain FieldDefaultUserHelperBean through a CDI lookup and destroy it in a finally
 * block, so the dependent bean is released even when a call throws.
 */
package com.galroto.ctf.field.util;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.field.ejb.impl.FieldDefaultUserHelperBean;
import com.galroto.ctf.field.model.Field;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldUserFilterException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

public class UserFieldDataProcessor extends MultiValuesFieldDataProcessor {

    /**
     * Default user keys for new items. initialize replaces null with an empty array, so later
     * loops and length checks there need no null test; setFieldDataProcessor assigns whatever the
     * FieldDO returns.
     */
    private UserKey[] mDefaultUsers;

    protected UserFieldDataProcessor() {
    }

    public UserFieldDataProcessor(FolderKey folderKey, String name,
            int fieldSize, boolean required, boolean disabled,
            boolean hiddenOnCreate, String userFilter,
            UserKey[] defaultUsers, String helpText) {
        // The member name is fixed to "user" and the value type to "SfUser".
        initialize(folderKey, name, "user", getDisplayType(),
                fieldSize, "SfUser", required, disabled,
                hiddenOnCreate, userFilter, defaultUsers, helpText);
    }

    protected void initialize(FolderKey folderKey, String name,
            String memberName, FieldDisplayType fieldDisplayType, int fieldSize,
            String valueType, boolean required, boolean disabled,
            boolean hiddenOnCreate, String userFilter,
            UserKey[] defaultUsers, String helpText) {
        // The superclass always receives getDisplayType() rather than the fieldDisplayType
        // argument, so the display type is decided by the override in this class or a subclass.
        super.initialize(folderKey, name, memberName, getDisplayType(), 1,
                fieldSize, valueType, required, disabled, hiddenOnCreate,
                helpText, null);
        mDefaultUsers = defaultUsers;
        if (mDefaultUsers == null) {
            mDefaultUsers = new UserKey[0];
        }
        mUserFilter = userFilter;
    }

    @Override
    public FieldDisplayType getDisplayType() {
        return FieldDisplayType.USER;
    }

    @Override
    public void setFieldDataProcessor(FieldDO field, String fieldClassName,
                                      boolean insideTx) {
        super.setFieldDataProcessor(field, fieldClassName, insideTx);
        // The superclass call runs first, and these assignments then overwrite its values with the
        // user-field settings read from the FieldDO.
        mFieldDisplayType = getDisplayType();
        mMemberName = "user";
        mFieldSize = field.getDisplaySize();
        mUserFilter = field.getUserFilter();
        mDefaultUsers = field.getDefaultUserKeys();
    }

    @Override
    public void assertValidValues() throws InvalidFieldValueException,
            FieldValueRequiredException {
    }

    public void assertUserFilter() throws InvalidFieldUserFilterException {
        // Only the two filter strings "user_all" and "user_proj_member" pass. A null filter fails
        // as well, because equals on a string literal returns false for null.
        if (!"user_all".equals(mUserFilter)
                && !"user_proj_member".equals(mUserFilter)) {
            throw new InvalidFieldUserFilterException(mFolderKey, mName);
        }
    }

    @Override
    public void assertValidDefaultValues()
            throws InvalidDefaultFieldValueException {
        // Checks run in order: a required field must have at least one default user; then a
        // non-null result from uniqueValuesInArray rejects the set; then each key must resolve to
        // an existing user. For example, required=true with an empty array throws before any
        // lookup.
        if (mRequired && mDefaultUsers.length == 0) {
            throw new InvalidDefaultFieldValueException(mFolderKey, mName);
        }
        if (uniqueValuesInArray(mDefaultUsers) != null) {
            throw new InvalidDefaultFieldValueException(mFolderKey, mName);
        }
        for (int i = 0; i < mDefaultUsers.length; i++) {
            UserKey userKey = mDefaultUsers[i];
            try {
                UserSessionKey[] dummyArray = new UserSessionKey[0]; 
                // The lookup is done only for its NoSuchObjectException, and an empty session-key
                // array is passed. A missing user is reported with a message that names the key.
                ServiceUtil.getUserService().getUserPOJOFromIdUsingCache(userKey.getGuid(),
                                            dummyArray);
            } catch (NoSuchObjectException e) {
                throw new InvalidDefaultFieldValueException(
                        "The user " + userKey + " does not exist");
            }
        }
    }

    @Override
    public void assertMemberNameDoesNotExist() {
        // no default implementation
    }

    @Override
    public void verifySpecific() throws FieldValueLengthException,
            CannotDisableFieldException, InvalidFlagFieldHierarchyException {
    }

    @Override
    public void synchronizeFieldSpecific(FieldDO destField) {
        // Only the user filter is copied to the destination; default users are written separately
        // by createFieldValues.
        destField.setUserFilter(mUserFilter);
    }

    /**
     * Copies the stored default users onto destFieldDO only when at least one is found. With a
     * null or empty result the method returns early and the DO's existing default-user keys are
     * left as they were.
     */
    public static void retrieveAndCopyFieldValues(FieldDO destFieldDO) {
    	@SuppressWarnings("deprecation")
		Instance<FieldDefaultUserHelperBean> instance = CDI.current().select(com.galroto.ctf.field.ejb.impl.FieldDefaultUserHelperBean.class);
    	FieldDefaultUserHelperBean fieldDefaultUserHelperBean = instance.get(); 
    	try
    	{
    		UserKey[] defaultUserKeys = fieldDefaultUserHelperBean.listDefaultUserIds(destFieldDO.key());
            if (defaultUserKeys == null || defaultUserKeys.length == 0) {
                return;
            }
            destFieldDO.setDefaultUserKeys(defaultUserKeys);
    	}finally{
    		// Runs on both the early return and an exception, so the looked-up bean instance is
    		// always destroyed.
    		instance.destroy(fieldDefaultUserHelperBean);
    	}
    }

    @Override
    protected void createFieldValues(Field field)
            throws FieldValueAlreadyExistsException, NoSuchObjectException {
    	
		@SuppressWarnings("deprecation")
		Instance<FieldDefaultUserHelperBean> instance = CDI.current().select(com.galroto.ctf.field.ejb.impl.FieldDefaultUserHelperBean.class);
    	FieldDefaultUserHelperBean fieldDefaultUserHelperBean = instance.get();
    	try
    	{
        // Creates one default-user record per entry, in array order, under this field's folder key
        // and name; with an empty array nothing is written. An exception from any call stops the
        // loop after the earlier records are already created.
        for (int i = 0; i < mDefaultUsers.length; i++) {
            UserKey value = mDefaultUsers[i];
            fieldDefaultUserHelperBean.createDefaultUser(mFolderKey, mName,
                    value);
        }
    	}finally{
            instance.destroy(fieldDefaultUserHelperBean);
    	}
    }

}
