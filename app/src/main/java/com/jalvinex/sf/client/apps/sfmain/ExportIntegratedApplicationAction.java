/*
 * Serves a download of an integrated application's two descriptor files as one zip.
 * protectedExecute checks login and permissions, then has IntegratedAppXmlGenerator build the two
 * XML strings. It stores each string as a temporary text file, hands both descriptors to
 * SfResponseUtil.doFileDownload, and deletes the stored files whether or not the download worked.
 * hasAdminPermission is the per-application check it runs first, and getFileName builds the zip
 * name.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.apps.pluggable.IntegratedAppXmlGenerator;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.uiframework.ButtonBar;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SfResponseUtil;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileDescriptor;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentList;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.PluggableLinkType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * To get the Download zip file of integrated application
 */
public class ExportIntegratedApplicationAction extends AbstractAction {
	
	/**
	 * Function to get the download zip file of Integrated application
	 */
	@Override
	public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
			HttpServletRequest request, HttpServletResponse response)
			throws RBACPermissionDeniedException, NoSuchObjectException {
		// ensure the user is logged in
		requireUserLoggedIn();
		// Users without integrated application admin permission must also pass the global view
		// check; the per-application admin check below applies to everyone.
		if (!ButtonBar.hasIntegratedAppAdminPermission(getSessionKey())) {
			requireGlobalViewPerm();
		}
		String plugId = null;
		// The id arrives as the integratedAppId request parameter; without it the request ends in
		// the SfSystemException of the else branch.
		if (request.getParameter("integratedAppId") != null) {
			plugId = request.getParameter("integratedAppId")
					.toString();
			// Even users who passed the checks above are refused unless hasAdminPermission grants
			// admin rights on this particular application.
			if (!hasAdminPermission(request, plugId)) {
				throw new RBACPermissionDeniedException();
			}
			RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(getSessionKey());
			IntegratedAppXmlGenerator integratedAppXmlGenerator = new IntegratedAppXmlGenerator();
			// Index 0 is saved as the application descriptor and index 1 as the deploy descriptor,
			// so the array must hold at least two strings.
			String[] generatedXmlString = integratedAppXmlGenerator
					.getIntegratedApplicationDescriptors(getSessionKey(),
							plugId);
			PluggableService pluggableComponent = ServiceUtil
					.getPluggableService();
			PluggableComponentDO integratedAppDO = pluggableComponent
					.getPluggableAppData(new PluggableComponentKey(plugId),
							new UserSessionKey[] { getSessionKey() });
			// The application name prefixes both XML entry names and the zip file name.
			String integratedAppName = integratedAppDO.getName();
			GuidKey fileKey = null;
			GuidKey firstFileKey = null;
			// Exactly two entries go into the download zip.
			RawFileDescriptor[] descriptor = new RawFileDescriptor[2];
			try {
				fileKey = fileStorage.storeTextFile(generatedXmlString[0],
						"utf-8");
				descriptor[0] = new RawFileDescriptor(fileKey, integratedAppName
						+ "_application.xml");
				// Keeping the first key in firstFileKey and clearing fileKey before the second
				// store means that if the second store throws, the finally block deletes only the
				// first file and never tries the same key twice.
				firstFileKey = fileKey;
				fileKey = null;
				fileKey = fileStorage.storeTextFile(generatedXmlString[1],
						"utf-8");
				descriptor[1] = new RawFileDescriptor(fileKey, integratedAppName
						+ "_deploy.xml");
				SfResponseUtil.doFileDownload(request, response,
						getFileName(integratedAppName), descriptor);
			} catch (IOException e) {
				// Storage or download I/O failures are rethrown unchecked, after the finally block
				// has removed any stored files.
				throw new SfSystemException(e);
			} finally {
				// Each deletion has its own try, so a file that is already gone does not stop the
				// other from being removed; FileNotFoundException is ignored here.
				try {
					if (firstFileKey != null) {
						fileStorage.deleteStoredFile(firstFileKey);
					}
				} catch (FileNotFoundException e) {
				}
				try {
					if (fileKey != null) {
						fileStorage.deleteStoredFile(fileKey);
					}
				} catch (FileNotFoundException e) {
				}
			}
		} else {
			throw new SfSystemException();
		}
		// A null forward tells Struts the response has already been written by the download call.
		return null;
	}


	/**
	 * This method is to get the generated file name
	 */
	private String getFileName(String integratedAppName) {
		// For an application named Builder the result is Builder_descriptors_ followed by today's
		// date as eight digits, year then month then day, then .zip.
		DateFormat format = new SimpleDateFormat("yyyyMMdd");
		return integratedAppName + "_descriptors_" + format.format(new Date()) + ".zip";
	}

	/**
	 * This method is to check if the user has permission to Edit the Integrated
	 * Application
	 */
	public static boolean hasAdminPermission(HttpServletRequest request,
			String intAppId) {
		PluggableService pluggableComponents = ServiceUtil
				.getPluggableService();
		UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
		// Superusers skip every lookup below.
		if (isSuperUser()) {// If superuser then return true
			return true;
		}
		PluggableComponentList linkPlugComponents = null;
		try {
			linkPlugComponents = pluggableComponents
					.listPluggableComponents(new UserSessionKey[] { sessionKey });
		} catch (RBACPermissionDeniedException e) {
			throw new SfSystemException(e);
		}
		// Maps each visible component guid to itself; this map is the input to
		// getAdminPluggablePermission.
		HashMap plugList = new HashMap();
		List dataList = linkPlugComponents.getColumnList("id");
		for (Iterator iterator = dataList.iterator(); iterator.hasNext();) {
			PluggableComponentKey plugRow = (PluggableComponentKey) iterator
					.next();
			plugList.put(plugRow.getGuid(), plugRow.getGuid());
		}
		// Keys of the returned map are application ids, and each value is a list of maps whose
		// values are permission names, as the casts below require.
		Map adminIntegratedAppList = pluggableComponents
				.getAdminPluggablePermission(plugList,
						new UserSessionKey[] { sessionKey });
		Iterator it = adminIntegratedAppList.entrySet().iterator();
		PluggableLinkType pluggableLinkType = new PluggableLinkType();
		while (it.hasNext()) {
			Map.Entry plugPermEntry = (Map.Entry) it.next();
			String plugId = (String) plugPermEntry.getKey();
			String prplId = null;
			try {
				// The link id ties this application to the root project and becomes the folder
				// under which the permission is checked.
				prplId = pluggableComponents.getLinkIdByProjectAndPlugId(
						getCoreService().getProjectKey(
								ProjectPath.ROOT_PROJECT_PATH,
								new UserSessionKey[] { getSessionKey() })
								.getGuid(), plugId,
						new UserSessionKey[] { sessionKey });
				prplId = pluggableComponents.getLinkIdByProjectAndPlugId(
						getCoreService().getProjectKey(
								ProjectPath.ROOT_PROJECT_PATH,
								new UserSessionKey[] { getSessionKey() })
								.getGuid(), plugId,
						new UserSessionKey[] { sessionKey });
			} catch (Exception e) {
				throw new SfSystemException(e);
			}
			ArrayList perList = (ArrayList) plugPermEntry.getValue();
			for (Iterator itt = perList.iterator(); itt.hasNext();) {
				Map permMap = (Map) itt.next();
				if (!permMap.isEmpty()) {
					for (Iterator itPerm = permMap.entrySet().iterator(); itPerm
							.hasNext();) {
						Map.Entry ent = (Map.Entry) itPerm.next();
						String perm = (String) ent.getValue();
						// The operation name repeats the permission name: for application id abc
						// and permission admin it looks up abc.admin.admin.
						Operation op = pluggableLinkType
								.findOperationByName(plugId + "." + perm + "."
										+ perm);
						FolderPath folderPath = new FolderPath(
								ProjectPath.ROOT_PROJECT_PATH, prplId);
						// Only the requested application can grant access, and only when the
						// access control service confirms the operation on its folder in the root
						// project; other applications are passed over and the loops carry on.
						if (plugId.equals(intAppId)
								&& getAccessControlService()
										.hasGeneralPermission(
												ProjectPath.ROOT_PROJECT_PATH,
												op, folderPath,
												new UserSessionKey[] { sessionKey })) {
							return true;
						}
					}
				}
			}
		}
		// Reached when no permission entry for intAppId passes the check, including when intAppId
		// is not among the listed components.
		return false;
	}
}
