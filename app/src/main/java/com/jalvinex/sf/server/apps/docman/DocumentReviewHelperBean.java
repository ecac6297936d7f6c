/*
 * Manages the life of a document review: opening one against a document version with required and
 * optional reviewers, editing its title, due date and reviewer sets, recording reviewer responses,
 * closing it with a new document status, and listing reviews and reviewers. Reviewer membership is
 * not stored on the review row but as user-to-review relationships of two types, required and
 * optional, created and deleted through the relationship service, and the reviewer queries join
 * through those relationships. A reviewer counts as outstanding while no comment by that user
 * exists on the review, so responses, stored as comments plus attachments, are what move reviewers
 * off the outstanding lists. Review rows are read and changed through the review DAO, while
 * notification emails go through the messaging service with a template map of project, folder,
 * document and review data and a Reply-to header built from the review's GUID.
 */
package com.jalvinex.sf.server.apps.docman;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.comment.service.CommentService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.messaging.MimeAttachment;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.relationship.service.RelationshipService;
import com.galroto.ctf.user.service.UserService;
import com.galroto.tf.server.apps.document.dao.DefaultDocumentDAO;
import com.galroto.tf.server.apps.document.dao.DefaultDocumentReviewDAO;
import com.galroto.tf.server.apps.document.dao.DefaultDocumentVersionDAO;
import com.galroto.tf.server.apps.document.domain.Document;
import com.galroto.tf.server.apps.document.domain.DocumentReview;
import com.galroto.tf.server.apps.document.domain.DocumentVersion;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.LeftJoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.NullClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.relationship.RelationshipRole;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.fields.docman.DocumentReviewFields;
import com.jalvinex.sf.server.fields.sfmain.CommentFields;
import com.jalvinex.sf.server.fields.sfmain.RelationshipFields;
import com.jalvinex.sf.server.relationships.OptionalDocumentReviewerRelationship;
import com.jalvinex.sf.server.relationships.Relationship;
import com.jalvinex.sf.server.relationships.RequiredDocumentReviewerRelationship;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.comment.CommentList;
import com.jalvinex.sf.server.services.comment.CommentRow;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.docman.CreatedReviewList;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentReviewDO;
import com.jalvinex.sf.server.services.docman.DocumentReviewList;
import com.jalvinex.sf.server.services.docman.DocumentReviewRow;
import com.jalvinex.sf.server.services.docman.InvalidDocumentStatusException;
import com.jalvinex.sf.server.services.docman.InvalidDueDateException;
import com.jalvinex.sf.server.services.docman.InvalidOptionalReviewerException;
import com.jalvinex.sf.server.services.docman.OutstandingReviewList;
import com.jalvinex.sf.server.services.docman.ReviewResponseList;
import com.jalvinex.sf.server.services.docman.ReviewResponseRow;
import com.jalvinex.sf.server.services.docman.ReviewerRequiredException;
import com.jalvinex.sf.server.services.event.DocumentReviewEvent;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.messaging.GenericMimeAttachment;
import com.jalvinex.sf.server.services.relationship.InvalidRelationshipException;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.AttachmentKey;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.DocumentReviewType;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.DocumentVersionKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Dependent-scoped helper whose only fields are the injected collaborators below; services are
 * fetched from ServiceUtil inside each method rather than held in fields, so no call leaves state
 * behind for the next one.
 */
@Dependent
public class DocumentReviewHelperBean {


    /**
     * Document-level helper used to read document data by version key or by path, and to change a
     * document's status when a review closes.
     */
    @EJB
    private DocumentHelper mDocumentHelperLocal;

    /**
     * Review persistence: lookup by id, the open-review check per document, creation, the
     * has-reviews test and listing every review of a document.
     */
    @Inject
    private DefaultDocumentReviewDAO mDocumentReviewDAO;

    /**
     * Resolves the Document entity from the GUID of an item path's object key.
     */
    @Inject
    private DefaultDocumentDAO mDocumentDAO;

    /**
     * Resolves the exact DocumentVersion that a new review is attached to.
     */
    @Inject
    private DefaultDocumentVersionDAO mDocumentVersionDAO;

    /**
     * Opens a review on one version of the document at path and returns its data. All input checks
     * run before anything is written: the due date, at least one reviewer, de-duplication, and no
     * user in both lists. The review row is then created with the created-by user as creator,
     * reviewer relationships and initial emails are added, and only after that is the create event
     * raised. A path with no object raises InvalidPathException; an existing open review raises
     * ObjectAlreadyExistsException carrying that review's id.
     */
    public DocumentReviewDO createReview(ItemPath path, int version, String title,
                                         String description, Date dueDate, String[] requiredReviewers, String[] optionalReviewers,
                                         boolean attachDocument) throws InvalidUsernameException, ReviewerRequiredException,
            ObjectAlreadyExistsException, InvalidOptionalReviewerException, InvalidDueDateException {
        CoreService coreService = ServiceUtil.getCoreService();
        DocumentService documentService = ServiceUtil.getDocumentService();

        // Due dates are compared with the floor of the current time taken by DateUtil, not the
        // current instant, so a due date equal to that floor passes because before() is false for
        // equal dates.
        Date today = DateUtil.getFloorOfDate(new Date());

        if (dueDate.before(today)) {
            throw new InvalidDueDateException();
        }

        // This counts raw array entries, before validateReviewerList drops empty names below.
        if (requiredReviewers.length == 0 && optionalReviewers.length == 0) {
            throw new ReviewerRequiredException();
        }

        // Remove duplicates from the list of reviewers.
        //
        requiredReviewers = validateReviewerList(requiredReviewers);
        // Each list becomes the set of its non-empty names, so input order is not kept; for
        // example {"ann", "", "ann", "bob"} becomes the two names ann and bob in hash order.
        optionalReviewers = validateReviewerList(optionalReviewers);

        // An optional reviewer cannot also be a required reviewer.
        //
        validateRequiredOptionalUsers(requiredReviewers, optionalReviewers);

        // The outer catch turns a NoSuchObjectException from path resolution or the document and
        // version lookups into InvalidPathException; the inner try below catches its own
        // NoSuchObjectException first, so the no-open-review case never reaches this handler.
        try {
            ObjectKey documentKey = coreService.getObjectKey(path);
            // The open-review check needs the Document entity, so the path is first resolved to an
            // object key and the entity is loaded by that key's GUID.
            Document document = mDocumentDAO.findById(documentKey.getGuid());

            // findOpenOnDocument is used as an existence test: returning normally means an open
            // review is present and creation is refused, while its NoSuchObjectException is the
            // expected outcome that lets creation go on.
            try {
                // make sure that there are no existing reviews...
                DocumentReview docReview = mDocumentReviewDAO.findOpenOnDocument(document);
                throw new ObjectAlreadyExistsException(docReview.getId());
            } catch (NoSuchObjectException e) {
                // we expect this...
            }

            DocumentReviewDO reviewData;

            // The review belongs to this specific version number, while the open-review check
            // above is made per document, so a second version of the same document cannot get its
            // own open review at the same time.
            DocumentVersion documentVersion = mDocumentVersionDAO.findDocumentVersion(document, version);
            AuthenticationService authService = ServiceUtil.getAuthenticationService();
            // The creator recorded on the review is the user the authentication service reports as
            // created-by, and only that user's GUID is stored on the row.
            UserDO createdBy = authService.getCreatedByUser();
            DocumentReview review = mDocumentReviewDAO.create(documentVersion, title, description, dueDate, createdBy.getId().getGuid());
            // reviewData is built right after creation, before reviewers are attached, and is what
            // both the create event and the return value carry.
            reviewData = getDocumentReviewData(review);

            // Document data for the same path and version supplies file key, MIME type, project
            // and folder for the emails; failing to read it once the review row exists is treated
            // as a system error, not a caller error.
            try {
                DocumentDO documentData = documentService.getDocumentData(path, version);

                addReviewers(requiredReviewers, optionalReviewers, review, documentData, attachDocument);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            } catch (PermissionDeniedException e) {
                throw new SfSystemException(e);
            }

            // Raise the DocumentReviewEvent
            DocumentReviewEvent.notifyCreate(reviewData);

            // The create event is raised only after addReviewers has returned, so it follows the
            // reviewer relationships and initial emails.
            return reviewData;

        } catch (NoSuchObjectException e) {
            // Wraps the lookup failure together with the path so the caller can tell which item
            // could not be resolved.
            throw new InvalidPathException(path, e);
        }

    }

    /**
     * Rejects any name present in both lists, reporting the first optional entry that clashes; for
     * example required {ann, bob} and optional {carl, bob} throws for bob. Both callers pass lists
     * already cleaned by validateReviewerList, so empty names do not reach this check.
     */
    private void validateRequiredOptionalUsers(String[] requiredReviewers,
                                               String[] optionalReviewers) throws InvalidOptionalReviewerException {
        Set requiredReviewersSet = new HashSet(requiredReviewers.length);

        for (int i = 0; i < requiredReviewers.length; i++) {
            String requiredReviewer = requiredReviewers[i];
            requiredReviewersSet.add(requiredReviewer);
        }

        for (int i = 0; i < optionalReviewers.length; i++) {
            String optionalReviewer = optionalReviewers[i];
            if (requiredReviewersSet.contains(optionalReviewer)) {
                throw new InvalidOptionalReviewerException(optionalReviewer);
            }
        }
    }

    /**
     * Drops empty names, as judged by StringUtil.isEmpty, and duplicates by passing every entry
     * through a HashSet; the result's order follows the set, not the input. An array holding only
     * empty names yields a zero-length array.
     */
    private String[] validateReviewerList(String[] reviewers) {
        Set reviewersSet = new HashSet(reviewers.length);

        for (int i = 0; i < reviewers.length; i++) {
            String reviewer = reviewers[i];
            if (!StringUtil.isEmpty(reviewer)) {
                reviewersSet.add(reviewer);
            }
        }

        return (String[]) reviewersSet.toArray(new String[]{});
    }

