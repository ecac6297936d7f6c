/*
 * Handles cut, paste and delete of planning folders, chosen by the moveAction request parameter,
 * then routes either to the tracker summary or to the success page. Cut and paste go through the
 * clipboard helpers with planning admin permission. Before pasting, the first folder on the
 * session clipboard has its dates checked against the destination folder, and any date error stops
 * the paste. Delete removes the current folder and moves the current folder path to its parent. An
 * empty or unrecognised moveAction does no work and only routes.
 */
package com.jalvinex.sf.client.apps.planning;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.common.ClipboardUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.Clipboard;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PlanningAppFolderType;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class MovePlanningFolderAction extends AbstractAction {

	@Override
	public ActionForward protectedExecute(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws RBACPermissionDeniedException,
			VersionMismatchException, NoSuchObjectException {
		ProjectPath projectPath = RequestUtil.getProjectPath(request);
		FolderPath appFolderPath = PlanningApplication
				.getApplicationFolder(projectPath);
		
		// Only the exact, case-sensitive strings "Cut", "Paste" and "Delete" trigger work.
		String moveAction = request.getParameter("moveAction");

			if (!StringUtil.isEmpty(moveAction)) {
				if (moveAction.equals("Cut")) {
					ClipboardUtil
							.doCutFolder(
									PlanningFolderType.getType(),
									new PlanningFolderClipboardOperations(),
									request,
									PlanningAppFolderType.CATEGORY_ADMIN.ADMIN,
									"message.folder.cut.success",
									"planning",
									PlanningApplication
											.getApplicationFolder(getProjectPath()));

				} else if (moveAction.equals("Paste")) {
					ActionErrors errors = new ActionErrors();
					HttpSession session = SessionManager.getSession(request);
					// The paste branch expects a clipboard in the session under "_clipboard".
					Clipboard clipboard = (Clipboard) session
							.getAttribute("_clipboard");
					PlanningFolderService planningApp = ServiceUtil
							.getPlanningFolderService();
					Path sourcePath = null;
					ObjectKey[] objectIds = clipboard.getClipboardObjects();
					UserSessionKey sessionKey = getSessionKey();
					// Use the first clipboard entry that is a folder
					for (int i = 0; i < objectIds.length; i++) {
						sourcePath = getCoreService().getObjectPath(
								objectIds[i], sessionKey);
						if(sourcePath instanceof FolderPath)
							break;
					}
					FolderPath destinationPath = RequestUtil
							.getFolderPath(request);
					// childPlan is null when no clipboard entry is a folder. In that case no dates
					// are checked and the paste goes ahead.
					PlanningFolderDO childPlan = sourcePath instanceof FolderPath ? planningApp
							.getPlanningFolderData((FolderPath)sourcePath, sessionKey) : null;
					// A paste into the root planning folder skips the check. Otherwise, the
					// child's start and end dates are validated against the destination folder's
					// dates, and any problem is added to errors.
					if (childPlan != null && !PlanningFolderUtil.isRootPlaningFolder(destinationPath)) {
						PlanningFolderDO parentPlan = planningApp
								.getPlanningFolderData(destinationPath,
										sessionKey);
						PlanningFolderUtil.validateDates(errors, childPlan
								.getStartDate(), childPlan.getEndDate(), true,
								parentPlan.getStartDate(), parentPlan
										.getEndDate(), null);
					}
					// Every message under every property is copied into the session messages
					// before forwarding to fail, and the clipboard paste is not attempted.
					if (!errors.isEmpty()) {
						Iterator iterator = errors.properties();
						while (iterator.hasNext()) {
							String key = (String) iterator.next();
							Iterator msgIter = errors.get(key);
							while (msgIter.hasNext()) {
								ActionMessage message = (ActionMessage) msgIter
										.next();
								SessionMessages
										.addSessionMessage(request, message);
							}
						}
						return findForward(mapping, "fail");
					}else{
					// The same planning admin permission is passed for all three permission
					// arguments.
					ClipboardUtil
							.doPaste(
									request,
									PlanningAppFolderType.CATEGORY_ADMIN.ADMIN,
									PlanningAppFolderType.CATEGORY_ADMIN.ADMIN,
									PlanningAppFolderType.CATEGORY_ADMIN.ADMIN,
									"message.folder.paste.success",
									"planning",
									PlanningApplication
											.getApplicationFolder(getProjectPath()));
					}
				} else if (moveAction.equals("Delete")) {
					// Delete needs the planning delete permission on the application folder,
					// checked before any folder data is read.
					AccessControl.checkPermission(request,
							PlanningAppFolderType.CATEGORY_DELETE.DELETE,
							appFolderPath);
					PlanningFolderService planningApp = ServiceUtil
							.getPlanningFolderService();
					PlanningFolderDO folder = planningApp
							.getPlanningFolderData(getFolderPath(),
									getSessionKey());
					// The title and parent path are captured before deletion, because the success
					// message and the new current folder need them after the folder is removed.
					String pfTitle = folder.getTitle();
					FolderPath parent = getFolderPath()
							.getParentFolderPath();
					try {
						planningApp.deletePlanningFolder(getFolderPath(),
								getSessionKey());

					} catch (PlanningFolderRuleViolationException e) {
						// A rule violation is reported as a lock error and stops the
						// action.
						SessionMessages.addSessionMessage(request,
								new BundledActionMessage(
										"error.planning_folder_rule.cannot_obtain_lock"));
						return findForward(mapping, "fail");
					}

					// Setting the current folder to the parent makes the routing below judge the
					// parent, so deleting a folder directly under the root leads to the tracker
					// summary.
					setFolderPath(parent);

					SessionMessages.addSessionMessage(request,
							new BundledActionMessage(
									"message.folder.delete.success", "planning",
									pfTitle));
				}

			}
			// When the current folder is the root planning folder, the user is sent to the tracker
			// list instead of the success forward.
			if (PlanningFolderUtil.isRootPlaningFolder(getFolderPath())) {
				return showTrackerSummaryPage(mapping, request);
			} else {
				return findForward(mapping, "success");
			}
	}

	/**
	 * Points the request's folder path at the project's tracker application folder, then forwards
	 * to listTrackers.
	 */
	private ActionForward showTrackerSummaryPage(ActionMapping mapping,
			HttpServletRequest request) {
		RequestProcessor.setFolderPath(request, TrackerApplication
				.getApplicationFolder(getProjectPath()));
		return findForward(mapping, "listTrackers");
	}

}
