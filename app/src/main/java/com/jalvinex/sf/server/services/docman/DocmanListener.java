package com.jalvinex.sf.server.services.docman;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.document.service.DocumentService;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.server.apps.search.SearchEventListener;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.integration.EmailIntegrationListener;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.DocumentKey;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * E-mail integration entry points for document reviews.
 */
public class DocmanListener extends EmailIntegrationListener {

    /**
     * Determine whether a user with the specified e-mail address can submit a review response for the specified
     * review. Returns true if such a user is a reviewer of the review and has view permission on the reviewed
     * document, false otherwise.
     *
     * @param sharedSecretKey        SOAP shared secret key
     * @param fromEmail              e-mail address of the user
     * @param documentReviewIdString id of the document review
     * @return true if the review response can be submitted
     */
    public boolean isReviewSubmittable(String sharedSecretKey, String fromEmail, String documentReviewIdString)
            throws RemoteException {
        // The shared secret is checked before any transaction is opened.
        validateSoapSharedSecretKey(sharedSecretKey);
        DocumentService documentService = ServiceUtil.getDocumentService();
        String username = null;
        try {
            // The lookups run in an anonymous-user transaction. The finally block clears it on
            // every exit path.
            TransactionUtil.createAnonymousUserTransaction();
            DocumentReviewDO documentReviewDO = documentService.getDocumentReviewData(new DocumentReviewKey(documentReviewIdString), false, new UserSessionKey[0]);
            DocumentDO documentDO = documentService.getDocumentData(documentReviewDO.getDocumentVersionKey(), false, new UserSessionKey[0]);
            // Gives a non-null username only if some account with this address is a reviewer and
            // can view the document.
            username = getDocumentReviewer(fromEmail, documentDO.getPath().getProjectPath(), documentReviewDO.key(), documentDO.key());
        } catch (NoSuchObjectException e) {
            throw new RemoteException("failed to check permissions", e);
        } catch (PermissionDeniedException e) {
            throw new RemoteException("Permission Denied Exception ", e);
        } finally {
            TransactionUtil.clearTransactionContext();
        }
        return (null != username);
    }

    /**
     * Determine whether a user with the specified e-mail address has view permission on the document of the
     * specified review. This method is similar to {@link #isReviewSubmittable}, but does not require the user to be
     * a reviewer.
     *
     * @param sharedSecretKey        SOAP shared secret key
     * @param fromEmail              e-mail address of the user
     * @param documentReviewIdString id of the document review
     * @return true if the review can be viewed
     */
    public boolean isReviewViewable(String sharedSecretKey, String fromEmail, String documentReviewIdString)
            throws RemoteException {
        validateSoapSharedSecretKey(sharedSecretKey);
        DocumentService documentService = ServiceUtil.getDocumentService();
        String username = null;
        try {
            TransactionUtil.createAnonymousUserTransaction();
            DocumentReviewDO documentReviewDO = documentService.getDocumentReviewData(new DocumentReviewKey(documentReviewIdString), false, new UserSessionKey[0]);
            DocumentDO documentDO = documentService.getDocumentData(documentReviewDO.getDocumentVersionKey(), false, new UserSessionKey[0]);
            // Unlike isReviewSubmittable, reviewer membership is not checked here. Only view
            // permission on the document matters.
            username = getUsernameWithPermission(fromEmail, documentDO.getPath().getProjectPath(),
                    DocumentType.CATEGORY_VIEW.VIEW, documentDO.key());
        } catch (NoSuchObjectException e) {
            throw new RemoteException("failed to check permissions", e);
        } catch (PermissionDeniedException e) {
            throw new RemoteException("Permission Denied Exception ", e);
        } finally {
            TransactionUtil.clearTransactionContext();
        }
        return (null != username);
    }