    /**
     * Creates one reviewer relationship per name and then sends the initial review email in two
     * batches, optional then required. Every listed user gets the relationship, but only users
     * whose status is ACTIVE and whose license types contain LicenseType.ALM are mailed. An
     * unknown name raises InvalidUsernameException from the user lookup; relationship, lookup and
     * file-read failures are rethrown as SfSystemException.
     */
    private void addReviewers(String[] requiredReviewers,
                              String[] optionalReviewers, DocumentReview documentReview, DocumentDO documentData,
                              boolean attachDocument) throws InvalidUsernameException {
        UserService userService = ServiceUtil.getUserService();
        RelationshipService relationshipService = ServiceUtil
                .getRelationshipService();
        List requiredList = new ArrayList();
        List optionalList = new ArrayList();
        // The review key is the relationship target for every reviewer and also forms the local
        // part of the Reply-to address built below.
        DocumentReviewKey reviewKey = new DocumentReviewKey(documentReview.getId());
        try{
            for (int i = 0; i < requiredReviewers.length; i++) {
                String requiredReviewer = requiredReviewers[i];

                UserDO reviewerData = userService.getUserData(requiredReviewer,
                        false, false);

                // The relationship is created before the status and license check, so inactive or
                // unlicensed users are still recorded as reviewers and appear in the reviewer
                // queries; they just receive no email here.
                relationshipService.createRelationship(reviewerData.getId(),
                        reviewKey,
                        RequiredDocumentReviewerRelationship
                                .getRelationship(),
                        "required documentreviewer");

                if (reviewerData.getStatus().equals(UserStatus.ACTIVE)
                        && reviewerData.getLicenseType().contains(
                        LicenseType.ALM)) {
                    requiredList.add(reviewerData);
                }
            }

            for (int j = 0; j < optionalReviewers.length; j++) {
                String optionalReviewer = optionalReviewers[j];

                UserDO reviewerData = userService.getUserData(optionalReviewer,
                        false, false);
                relationshipService.createRelationship(reviewerData.getId(),
                        reviewKey,
                        OptionalDocumentReviewerRelationship
                                .getRelationship(),
                        "optional documentreviewer");
                if (reviewerData.getStatus().equals(UserStatus.ACTIVE)
                        && reviewerData.getLicenseType().contains(
                        LicenseType.ALM)) {
                    optionalList.add(reviewerData);
                }
            }

            MessagingService messagingService = ServiceUtil
                    .getMessagingService();

            // Note that we cannot rely on the event
            // notification, because
            // we need to create a special configmap
            // that includes the attachment
            MimeAttachment[] attachments = new MimeAttachment[0];

            // The document is attached only when requested and when its data has no file URL, in
            // which case its content is fetched from raw file storage by file key; otherwise the
            // empty attachment array is sent.
            if (attachDocument && StringUtil.isEmpty(documentData.getFileUrl())) {
                // is internal...
                FileStorageService fileStorageService = ServiceUtil.getFileStorageService();
                RawFileStorage fileStorage = fileStorageService.getRawFileStorage();
                // Fetching the stored file can raise IOException, which the outer handler turns
                // into SfSystemException before any email is sent.
                File file = fileStorage.fetchStoredFile(documentData.getFileKey());

                // Get reference to the document using the
                // filename
                MimeAttachment attachment = new GenericMimeAttachment(
                        documentData.getMimeType(), documentData
                        .getFileName(), file);

                attachments = new MimeAttachment[]{attachment};
            }

            // Review data is rebuilt here rather than passed in; the same object fills both the
            // "item" and "review" keys of the template map.
            DocumentReviewDO reviewData = getDocumentReviewData(documentReview);
            UserDO[] requiredUsers = (UserDO[]) requiredList.toArray(new UserDO[]{});
            UserDO[] optionalUsers = (UserDO[]) optionalList.toArray(new UserDO[]{});
            ConfigurationDO configurationDO = SfConfiguration.getConfiguration();
            // Reply-to has the form <review GUID>@<configured email FQDN> and is passed as a
            // message header through messageProperties, so replies are addressed to this review.
            String replyToEmail = reviewKey.getGuid() + "@" + configurationDO.getEmailFqdn();

            //set the email headers.
            Map messageProperties = new HashMap();
            messageProperties.put("Reply-to", replyToEmail);

            // One map is shared by both sends and its "required" entry is overwritten between
            // them, so the order of puts and sends below decides what each batch sees.
            HashMap configMap = new HashMap();
            CoreService core = ServiceUtil.getCoreService();

            ProjectDO projectData = core.getProjectData(documentData.getProjectId());
            FolderDO folderData = core.getFolderData(documentData.getFolderId());

            configMap.put("project", projectData);
            configMap.put("folder", folderData);
            configMap.put("item", reviewData);
            configMap.put("document", documentData);
            configMap.put("review", reviewData);
            AuthenticationService authenticationService = ServiceUtil.getAuthenticationService();
            // The sender name shown in the template is the full name of the current user from the
            // authentication service.
            User userDO = authenticationService.getCurrentUserPOJO();
            configMap.put("createdByFullname",userDO.getFullName());


            // Both sends share one try, so a TemplateDisabledException on the optional batch also
            // skips the required batch.
            try {
                configMap.put("required", Boolean.FALSE);

                // Sent even when a list is empty; the array built from the filtered list is passed
                // to the messaging service as is.
                messagingService.sendTemplatedSystemEmail(optionalUsers,
                        "document_reviewer_initial_message", configMap,
                        attachments,messageProperties);

                configMap.put("required", Boolean.TRUE);
                messagingService.sendTemplatedSystemEmail(requiredUsers,
                        "document_reviewer_initial_message", configMap,
                        attachments,messageProperties);


            } catch (TemplateDisabledException e) {
                // ignore
            }
        }catch(NoSuchObjectException e){
        	// Once the review row exists, lookup, relationship and file failures are unexpected,
        	// so they surface as unchecked SfSystemException rather than as checked errors.
        	throw new SfSystemException(e);
        }catch(InvalidRelationshipException ie){
        	throw new SfSystemException(ie);
        }catch (IOException e) {
        	throw new SfSystemException(e);
        }

    }

