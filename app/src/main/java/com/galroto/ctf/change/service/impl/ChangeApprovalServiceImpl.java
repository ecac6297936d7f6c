/*
 * Exposes change-approval operations as a singleton EJB with a local and a remote view. Every
 * method except one passes its arguments unchanged to the injected helper bean, which holds the
 * approval logic. The trailing session-key varargs are never read in the method bodies; the
 * class-level session interceptor handles the call before a body runs. At startup the bean
 * registers its own listener and filter with the event service, so matching events reach the
 * listener. The one method that works on its own deletes change transactions directly through the
 * repository.
 */
package com.galroto.ctf.change.service.impl;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.util.UnknownPropertyException;
import com.galroto.ctf.change.ejb.impl.ChangeApprovalHelperBean;
import com.galroto.ctf.change.model.ChangeTransaction;
import com.galroto.ctf.change.repository.ChangeTransactionRepository;
import com.galroto.ctf.change.service.ChangeApprovalService;
import com.galroto.ctf.change.service.ChangeApprovalServiceRemote;
import com.galroto.ctf.common.exceptions.ChangeApprovalException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PendingChangesConflictException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.event.service.EventService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.sfmain.changeapproval.ChangeApprovalFilter;
import com.jalvinex.sf.server.apps.sfmain.changeapproval.ChangeApprovalListener;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.changeapproval.ChangeApprovalItemList;
import com.jalvinex.sf.server.services.changeapproval.ChangeTransactionDO;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ChangeTransactionKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;

/**
 * This class implements the <code>ChangeApprovalService</code> service.
 * You can use <code>ChangeApproval</code> to manage changes requiring approval,
 * and to enable Change Approval on a specified TeamForge object.
 *
 */
