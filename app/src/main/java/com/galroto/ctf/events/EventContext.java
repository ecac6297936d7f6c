package com.galroto.ctf.events;

import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * What a custom event handler is told about the event it handles, and what it can do in return:
 * read the original and updated object, change the updated object (synchronous handlers), add
 * messages for the user, log and send mail.
 */
public interface EventContext {

    /**
     * @return the comment the user gave with the change
     */
    String getComment();

    String getEventCategory();

    String getEventOperation();

    Date getEventTime();

    /**
     * @return the topic of the event, e.g. "object.Artifact.update"
     */
    String getEventTopic();

    /**
     * @return the user who caused the event
     */
    String getUsername();

    /**
     * @return the user the handler runs as: the user named by the handler, else the user who
     *         caused the event
     */
    String getExecutingUsername();

    UserSessionKey getUserSessionKey();

    /**
     * @return a session id for the SOAP API, for the executing user
     */
    String getSessionKey();

    /**
     * @return the object before the change, as a SOAP data object
     */
    Object getOriginalData();

    /**
     * @return the object after the change, as a SOAP data object; a synchronous handler may change
     *         it, and the changes are applied to the event's object
     */
    Object getUpdatedData();

    /**
     * @return the object after the change as the user made it, before any handler changed it
     */
    Object getUserUpdatedData();

    /**
     * @return true if the updated data was handed out, so the handler may have changed it
     */
    boolean updatedDataGenerated();

    /**
     * @return a one-time token with which an integrated application can act for the user
     */
    String getOneTimeToken() throws Exception;

    /**
     * @return a key with which an integrated application can prove that the site sent it
     */
    String getIntegratedAppSharedKey();

    void addErrorMessage(String message);

    List<String> getErrorMessages();

    void addSuccessMessage(String message);

    List<String> getSuccessMessages();

    /**
     * Sets the comment recorded in the audit entry of the changes the handler makes.
     */
    void setAuditComment(String auditComment);

    String getAuditComment();

    void logDebug(String message);

    void logDebug(String message, Throwable t);

    void logInfo(String message);

    void logInfo(String message, Throwable t);

    void logWarn(String message);

    void logWarn(String message, Throwable t);

    void logError(String message);

    void logError(String message, Throwable t);

    void logFatal(String message);

    void logFatal(String message, Throwable t);

    /**
     * Sends a mail.
     *
     * @return true if the mail was handed to the mail service, false if a value was invalid
     */
    boolean sendEmail(String fromName, String fromEmail, String toName, String toEmail, String subject, String body,
            Map metaData);

    Event2 getEvent();

    /**
     * @return the id of the project of the object the event is about
     */
    String getProjectId();
}
