package com.galroto.ctf.saturn.client.apps.frs;

/**
 * Request object for GetReleaseData command
 * 
 */
public class GetReleaseDataRequest {
	/** folderPath of the release that have to be returned */
	private String mFolderPath;

	/** Getter */
	public String getFolderPath() {
		// GetReleaseData parses this with FolderPath.createFolderPathFromString.
		return mFolderPath;
	}

	/** Setter */
	public void setFolderPath(String folderPath) {
		mFolderPath = folderPath;
	}

}
