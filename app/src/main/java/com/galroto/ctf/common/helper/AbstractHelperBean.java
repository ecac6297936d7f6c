package com.galroto.ctf.common.helper;

import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.common.CTFObject;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.model.Item;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ObjectTypeKey;

import java.util.Date;

import javax.ejb.EJB;

/**
 * Base of the helper beans of the core services: the services they all use, the current and the
 * creating user, and the audited changes of persisted objects (version check, modification record,
 * deletion) including the deletion of items.
 */
public abstract class AbstractHelperBean {

    @EJB
    protected CoreService coreService;

    @EJB
    protected AuthenticationService authenticationService;

    @EJB
    protected ApplicationRegistryService applicationRegistryService;

    /**
     * @return the current date, for the dates stored with the objects
     */
    protected Date getCurrentDate() {
        return new Date();
    }

    /**
     * @return the current user
     */
    protected UserDO currentUserData() {
        return authenticationService.getCurrentUser();
    }

    /**
     * @return the user to record as creator of new objects: the one set for that, else the
     *         current user
     */
    protected UserDO createdByUser() {
        return authenticationService.getCreatedByUser();
    }

    /**
     * @return the username of the user to record as creator of new objects
     */
    protected String createdByUserName() {
        UserDO user = createdByUser();
        return (user == null) ? null : user.getUsername();
    }

    /**
     * @param version the version a change was based on
     * @param entity the object changed
     * @throws VersionMismatchException if the object has another version, i.e. it was changed
     *         meanwhile
     */
    protected void checkVersionMismatch(int version, CTFObject entity) throws VersionMismatchException {
        if (entity.getVersion() != version) {
            throw new VersionMismatchException(entity.getId());
        }
    }

    /**
     * Records a change of an object after checking the version it was based on.
     *
     * @param user the user who changed it; null records no user
     * @param version the version the change was based on
     * @param entity the object changed
     * @throws VersionMismatchException if the object has another version
     */
    protected void touch(UserDO user, int version, CTFObject entity) throws VersionMismatchException {
        checkVersionMismatch(version, entity);
        touch(user, entity);
    }

    /**
     * Records a change of an object: counts its version up and records who changed it and when.
     *
     * @param user the user who changed it; null records no user
     * @param entity the object changed
     */
    protected void touch(UserDO user, CTFObject entity) {
        entity.setVersion(entity.getVersion() + 1);
        entity.setDateLastModified(getCurrentDate());
        if (user != null) {
            entity.setLastModifiedBy(user.getId().getGuid());
        }
    }

    /**
     * Marks an object deleted, recording who deleted it and when. The row stays.
     *
     * @param user the user who deletes it; null records no user
     * @param entity the object
     */
    public void delete(UserDO user, CTFObject entity) {
        entity.setDeleted(true);
        touch(user, entity);
    }

    /**
     * @param item an item
     * @return the object type of the item
     */
    protected ObjectType getType(Item item) {
        return applicationRegistryService.getObjectTypeFromKey(new ObjectTypeKey(item.getTypeInternal()));
    }

    /**
     * @param item an item
     * @return the key of the item
     */
    public ItemKey getItemKey(Item item) {
        return (ItemKey) applicationRegistryService.getObjectKey(item.getId());
    }

    /**
     * Deletes an item: the application the item belongs to removes its own data of the item
     * first, then the item is marked deleted by the current user.
     *
     * @param item the item
     * @param checkVersion whether the item's version is checked first
     * @param projectDeleteContext true if the item is deleted as part of a project delete
     * @throws VersionMismatchException if the version check fails
     * @throws PermissionDeniedException if the application refuses the deletion
     */
    protected void deleteItemInternal(Item item, boolean checkVersion, boolean projectDeleteContext)
            throws VersionMismatchException, PermissionDeniedException {
        UserDO user = authenticationService.getCurrentUser();
        if (checkVersion) {
            checkVersionMismatch(item.getVersion(), item);
        }
        ApplicationManager applicationManager =
                applicationRegistryService.getApplicationManager(getType(item).getApplicationName());
        applicationManager.deleteApplicationItem(item, projectDeleteContext);
        delete(user, item);
    }
}
