package com.galroto.ctf.releasemanagement.service;

import com.galroto.ctf.common.exceptions.InvalidApplicationException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.OrchestrateException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.application.domain.ApplicationAttribute;
import com.galroto.ctf.common.server.application.domain.ApplicationComponent;
import com.galroto.ctf.common.server.application.domain.ApplicationComponentDO;
import com.galroto.ctf.common.server.application.domain.SimpleApplStatusDO;
import com.jalvinex.sf.server.services.application.ApplicationDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.types.ApplicationKey;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Map;

/**
 * Local business interface of the RelMgmtApplicationServiceImpl session bean.
 */
public interface RelMgmtApplicationService {

    /**
     * Creates the Application.
     * @param projectId
     * @param title
     * @param status
     * @param description
     * @param folderType
     * @param folderId
     * @param icon
     * @param attributes
     * @param components
     * @param userSessionKey
     * @return ApplicationDO
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws PermissionDeniedException PermissionDeniedException
     * @throws OrchestrateException OrchestrateException
     */
    ApplicationDO create(String projectId, String title, String status, String description, String folderType,
            String folderId, String icon, Map<String, String> attributes, List<ApplicationComponentDO> components,
            UserSessionKey... userSessionKey) throws InvalidApplicationException, PermissionDeniedException,
            OrchestrateException;

    /**
     * Retrieves the application details for the given application Id.
     * @param applicationId
     * @param userSessionKey
     * @return ApplicationDO
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    ApplicationDO getApplicationData(String applicationId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, PermissionDeniedException;

    /**
     * Set the Application details.
     * @param applicationDO application details
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws VersionMismatchException VersionMismatchException
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    void setApplicationData(ApplicationDO applicationDO, UserSessionKey... userSessionKey) throws NoSuchObjectException,
            VersionMismatchException, InvalidApplicationException, PermissionDeniedException;

    /**
     * Set the application attribute information.
     * @param applAttrId
     * @param name
     * @param value
     * @param applicationId
     * @param version
     * @param userSessionKey
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws VersionMismatchException VersionMismatchException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    void setApplicationAttributeData(String applAttrId, String name, String value, String applicationId, int version,
            UserSessionKey... userSessionKey) throws InvalidApplicationException, NoSuchObjectException,
            VersionMismatchException, PermissionDeniedException;

    /**
     * Set the application Component information.
     * @param applCompId
     * @param name
     * @param source
     * @param description
     * @param applicationId
     * @param version
     * @param userSessionKey
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws VersionMismatchException VersionMismatchException
     * @throws PermissionDeniedException PermissionDeniedException
     * @throws OrchestrateException OrchestrateException
     */
    void setApplicationComponentData(String applCompId, String name, String source, String description,
            String applicationId, int version, UserSessionKey... userSessionKey) throws InvalidApplicationException,
            NoSuchObjectException, VersionMismatchException, PermissionDeniedException, OrchestrateException;

    /**
     * Deletes the application details from database for the provided application.
     * @param applId application Object Id
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    void deleteApplication(String applId, UserSessionKey... userSessionKey) throws NoSuchObjectException,
            InvalidApplicationException, PermissionDeniedException;

    /**
     * Deletes the application details from database for the provided application.
     * @param applicationKey application Object Id
     * @param projectDeleteContext whether the deletion happens as part of a project deletion
     */
    void prepareForDeleteApplication(ApplicationKey applicationKey, boolean projectDeleteContext);

    /**
     * Deletes the application Status details from database for the provided project.
     * @param projectId project Object Id
     */
    void prepareForDeleteStatues(String projectId);

    /**
     * Returns the application Attribute details.
     * @param applAttrId
     * @param userSessionKey
     * @return ApplicationAttribute
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    ApplicationAttribute getApplicationAttributeData(String applAttrId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, PermissionDeniedException;

    /**
     * Returns the application Component details.
     * @param applCompId
     * @param userSessionKey
     * @return ApplicationComponent
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    ApplicationComponent getApplicationComponentData(String applCompId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, PermissionDeniedException;

    /**
     * DeleteAttribute.
     * @param applAttrId application Attribute Object Id
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    void deleteApplicationAttribute(String applAttrId, UserSessionKey... userSessionKey) throws NoSuchObjectException,
            InvalidApplicationException, PermissionDeniedException;

    /**
     * DeleteComponent.
     * @param applCompId application component Object Id
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    void deleteApplicationComponent(String applCompId, UserSessionKey... userSessionKey) throws NoSuchObjectException,
            InvalidApplicationException, PermissionDeniedException, OrchestrateException;

    /**
     * Returns the all application details for the given project.
     * @param projectId
     * @param userSessionKey
     * @return List<ApplicationDO>
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws InvalidProjectException InvalidProjectException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    List<ApplicationDO> getAllApplicationDetailsForProject(String projectId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, InvalidProjectException, PermissionDeniedException;

    /**
     * Creates a new Application Attribute.
     * @param name
     * @param value
     * @param applicationId
     * @param userSessionKey
     * @return ApplicationAttribute
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    ApplicationAttribute createApplicationAttribute(String name, String value, String applicationId,
            UserSessionKey... userSessionKey) throws InvalidApplicationException, NoSuchObjectException,
            PermissionDeniedException;

    /**
     * Creates a new Application Component.
     * @param name
     * @param source
     * @param description
     * @param applicationId
     * @param userSessionKey
     * @return ApplicationComponent
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws PermissionDeniedException PermissionDeniedException
     * @throws OrchestrateException OrchestrateException
     */
    ApplicationComponent createApplicationComponent(String name, String source, String description,
            String applicationId, UserSessionKey... userSessionKey) throws InvalidApplicationException,
            PermissionDeniedException, NoSuchObjectException, OrchestrateException;

