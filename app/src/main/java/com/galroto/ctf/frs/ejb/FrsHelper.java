package com.galroto.ctf.frs.ejb;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.IItem;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.frs.FrsFileDO;
import com.jalvinex.sf.server.services.frs.PackageDO;
import com.jalvinex.sf.server.services.frs.ReleaseDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseKey;

/**
 * Local contract for file release packages, releases and files. The javadoc below specifies
 * optimistic version checks on every set method.
 */
public interface FrsHelper {
	/**
	 * Used for JNDI lookups of the bean. It must match the deployed module, bean and interface
	 * names, or those lookups fail.
	 */
	public static final String GLOBAL_JNDI_NAME = "java:global/teamforge/file-release/FrsHelperBean!com.galroto.ctf.frs.ejb.FrsHelper";

	public void initialize(ProjectKey projectKey, FolderKey folderKey);

	/**
	 * The create methods nest: a package is created under a project path, a release under a
	 * package folder, and a file under a release folder.
	 */
	public PackageDO createPackage(ProjectPath projectPath, String packageName, String packageTitle, String packageDescription,
			String packageStatus, boolean isPublished) throws ObjectAlreadyExistsException, InvalidNameException;

	/**
	 * The release date is passed as a String. Per setReleaseData, an invalid status or maturity
	 * value raises InvalidFieldValueException.
	 */
	public ReleaseDO createRelease(FolderPath packagePath, String releaseName, String releaseTitle, String releaseDescription,
			String releaseStatus, String releaseMaturity) throws ObjectAlreadyExistsException, InvalidNameException,
			NoSuchObjectException, InvalidFieldValueException;

	/**
	 * The caller supplies mimeType, fileSize and the stored content keys; this method does not
	 * derive any of them.
	 */
	public FrsFileDO createFrsFile(FolderPath releasePath, String title, String description, String mimeType,
			String fileName, long size, GuidKey contentKey, String status) throws ObjectAlreadyExistsException;

	public PackageDO getPackageData(FolderPath packagePath);

	/**
	 * This is the only getter that takes a readOnly flag and declares NoSuchObjectException. The
	 * package and file getters declare no checked exception.
	 */
	public ReleaseDO getReleaseData(FolderPath releasePath, boolean readOnly) throws NoSuchObjectException;

	/**
	 * Addressed by ReleaseKey, unlike the other release methods, which take a FolderPath.
	 */
	public void incrementDownloadCount(ReleaseKey releaseKey);

	public FrsFileDO getFrsFileData(ItemPath fileItemPath);

	/**
	 * Sets data of the persisted <code>FrsFileDO</code> from specified data
	 * object.
	 *
	 * @param newFrsFileData
	 *            <code>FrsFileDO</code> transfer object from which data is
	 *            specified to be persisted
	 *
	 * @throws ObjectAlreadyExistsException
	 *             thrown if changes to specified <code>FrsFileDO</code> result
	 *             in having two files inside the same <code>ReleaseDO</code>
	 *             with the same name(title)
	 * @throws NoSuchObjectException
	 *             thrown if specified <code>FrsFileDO</code> does not exist
	 *             (was deleted)
	 * @throws VersionMismatchException
	 *             thrown if specified <code>FrsFileDO</code> version number is
	 *             less than the version of persisted <code>FrsFileDO</code>
	 *             that is being modified
	 * @throws FieldValueLengthException
	 *             thrown if the length of <code>FrsFileDO</code> title or
	 *             description exceeds the maximum length defined in DB for the
	 *             corresponding columns
	 */
	public void setFrsFileData(FrsFileDO newFrsFileData) throws ObjectAlreadyExistsException, NoSuchObjectException,
			VersionMismatchException, FieldValueLengthException;

	/**
	 * Sets/persist data of specified <code>PackageDO</code> object.
	 *
	 * @param newPackageData
	 *            <code>PackageDO</code> whose data will be persisted
	 *
	 * @throws NoSuchObjectException
	 *             thrown if <code>PackageDO</code> was deleted (or never
	 *             existed)
	 * @throws VersionMismatchException
	 *             thrown if specified <code>PackageDO</code> has older version
	 *             number than the most recent one. This means that the object
	 *             was modified (and thus passed as method argument) by a third
	 *             party requestor
	 */
	public void setPackageData(PackageDO newPackageData) throws NoSuchObjectException, VersionMismatchException;

