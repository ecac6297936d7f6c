package com.galroto.ctf.saturn.client.apps.frs;

/**
 * Response object for GetPackageData command.
 * 
 */
public class GetPackageDataResponse {
	/** title of the package */
	private String mTitle;

	/** description of the package */
	private String mDescription;

	/** whether the package is published */
	private boolean mPublished;

	/** version of the package */
	private int mVersion;

	/** Getter */
	public String getTitle() {
		return mTitle;
	}

	/** Setter */
	public void setTitle(String title) {
		mTitle = title;
	}

	/** Getter */
	public String getDescription() {
		return mDescription;
	}

	/** Setter */
	public void setDescription(String description) {
		mDescription = description;
	}

	/** Getter */
	public boolean getPublished() {
		return mPublished;
	}

	/** Setter */
	public void setPublished(boolean published) {
		mPublished = published;
	}

	/** Getter */
	public int getVersion() {
		return mVersion;
	}

	/** Setter */
	public void setVersion(int version) {
		mVersion = version;
	}
}