    /**
     * Applies a new title, due date and reviewer sets to an existing review and mails each
     * affected reviewer. A null title or date keeps the current value; reviewer arrays are cleaned
     * and cross-checked as in createReview. Worked case: required {ann}, optional {bob} edited to
     * required {bob}, optional {carl} with no date change adds bob as required and drops his
     * optional link without mail, adds carl as optional and sends him the initial message if
     * active, then removes ann's required link, mailing her only if she had not responded and is
     * active.
     */
    public void editReview(DocumentReviewKey reviewKey, String title,
                           String[] requiredReviewers, String[] optionalReviewers, Date dueDate)
            throws NoSuchObjectException, InvalidOptionalReviewerException,
            InvalidUsernameException, InvalidDueDateException, VersionMismatchException {
        requiredReviewers = validateReviewerList(requiredReviewers);
        optionalReviewers = validateReviewerList(optionalReviewers);
        validateRequiredOptionalUsers(requiredReviewers, optionalReviewers);
        // Snapshot taken before the update so the event can carry old and new values; it has to be
        // read before setReviewDateAndTitle changes the row.
        DocumentReviewDO originalDO = getDocumentReviewData(reviewKey);
        boolean changeDate = setReviewDateAndTitle(reviewKey, dueDate, title);
        DocumentReviewDO reviewData = getDocumentReviewData(reviewKey);
        // An update event is raised only when the re-read data differs from the snapshot by
        // DocumentReviewDO.equals; a reviewer-only edit leaves title and date unchanged.
        if(!reviewData.equals(originalDO)){
            DocumentReviewEvent.notifyUpdate(originalDO, reviewData, null, null);

        }
        // Document data is found through the review's document version key, not a path, so the
        // caller does not need to pass one.
        DocumentDO documentData = mDocumentHelperLocal
                .getDocumentData(reviewData.getDocumentVersionKey());
        AuthenticationService authenticationService = ServiceUtil.getAuthenticationService();
        User userDO = authenticationService.getCurrentUserPOJO();
        // The two template maps differ only in "required"; the optional one is a shallow HashMap
        // clone, so its other values are the same objects as in the required map.
        HashMap requiredConfigMap = new HashMap();
        HashMap optionalConfigMap;

        CoreService core = ServiceUtil.getCoreService();

        ProjectDO projectData = core.getProjectData(documentData
                .getProjectId());
        FolderDO folderData = core.getFolderData(documentData.getFolderId());

        requiredConfigMap.put("project", projectData);
        requiredConfigMap.put("folder", folderData);
        requiredConfigMap.put("item", reviewData);
        requiredConfigMap.put("review", reviewData);
        requiredConfigMap.put("document", documentData);
        requiredConfigMap.put("required", Boolean.TRUE);
        requiredConfigMap.put("createdByFullname", userDO.getFullName());
        optionalConfigMap = (HashMap) requiredConfigMap.clone();

        optionalConfigMap.put("required", Boolean.FALSE);
        // The current maps start with every existing reviewer keyed by username; names are removed
        // as the new lists are walked, so whatever is left after both loops is to be dropped.
        // originalReviewers keeps every existing name of either role for the whole edit.
        UserList originalRequiredReviewers = getRequiredReviewers(reviewKey);
        UserList originalOptionalReviewers = getOptionalReviewers(reviewKey);
        Map currentRequiredReviewers = new HashMap();
        Map currentOptionalReviewers = new HashMap();
        Set originalReviewers = new HashSet();
        extractFromList(originalRequiredReviewers, currentRequiredReviewers,
                originalReviewers);
        extractFromList(originalOptionalReviewers, currentOptionalReviewers,
                originalReviewers);


        // Outstanding here means no comment yet on this review, for users of any status;
        // membership in this map gates the "edited" and "removal" emails.
        UserList outstandingRequiredReviewers = getOutstandingRequiredReviewers(reviewKey);
        UserList outstandingOptionalReviewers = getOutstandingOptionalReviewers(reviewKey);
        Map outstandingReviewers = new HashMap();
        for (Iterator iterator = outstandingRequiredReviewers.iterator(); iterator.hasNext();) {
            UserRow userRow = (UserRow) iterator.next();
            outstandingReviewers.put(userRow.getUsername(), userRow);
        }
        for (Iterator iterator = outstandingOptionalReviewers.iterator(); iterator.hasNext();) {
            UserRow userRow = (UserRow) iterator.next();
            outstandingReviewers.put(userRow.getUsername(), userRow);
        }
        UserService userService = ServiceUtil.getUserService();
        //REQUIRED USERS
        for (int i = 0; i < requiredReviewers.length; i++) {
            String requiredReviewer = requiredReviewers[i];

            // Existing required reviewer: no relationship change, and the edited message goes out
            // only when the due date changed and the reviewer has not yet responded and is active.
            if (currentRequiredReviewers.containsKey(requiredReviewer)) {
                // Already a required reviewer: take them off the list of required reviewers to remove.
                currentRequiredReviewers.remove(requiredReviewer);
                if ((changeDate && outstandingReviewers.containsKey(requiredReviewer))) {
                    UserRow userRow = (UserRow) outstandingReviewers.get(requiredReviewer);
                    if (userRow.getStatus().equals(UserStatus.ACTIVE.toString())) {
                        sendReviewerEmail(requiredReviewer, reviewKey, "document_review_edited_message",
                                requiredConfigMap);
                    }
                }
            } else {
                // New to the required role: a cached lookup by username supplies the id for the
                // relationship. If the date changed and the user was already outstanding in the
                // other role they get the edited message; otherwise the initial message goes only
                // to users who were not reviewers of either role before.
                User reviewer = userService.getUserPOJOUsingCache(requiredReviewer);
                addRequiredReviewer(reviewKey, new UserKey(reviewer
                        .getId()));
                if (changeDate && outstandingReviewers.containsKey(requiredReviewer)) {
                    UserRow userRow = (UserRow) outstandingReviewers.get(requiredReviewer);
                    if (userRow.getStatus().equals(UserStatus.ACTIVE.toString())) {
                        sendReviewerEmail(requiredReviewer, reviewKey, "document_review_edited_message",
                                requiredConfigMap);
                    }
                } else if (!originalReviewers.contains(requiredReviewer)) {
                    User user = userService.getUserPOJOUsingCache(requiredReviewer);
                    if(user.getStatus().equals(UserStatus.ACTIVE.toString())) {
                        sendReviewerEmail(requiredReviewer, reviewKey, "document_reviewer_initial_message", requiredConfigMap);
                    }
                }
            }

            // Moving a user from optional to required deletes the optional relationship and drops
            // them from the optional map, so the removal pass at the end neither deletes it again
            // nor sends them a removal notice.
            if (currentOptionalReviewers.containsKey(requiredReviewer)) {
                UserRow reviewerRow = (UserRow) currentOptionalReviewers.get(requiredReviewer);
                // now a required reviewer, so drop the optional relationship
                removeOptionalReviewer(reviewKey, reviewerRow.getId());
                currentOptionalReviewers.remove(requiredReviewer);
            }

        }

        //OPTIONAL USERS
        for (int i = 0; i < optionalReviewers.length; i++) {
            String optionalReviewer = optionalReviewers[i];

            // Mirrors the required loop, using the optional map, addOptionalReviewer and the
            // template map whose "required" flag is FALSE.
            if (currentOptionalReviewers.containsKey(optionalReviewer)) {
                // Already an optional reviewer: take them off the list of optional reviewers to remove.
                currentOptionalReviewers.remove(optionalReviewer);
                if ((changeDate && outstandingReviewers.containsKey(optionalReviewer))) {
                    UserRow userRow = (UserRow) outstandingReviewers.get(optionalReviewer);
                    if (userRow.getStatus().equals(UserStatus.ACTIVE.toString())) {
                        sendReviewerEmail(optionalReviewer, reviewKey, "document_review_edited_message",
                                optionalConfigMap);
                    }
                }
            } else {
                // New to the optional role: the id from the cached lookup is linked as optional
                // before deciding between the edited and initial messages, with the same rules as
                // the required loop.
                User reviewer = userService.getUserPOJOUsingCache(optionalReviewer);
                addOptionalReviewer(reviewKey, new UserKey(reviewer.getId()));
                if (changeDate && outstandingReviewers.containsKey(optionalReviewer)) {
                    UserRow userRow = (UserRow) outstandingReviewers.get(optionalReviewer);
                    if (userRow.getStatus().equals(UserStatus.ACTIVE.toString())) {
                        sendReviewerEmail(optionalReviewer, reviewKey, "document_review_edited_message",
                                optionalConfigMap);
                    }
                } else if (!originalReviewers.contains(optionalReviewer)) {
                    User user = userService.getUserPOJOUsingCache(optionalReviewer);
                    if(user.getStatus().equals(UserStatus.ACTIVE.toString())) {
                        sendReviewerEmail(optionalReviewer, reviewKey, "document_reviewer_initial_message", optionalConfigMap);
                    }
                }
            }

            // A former required reviewer now listed as optional loses the required relationship
            // here; removing them from the required map keeps handleRemovedUsers from treating
            // them as dropped.
            if (currentRequiredReviewers.containsKey(optionalReviewer)) {
                UserRow reviewerRow = (UserRow) currentRequiredReviewers.get(optionalReviewer);
                // now an optional reviewer, so drop the required relationship
                removeRequiredReviewer(reviewKey, reviewerRow.getId());
                currentRequiredReviewers.remove(optionalReviewer);
            }
        }
        //At this point we have dealt with the lists that we have. The currentRequiredReviewers and currentOptionalReviewers are
        // lists that we do not want to exist after the edit. One is for required and the other is for optional
        handleRemovedUsers(currentRequiredReviewers, reviewKey, outstandingReviewers, optionalConfigMap, true);
        // What remains in each map after both loops are reviewers absent from the new lists; these
        // two calls delete their relationships and notify those still outstanding.
        handleRemovedUsers(currentOptionalReviewers, reviewKey, outstandingReviewers, requiredConfigMap, false);
    }

    /**
     * Validates and applies a new due date and title onto a fresh copy of the review data, writing
     * only when one of them differs. A due date before DateUtil's floor of now throws
     * InvalidDueDateException even when it equals the stored date, since that check comes first.
     * Returns whether the date changed, which editReview uses to decide on edited emails; a
     * title-only change returns false.
     */
    private boolean setReviewDateAndTitle(DocumentReviewKey reviewKey, Date dueDate, String title) throws InvalidDueDateException, VersionMismatchException, NoSuchObjectException {

        DocumentReviewDO reviewData = getDocumentReviewData(reviewKey);
        Date originalDueDate = reviewData.getDueDate();

        boolean changeDate = false;
        if(dueDate != null){
            Date today = DateUtil.getFloorOfDate(new Date());
            if (dueDate.before(today)) {
                throw new InvalidDueDateException();
            }

            // A date equal to the stored one is not a change, so resubmitting the same date leaves
            // changeDate false and sends no edited emails.
            if(!dueDate.equals(originalDueDate)){
                reviewData.setDueDate(dueDate);
                changeDate = true;
            }
        }

        boolean changeTitle = false;
        // A null title keeps the current one; an identical title is not counted as a change.
        if(title != null && !title.equals(reviewData.getTitle())){
            changeTitle = true;
            reviewData.setTitle(title);
        }
        // Nothing is written when neither field differs, so an edit that only touches reviewers
        // performs no review update.
        if(changeTitle || changeDate){
            setDocumentReviewData(reviewData);
        }
        return changeDate;
    }

    /**
     * Deletes the given role's relationship for each user left in toRemoveReviewers and sends the
     * removal message to those who had not yet responded and whose status is ACTIVE. Reviewers who
     * already responded are removed without mail. A relationship that no longer exists is
     * tolerated by the remove helpers.
     */
    private void handleRemovedUsers(Map toRemoveReviewers, DocumentReviewKey reviewKey, Map outstandingReviewers, Map configMap, boolean requiredReviewer) throws NoSuchObjectException, InvalidUsernameException {
        Set toRemoveReviewersKeySet = toRemoveReviewers.keySet();
        for (Iterator iterator = toRemoveReviewersKeySet.iterator(); iterator.hasNext();) {
            UserRow reviewerRow = (UserRow) toRemoveReviewers.get(iterator.next());
            if(requiredReviewer){
                removeRequiredReviewer(reviewKey, reviewerRow.getId());
            }else{
                removeOptionalReviewer(reviewKey, reviewerRow.getId());
            }

            if (outstandingReviewers.containsKey(reviewerRow.getUsername())) {
                if (reviewerRow.getStatus().equals(UserStatus.ACTIVE.toString())) {
                    sendReviewerEmail(reviewerRow.getUsername(), reviewKey, "document_reviewer_removal_message", configMap);
                }
            }
        }
    }

