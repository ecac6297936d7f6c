/*
 * Describes a date field for a folder and creates it. The public constructor fixes the display
 * type to DATE and the value type to "Date". createField looks up the folder and the creating
 * user, then hands the stored settings to a FieldHelperBean obtained from CDI. Synchronization
 * clears any list values and text default from a destination field, and no date-specific
 * validation is performed.
 */
package com.galroto.ctf.field.util;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.field.ejb.impl.FieldHelperBean;
import com.galroto.ctf.field.model.Field;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

/**
 * The DateFieldDataProcessor is a specialized implementation of FieldDataProcessor
 * which supports data processing for fields that are of DateField values. 
 *
 */
public class DateFieldDataProcessor extends FieldDataProcessor {

    /**
     * Leaves every inherited setting at its default, so the settings must be filled in by other
     * means before createField is used.
     */
    protected DateFieldDataProcessor() {
    
    }
    public DateFieldDataProcessor (FolderKey folderKey,
                                    String name,
                                    String memberName,
                                    boolean isRequired,
                                    boolean isDisabled,
                                    boolean isHiddenOnCreate,
                                    String helpText) {
    
        // Calls the overridable getDisplayType from the constructor; it only returns a constant,
        // so no uninitialised state is read.
        initialize(folderKey, name, memberName, getDisplayType(), 1, 1, "Date", isRequired, isDisabled, isHiddenOnCreate, helpText, null);
    }

   @Override
   public FieldDisplayType getDisplayType() {
        return FieldDisplayType.DATE;
    }
    
    @Override
    public Field createField ()
        throws FieldValueAlreadyExistsException,
               NoSuchObjectException {
    
        // The cast assumes the core service returns a Folder for this key, and the creating user
        // is resolved before the helper bean is acquired.
        Folder folder = (Folder)ServiceUtil.getCoreService().getFolderHandle(mFolderKey);
        UserDO createdBy = ServiceUtil.getAuthenticationService().getCreatedByUser();
        Field field;
        // The helper bean is obtained from the current CDI container on each call, and the finally
        // block destroys that instance even if create throws.
        Instance<FieldHelperBean> fieldHelperBeanInstance = CDI.current().select(FieldHelperBean.class);
        FieldHelperBean fieldHelper = fieldHelperBeanInstance.get();
        try {
            field = fieldHelper.create(folder,
                    mName,
                    mMemberName,
                    mFieldDisplayType,
                    mFieldSize,
                    mFieldLines,
                    mValueType,
                    mRequired,
                    mDisabled,
                    mHiddenOnCreate,
                    null, // table name source...generate from name
                    createdBy,
                    mHelpText,
                    null, // field id, generate one
                    null // created on date: use now
            );
        } finally {
            fieldHelperBeanInstance.destroy(fieldHelper);
        }
        return field;
    }
    
    /**
     * Date fields have no length, disable or hierarchy rules to check, so verification passes
     * unconditionally.
     */
    @Override
    public void verifySpecific ()
    throws FieldValueLengthException, 
               CannotDisableFieldException,
               InvalidFlagFieldHierarchyException {
    }
    
    @Override
    public void synchronizeFieldSpecific (FieldDO destField) {
        // A date field carries neither list values nor a text default, so both are cleared on the
        // destination; the default becomes an empty string rather than null.
        destField.setFieldValues(null);
        destField.setDefaultTextValue("");
    }
}
