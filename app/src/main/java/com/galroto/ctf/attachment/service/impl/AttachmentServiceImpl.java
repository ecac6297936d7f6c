/*
 * Exposes attachment operations as a singleton EJB with local and remote views, and delegates each
 * create, delete, count, list, lookup and size-rule call to the injected AttachmentHelperBean. Its
 * own state is an AttachmentEventListener. Once the bean is constructed, start registers it with
 * the event service using the listener's own filter, and stop unregisters it before destruction.
 * Bean-managed concurrency means the container does not serialize calls, so concurrent requests
 * reach the helper in parallel. The array-creating methods return an empty array for null or empty
 * input without calling the helper.
 */
package com.galroto.ctf.attachment.service.impl;

import com.galroto.ctf.attachment.ejb.impl.AttachmentHelperBean;
import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.attachment.service.AttachmentServiceRemote;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.event.service.EventService;
import com.jalvinex.sf.server.apps.sfmain.attachment.AttachmentEventListener;
import com.jalvinex.sf.server.services.ServiceInitializationException;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.types.AttachmentKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Attachment service implementation
 *
 */
@Profiled
@Singleton
//This should be set to the event service EJB to guarantee this bean starts after the event service bean.
@DependsOn("events-impl.jar#EventServiceImpl")
@Local(AttachmentService.class)
@Remote(AttachmentServiceRemote.class)
@Interceptors({SessionInterceptor.class})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class AttachmentServiceImpl implements AttachmentService {

    @Inject
    private AttachmentHelperBean attachmentHelper;
    @EJB
    private EventService eventService;
    
    
    // Created in start and kept so that stop removes the very instance that was registered.
    private AttachmentEventListener mAttachmentEventListener = null;

    @PostConstruct
    private void start() {
        // Any exception while creating or registering the listener is rethrown as
        // ServiceInitializationException. Because it escapes a PostConstruct method, creation of
        // this bean fails and the service does not come up.
        try {
            // register attachment listener
            mAttachmentEventListener = new AttachmentEventListener();
            eventService.registerEventListener(mAttachmentEventListener, mAttachmentEventListener.getEventFilter());
        } catch (Exception e) {
            throw new ServiceInitializationException(AttachmentService.class.getSimpleName(), e);
        }
    }

    // Reports the same fixed text whatever metadata is passed, without consulting the helper or
    // the listener.
    public String status(ServiceMetaData serviceInfo) {
        return "Service running normally.";
    }

    @PreDestroy
    private void stop() {
        try {
            eventService.removeEventListener(mAttachmentEventListener);
        } catch (Exception e) {
            // ignore exceptions on shutdown
        }
    }

    // Null or empty input short-circuits to a new zero-length array, so callers can iterate the
    // result without a null check, and the helper is not called when there is nothing to create.
    public AttachmentDO[] createAttachments(ObjectKey objectKey, StoredFileDO[] storedFileDOs,
            UserSessionKey... sessionKey) {
        if(storedFileDOs == null || storedFileDOs.length == 0) {
            return new AttachmentDO[0];
        }
        return this.attachmentHelper.createAttachments(objectKey, storedFileDOs);
    }

    // Unlike the array variants, the single-file methods pass their argument through without
    // checks, so null handling rests with the helper.
    @Override
    public AttachmentDO createAttachment(ObjectKey objectKey, StoredFileKey storedFileKey, UserSessionKey... sessionKey) {
        return this.attachmentHelper.createAttachment(objectKey, storedFileKey);
    }

    // Applies the same empty-input rule as the StoredFileDO array variant, here to raw stored-file
    // keys.
    public AttachmentDO[] createAttachments(ObjectKey objectKey, StoredFileKey[] storedFileKeys, UserSessionKey... sessionKey) {
        if(storedFileKeys == null || storedFileKeys.length == 0) {
            return new AttachmentDO[0];
        }
        return this.attachmentHelper.createAttachments(objectKey, storedFileKeys);
    }

    @Override
    public AttachmentDO createAttachment(ObjectKey objectKey, StoredFileDO storedFileDO, UserSessionKey... sessionKey) {
        return this.attachmentHelper.createAttachment(objectKey, storedFileDO);
    }

    public void deleteAttachment(AttachmentKey attachmentId, UserSessionKey... sessionKey) {
        this.attachmentHelper.deleteAttachment(attachmentId);
    }

    public int getAttachmentCount(ObjectKey objectKey, UserSessionKey... sessionkey) {
        return this.attachmentHelper.getAttachmentCount(objectKey);
    }

    @Override
    public List<AttachmentData> listAttachments(ObjectKey entityKey, boolean includeDeleted, UserSessionKey... sessionkey) {
        return this.attachmentHelper.listAttachments(entityKey, includeDeleted);
    }

    // The two overloads identify the owning entity either by Path or by a key string. Both let
    // NoSuchObjectException from the helper propagate to the caller.
    public AttachmentDO getAttachmentData(Path entityPath, AttachmentKey attachmentKey, UserSessionKey... sessionkey) throws NoSuchObjectException {
        return this.attachmentHelper.getAttachmentData(entityPath, attachmentKey);
    }

    public AttachmentDO getAttachmentData(String entityKey, AttachmentKey attachmentKey, UserSessionKey... sessionkey) throws NoSuchObjectException{
        return this.attachmentHelper.getAttachmentData(entityKey, attachmentKey);
    }
    public void deleteAllAttachments(ObjectKey objectKey, UserSessionKey... key) {
        this.attachmentHelper.deleteAllAttachments(objectKey);
    }

    // Returns the helper's verdict on whether the given files satisfy the size rule for the object
    // type; this method adds no checks of its own.
    public boolean checkAttachSizeRule(StoredFileDO[] attachmentFiles,
            String objectType, UserSessionKey... session) {
        return this.attachmentHelper.checkAttachSizeRule(attachmentFiles, objectType);
    }

    // Hands the object id and the transaction-id set to the helper unchanged.
    @Override
    public List<AttachmentData> findAttachments(String objectId, Set<String> txnIds, UserSessionKey... sessionkey) {
        return this.attachmentHelper.findAttachments(objectId, txnIds);
    }
}
