package com.galroto.ctf.core.ejb;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.MostActiveProjectList;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;

import java.util.Map;

/**
 * Keeps one activity record per project, holding an activity count and a last-activity date. The
 * entry is created only when a project is created. Incrementing and removing declare
 * NoSuchObjectException, so callers must expect a project that has no entry. Every read, and
 * makeProjectMostActive, is permission checked and can throw RBACPermissionDeniedException.
 */
public interface ProjectActivityHelper {

	/**
	 * This method creates an entry for the projectDO being passed in the Project Activity table
	 * <p>
	 * NOTE: This is to be called only when a projectDO is created.
	 * </p>
	 *
	 * @param path This is the path of a projectDO
	 */
	public void createProjectActivityEntry(ProjectPath path);

	/**
	 * This method increments the projectDO activity count for the given projectDO
	 *
	 * @param key This is the unique identifier of a projectDO
	 */
	public void incrementProjectActivityCount(ProjectKey key) throws NoSuchObjectException;

	/**
	 * This method provides listing of most N active project.
	 */
	public MostActiveProjectList listMostActiveProjects(int n) throws
		RBACPermissionDeniedException;

	/**
	 * This method provides listing of most active projects.
	 */
	public MostActiveProjectList listMostActiveProjects() throws
		RBACPermissionDeniedException;

    /**
	 * Returns a map with the key the project Id of a
	 * project/category and the value the last activity date.
	 **/
	public Map getProjectLastActivityMap() throws RBACPermissionDeniedException;

	/**
	 * This method increment the count of a projectDO and make sure that is is the most active
	 * projectDO.
	 */
	public void makeProjectMostActive(ProjectPath path) throws RBACPermissionDeniedException;



	/**
	 * This method removes an entry for a particular projectDO id from the project activity table.
	 */
	public void removeProjectActivity(String projectId) throws NoSuchObjectException;
}