    /**
     * Fills both outputs from one reviewer list: the map gets username to row, with a later row
     * for the same username replacing an earlier one, and the set gathers usernames across every
     * call made with it.
     */
    private void extractFromList(UserList userList, Map currentReviewers,
                                 Set originalReviewers) {
        // extract the usernames and row information from the list.
        for (Iterator iterator = userList.iterator(); iterator.hasNext();) {
            UserRow userRow = (UserRow) iterator.next();
            currentReviewers.put(userRow.getUsername(), userRow);
            originalReviewers.add(userRow.getUsername());
        }
    }

    /**
     * Sends one templated email to a single user, with the review's Reply-to header and no
     * attachments. The user is looked up by username on each call, so an unknown name throws
     * InvalidUsernameException; a disabled template means the message is not sent and no error
     * reaches the caller.
     */
    private void sendReviewerEmail(String username,
                                   DocumentReviewKey documentReviewKey, String messageTemplateName,
                                   Map configMap) throws InvalidUsernameException {
        UserService userService = ServiceUtil.getUserService();
        UserDO userDO = userService.getUserData(username, false, false);

        //required for Reply-to Header
        ConfigurationDO configurationDO = SfConfiguration.getConfiguration();
        String replyToEmail = documentReviewKey.getGuid()+"@"+configurationDO.getEmailFqdn();
        Map messageProperties = new HashMap();
        messageProperties.put("Reply-to", replyToEmail);

        MessagingService messagingService = ServiceUtil.getMessagingService();
        try {
            messagingService.sendTemplatedSystemEmail(
                    new UserDO[]{userDO}, messageTemplateName, configMap, null, messageProperties);
        } catch (TemplateDisabledException e) {
            // ignore
        }
    }

    /**
     * Links the user as a required reviewer of the review. An InvalidRelationshipException is
     * replaced by a new SfSystemException, while NoSuchObjectException passes through to the
     * caller.
     */
    private void addRequiredReviewer(DocumentReviewKey reviewKey,
                                     UserKey reviewer) throws NoSuchObjectException {
        RelationshipService relationshipService = ServiceUtil
                .getRelationshipService();
        try {
            relationshipService.createRelationship(reviewer, reviewKey,
                    RequiredDocumentReviewerRelationship
                            .getRelationship(), "required documentreviewer");
        } catch (InvalidRelationshipException e) {
            throw new SfSystemException();
        }
    }

    /**
     * Same as addRequiredReviewer with the optional reviewer relationship type and its label.
     */
    private void addOptionalReviewer(DocumentReviewKey reviewKey,
                                     UserKey reviewer) throws NoSuchObjectException {
        RelationshipService relationshipService = ServiceUtil
                .getRelationshipService();
        try {
            relationshipService.createRelationship(reviewer, reviewKey,
                    OptionalDocumentReviewerRelationship.getRelationship(),
                    "optional documentreviewer");
        } catch (InvalidRelationshipException e) {
            throw new SfSystemException();
        }
    }

    /**
     * Deletes the required relationship; a missing relationship is treated as already removed, so
     * a second call finds nothing and returns quietly.
     */
    private void removeRequiredReviewer(DocumentReviewKey reviewKey,
                                        UserKey reviewer) throws NoSuchObjectException {
        RelationshipService relationshipService = ServiceUtil
                .getRelationshipService();
        try {
            relationshipService.deleteRelationship(reviewer, reviewKey,
                    RequiredDocumentReviewerRelationship.getRelationship());
        } catch (NoSuchRelationshipException e) {
            //don't need to do anything
        }
    }

    /**
     * Same as removeRequiredReviewer for the optional relationship type.
     */
    private void removeOptionalReviewer(DocumentReviewKey reviewKey,
                                        UserKey reviewer) throws NoSuchObjectException {
        RelationshipService relationshipService = ServiceUtil
                .getRelationshipService();
        try {
            relationshipService.deleteRelationship(reviewer, reviewKey,
                    OptionalDocumentReviewerRelationship.getRelationship());
        } catch (NoSuchRelationshipException e) {
            //don't need to do anything
        }
    }

    /**
     * Copies title, description and due date from the data object onto the review entity found by
     * id, throwing NoSuchObjectException when no row is found. No explicit save call is made here;
     * the entity returned by the DAO is changed in place.
     */
    private void setDocumentReviewData(DocumentReviewDO reviewData)
            throws NoSuchObjectException, VersionMismatchException {
        AuthenticationService authenticationService = ServiceUtil.getAuthenticationService();
        authenticationService.getCurrentUser();
        DocumentReview review = mDocumentReviewDAO.findById(reviewData.getId().getGuid());
        if (review == null) {
            throw new NoSuchObjectException(reviewData.getId().getGuid());
        }
        review.setTitle(reviewData.getTitle());
        review.setDescription(reviewData.getDescription());
        review.setDueDate(reviewData.getDueDate());
    }

    /**
     * Converts a review entity into its data object. Creator and last-modifier ids are turned into
     * usernames through the user service from NewServiceLookupUtil; a null id gives a null
     * username, and an id that no longer resolves becomes SfSystemException. The version number
     * and key come from the review's document version, and the type is always
     * DocumentReviewType.getType().
     */
    private DocumentReviewDO getDocumentReviewData(DocumentReview review) {
        DocumentReviewDO reviewData = new DocumentReviewDO();
        com.galroto.ctf.common.services.user.UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
        String userName = null;
        try {
            userName = review.getCreatedById() == null ? null : userService.getUsername(review.getCreatedById());
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        reviewData.setCreatedBy(userName);
        reviewData.setCreatedDate(review.getCreationDate());
        reviewData.setDescription(review.getDescription());
        reviewData.setDocumentVersion(review.getDocumentVersion()
                .getVersionNumber());
        reviewData.setDocumentVersionKey(new DocumentVersionKey(review
                .getDocumentVersion().getId()));
        reviewData.setDueDate(review.getDueDate());
        reviewData.setEndDate(review.getEndDate());
        reviewData.setId(new DocumentReviewKey(review.getId()));
        try {
            userName = review.getModifiedById() == null ? null : userService.getUsername(review.getModifiedById());
            reviewData.setLastModifiedBy(userName);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        reviewData.setLastModifiedDate(review.getModificationDate());
        reviewData.setStatus(review.getStatus());
        reviewData.setTitle(review.getTitle());
        reviewData.setType(DocumentReviewType.getType());
        reviewData.setVersion(review.getVersion());
        return reviewData;
    }

    /**
     * Every user holding the required relationship to the review, whether or not they have
     * responded, ordered by full name.
     */
    public UserList getRequiredReviewers(DocumentReviewKey id) {
        return getReviewers(id, RequiredDocumentReviewerRelationship
                .getRelationship());
    }

    /**
     * Every user holding the optional relationship to the review, responded or not, ordered by
     * full name.
     */
    public UserList getOptionalReviewers(DocumentReviewKey id) {
        return getReviewers(id, OptionalDocumentReviewerRelationship
                .getRelationship());
    }

    /*
      * Need to get some information about the users..
      */
    private UserList getReviewers(DocumentReviewKey id, Relationship type) {
        // The query reaches users through the relationship named by type, selects the columns a
        // UserRow is filled from, and limits rows to this review's id and to a review not flagged
        // deleted.
        Query query = new Query();
        DocumentReviewFields fields = new DocumentReviewFields();

        FieldElement userId = query.addMember(fields.relationshipUser(
                type.getName()).id(), "id");
        FieldElement username = query.addMember(fields.relationshipUser(
                type.getName()).username(), "username");
        FieldElement email = query.addMember(fields.relationshipUser(
                type.getName()).email(), "email");
        FieldElement fullName = query.addMember(fields.relationshipUser(
                type.getName()).fullName(), "fullName");
        FieldElement isSuperUser = query.addMember(fields.relationshipUser(
                type.getName()).isSuperUser(), "isSuperUser");
        FieldElement status = query.addMember(fields.relationshipUser(
                type.getName()).status(), "status");
        FieldElement version = query.addMember(fields.relationshipUser(
                type.getName()).version(), "version");

        FieldElement idField = query.addMember(fields.id(), "fieldId");
        FieldElement deleted = query.addMember(fields.deleted(),
                "fieldDeleted");

        query.addSelect(userId);
        query.addSelect(username);
        query.addSelect(email);
        query.addSelect(fullName);
        query.addSelect(isSuperUser);
        query.addSelect(status);
        query.addSelect(version);

        query.addWhere(new EqualityClause(idField, EqualityClause.EQUALS,
                id.getGuid()));
        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS,
                QueryConstants.BOOLEAN_FALSE));

        // Ordering by full name gives callers a stable display order for reviewer lists.
        query.addOrderByColumn(fullName);

        UserList result = (UserList) query.execute(new UserList());

        return result;
    }

    /**
     * Loads a review by key; a missing row raises NoSuchObjectException carrying the GUID instead
     * of returning null, which the other public methods rely on.
     */
    public DocumentReviewDO getDocumentReviewData(
            DocumentReviewKey documentReviewKey) throws NoSuchObjectException {
        DocumentReview review = mDocumentReviewDAO.findById(documentReviewKey.getGuid());

        if(review == null){
            throw new NoSuchObjectException(documentReviewKey.getGuid());
        }

        return getDocumentReviewData(review);
    }

