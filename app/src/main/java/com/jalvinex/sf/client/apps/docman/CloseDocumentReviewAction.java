/*
 * Serves the page for closing a document review, forwarding to "404" when document reviews are
 * disabled. It checks that the review can be closed and loads the document version under review.
 * It then puts the review, the document, its status field data and the outstanding reviewers on
 * the request. On first display the form's status is prefilled with the document's current status.
 * On submit, checkRequiredFlexFields checks the chosen status against the "reqFieldsMap" request
 * attribute, so it runs only after the status field setup earlier in protectedExecute, and only
 * then is the review closed.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.document.service.DocumentService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.FieldUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentReviewDO;
import com.jalvinex.sf.server.services.docman.InvalidDocumentStatusException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

public class CloseDocumentReviewAction extends AbstractAction {

    /**
     * Builds all page data on every request, both first display and submit, so a submit that falls
     * back to the input form still finds the review, document and reviewer attributes in place.
     */
    public ActionForward protectedExecute (ActionMapping mapping,
                    ActionForm form,
                    HttpServletRequest req,
                    HttpServletResponse res)
            throws NoSuchObjectException, PermissionDeniedException, InvalidUsernameException, RBACPermissionDeniedException {
        // The disabled check comes before any service lookup, so a disabled feature never touches
        // the review or document.
        if (isDisableDocumentReview()) {
            return findForward(mapping, "404");
        }
        DocumentService docMan = ServiceUtil.getDocumentService();
        DocumentReviewKey key = new DocumentReviewKey(getItemData());
        // The returned review data supplies both the document version loaded below and the key
        // later passed to closeReview.
        DocumentReviewDO reviewData = ViewDocumentReviewAction.checkCanClose(key, getProjectPath());
        req.setAttribute("review", reviewData);
        DynaActionForm docReviewForm = (DynaActionForm) form;
        String status = null;
        DocumentDO documentData = null;
        try {
            // Loads the version the review was created against rather than the latest one; if that
            // path no longer resolves, a session message is queued and the user gets the "404"
            // forward.
            documentData = docMan.getDocumentData(getItemPath(), reviewData.getDocumentVersion(),
                            new UserSessionKey[] {getSessionKey()});
        } catch (InvalidPathException ipe) {
            SessionMessages.addSessionMessage(req, "ViewDocumentReviewAction.document_deleted.error");
            return findForward(mapping, "404");
        }
        status = documentData.getStatus();
        // Field definitions and status values are resolved against the project's document root
        // folder, not the document's own folder.
        FolderKey documentRootKey = getDocumentRootFolderKey(getItemPath().getProjectPathString());
        try {
            // Turns the document's current status text into a field value key; an
            // InvalidFieldValueException is rethrown as NoSuchObjectException, which is in this
            // method's throws clause.
            FieldValueKey statusValueKey = ServiceUtil.getFieldService().getFieldValueKey(
                            documentRootKey, "status",
                            documentData.getStatus(), new UserSessionKey[]{getSessionKey()});
            FieldUtil.setupStatusFieldValueAndRequiredFields(req, documentRootKey, statusValueKey, true);
        } catch (InvalidFieldValueException e) {
            throw new NoSuchObjectException(e.getMessage(), e);
        }

        req.setAttribute("document", documentData);
        // Required and outstanding optional reviewers are fetched separately and exposed under
        // separate attributes.
        UserList requiredReviewers = docMan
                .getOutstandingRequiredReviewers(key, new UserSessionKey[] {getSessionKey()});
        req.setAttribute("requiredReviewers", requiredReviewers);
        UserList optionalReviewers = docMan
                .getOutstandingOptionalReviewers(key, new UserSessionKey[] {getSessionKey()});
        req.setAttribute("optionalReviewers", optionalReviewers);

        if (isSubmitted()) {
            // On submit the status comes from the form, replacing the document status read above,
            // and that submitted status is what gets validated and closed with.
            status = (String) docReviewForm.get("status");            
            try {            	
            	// The required-field check runs before closeReview, so a missing field stops the
            	// close entirely; its TransitionViolationException sends the user back to the
            	// input form with the message it queued.
            	checkRequiredFlexFields(status, documentData, documentRootKey, req);              	
                docMan.closeReview((DocumentReviewKey) reviewData.getId(), status,
                            new UserSessionKey[] {getSessionKey()});
                SessionMessages.addSessionMessage(req, "message.documentReview.closed.success");
            } catch (InvalidDocumentStatusException e) {
                // This catch does not return, so an invalid status still reaches the "success"
                // forward, carrying an error message that includes the rejected status.
                SessionMessages.addSessionMessage(req, new ActionError("CloseDocumentReviewAction.invalid_document_status", status));
            } catch (TransitionViolationException e) {
            	return findInputForward(mapping);
            }            
            return findForward(mapping, "success");
        } else {
            // First display: prefill the form with the status of the reviewed version so the
            // dropdown starts on it.
            docReviewForm.set("status", status);
        }
        return findInputForward(mapping);
    }
    
    /**
     * Looks up the set of field ids required for the target status; a null set means nothing is
     * required. Otherwise it walks every field of the root folder except "status" and collects the
     * names of required fields with no value on the document. Example: if fields A (text, value
     * "") and B (date, no value) are both required, the message lists "A, B" and the exception is
     * thrown.
     */
    @SuppressWarnings("unchecked")
    private void checkRequiredFlexFields(String status, DocumentDO docData, FolderKey documentRootKey, HttpServletRequest request) 
    	throws NoSuchObjectException, TransitionViolationException { 
    	
    	Map reqFieldsMap = (Map) request.getAttribute("reqFieldsMap");
        // Keys of reqFieldsMap are status values, and each value is a set of field GUIDs, which is
        // why field.getId().getGuid() is compared below.
        Set transitionRequiredFieldIds = (Set) reqFieldsMap.get(status);
        if (transitionRequiredFieldIds != null) {
        	List<String> reqdFieldNames = new ArrayList<String>();
        	FieldDO[] fields = ServiceUtil.getFieldService().getAllFieldsWithNulls(
        			documentRootKey, new UserSessionKey[]{getSessionKey()});
        	                
        	for (FieldDO field : fields) {
        		String fieldName = field.getName();
                String fieldId = field.getId().getGuid();
                if (!"status".equals(field.getName()) && transitionRequiredFieldIds.contains(fieldId)) {                	
                	// Flex values are keyed by field name, while the required set is keyed by
                	// GUID, so both identifiers are taken from the same FieldDO. Only the first
                	// value is inspected.
                	Object[] values = docData.getFlexFields().get(fieldName);
                	Object value = null;
                	if (values != null && values.length > 0) {
                		value = values[0];
                	}
                	FieldDisplayType displayType = field.getFieldDisplayType();                	                     
                	// Text-like fields are missing when empty, all others when unset
                	if (FieldDisplayType.TEXT.equals(displayType) || 
                			FieldDisplayType.DROPDOWN.equals(displayType) || FieldDisplayType.MULTISELECT.equals(displayType)) {
                		// The cast to String assumes text, dropdown and multiselect values are
                		// stored as strings; for a multiselect only the first selected value
                		// decides.
                		if (StringUtil.isEmpty((String)value)) {                    		
                			reqdFieldNames.add(fieldName);                    		
                    	}
                	} else {
                		if (value == null) {                    	
                			reqdFieldNames.add(fieldName);               
                		}
                	}
                }
        	}                  
            // All missing fields are gathered before reporting, so the user sees them in one
            // message rather than one at a time.
            if (!reqdFieldNames.isEmpty()) {
            	SessionMessages.addSessionMessage(request, "error.transition_violation", new Object[] {StringUtil.listToString(reqdFieldNames, ", ")});
            	throw new TransitionViolationException(docData.getFolderId(), "status", "");
            }               
        }
    }
}