    /**
     * Submit a document review response on behalf of the user with the specified e-mail address. Throws a
     * RemoteException if no such user is allowed to submit a response. Attachments that could not be stored are
     * listed at the start of the response content.
     *
     * @param sharedSecretKey        SOAP shared secret key
     * @param fromEmail              e-mail address of the user
     * @param documentReviewIdString id of the document review
     * @param content                response content
     * @param attachments            attachments of the response
     */
    public void submitDocumentReviewByEmail(String sharedSecretKey, String fromEmail, String documentReviewIdString,
                                            String content, ArrayList attachments) throws RemoteException {
        validateSoapSharedSecretKey(sharedSecretKey);
        Logger.getLogger(SearchEventListener.class);
        DocumentService documentService = ServiceUtil.getDocumentService();
        DocumentReviewDO documentReviewDO;
        DocumentDO documentDO;
        try {
            // The review and document are loaded as the system user. The sender's own rights are
            // checked afterwards through getDocumentReviewer.
            TransactionUtil.createSystemUserTransaction();
            try {
                documentReviewDO = documentService.getDocumentReviewData(new DocumentReviewKey(documentReviewIdString), false, new UserSessionKey[0]);
                documentDO = documentService.getDocumentData(documentReviewDO.getDocumentVersionKey(), false, new UserSessionKey[0]);
            } catch (NoSuchObjectException e) {
                throw new RemoteException("failed to submit review", e);
            } catch (PermissionDeniedException e) {
                throw new RemoteException("Permission Denied Exception ", e);
            }
            // This call sits outside the inner try, so its RemoteException propagates unchanged.
            // The finally block still clears the transaction.
            String username = getDocumentReviewer(fromEmail, documentDO.getPath().getProjectPath(), documentReviewDO.key(), documentDO.key());
            if (null == username) {
                throw new RemoteException("permission denied");
            }
            try {
                // Attachments are stored as the matched reviewer, not as the system user.
                setCurrentUser(username);
                Set<String> ignoredAttachments = new HashSet<String>();
                StoredFileDO[] storedFileDOs = processAttachments(attachments, ignoredAttachments);
                ConfigurationDO configDO = SfConfiguration.getConfiguration();
                // Names of attachments that could not be stored are joined with ", " and prefixed
                // to the content. The message uses the system default locale, not the sender's
                // locale.
                if (!ignoredAttachments.isEmpty()) {
                    content = Localizer.getLocalizedApplicationString("error.attachmentsIgnored",
                            new Object[]{StringUtil.join(ignoredAttachments.toArray(new String[ignoredAttachments.size()]), ", ")},
                            "docman", configDO.getSystemDefaultLocale()) + content;
                }
                // The reviewer is set as current user again right before the submit, so the
                // response is recorded under that username.
                setCurrentUser(username);
                documentService.submitReviewResponse(documentReviewDO.key(), content, storedFileDOs, new UserSessionKey[0]);
            } catch (NoSuchObjectException e) {
                throw new RemoteException("failed to submit review", e);
            } catch (IOException e) {
                throw new RemoteException("failed to store attachments", e);
            } catch (PermissionDeniedException e) {
                throw new RemoteException("Permission Denied Exception ", e);
            }
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }



    /**
     * Return the username of the user with the specified e-mail address who is a reviewer of the specified review
     * and has view permission on the specified document. Return null if no such user exists.
     */
    protected String getDocumentReviewer(String emailAddress, ProjectPath projectPath, DocumentReviewKey documentReviewId, DocumentKey documentId) throws RemoteException {

        Logger smLogger = Logger.getLogger(SearchEventListener.class);
        AuthenticationService authService = null;
        UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
        AccessControlService accessControlService = ServiceUtil.getAccessControlService();
        // A null result from the user service is treated the same as an empty list.
        List<User> users = userService.listUsersByEmail(emailAddress, new String[0]);
        if (null == users) {
            users = new UserList();
        }
        // When no account has this address, the method returns null before the authentication
        // service is touched.
        if (users.isEmpty()) {
            return null;
        }
        DocumentService documentService = ServiceUtil.getDocumentService();
        // Several accounts can share one address. The first one in list order that is both a
        // reviewer and has view permission is returned.
        for (int i = 0; i < users.size(); i++) {
            User user = users.get(i);
            try {
                String username = user.getUsername();
                try {
		            // The system session key is set on every iteration. A failure is only logged,
		            // and the reviewer and permission checks still run.
		            authService = ServiceUtil.getAuthenticationService();
                    authService.setSessionContext(UserConstants.SYSTEM_USERSESSION_KEY);
                } catch (InvalidSessionKeyException exc) {
                    smLogger.error("Exception while setting SystemUser Key to Auth Service");
                }
                if (!documentService.isReviewer(documentReviewId, username, false, new UserSessionKey[0])) {
                    continue;
                }
                if (!accessControlService.hasPermission(username, projectPath, DocumentType.CATEGORY_VIEW.VIEW, documentId, new UserSessionKey[0])) {
                    continue;
                }
                return username;
            } catch (NoSuchObjectException e) {
                // Any lookup failure aborts the whole search instead of moving on to the next
                // account.
                throw new RemoteException("failed to submit review", e);
            } catch (PermissionDeniedException e) {
                throw new RemoteException("Permission Denied Exception ", e);
            } catch (InvalidUsernameException e) {
                throw new RemoteException("failed to submit review", e);
            }
        }
	    authService.clearSessionContext();
        return null;
    }


}
