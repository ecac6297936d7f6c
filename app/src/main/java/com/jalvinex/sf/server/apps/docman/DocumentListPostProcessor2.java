/*
 * Post-processes each document list row: it decides whether the current user may download the
 * document and replaces the version status key with its display string. Unlike
 * DocumentListPostProcessor, it loads no folder data, so monitoring and file details are left as
 * the query returned them. Super-user status is read once in the constructor, but the force-unlock
 * permission is asked again for every row.
 */
package com.jalvinex.sf.server.apps.docman;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.user.domain.User;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.docman.DocumentRow;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

public class DocumentListPostProcessor2 extends AbstractPostProcessor {
	private UserKey mUserId;
	private boolean mIsSuperUser = false;
	private boolean mIsDocAdmin = false;

	@SuppressWarnings("deprecation")
	public DocumentListPostProcessor2() {
		User userData = ServiceUtil.getAuthenticationService().getCurrentUserPOJO(new UserSessionKey[0]);
		mUserId = new UserKey(userData.getId());
		// Read once at construction; a super user skips the per-row permission query and is never
		// download-restricted.
		mIsSuperUser =ServiceUtil.getAuthenticationService().getCurrentUser().getIsSuperUser();
	}

	public boolean protectedProcessRow(DataRow dataRow) {
		DocumentRow documentRow = (DocumentRow) dataRow;

		// Evaluated per row against that row's own item path, so rows from different projects each
		// get their own answer, at the cost of one permission call per row.
		if (!this.mIsSuperUser) {
			ItemPath itemPath = documentRow.getItemPath();
			this.mIsDocAdmin = ServiceUtil
					.getAccessControlService().hasPermission(itemPath.getProjectPath(),
							DocumentType.CATEGORY_ADMIN.FORCE_UNLOCK, itemPath, new UserSessionKey[0]);
		}

		// All five conditions must hold to block download: the user is not a super user, the row
		// is locked, download is restricted, and the lock holder is another user. The last one is
		// that force unlock is disallowed or the user lacks the admin permission.
		boolean isDownloadRestricted = !this.mIsSuperUser
				&& documentRow.getLockedBy() != null
				&& documentRow.getDownloadRestricted()
				&& !documentRow.getLockedBy().equals(this.mUserId)
				&& (!documentRow.getAllowForceUnlock() || !this.mIsDocAdmin);
		documentRow.setCanDownload(!isDownloadRestricted);

		// Version status holds a field value id on entry; a missing value is rethrown unchecked
		// instead of leaving the row unconverted.
		try {
			String version = ServiceUtil.getFieldService()
					.getFieldValueString(new FieldValueKey(documentRow.getVersionStatus()), new UserSessionKey[0]);
			documentRow.setVersionStatus(version);
			return true;
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}
}
