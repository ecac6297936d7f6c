/*
 * Repository for linked-application entities. It inherits the generic persistence operations and
 * adds a create method that copies typed keys and settings onto a new entity before storing it.
 */
package com.galroto.ctf.linkedapplication.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.linkedapplication.model.LinkedApplication;
import com.galroto.ctf.linkedapplication.repository.LinkedApplicationRepository;
import com.jalvinex.sf.server.types.LinkedApplicationKey;
import com.jalvinex.sf.server.types.StoredFileKey;

public class LinkedApplicationRepositoryImpl extends BaseRepositoryImpl<LinkedApplication> implements LinkedApplicationRepository {

    /**
     * Passes the entity class to the base class so that its generic operations work on
     * LinkedApplication rows.
     */
    public LinkedApplicationRepositoryImpl() {
        super(LinkedApplication.class);
    }

    @Override
    public LinkedApplication create(LinkedApplicationKey id, Folder folder, String title, String applicationUrl,
            String applicationType, StoredFileKey iconKey, int displayOrder, boolean ssoEnabled, boolean visibility, String toolType) {
        LinkedApplication linkedApplication = new LinkedApplication();
        // Only the guid of the key is stored; a null key throws NullPointerException here, before
        // anything is persisted.
        linkedApplication.setId(id.getGuid());
        linkedApplication.setApplicationUrl(applicationUrl);
        linkedApplication.setApplicationType(applicationType);
        // A missing icon leaves the icon file id column null instead of failing.
        linkedApplication.setIconFileId(iconKey != null ? iconKey.getGuid() : null);
        linkedApplication.setDisplayOrder(displayOrder);
        linkedApplication.setSingleSignonEnabled(ssoEnabled);
        linkedApplication.setVisible(visibility);
        linkedApplication.setToolType(toolType);
        // Persists through the base implementation; the instance that was passed in is the one
        // returned to the caller.
        super.create(linkedApplication);
        return linkedApplication;
    }

}
