/*
 * A graph node for one artifact with parent and child sets that are kept in step. addChild and
 * removeChild update both ends, and parent links are changed only through them. The getters return
 * the live sets, which MassUpdateGraphHelper.sort modifies directly.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.jalvinex.sf.server.types.ArtifactKey;

import java.util.LinkedHashSet;
import java.util.Set;

public class MassUpdateGraphNode {

    private Set mChildren;
    private Set mParents;
    private ArtifactKey mArtifactId;

    /**
     * Construct with the artifact id.
     * @param artifactId The id of the artifact.
     */
    public MassUpdateGraphNode(ArtifactKey artifactId) {
        mArtifactId = artifactId;
        mParents = new LinkedHashSet();
        mChildren = new LinkedHashSet();
    }

    public void addChild(MassUpdateGraphNode child) {
        mChildren.add(child);
        child.addParent(this);
    }

    public void removeChild(MassUpdateGraphNode childNode) {
        mChildren.remove(childNode);
        childNode.removeParent(this);
    }

    private void addParent(MassUpdateGraphNode parent) {
        mParents.add(parent);
    }

    private void removeParent(MassUpdateGraphNode parent) {
        mParents.remove(parent);
    }

    public Set getChildren() {
        return mChildren;
    }

    public Set getParents() {
        return mParents;
    }

    public ArtifactKey getArtifactId() {
        return mArtifactId;
    }

    /**
     * True when the node has at least one link in either direction.
     */
    public boolean isConnected() {
        return getChildren().size() != 0 || getParents().size() != 0;
    }
}
