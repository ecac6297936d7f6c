package com.galroto.ctf.application.domain;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.common.server.application.domain.ApplicationComponent;
import com.galroto.ctf.server.application.jpa.JPAApplicationComponent;

import java.util.List;

/**
 * Repository for components of an application. As with attributes, the JPA implementation deletes
 * by setting a flag and the audit fields, not by removing rows.
 */
public interface ApplicationComponentRepository extends BaseRepository<ApplicationComponent> {

    /**
     * @param name                 Application Component Name
     * @param source               Application Component source
     * @param description          Description for the Application Component
     * @param createdById          User Key which is created application component
     * @param applicationId        Id of corresponding Application for this component
     * @return                     ApplicationComponent
     */
    ApplicationComponent create(String name, String source, String description,
                                String createdById, String applicationId);

    /**
     * @param applicationId    Id of Application whose component has to be fetched
     * @return                 List of Application components
     */
    List<JPAApplicationComponent> findComponentsByApplId(String applicationId);

    /**
     * Returns the same entities as findComponentsByApplId, but detached. Later edits to them are
     * not tracked or saved.
     */
    List<JPAApplicationComponent> findComponentsByApplIdDetached(String applicationId);

    /**
     * @param applicationComponent    ApplicationComponent object which will be modified
     * @param name                    New name for the application component
     * @param source                  New source for the application component
     * @param description             New description of the application component
     * @param currentUserId           User Key which is updated the application component object
     */
    void setApplicationComponentData(ApplicationComponent applicationComponent, String name,
                                     String source, String description, String currentUserId);

    /**
     * @param applId            Id of Application whose components has to be marked deleted
     */
    void deleteComponentByApplId(String applId, String currentUserId);

    /**
     * Returns null when no component has this id.
     */
    ApplicationComponent findApplComponentById(String applCompId);

    /**
     * Soft delete: sets the deleted flag and the last-modified user and date.
     */
    void deleteApplicationComponentById(ApplicationComponent applComp, String currentUserId);

    /**
     * Returns components for every application of the project.
     */
    List<JPAApplicationComponent> getApplicationComponents(String projectId);

    /**
     * True when at least one package component refers to this component.
     */
    boolean isApplComponentUsedForPackage(String applCompId);

}