	/**
	 * Sets/persist <code>ReleaseDO</code> object specified as input argument. If
	 * the <code>ReleaseDO</code> title was changed, then the corresponding
	 * persisted object which is stored in the repository will be modified.
	 *
	 * @param newReleaseData
	 *            <code>ReleaseDO</code> to be persisted
	 * @throws NoSuchObjectException
	 *             thrown if <code>ReleaseDO</code> being modified was deleted
	 *             (or had never existed)
	 * @throws VersionMismatchException
	 *             thrown if specified <code>ReleaseDO</code> is older than the
	 *             most recent version
	 * @throws FieldException
	 *             thrown if a field of the <code>ReleaseDO</code> cannot be
	 *             set
	 * @throws InvalidFieldValueException
	 *             thrown if invalid field value is set for either
	 *             <code>ReleaseDO</code> status or maturity
	 */
	public void setReleaseData(ReleaseDO newReleaseData) throws NoSuchObjectException, VersionMismatchException,
			FieldException, InvalidFieldValueException;

	/**
	 * Copies all file release folders, as well as all their corresponding
	 * packages, releases, files inside the provided source project to the
	 * target project denoted by the second parameter of the method.
	 *
	 * @param sourceProjectKey
	 *            project to copy the folders from
	 * @param targetProjectKey
	 *            project to copy the folders to
	 * @throws RBACPermissionDeniedException
	 *             thrown if the requestor lacks the required permission
	 * @throws NoSuchObjectException
	 *             thrown if a project or folder does not exist
	 */
	public void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
			throws RBACPermissionDeniedException, NoSuchObjectException;

	/**
	 * Deletes the <code>PackageDO</code> specified by the argument. All
	 * <code>ReleaseDO</code> and <code>FrsFileDO</code> objects of this
	 * <code>PackageDO</code> are also deleted.
	 *
	 * @param packagePathToDelete
	 *            <code>FolderPath</code> of the <code>PackageDO</code> that is
	 *            being deleted
	 *
	 * @throws RBACPermissionDeniedException
	 *             thrown if the user acting in the name of requestor does not
	 *             have RBAC:"Delete" permission on specified
	 *             <code>PackageDO</code>
	 */
	public void deletePackage(FolderPath packagePathToDelete) throws RBACPermissionDeniedException;

	/**
	 * Deletes the <code>ReleaseDO</code> specified by the method argument
	 * <code>FolderPath</code>. All <code>FrsFileDO</code> objects of this
	 * <code>ReleaseDO</code> are also deleted.
	 *
	 * @param releasePathToDelete
	 *            <code>FolderPath</code> of the <code>ReleaseDO</code> that is
	 *            being deleted
	 *
	 * @throws RBACPermissionDeniedException
	 *             thrown if the user acting in the name of requestor does not
	 *             have RBAC:"Delete" permission on specified
	 *             <code>ReleaseDO</code>
	 */
	public void deleteRelease(FolderPath releasePathToDelete) throws RBACPermissionDeniedException;

	/**
	 * Deletes the <code>FrsFileDO</code> specified by the method
	 * <code>ItemPath</code> argument.
	 *
	 * @param frsFilePathToDelete
	 *            <code>ItemPath</code> of the <code>FrsFileDO</code> that is to
	 *            be deleted
	 */
	public void deleteFrsFile(ItemPath frsFilePathToDelete);

	/**
	 * The prepareForDelete methods take a filesAlreadyDeleted flag that tells them whether the
	 * stored files are already gone.
	 */
	public void prepareForDeletePackage(FolderPath folderPath, boolean filesAlreadyDeleted);

	/**
	 * Only the release variant declares NoSuchObjectException.
	 */
	public void prepareForDeleteRelease(FolderPath folderPath, boolean filesAlreadyDeleted) throws NoSuchObjectException;

	/**
	 * Takes an IItem rather than an ItemPath, unlike deleteFrsFile.
	 */
	public void prepareForDeleteFrsFile(IItem iitem, boolean filesAlreadyDeleted);
}