@Profiled
@Singleton
@Local(ChangeApprovalService.class)
@Remote(ChangeApprovalServiceRemote.class)
@DependsOn("events-impl.jar#EventServiceImpl")
@Interceptors(SessionInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class ChangeApprovalServiceImpl extends Service implements ChangeApprovalService {

    @Inject
    private Logger smLogger;

    @Inject
    private ChangeTransactionRepository changeTransactionRepository;

    /**
     * Receives every delegated call: field preferences, pending-change checks, approve and reject,
     * and transaction counts and lists all live in this bean.
     */
    @Inject
    private ChangeApprovalHelperBean mChangeApprovalHelper;

    /**
     * Reference <code>EventService</code> for event handling.
     */
    @EJB
    private EventService eventService;
   
    /**
     * Filter for the approval requests
     */
    private ChangeApprovalFilter mChangeApprovalFilter;

    /**
     * Listener for the approval requests
     */    
    private ChangeApprovalListener mChangeApprovalListener;
     
    /**
     * Filter and listener are built here because they need no injection, while the event service
     * they are handed to is injected only after construction; registration therefore has to wait
     * for start().
     */
    public ChangeApprovalServiceImpl() {
        super();
        mChangeApprovalFilter = new ChangeApprovalFilter();
        mChangeApprovalListener = new ChangeApprovalListener();
    }

    @PostConstruct
    @ExcludeClassInterceptors
    private void start() {
        // The start and finish messages are written at info level but only when debug logging is
        // enabled.
        if (smLogger.isDebugEnabled()) {
            smLogger.info("ChangeApproval Service Starting...");
        }

        eventService.registerEventListener(mChangeApprovalListener, mChangeApprovalFilter);

        if (smLogger.isDebugEnabled()) {
            smLogger.info("Started ChangeApproval Service.");
        }
    }
    
    @Override
    public void  setApprovalFields(ObjectType objectType, String context, String[] approvalFields, UserSessionKey ... sessionKey)
        throws ChangeApprovalException {
            // The "require" key holds the fields whose changes need approval; setIgnoreFields
            // writes the "ignore" key for the same type and context, and getApprovalFields reads
            // "require" back.
            mChangeApprovalHelper.setPreferences(objectType, context, "require", approvalFields);
    }

    public String[] getApprovalFields(ObjectType objectType, String context, UserSessionKey ... sessionKey) {
        // Because the Set is raw, toArray returns Object[] at compile time, hence the cast;
        // passing a String[] makes the runtime array a String[]. An empty set gives an empty
        // array, and any element that is not a String would throw ArrayStoreException.
        Set fields = mChangeApprovalHelper.getPreferences(objectType, context, "require");
        return (String[])fields.toArray(new String[0]);
    }

    @Override
    public void  setIgnoreFields(ObjectType objectType, String context, String[] approvalFields, UserSessionKey ... sessionKey)
        throws ChangeApprovalException {
            mChangeApprovalHelper.setPreferences(objectType, context, "ignore", approvalFields);
    }

    public ObjectKey getTargetId(ChangeTransactionKey trxId, UserSessionKey ... sessionKey)
        throws ChangeApprovalException {
            return mChangeApprovalHelper.getTargetId(trxId);
    } 

    @Override
    public boolean isPendingApproval(ObjectKey objectKey, UserSessionKey ... sessionKey)
        throws ChangeApprovalException {
            return mChangeApprovalHelper.isPendingApproval(objectKey);
    }

    public boolean isPendingApproval(String objectKey, UserSessionKey ... sessionKey)
        throws ChangeApprovalException {
            // Unlike the ObjectKey overload, this one reads the string as a change-transaction key
            // before asking the helper.
            return mChangeApprovalHelper.isPendingApproval(new ChangeTransactionKey(objectKey));
    }

    /**
     * Narrows the pending check to one named field of the object.
     */
    public boolean isPendingApproval(ObjectKey objectKey, String fieldName, UserSessionKey ... sessionKey) {
        return mChangeApprovalHelper.isPendingApproval(objectKey, fieldName);
    }

    @Override
    public Map<ChangeTransactionDO, Map<String, String>> getPendingChanges(ObjectKey objectId, UserSessionKey ... sessionKey) {
        return mChangeApprovalHelper.getPendingChanges(objectId);
    }
            
    /**
     * The string id is passed through unparsed; the helper decides how to resolve it.
     */
    public Map<ChangeTransactionDO, Map<String, String>> getPendingChanges(String objectId, UserSessionKey ... sessionKey) {
        return mChangeApprovalHelper.getPendingChanges(objectId);
    }

    /**
     * Takes the same context and before/after objects as getChangeMap and assertNoChangeConflict.
     * This call can fail on a conflict with changes already pending, on an unknown property, or
     * with a general approval error.
     */
    @Override
    public Map setPendingChanges(String context, ObjectDO originalData, ObjectDO updatedData, 
        UserSessionKey ... sessionKey)
        throws PendingChangesConflictException, UnknownPropertyException, ChangeApprovalException {
            return mChangeApprovalHelper.setPendingChanges(context, originalData, updatedData);
    }

    public ChangeTransactionDO getChangeTransactionData(ChangeTransactionKey key, UserSessionKey ... sessionKey)
        throws NoSuchObjectException {
            return mChangeApprovalHelper.getChangeTransactionData(key); 
    }                                                                 

    /**
     * Approval returns the object data produced by the helper, while rejection returns nothing;
     * both take the original data along with the transaction id.
     */
    @Override
    public ObjectDO approvePendingChanges(ChangeTransactionKey trxId, ObjectDO originalData, 
        UserSessionKey ... sessionKey)
        throws ChangeApprovalException {
            return mChangeApprovalHelper.approvePendingChanges(trxId, originalData);
    }

    @Override
    public void rejectPendingChanges(ChangeTransactionKey trxId, ObjectDO originalData, 
        UserSessionKey ... sessionKey)
        throws ChangeApprovalException {
            mChangeApprovalHelper.rejectPendingChanges(trxId, originalData);
    }

    public Map getChangeMap(String context, ObjectDO originalData, ObjectDO updatedData, 
        UserSessionKey ... sessionKey)
        throws ChangeApprovalException, UnknownPropertyException, PendingChangesConflictException {
            return mChangeApprovalHelper.getChangeMap(context, originalData, updatedData);
    }
    
    /**
     * Permission failures come back from the helper as RBACPermissionDeniedException rather than
     * as a zero count.
     */
    public int getChangeTransactionCount(ProjectPath projectPath, Operation operation, 
        String folderPrefix, String status, int itemScope, UserSessionKey ... sessionKey) 
        throws RBACPermissionDeniedException {
            return mChangeApprovalHelper.getChangeTransactionCount(projectPath, operation, 
                folderPrefix, status, itemScope);
    }

    public ChangeApprovalItemList getChangeTransactionList(FolderPath folderPath, Operation operation, 
        Filter filter, UserSessionKey ... sessionKey)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException {
            return mChangeApprovalHelper.getChangeTransactionList(folderPath, operation, filter);
    }

    /**
     * Unlike the folder overload, the project overload also takes an item scope and a row limit.
     */
    public ChangeApprovalItemList getChangeTransactionList(ProjectPath projectPath, Operation operation, 
        Filter filter, int itemScope, int numRows, UserSessionKey ... sessionKey)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException {
            return mChangeApprovalHelper.getChangeTransactionList(projectPath, operation, filter, itemScope, numRows);
    }

    public void assertNoChangeConflict(String context, ObjectDO originalData, ObjectDO updatedData, 
        UserSessionKey ... sessionKey)
        throws PendingChangesConflictException {
            mChangeApprovalHelper.assertNoChangeConflict(context, originalData, updatedData);
    }

    /**
     * Uses the repository directly instead of the helper and has no session-key parameter. It
     * fetches every transaction whose target matches and removes them one at a time, so an empty
     * result removes nothing.
     */
    @Override
    public void removeChangeTransactionByTarget(final String targetId)
    {
        Collection<ChangeTransaction> changeTransactions = changeTransactionRepository.findByTarget(targetId);
        for (ChangeTransaction changeTransaction : changeTransactions) {
            changeTransactionRepository.remove(changeTransaction);
        }
    }
}
