package com.galroto.ctf.application.domain;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.common.server.application.domain.ApplicationStatus;
import com.galroto.ctf.common.server.application.domain.SimpleApplStatusDO;

import java.util.List;

/**
 * Repository for application statuses. A status belongs to a project, not to a single application.
 */
public interface ApplicationStatusRepository extends BaseRepository<ApplicationStatus> {

    /**
     * @param title                Title of Application Status
     * @param description          Description for the Application Status
     * @param createdById          User Key which is created application status
     * @param projectId            Id of corresponding Project for this status
     * @return                     ApplicationStatus
     */
    ApplicationStatus create(String title, String description, String createdById, String projectId);

    /**
     * Find Status By Project Id
     * @param projectId         Project Id
     * @return                  List of Status
     */
    List<SimpleApplStatusDO> findStatusesByProjectId(String projectId);

    /**
     * @param applicationStatus      ApplicationStatus which is going to be modified
     * @param title                  New title for Application Status
     * @param description            New description for the Application Status
     * @param currentUserId          User Key which is updated the application status object
     */
    void setApplicationStatusData(ApplicationStatus applicationStatus, String title,
                                     String description,String currentUserId);

    /**
     * Returns null when no status has this id.
     */
    ApplicationStatus findApplStatusById(String applStatId);

    /**
     * Soft delete that touches only the flag and the audit fields. It does not call
     * isApplicationStatusUsed.
     */
    void deleteApplicationStatusById(ApplicationStatus applStat,String currentUserId);

}
