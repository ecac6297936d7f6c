/*
 * This is the contract for Page storage. It adds page creation with flags and a lookup of the page
 * at a given display position under a parent folder.
 */
package com.galroto.ctf.page.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.page.model.Page;
import com.jalvinex.sf.server.types.FolderPath;

public interface PageRepository extends BaseRepository<Page> {
	public Page create(FolderPath parentFolderPath, String title, boolean isVisible, boolean isFreeForm);
	public Page findPageByParentAndDisplayPosition(String pageKey, int displayPosition);
}
