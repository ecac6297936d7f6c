package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.types.DocumentVersionKey;
import com.jalvinex.sf.server.types.ObjectKey;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Collection;

/**
 * Event wrapper for the permanent deletion of document versions.
 */
public class DocumentVersionEvent extends ObjectEvent implements Serializable
{
    private Collection<DocumentVersionKey> deleteVersions;
    private String[] deletedVersionNumbers;
    private DocumentDO mDocumentDo;
    // This category is used for mass deletion of DocumentVersions
    public static final String DOC_VERSION_MASS_DELETE_CATEGORY = "DocumentVersionEvent";

    // This event operation is used to denote document version deletion event
    public static final String EVENT_OPERATION = "Update";
    private static final long serialVersionUID = 1L;


    /**
     * The collection and array are stored as given, without copying, so later changes by the
     * caller are seen by listeners.
     */
    @edu.umd.cs.findbugs.annotations.SuppressFBWarnings("EI_EXPOSE_REP2")
    public DocumentVersionEvent(DocumentDO documentDO, Collection<DocumentVersionKey> deletedVersions,
                                String[] deletedVersionNums)
    {
        // The document is passed as both the original and the updated object, and the three
        // trailing arguments are null. The operation is "Update" with a capital U.
        super(DOC_VERSION_MASS_DELETE_CATEGORY, EVENT_OPERATION, documentDO, documentDO, null, null, null);

        deleteVersions = deletedVersions;
        deletedVersionNumbers = deletedVersionNums;
        mDocumentDo = documentDO;
    }

    /**
     * Means to retrieve the key of the document whose versions were deleted
     *
     * @return ObjectKey, the document's key
     */
    public ObjectKey getDocumentKey()
    {
        // Requires a non-null document, otherwise this throws NullPointerException.
        return mDocumentDo.getId();
    }

    /**
     * Means to retrieve the deleted versions of the document
     *
     * @return Collection, the document version keys
     */
    public Collection<DocumentVersionKey> getDeletedVersions()
    {
        return deleteVersions;
    }

    @edu.umd.cs.findbugs.annotations.SuppressFBWarnings("EI_EXPOSE_REP")
    public String[] getDeletedVersionNumbers()
    {
        return deletedVersionNumbers;
    }

    /**
     * Method which creates a DocumentVersionEvent Object and notifies it to the EventService for further processing
     *
     * @param documentDO , the document whose versions are deleted
     * @param deleteVersions, collection of deleted versions
     * @param deletedVersionNumbers, the deleted document version numbers
     */
    public static void notifyDocVersionUpdate(DocumentDO documentDO, Collection<DocumentVersionKey> deleteVersions,
                                              String[] deletedVersionNumbers)
    {
        // Monitoring and session state are captured from the calling thread when the event is
        // built here, then the event is handed to the event service.
        DocumentVersionEvent docVerEvent = new DocumentVersionEvent(documentDO, deleteVersions, deletedVersionNumbers);
        docVerEvent.notifyEvent();
    }
}