    /**
     * Answers whether the document at path has an open review. The view permission on the project
     * is checked first and its absence throws, while a path or document that cannot be found
     * yields false. An open review is detected by findOpenOnDocument returning normally.
     */
    public boolean hasActiveReviews(ItemPath path) throws RBACPermissionDeniedException {
        boolean hasReview = false;

        AccessControlService access = ServiceUtil.getAccessControlService();
        boolean hasViewDocuments = access.hasPermission(path.getProjectPath(),
                DocumentType.CATEGORY_VIEW.VIEW, path);

        if (!hasViewDocuments) {
            throw new RBACPermissionDeniedException(
                    DocumentType.CATEGORY_VIEW.VIEW);
        }

        try {
            CoreService coreService = ServiceUtil.getCoreService();
            ObjectKey documentKey = coreService.getObjectKey(path);
            Document document = mDocumentDAO.findById(documentKey.getGuid());
            DocumentReview documentReview = mDocumentReviewDAO.findOpenOnDocument(document);
            hasReview = documentReview != null;

        } catch (NoSuchObjectException e) {
            // if we don't find the document, make the client side think that no
            // review exists.
            hasReview = false;
        }

        return hasReview;
    }

    /**
     * Delegates to the DAO, passing the document version key as a string.
     */
    public boolean hasReviews(String documentVersionKey) {
        return mDocumentReviewDAO.hasReviews(documentVersionKey);
    }

    /**
     * Lists every non-deleted review of the item at path, open or closed, and fills each row with
     * the reviewers who have not yet responded. Each row costs two extra queries, one per role, so
     * N reviews run 2N + 1 queries. The username and full-name arrays are filled in the same loop,
     * so index i in both refers to the same user.
     */
    public DocumentReviewList listReviews(ItemPath path)
            throws RBACPermissionDeniedException {
        Query query = getDocumentReviewsQuery(path);

        // Execute the query, get back a list of DocumentReview's
        DocumentReviewList list = (DocumentReviewList) query
                .execute(new DocumentReviewList());

        Iterator reviewIter = list.iterator();
        while (reviewIter.hasNext()) {
            DocumentReviewRow row = (DocumentReviewRow) reviewIter.next();

            UserList outstandingRequired = getOutstandingRequiredReviewers(row
                    .getId());
            // Arrays are sized from the list so each outstanding reviewer fills one slot; with no
            // outstanding reviewers the arrays are empty rather than null.
            String[] outstandingUserNames = new String[outstandingRequired
                    .size()];
            String[] outstandingFullNames = new String[outstandingRequired
                    .size()];
            int index = 0;
            Iterator iter = outstandingRequired.iterator();
            while (iter.hasNext()) {
                UserRow userRow = (UserRow) iter.next();
                outstandingUserNames[index] = userRow.getUsername();
                outstandingFullNames[index] = userRow.getFullName();
                index++;
            }

            row.setRequiredReviewersUsernames(outstandingUserNames);
            row.setRequiredReviewersFullnames(outstandingFullNames);

            UserList outstandingOptional = getOutstandingOptionalReviewers(row
                    .getId());
            String[] outstandingUserNames2 = new String[outstandingOptional
                    .size()];
            String[] outstandingFullNames2 = new String[outstandingOptional
                    .size()];
            index = 0;
            Iterator iter1 = outstandingOptional.iterator();
            while (iter1.hasNext()) {
                UserRow userRow = (UserRow) iter1.next();
                outstandingUserNames2[index] = userRow.getUsername();
                outstandingFullNames2[index] = userRow.getFullName();
                index++;
            }

            row.setOptionalReviewersUsernames(outstandingUserNames2);
            row.setOptionalReviewersFullnames(outstandingFullNames2);
        }

        return list;
    }

