/*
 * A bean that carries the fields of one update artifact rank call: the artifact to move, its
 * previous and next neighbours, an optional planning folder path, the project path, and a request
 * source. Fields have package access, so code in this package can set them without the setters.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

public class UpdateArtifactRankRequest
{
    String mArtifactId;
    String mRequestSource;
    /**
     * Either neighbour may be null; UpdateArtifactRank then passes a null key for that side.
     */
    String mPrevArtifactId;
    String mNextArtifactId;
    /**
     * Read relative to mProjectPath; when StringUtil.isEmpty reports it empty, the rank is set
     * without a planning folder.
     */
    String mSelectedPlanningFolderPath;
    String mProjectPath;
    public String getRequestSource() {
        return mRequestSource;
    }
    public void setRequestSource(String requestSource) {
        mRequestSource = requestSource;
    }

    public String getArtifactId() {
        return mArtifactId;
    }
    public void setArtifactId(String artifactId) {
        mArtifactId = artifactId;
    }

    public String getPrevArtifactId() {
        return mPrevArtifactId;
    }
    public void setPrevArtifactId(String artifactId) {
        mPrevArtifactId = artifactId;
    }

    public String getNextArtifactId() {
        return mNextArtifactId;
    }
    public void setNextArtifactId(String artifactId) {
        mNextArtifactId = artifactId;
    }
    public String getSelectedPlanningFolderPath() {
		return mSelectedPlanningFolderPath;
	}
	public void setSelectedPlanningFolderPath(String selectedPlanningFolderPath) {
		this.mSelectedPlanningFolderPath = selectedPlanningFolderPath;
	}
	public String getProjectPath() {
		return mProjectPath;
	}
	public void setProjectPath(String projectPath) {
		mProjectPath = projectPath;
	}
    
    
}
