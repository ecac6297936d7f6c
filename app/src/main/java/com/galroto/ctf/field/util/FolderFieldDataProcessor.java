/*
 * Builds and creates folder-type fields. The display type is always FOLDER, and member name and
 * pattern are always null. Display lines and size are fixed at the base class's "not specified"
 * value of 1, so no caller can set them. State is filled either by the public constructor, which
 * runs the base initialize, or by the base factory, which uses the protected constructor and then
 * setFieldDataProcessor. createField resolves the folder and the creating user, then passes the
 * stored state to a container-managed FieldHelperBean. Folder fields add no checks or
 * synchronization of their own.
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

public class FolderFieldDataProcessor extends FieldDataProcessor {

    protected FolderFieldDataProcessor() {
    }

    /**
     * Constructor passing in folder field values
     */
    public FolderFieldDataProcessor(FolderKey folderKey, String name, String valueType,
            boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate, String helpText) {
        super();
        // Passing a null pattern means assertPatternIsValid accepts this field, because the
        // pattern is empty. The getDisplayType call is safe here because it only returns a
        // constant.
        initialize(folderKey, name, null, getDisplayType(), LINES_NOT_SPECIFIED,
                SIZE_NOT_SPECIFIED, valueType, isRequired, isDisabled, isHiddenOnCreate, helpText,
                null);
    }

    /**
     * @see FieldDataProcessor#getDisplayType().
     */
    @Override
    public FieldDisplayType getDisplayType() {
        return FieldDisplayType.FOLDER;
    }

    /**
     * Creates the folder field
     * 
     * @see FieldDataProcessor#createField()
     */
    @Override
    public Field createField() throws FieldValueAlreadyExistsException, NoSuchObjectException {
        // mFolderKey must already be set by the constructor or by setFieldDataProcessor, or the
        // folder lookup has nothing to resolve.
        Folder folder = (Folder) ServiceUtil.getCoreService().getFolderHandle(mFolderKey);
        UserDO createdBy = ServiceUtil.getAuthenticationService().getCreatedByUser();

        // A fresh bean is obtained on each call. It is destroyed in the finally block, so it is
        // released even if create throws.
        Instance<FieldHelperBean> instance = CDI.current().select(FieldHelperBean.class);
        FieldHelperBean fieldHelperBean = instance.get();
        Field field;
        try {
            // The constants are passed here, not mFieldLines and mFieldSize, so folder fields are
            // always stored with one line and size one.
            field = fieldHelperBean.create(folder, mName, null,
                    mFieldDisplayType, LINES_NOT_SPECIFIED, SIZE_NOT_SPECIFIED, mValueType,
                    mRequired, mDisabled, mHiddenOnCreate, null, createdBy, mHelpText, null, null);
        }
        finally {
            instance.destroy(fieldHelperBean);
        }
        return field;
    }

    /**
     * Verifies the folder field
     * 
     * @see FieldDataProcessor#verifySpecific()
     */
    @Override
    public void verifySpecific() throws FieldValueLengthException, CannotDisableFieldException,
            InvalidFlagFieldHierarchyException {
        // intentionally left blank
    }

    /**
     * Synchronizes the folder field
     * 
     * @see FieldDataProcessor#synchronizeFieldSpecific(FieldDO)
     */
    @Override
    public void synchronizeFieldSpecific(FieldDO destFieldDO) {
        // intentionally left blank
    }
}
