package com.galroto.ctf.application.domain;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.common.server.application.domain.Application;

import java.util.List;

/**
 * Repository for applications. Single-result lookups return null on a miss instead of throwing.
 */
public interface ApplicationRepository extends BaseRepository<Application> {

    /**
     * @param status                Status key of status
     * @param folderType            Folder type for application
     * @param folderId              Id of folder where application is created
     * @param icon                  Icon for Application
     * @return                      Instance of Application
     */
    Application create(String status, String folderType, String folderId, String icon, String sourceKey, String orchSourceId);

    /**
     * @param applicationId      Id of Application
     * @return                   Application object
     */
    Application findApplicationById(String applicationId);

    /**
     * @param projectId         Project for which all the application had to be fetched
     * @return                  List of Applications
     */
    List<String> listApplicationsByProject(String projectId);

    /**
     * Returns null when the project has no application with this name.
     */
    String findApplicationIdByName(String name, String projectId);

    /**
     * @param projectId        Project for which all the application had to be fetched
     * @return                 List of Application Ids
     */
    List<Object[]> getApplicationIdsforProject(String projectId);

    /**
     * True only when the named query returns a value above zero for this status.
     */
    boolean isApplicationStatusUsed(String applStatusId);

}