    /**
     * Builds, without running, the review listing query after checking view permission. An item is
     * matched by its name, folder path and project path together, reached through document
     * version, document, item and folder. Reviews flagged deleted and reviews in deleted folders
     * are left out, and no status filter is applied.
     */
    private Query getDocumentReviewsQuery(ItemPath itemPath)
            throws RBACPermissionDeniedException {
        AccessControlService access = ServiceUtil.getAccessControlService();
        boolean hasViewDocuments = access.hasPermission(itemPath
                .getProjectPath(), DocumentType.CATEGORY_VIEW.VIEW, itemPath);

        if (!hasViewDocuments) {
            throw new RBACPermissionDeniedException(
                    DocumentType.CATEGORY_VIEW.VIEW);
        }

        Query query = new Query();

        DocumentReviewFields documentReview = new DocumentReviewFields();

        FieldElement id = query.addMember(documentReview.id(), "id");
        FieldElement docId = query.addMember(documentReview.documentVersion()
                .document().id(), "documentId");
        FieldElement title = query.addMember(documentReview.title(), "title");
        FieldElement description = query.addMember(documentReview.description(), "description");
        FieldElement documentVersionKey = query.addMember(documentReview
                .documentVersion().id(), "documentVersionKey");
        FieldElement documentVersion = query.addMember(documentReview
                .documentVersion().versionNumber(), "documentVersion");
        FieldElement dueDate = query.addMember(documentReview.dueDate(),
                "dueDate");
        FieldElement endDate = query.addMember(documentReview.endDate(),
                "endDate");
        FieldElement status = query.addMember(documentReview.status(), "status");

        FieldElement itemName = query.addMember(documentReview.documentVersion()
                .document().extensionItem().name(), "itemName");
        FieldElement folderPathString = query.addMember(documentReview
                .documentVersion().document().extensionItem().folder().path(),
                "folderPathString");
        FieldElement folderDeletedField = query.addMember(documentReview
                .documentVersion().document().extensionItem().folder()
                .deleted(), "folderDeleted");
        FieldElement projectPathString = query.addMember(documentReview
                .documentVersion().document().extensionItem().folder()
                .project().path(), "projectPathString");

        FieldElement deleted = query.addMember(documentReview.deleted(),
                "deleted");

        query.addWhere(new EqualityClause(deleted,
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(folderDeletedField,
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new EqualityClause(itemName,
                EqualityClause.EQUALS, itemPath.getItemName()));
        query.addWhere(new EqualityClause(folderPathString,
                EqualityClause.EQUALS, itemPath.getFolderPathString()));
        query.addWhere(new EqualityClause(projectPathString,
                EqualityClause.EQUALS, itemPath.getProjectPathString()));

        query.addSelect(id);
        query.addSelect(docId);
        query.addSelect(title);
        query.addSelect(description);
        query.addSelect(documentVersionKey);
        query.addSelect(documentVersion);
        query.addSelect(dueDate);
        query.addSelect(endDate);
        query.addSelect(status);

        return query;
    }

    /**
     * Existence check only: returns normally if the review row exists, otherwise throws
     * NoSuchObjectException.
     */
    public void validateDocumentReview(DocumentReviewKey documentReviewKey) throws NoSuchObjectException {
        DocumentReview review = mDocumentReviewDAO.findById(documentReviewKey.getGuid());
        if(review == null){
            throw new NoSuchObjectException(documentReviewKey.getGuid());
        }

    }

    /**
     * Closes a review and sets the document's status to newStatus. An empty status or the literal
     * "Review" is rejected before any lookup. The document status is changed first, then the
     * review is marked "closed" with the current time as end date, and the email's review data is
     * built only after that so the template sees the closed state and end date.
     */
    public void closeReview(final DocumentReviewKey id,
                            final String newStatus) throws NoSuchObjectException,
            InvalidDocumentStatusException {
        if (StringUtil.isEmpty(newStatus) || newStatus.equals("Review")) {
            throw new InvalidDocumentStatusException(newStatus);

        }

        MessagingService messagingService = ServiceUtil.getMessagingService();
        ServiceUtil.getDocumentService();

        // A missing review is reported before the document status is touched.
        DocumentReview review = mDocumentReviewDAO.findById(id.getGuid());
        if(review == null){
            throw new NoSuchObjectException(id.getGuid());
        }
        DocumentVersionKey versionKey = new DocumentVersionKey(review.getDocumentVersion().getId());
        // update the major status:
        mDocumentHelperLocal.changeDocumentStatus(versionKey, newStatus);
        // The review's own document version key drives both the status change and the document
        // data read for the email.
        DocumentDO documentData = mDocumentHelperLocal.getDocumentData(versionKey);

        // mark as closed:
        review.setStatus("closed");

        // set the end date:
        review.setEndDate(new Date());

        // Get the outstanding reviewers
        UserList requiredUsers = getOutstandingReviewers(new DocumentReviewKey(review.getId()), RequiredDocumentReviewerRelationship.getRelationship(), true);
        // Only active reviewers who have not responded are picked; the optional list is appended
        // to the required one so a single send covers both, with no "required" flag, Reply-to or
        // attachment.
        UserList optionalUsers = getOutstandingReviewers(new DocumentReviewKey(review.getId()), OptionalDocumentReviewerRelationship.getRelationship(), true);
        requiredUsers.addAll(optionalUsers);

        DocumentReviewDO reviewData = getDocumentReviewData(review);

        HashMap configMap = new HashMap();

        configMap.put("document", documentData);
        configMap.put("review", reviewData);

        try {
            messagingService.sendTemplatedSystemEmail(requiredUsers, "document_reviewer_closed_message", configMap, null);
        } catch (TemplateDisabledException e) {
            // don't worry about it
        }

    }

    /**
     * Sends a reminder carrying a caller-supplied body to active reviewers who have not responded,
     * required first then optional, sharing one template map whose "required" flag is switched
     * between sends. Document data is read by path, not by the review's version key. The
     * attachment is added whenever attachDocument is true, with no file URL check. A stored file
     * that cannot be found or read becomes SfSystemException.
     */
    public void sendReviewReminderEmail(final ItemPath documentPath,
                                        final DocumentReviewKey key, final String body,
                                        final boolean attachDocument) throws NoSuchObjectException {
        DocumentReviewDO reviewData = getDocumentReviewData(key);

        final DocumentDO documentData;
        try {
            documentData = mDocumentHelperLocal.getDocumentData(documentPath);
            MessagingService messagingService = ServiceUtil.getMessagingService();

            // Note that we cannot rely on the event notification, because
            // we need to create a special configmap that includes the
            // attachment
            MimeAttachment[] attachments = new MimeAttachment[0];
            if (attachDocument) {
                FileStorageService fileStorageService = ServiceUtil.getFileStorageService();
                RawFileStorage fileStorage = fileStorageService.getRawFileStorage();
                // The file is fetched by the document's file key from raw file storage, as in
                // addReviewers.
                File file = fileStorage.fetchStoredFile(documentData.getFileKey());
                // Get reference to the document using the filename
                MimeAttachment attachment = new GenericMimeAttachment(
                        documentData.getMimeType(), documentData.getFileName(), file);
                attachments = new MimeAttachment[]{attachment};
            }

            //required for Reply-to Header
            ConfigurationDO configurationDO = SfConfiguration.getConfiguration();
            String replyToEmail = key.getGuid()+"@"+configurationDO.getEmailFqdn();
            Map messageProperties = new HashMap();
            messageProperties.put("Reply-to", replyToEmail);

            final HashMap configMap = new HashMap();

            CoreService core = ServiceUtil.getCoreService();

            ProjectDO projectData = core.getProjectData(documentData.getProjectId());
            FolderDO folderData = core.getFolderData(documentData.getFolderId());

            configMap.put("project", projectData);
            configMap.put("folder", folderData);
            configMap.put("item", reviewData);
            configMap.put("document", documentData);
            configMap.put("review", reviewData);
            // "body" carries the caller's reminder text into the template alongside the same
            // project, folder, item, document and review keys used by the other review emails.
            configMap.put("body", body);

            // ask for both kinds of relationships:
            UserList outstandingRequiredReviewers = getOutstandingReviewers(key, RequiredDocumentReviewerRelationship.getRelationship(), true);
            // The third argument true limits both lists to users whose status is ACTIVE.
            UserList outstandingOptionalReviewers = getOutstandingReviewers(key, OptionalDocumentReviewerRelationship.getRelationship(), true);

            // Both sends share one try, so a disabled template on the first send skips the second
            // as well.
            try {
                // send it to all the required reviewers
                configMap.put("required", Boolean.TRUE);
                messagingService.sendTemplatedSystemEmail(outstandingRequiredReviewers, "document_reviewer_reminder_message", configMap, attachments, messageProperties);

                // send it to all the optional reviewers
                configMap.put("required", Boolean.FALSE);
                messagingService.sendTemplatedSystemEmail(outstandingOptionalReviewers, "document_reviewer_reminder_message", configMap, attachments, messageProperties);

            } catch (TemplateDisabledException e) {
                // ignore
            }
        } catch (FileNotFoundException e){
            // A stored file that cannot be found is reported the same way as any other read
            // failure, as an unchecked SfSystemException.
            throw new SfSystemException(e);
        } catch (IOException e) {
            throw new SfSystemException(e);
        }
    }

    /*
     * Return a list of users that have not yet sent a comment on this review.
     * param id The DocumentReview id param type Either the required or
     * optional type
     */
    private UserList getOutstandingReviewers(DocumentReviewKey id, Relationship type, boolean activeUsersOnly) {
        // The left join pairs each reviewer with comments they created on this review only, since
        // the join condition ties the comment's object id to the review; the IS NULL filter then
        // keeps reviewers with no such comment. For example reviewers ann and bob where only bob
        // commented returns just ann. With activeUsersOnly the user status must also equal ACTIVE.
        Query query = new Query();

        DocumentReviewFields fields = new DocumentReviewFields();
        CommentFields commentFields = new CommentFields();

        FieldElement userId = query.addMember(fields.relationshipUser(type.getName()).id(), "id");
        FieldElement username = query.addMember(fields.relationshipUser(type.getName()).username(), "username");
        FieldElement email = query.addMember(fields.relationshipUser(type.getName()).email(), "email");
        FieldElement fullName = query.addMember(fields.relationshipUser(type.getName()).fullName(), "fullName");
        FieldElement isSuperUser = query.addMember(fields.relationshipUser(type.getName()).isSuperUser(), "isSuperUser");
        FieldElement status = query.addMember(fields.relationshipUser(type.getName()).status(), "status");
        FieldElement version = query.addMember(fields.relationshipUser(type.getName()).version(), "version");

        FieldElement idField = query.addMember(fields.id(), "fieldId");
        FieldElement deleted = query.addMember(fields.deleted(), "fieldDeleted");

        // The comment columns take part only through the left join below and are not selected.
        FieldElement commentedUserIds = query.addMember(commentFields.createdBy().id(), "commentedUserId");
        FieldElement objectId = query.addMember(commentFields.objectId(), "commentedObjectId");

        query.addSelect(userId);
        query.addSelect(username);
        query.addSelect(email);
        query.addSelect(fullName);
        query.addSelect(isSuperUser);
        query.addSelect(status);
        query.addSelect(version);

        query.addWhere(new EqualityClause(idField, EqualityClause.EQUALS, id.getGuid()));

        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        if (activeUsersOnly){
            query.addWhere(new EqualityClause(status, EqualityClause.EQUALS, UserStatus.ACTIVE.toString()));
        }

        LeftJoinClause leftJoinClause = new LeftJoinClause(userId, commentedUserIds);
        leftJoinClause.addWhere(new EqualityClause(objectId, EqualityClause.EQUALS, id.getGuid()));
        query.addWhere(leftJoinClause);
        query.addWhere(new NullClause(commentedUserIds, NullClause.IS_NULL));

        query.addOrderByColumn(fullName);

        UserList result = (UserList) query.execute(new UserList());

        return result;
    }

    /**
     * Includes users of every status; closeReview and sendReviewReminderEmail call the private
     * method with the active-only flag instead.
     */
    public UserList getOutstandingRequiredReviewers(DocumentReviewKey id) {
        return getOutstandingReviewers(id, RequiredDocumentReviewerRelationship.getRelationship(), false);
    }

    /**
     * Optional-role counterpart of getOutstandingRequiredReviewers, also including users of every
     * status.
     */
    public UserList getOutstandingOptionalReviewers(DocumentReviewKey id) {
        return getOutstandingReviewers(id, OptionalDocumentReviewerRelationship.getRelationship(), false);
    }

    /**
     * Verify that the user is a reviewer on the given document review.
     */
    public boolean isReviewer(DocumentReviewKey documentReviewKey, String username) throws NoSuchObjectException {
        // Checks the required relationship first and returns on a match, querying the optional one
        // only after that; a null list from the service counts as no match. The test is whether
        // the returned list contains the username string.
        RelationshipService relationshipService = ServiceUtil.getRelationshipService();
        List originList1;
        try {
            originList1 = relationshipService.getRelatedUsers(documentReviewKey, RelationshipRole.TARGET,
                    RequiredDocumentReviewerRelationship.getRelationship());
        } catch (InvalidRelationshipException e) {
            throw new SfSystemException(e);
        }

        if (originList1 != null && originList1.contains(username)){
            return true;
        }

        List originList2;
        try {
            originList2 = relationshipService.getRelatedUsers(documentReviewKey, RelationshipRole.TARGET,
                    OptionalDocumentReviewerRelationship.getRelationship());
        } catch (InvalidRelationshipException e) {
            throw new SfSystemException(e);
        }

        if (originList2 != null && originList2.contains(username)){
            return true;
        }

        return false;
    }

    /**
     * Records the current user's response: each non-null stored file becomes an attachment on the
     * review, and the comment goes to the update event along with those attachments. An empty
     * comment is replaced by "---", which listReviewResponses later treats as no text. The
     * review's creator then gets the response email naming the reviewer.
     */
    public void submitReviewResponse(DocumentReviewKey documentReviewKey, String comment, StoredFileDO[] storedFile) throws NoSuchObjectException {
        HashMap messageTemplateMap = new HashMap();
        AttachmentDO[] attachments = null;

        // The template map gets "comment" only for real text, so the placeholder never appears in
        // the email.
        if(StringUtil.isEmpty(comment)){
            comment = "---";
        }else{
            messageTemplateMap.put("comment", comment);
        }

        // A null or empty array leaves attachments null, and the event receives null.
        if(storedFile != null && storedFile.length > 0){
            AttachmentService attachmentService = ServiceUtil.getAttachmentService();
            // The array keeps the input's length and positions; a null stored file leaves a null
            // slot at that index.
            attachments = new AttachmentDO[storedFile.length];

            for(int i= 0; i < storedFile.length; i++){
                StoredFileDO storedFileDO = storedFile[i];
                if( storedFileDO != null){
                    AttachmentDO attachment = attachmentService.createAttachment(documentReviewKey, storedFileDO);
                    attachments[i] = attachment;
                }
            }

            // The "attachment" key is set whenever a non-empty array was passed; its value is
            // fixed text.
            messageTemplateMap.put("attachment", "yup, there's one there.");
        }

        DocumentReviewDO reviewData = getDocumentReviewData(documentReviewKey);
        DocumentDO documentData = mDocumentHelperLocal.getDocumentData(reviewData.getDocumentVersionKey());

        // The same data object is passed as both old and new, since the review's own fields are
        // not changed by a response; the comment and attachments are the extra arguments.
        DocumentReviewEvent.notifyUpdate(reviewData, reviewData, comment, attachments);

        UserService userService = ServiceUtil.getUserService();
        UserDO createdByDO;
        try {
            // The creator is looked up by the username stored on the review; failing to find that
            // user is treated as a system error.
            createdByDO = userService.getUserData(reviewData.getCreatedBy(), false, false);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException();
        }

        AuthenticationService authenticationService = ServiceUtil.getAuthenticationService();
        User reviewerData = authenticationService.getCurrentUserPOJO();

        try {
            //required for Reply-to Header
            ConfigurationDO configurationDO = SfConfiguration.getConfiguration();
            // Same Reply-to form as the other review emails, so a reply from the creator is
            // addressed to this review.
            String replyToEmail = documentReviewKey.getGuid()+"@"+configurationDO.getEmailFqdn();
            Map messageProperties = new HashMap();
            messageProperties.put("Reply-to", replyToEmail);
            MessagingService messagingService = ServiceUtil.getMessagingService();

            CoreService core = ServiceUtil.getCoreService();

            ProjectDO projectData = core.getProjectData(documentData
                    .getProjectId());
            FolderDO folderData = core.getFolderData(documentData.getFolderId());

            messageTemplateMap.put("project", projectData);
            messageTemplateMap.put("folder", folderData);
            messageTemplateMap.put("item", reviewData);
            messageTemplateMap.put("review", reviewData);
            messageTemplateMap.put("document", documentData);
            messageTemplateMap.put("reviewer", reviewerData.getFullName());

            messagingService.sendTemplatedSystemEmail(new UserDO[]{createdByDO}, "document_review_response_message", messageTemplateMap, null, messageProperties);
        } catch (TemplateDisabledException e) {
            //it's ok
        }
    }

    /**
     * Builds one row per comment on the review, joining each comment to the attachments added in
     * the same transaction. Attachments are first grouped into a map from transaction id to a list
     * of attachment keys, then each comment looks up its transaction's list. Each row's id is the
     * review key, not a comment id; a comment whose text is "---" gets no comment text; an
     * attachment that cannot be loaded is skipped.
     */
    public ReviewResponseList listReviewResponses(DocumentReviewKey documentReviewKey) {

        CommentService commentService = ServiceUtil.getCommentService();
        CommentList commentList = commentService.listComments(documentReviewKey);

        AttachmentService attachmentService = ServiceUtil.getAttachmentService();
        List<AttachmentData> attachmentList = attachmentService.listAttachments(documentReviewKey,false);

        Map attachmentMap = new HashMap(attachmentList.size());

        for (Iterator iterator = attachmentList.iterator(); iterator.hasNext();) {
            AttachmentData attachmentRow = (AttachmentData) iterator.next();
            // The first attachment seen for a transaction creates its list; later ones in the same
            // transaction append to it.
            List attachmentIdList = (List) attachmentMap.get(attachmentRow.getTransactionId());
            if(attachmentIdList == null){
                attachmentIdList = new ArrayList();
                attachmentMap.put(attachmentRow.getTransactionId(), attachmentIdList);
            }
            attachmentIdList.add(new AttachmentKey(attachmentRow.getAttachmentId()));

        }

        // now we have the details we need to combine it to make it into a list:
        ReviewResponseList resultList = new ReviewResponseList();
        resultList.setColumnNames(new String[]{"id", "createdBy", "createdByFullname", "dateCreated", "comment", "attachmentDOs"});

        for (Iterator iterator = commentList.iterator(); iterator.hasNext();) {
            CommentRow commentRow = (CommentRow) iterator.next();
            ReviewResponseRow resultRow = new ReviewResponseRow();
            resultRow.setCreatedBy(commentRow.getCreatedBy());
            resultRow.setCreatedByFullname(commentRow.getCreatedByFullname());
            resultRow.setDateCreated(commentRow.getDateCreated());
            resultRow.setId(documentReviewKey);

            // check for a non-empty comment
            if(!commentRow.getDescription().equals("---")){
                resultRow.setComment(commentRow.getDescription());
            }
            // look up the attachment and fill in the value if any...
            if(attachmentMap.containsKey(commentRow.getTransactionId().getGuid())){
                List attachmentIdList = (List) attachmentMap.get(commentRow.getTransactionId().getGuid());

                List attachmentDOs = new ArrayList();
                for(int i=0; i< attachmentIdList.size(); i++){
                    AttachmentKey attachmentKey = (AttachmentKey) attachmentIdList.get(i);
                    try {
                        AttachmentDO attachmentDO =  attachmentService.getAttachmentData(documentReviewKey.getGuid(), attachmentKey);
                        attachmentDOs.add(attachmentDO);
                    } catch (NoSuchObjectException e) {
                        // ignore it
                    }
                }
                // Rows whose transaction has no attachments keep attachmentDOs unset rather than
                // an empty array.
                resultRow.setAttachmentDOs((AttachmentDO[]) attachmentDOs.toArray(new AttachmentDO[attachmentDOs.size()]));
            }

            resultList.add(resultRow);
        }

        return resultList;
    }

    /**
     * Lists open reviews created by username, one row per review with a count of reviewer
     * relationships and a count of responses found through the left join. Deleted reviews,
     * documents, folders and relationships are excluded, and only required and optional reviewer
     * relationships whose target is the review are joined. Rows are limited to the range 0 through
     * numRows - 1, so numRows 10 returns at most ten rows; filters are added as further
     * conditions.
     */
    public CreatedReviewList listCreatedReviews(
            ProjectPath projectPath, String username, Filter filters, int numRows)
            throws SearchQuerySyntaxException {
        Relationship requiredReviewer = RequiredDocumentReviewerRelationship
                .getRelationship();
        Relationship optionalReviewer = OptionalDocumentReviewerRelationship
                .getRelationship();

        Query query = new Query();

        DocumentReviewFields documentReview = new DocumentReviewFields();
        RelationshipFields relationshipFields = new RelationshipFields();
        CommentFields comment = new CommentFields();

        FieldElement id = query.addMember(documentReview.id(), "id");
        FieldElement documentId = query.addMember(documentReview
                .documentVersion().document().id(), "documentId");
        FieldElement title = query.addMember(documentReview.documentVersion()
                .document().extensionItem().title(), "title");
        FieldElement dueDate = query.addMember(documentReview.dueDate(),
                "dueDate");
        FieldElement status = query.addMember(documentReview.status(), "status");
        FieldElement projectPathString = query.addMember(documentReview
                .documentVersion().document().extensionItem().folder().project()
                .path(), "projectPathString");
        FieldElement projectTitle = query.addMember(documentReview
                .documentVersion().document().extensionItem().folder().project()
                .title(), "projectTitle");
        FieldElement documentFolderDeleted = query.addMember(documentReview
                .documentVersion().document().extensionItem().folder()
                .deleted(), "documentFolderDeleted");

        FieldElement createdBy = query.addMember(documentReview.createdById()
                .username(), "createdBy");

        FieldElement relationshipName = query.addMember(relationshipFields
                .relationshipTypeName(), "relationshipName");
        FieldElement reviewerId = query.addMember(relationshipFields.originId(),
                "reviewerId");
        FieldElement targetId = query.addMember(relationshipFields.targetId(),
                "targetId");

        FieldElement commentObjectId = query.addMember(comment.objectId(),
                "commentObjectId");
        FieldElement commentUserId = query.addMember(comment.createdBy().id(),
                "commentUserId");

        // reviewerCount counts relationship origin ids; respondedReviewerCount counts comment
        // creator ids from the left join, which are absent for reviewers with no matching comment.
        FieldElement reviewerCount = query.addOperator(Aggregators.COUNT,
                reviewerId, "reviewerCount");
        FieldElement outstandingReviewerCount = query.addOperator(
                Aggregators.COUNT, commentUserId, "respondedReviewerCount");

        FieldElement deleted = query.addMember(documentReview.deleted(),
                "deleted");
        FieldElement documentDeleted = query.addMember(documentReview
                .documentVersion().document().extensionItem().deleted(),
                "documentDeleted");
        FieldElement relationshipDeleted = query.addMember(relationshipFields
                .deleted(), "relationshipDeleted");

        query.addWhere(new EqualityClause(deleted,
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(documentFolderDeleted,
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new EqualityClause(relationshipDeleted,
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(documentDeleted,
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(createdBy,
                EqualityClause.EQUALS, username));
        query.addWhere(new EqualityClause(status,
                EqualityClause.EQUALS, "open"));
        // A null projectPath means all projects. Otherwise the match covers the project and its
        // subprojects: for path string "a.b", "a.b" matches by equality and "a.b.c" by the LIKE
        // pattern "a.b.%", while "a.bc" matches neither.
        if (projectPath != null) {
            OrCombiner orCombiner = new OrCombiner();
            orCombiner.add(new EqualityClause(projectPathString,
                    EqualityClause.EQUALS, projectPath
                    .getProjectPathString()));
            // the project itself or any of its subprojects
            orCombiner.add(new EqualityClause(projectPathString,
                    EqualityClause.LIKE, projectPath
                    .getProjectPathString()
                    + "."
                    + "%"));
            query.addWhere(orCombiner);
        }

        // Equating the relationship target with the review id joins each review to its reviewer
        // relationships.
        query.addWhere(new EqualityClause(targetId,
                EqualityClause.EQUALS, id));

        OrCombiner orCombiner = new OrCombiner();
        orCombiner.add(new EqualityClause(relationshipName,
                EqualityClause.EQUALS, requiredReviewer.getName()));
        orCombiner.add(new EqualityClause(relationshipName,
                EqualityClause.EQUALS, optionalReviewer.getName()));
        query.addWhere(orCombiner);

        // Comments are joined by reviewer id and limited to comments on the review; there is no IS
        // NULL filter here, so reviewers with and without comments both stay in the rows the two
        // COUNT columns are taken over.
        LeftJoinClause leftJoinClause = new LeftJoinClause(reviewerId,
                commentUserId);
        leftJoinClause.addWhere(new EqualityClause(commentObjectId,
                EqualityClause.EQUALS, targetId));
        query.addWhere(leftJoinClause);

        query.addSelect(id);
        query.addSelect(documentId);
        query.addSelect(title);
        query.addSelect(dueDate);
        query.addSelect(reviewerCount);
        query.addSelect(outstandingReviewerCount);
        query.addSelect(projectPathString);
        query.addSelect(projectTitle);

        query.addFilter(filters);

        // The range arguments are 0 and numRows - 1, which caps the number of rows returned.
        CreatedReviewList reviews = (CreatedReviewList) query.execute(
                new CreatedReviewList(), 0, numRows - 1);

        return reviews;
    }

    /**
     * Lists open reviews on which userName is a reviewer of either role and has not yet commented,
     * capped at numRows rows. numRows of zero returns an empty list at once, since the range below
     * would run from 0 to -1. An unknown user name raises InvalidUsernameException from the cached
     * lookup.
     */
    public OutstandingReviewList listOutstandingReviews(
            ProjectPath projectPath, String userName, Filter filter, int numRows)
            throws SearchQuerySyntaxException, InvalidUsernameException {
        if (numRows == 0) {
            return new OutstandingReviewList();
        }

        UserService userService = ServiceUtil.getUserService();
        // Resolves the user's id, which the reviewer-origin condition below needs; the lookup goes
        // through the user cache.
        User user = userService.getUserPOJOUsingCache(userName);

        Relationship requiredReviewer = RequiredDocumentReviewerRelationship.getRelationship();
        Relationship optionalReviewer = OptionalDocumentReviewerRelationship.getRelationship();

        Query query = new Query();

        DocumentReviewFields documentReview = new DocumentReviewFields();
        RelationshipFields relationshipFields = new RelationshipFields();
        CommentFields comment = new CommentFields();

        FieldElement id = query.addMember(documentReview.id(), "id");
        FieldElement docId = query.addMember(documentReview.documentVersion()
                .document().id(), "documentId");
        FieldElement title = query.addMember(documentReview.documentVersion()
                .document().extensionItem().title(), "title");
        FieldElement dueDate = query.addMember(documentReview.dueDate(),
                "dueDate");
        FieldElement status = query.addMember(documentReview.status(), "status");
        FieldElement requestedBy = query.addMember(documentReview.createdById()
                .username(), "requestedBy");
        FieldElement requestedByFullname = query.addMember(documentReview
                .createdById().fullName(), "requestedByFullName");
        FieldElement projectPathString = query.addMember(documentReview
                .documentVersion().document().extensionItem().folder().project()
                .path(), "projectPathString");
        FieldElement projectDeleted = query.addMember(documentReview
                .documentVersion().document().extensionItem().folder().project()
                .deleted(), "projectDeleted");

        FieldElement projectTitle = query.addMember(documentReview
                .documentVersion().document().extensionItem().folder().project()
                .title(), "projectTitle");

        FieldElement relationshipName = query.addMember(relationshipFields
                .relationshipTypeName(), "relationshipName");
        FieldElement reviewerId = query.addMember(relationshipFields.originId(),
                "reviewerId");
        FieldElement targetId = query.addMember(relationshipFields.targetId(),
                "targetId");

        FieldElement commentObjectId = query.addMember(comment.objectId(),
                "commentObjectId");
        FieldElement commentUserId = query.addMember(comment.createdBy().id(),
                "commentUserId");

        FieldElement deleted = query.addMember(documentReview.deleted(),
                "deleted");
        FieldElement documentDeleted = query.addMember(documentReview
                .documentVersion().document().extensionItem().deleted(),
                "documentDeleted");
        FieldElement relationshipDeleted = query.addMember(relationshipFields
                .deleted(), "relationshipDeleted");

        query.addWhere(new EqualityClause(deleted,
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new EqualityClause(relationshipDeleted,
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // Project deletion is checked here, while listCreatedReviews checks folder deletion
        // instead.
        query.addWhere(new EqualityClause(projectDeleted,
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(documentDeleted,
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new EqualityClause(status,
                EqualityClause.EQUALS, "open"));

         // Same project-and-subprojects match as in listCreatedReviews, on the dotted project path
         // string.
         if (projectPath != null) {
            OrCombiner orCombiner = new OrCombiner();
            orCombiner.add(new EqualityClause(projectPathString,
                    EqualityClause.EQUALS, projectPath
                    .getProjectPathString()));
            // the project itself or any of its subprojects
            orCombiner.add(new EqualityClause(projectPathString,
                    EqualityClause.LIKE, projectPath
                    .getProjectPathString()
                    + "."
                    + "%"));
            query.addWhere(orCombiner);
        }

        query.addWhere(new EqualityClause(targetId,
                EqualityClause.EQUALS, id));
        // Restricts relationships to those originating from this user, so each review appears only
        // through this user's own reviewer link.
        query.addWhere(new EqualityClause(reviewerId,
                EqualityClause.EQUALS, user.getId()));

        OrCombiner orCombiner = new OrCombiner();
        orCombiner.add(new EqualityClause(relationshipName,
                EqualityClause.EQUALS, requiredReviewer.getName()));
        orCombiner.add(new EqualityClause(relationshipName,
                EqualityClause.EQUALS, optionalReviewer.getName()));
        query.addWhere(orCombiner);

        // The left join attaches only this user's comments on the review; the IS NULL test on the
        // comment object id then keeps reviews with no such comment. For example if the user
        // commented on review R1 but not on R2, only R2 is listed.
        LeftJoinClause leftJoinClause = new LeftJoinClause(reviewerId,
                commentUserId);
        leftJoinClause.addWhere(new EqualityClause(commentObjectId,
                EqualityClause.EQUALS, targetId));
        leftJoinClause.addWhere(new EqualityClause(commentUserId,
                EqualityClause.EQUALS, reviewerId));
        query.addWhere(leftJoinClause);
        query.addWhere(new NullClause(commentObjectId,
                NullClause.IS_NULL));

        query.addSelect(id);
        query.addSelect(docId);
        query.addSelect(title);
        query.addSelect(dueDate);
        query.addSelect(requestedBy);
        query.addSelect(requestedByFullname);
        query.addSelect(projectPathString);
        query.addSelect(projectTitle);

        query.addFilter(filter);

        OutstandingReviewList reviews = (OutstandingReviewList) query.execute(
                new OutstandingReviewList(), 0, numRows - 1);

        return reviews;
    }

    /**
     * Removes the user from every open review on which they are a reviewer, deleting both
     * relationship types for each; a relationship that does not exist is skipped, while a missing
     * user or review becomes SfSystemException. Reviews not in status "open" keep their reviewer
     * links.
     */
    public void removeDocumentReviewer(UserDO userDO) {
        List documentIds = listUserDocumentReviews(userDO.getId().getGuid());

        RelationshipService relationshipService = ServiceUtil.getRelationshipService();

        Relationship requiredReviewer = RequiredDocumentReviewerRelationship.getRelationship();
        Relationship optionalReviewer =	OptionalDocumentReviewerRelationship.getRelationship();

        for (Iterator iterator = documentIds.iterator(); iterator.hasNext();) {
            // Each element of the query result is handled as a DocumentReviewKey.
            DocumentReviewKey documentReviewKey = (DocumentReviewKey) iterator.next();

            try {
                relationshipService.deleteRelationship(userDO.key(), documentReviewKey, requiredReviewer);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            } catch (NoSuchRelationshipException e) {
                // this is ok.
            }

            try {
                relationshipService.deleteRelationship(userDO.key(), documentReviewKey, optionalReviewer);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            } catch (NoSuchRelationshipException e) {
                // this is ok.
            }
        }
    }

    /**
     * Queries the ids of open, non-deleted reviews where userId is the origin of a required or
     * optional reviewer relationship to the review. Only the review id column is selected, and
     * selectSingle returns those values as a List.
     */
    private List listUserDocumentReviews(String userId){
        Relationship requiredReviewer = RequiredDocumentReviewerRelationship.getRelationship();
        Relationship optionalReviewer = OptionalDocumentReviewerRelationship.getRelationship();

        Query query = new Query();

        DocumentReviewFields documentReview = new DocumentReviewFields();
        RelationshipFields relationshipFields = new RelationshipFields();

        FieldElement id = query.addMember(documentReview.id(), "reviewId");
        FieldElement status = query.addMember(documentReview.status(), "reviewStatus");

        FieldElement relationshipName = query.addMember(relationshipFields.relationshipTypeName(), "relationshipName");
        FieldElement reviewerId = query.addMember(relationshipFields.originId(), "reviewerId");
        FieldElement targetId = query.addMember(relationshipFields.targetId(), "targetId");

        FieldElement deleted = query.addMember(documentReview.deleted(), "deleted");

        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        query.addWhere(new EqualityClause(status, EqualityClause.EQUALS, "open"));

        query.addWhere(new EqualityClause(targetId, EqualityClause.EQUALS, id));
        query.addWhere(new EqualityClause(reviewerId, EqualityClause.EQUALS, userId));

        OrCombiner orCombiner = new OrCombiner();
        orCombiner.add(new EqualityClause(relationshipName, EqualityClause.EQUALS, requiredReviewer.getName()));
        orCombiner.add(new EqualityClause(relationshipName, EqualityClause.EQUALS, optionalReviewer.getName()));
        query.addWhere(orCombiner);

        query.addSelect(id);

        return query.selectSingle(null);
    }

    /**
     * For each review of the document, whatever its status, deletes all attachments stored against
     * the review's key; the review rows and their relationships are not changed here.
     */
    public void deleteAllDocumentReviews(Document document) {
        AttachmentService attachmentService = ServiceUtil.getAttachmentService();
        Collection documentReviews = mDocumentReviewDAO.findAllReviews(document);
        for (Iterator iterator = documentReviews.iterator(); iterator.hasNext();) {
            DocumentReview documentReview = (DocumentReview) iterator.next();
            attachmentService.deleteAllAttachments(new DocumentReviewKey(documentReview.getId()));
        }
    }
}
