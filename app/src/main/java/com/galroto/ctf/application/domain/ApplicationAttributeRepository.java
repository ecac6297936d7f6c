package com.galroto.ctf.application.domain;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.common.server.application.domain.ApplicationAttribute;
import com.galroto.ctf.server.application.jpa.JPAApplicationAttribute;

import java.util.List;

/**
 * Repository for attributes that belong to one application. In the JPA implementation, deletes
 * only set the deleted flag and the last-modified user and date. The rows stay in the table.
 */
public interface ApplicationAttributeRepository extends BaseRepository<ApplicationAttribute> {

    /**
     * @param name              Application Attribute Name
     * @param value             Application Attribute Value
     * @param createdById       User Key which is created application attribute
     * @param applicationId     Id of corresponding Application for this attribute
     * @return                  ApplicationAttribute
     */
    ApplicationAttribute create(String name, String value, String createdById,
                                String applicationId);

    /**
     * @param applicationId       Id of Application whose attribute has to be fetched
     * @return                    List of Application attributes
     */
    List<JPAApplicationAttribute> findAttributesByApplId(String applicationId);

    /**
    * @param applicationId     Id of Application whose attribute has to be fetched
    * @return                  List of Application attributes
    */
    List<JPAApplicationAttribute> findAttributesByApplIdDetached(String applicationId);

    /**
     * @param applicationAttribute   ApplicationAttribute which have to be modified
     * @param name                   New name of the Application Attribute
     * @param value                  New value of the Application Attribute
     * @param currentUserId          User Key which is updated the application attribute object
     */
    void setApplicationAttributeData(ApplicationAttribute applicationAttribute, String name,
                                     String value, String currentUserId);

    /**
     * @param applicationId      Id of Application for which attributes has to be marked deleted
     */
    void deleteApplicationAttributes(String applicationId, String currentUserId);

    /**
     * Returns null when no attribute has this id.
     */
    ApplicationAttribute findApplAttributeById(String applAttrId);

    /**
     * Soft delete: flags the given attribute and records who changed it and when.
     */
    void deleteApplicationAttributeById(ApplicationAttribute applAttribute, String currentUserId);

    /**
     * Looks up attributes for a whole project rather than for a single application.
     */
    List<JPAApplicationAttribute> getApplicationAttributes(String projectId);

}
