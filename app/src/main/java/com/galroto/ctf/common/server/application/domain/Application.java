package com.galroto.ctf.common.server.application.domain;

/**
 * A release management application: the folder it belongs to, its status and icon, and its
 * source in the orchestration service.
 */
public interface Application {

    String getId();

    /**
     * @return the id of the application's status
     */
    String getStatus();

    void setStatus(String status);

    /**
     * @return the type of the folder the application belongs to
     */
    String getFolderType();

    void setFolderType(String folderType);

    /**
     * @return the id of the folder the application belongs to
     */
    String getFolderId();

    void setFolderId(String folderId);

    String getIcon();

    void setIcon(String icon);

    /**
     * @return the key of the application's source in the orchestration service
     */
    String getSourceKey();

    /**
     * @return the id of the application's source in the orchestration service
     */
    String getOrchSourceId();
}