    /**
     * Creates a new field.
     * @param applicationId
     * @param fieldName
     * @param fieldDisplay
     * @param displaySize
     * @param displayLines
     * @param isRequired
     * @param isDisabled
     * @param isHiddenOnCreate
     * @param fieldValues
     * @param helpText
     * @param pattern
     * @param sessionKey
     * @return FieldDO
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws PermissionDeniedException PermissionDeniedException
     * @throws NoSuchObjectException NoSuchObjectException
     */
    FieldDO addField(String applicationId, String fieldName, String fieldDisplay, int displaySize, int displayLines,
            boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate, FieldValueDO[] fieldValues,
            String helpText, String pattern, UserSessionKey... sessionKey) throws InvalidApplicationException,
            PermissionDeniedException, NoSuchObjectException;

    /**
     * Deletes a field based on field Id passed.
     * @param fieldKey
     * @param sessionKey
     * @return void
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    void deleteField(FieldKey fieldKey, UserSessionKey... sessionKey) throws NoSuchObjectException,
            InvalidApplicationException, PermissionDeniedException;

    /**
     * Returns a field based on field Id passed.
     * @param fieldKey
     * @param sessionKey
     * @return FieldDO
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    FieldDO getFieldData(FieldKey fieldKey, UserSessionKey... sessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    /**
     * Updates the field properties. Note that display and field type cannot be updated.
     * @param fieldKey
     * @param fieldName
     * @param displaySize
     * @param displayLines
     * @param isRequired
     * @param isDisabled
     * @param fieldValues
     * @param helpText
     * @param pattern
     * @param sessionKey
     * @return void
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws PermissionDeniedException PermissionDeniedException
     * @throws VersionMismatchException VersionMismatchException
     */
    void setField(FieldKey fieldKey, String fieldName, int displaySize, int displayLines, boolean isRequired,
            boolean isDisabled, boolean isHiddenOnCreate, FieldValueDO[] fieldValues, String helpText, String pattern,
            UserSessionKey... sessionKey) throws InvalidApplicationException, NoSuchObjectException,
            PermissionDeniedException, VersionMismatchException;

    /**
     * List all the fields for the application.
     * @param applicationId
     * @param userSessionKey
     * @return FieldDO[]
     * @throws PermissionDeniedException PermissionDeniedException
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws InvalidApplicationException if the application id is not valid
     */
    FieldDO[] listAllFields(String applicationId, UserSessionKey... userSessionKey) throws PermissionDeniedException,
            NoSuchObjectException, InvalidApplicationException;

    /**
     * Updates the application status for a project.
     * @param applStatusId
     * @param title
     * @param description
     * @param projectId
     * @param version
     * @param userSessionKey
     * @return void
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws VersionMismatchException VersionMismatchException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    void setApplicationStatusData(String applStatusId, String title, String description, String projectId, int version,
            UserSessionKey... userSessionKey) throws InvalidApplicationException, NoSuchObjectException,
            VersionMismatchException, PermissionDeniedException;

    /**
     * Returns the application status details.
     * @param applStatusId
     * @param userSessionKey
     * @return SimpleApplStatusDO
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    SimpleApplStatusDO getApplicationStatusData(String applStatusId, UserSessionKey... userSessionKey)
            throws NoSuchObjectException, PermissionDeniedException;

    /**
     * Deletes the application status.
     * @param applStatusId application statues Object Id
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    void deleteApplicationStatus(String applStatusId, UserSessionKey... userSessionKey) throws NoSuchObjectException,
            InvalidApplicationException, PermissionDeniedException;

    /**
     * CreateApplication status for a project.
     * @param title
     * @param description
     * @param projectId
     * @param userSessionKey
     * @return SimpleApplStatusDO
     * @throws InvalidApplicationException InvalidApplicationException
     * @throws PermissionDeniedException PermissionDeniedException
     */
    SimpleApplStatusDO createApplicationStatus(String title, String description, String projectId,
            UserSessionKey... userSessionKey) throws InvalidApplicationException, PermissionDeniedException;

    /**
     * List all the application statuses for a project.
     * @param projectId
     * @param userSessionKey
     * @return List<SimpleApplStatusDO>
     * @throws PermissionDeniedException PermissionDeniedException
     * @throws NoSuchObjectException NoSuchObjectException
     * @throws InvalidProjectException InvalidProjectException
     * @throws InvalidApplicationException InvalidApplicationException
     */
    List<SimpleApplStatusDO> listAllApplicationStatuses(String projectId, UserSessionKey... userSessionKey)
            throws PermissionDeniedException, NoSuchObjectException, InvalidProjectException,
            InvalidApplicationException;
}
