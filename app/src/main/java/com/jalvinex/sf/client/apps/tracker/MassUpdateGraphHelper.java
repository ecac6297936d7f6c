/*
 * Reorders artifact detail rows for a status change so that linked artifacts come in dependency
 * order, using a topological sort over parent and child links. initializeHelper must run first. It
 * splits off rows that are already in the target status class or have no links, builds a node for
 * each remaining artifact, adds the parent links fetched from the tracker service, and seeds a
 * queue of artifacts that are ready. sort then drains that queue, releasing neighbours once their
 * last blocking edge is gone, and appends the split-off rows at the end. The graph is walked from
 * parent to child when the target status class is "Open", and from child to parent otherwise.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyList;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyRow;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Sort artifacts so that linked artifacts are updated in parent/child dependency order. This class is used to
 * re-order artifacts details.
 *
 *
 */
public class MassUpdateGraphHelper {
    private TrackerService mTrackers;
    private UserSessionKey mSessionKey;
    private boolean mParentToChildOrder; //parent nodes are update before child nodes, or reverse
    /**
     * Keyed by ArtifactKey, and it only holds artifacts whose status class changes.
     */
    private Map mArtifactIdToNodeMap;
    /**
     * The ready queue. Insertion order decides ties, so artifacts that are ready at the same time
     * keep the order of the input list.
     */
    private Set mTopLevelArtifacts;
    private ArtifactDetailList mInterestingArtifactDetailList;
    private ArtifactDetailList mUninterestingArtifactDetailList;
    /**
     * Holds only nodes that have at least one edge. Its value is the row that sort appends when it
     * takes that node.
     */
    private Map mInterestingNodeToArtifactDetailRows = new LinkedHashMap();

    public MassUpdateGraphHelper(UserSessionKey sessionKey) {
        mSessionKey = sessionKey;
        mTrackers = ServiceUtil.getTrackerService();
    }

    public ArtifactDetailList sort() {
        // The iterator is fetched again after each step because the loop body adds to the set.
        // Each pass therefore takes the oldest ready artifact and removes it, and the loop ends
        // when the set is empty.
        for (Iterator qIt = mTopLevelArtifacts.iterator(); qIt.hasNext(); qIt = mTopLevelArtifacts.iterator()) {
            ArtifactKey artifactKey = (ArtifactKey) qIt.next();
            qIt.remove();
            MassUpdateGraphNode node = (MassUpdateGraphNode) mArtifactIdToNodeMap.get(artifactKey);
            mInterestingArtifactDetailList.add((ArtifactRow) mInterestingNodeToArtifactDetailRows.get(node));
            Set edges;
            if (mParentToChildOrder) {
                edges = node.getChildren();
            } else {
                edges = node.getParents();
            }
            // The same pattern is used for edges. removeChild updates the other end of the link,
            // so the edge disappears from both nodes before the neighbour is checked.
            for (Iterator edgeIt = edges.iterator(); edgeIt.hasNext(); edgeIt = edges.iterator()) {
                MassUpdateGraphNode relatedNode = (MassUpdateGraphNode) edgeIt.next();
                edgeIt.remove();
                if (mParentToChildOrder) {
                    node.removeChild(relatedNode);
                } else {
                    relatedNode.removeChild(node);
                }
                // If no remaining edges in the working direction, add the node to top level artifacts
                if (mParentToChildOrder && relatedNode.getParents().size() == 0) {
                    mTopLevelArtifacts.add(relatedNode.getArtifactId());
                } else if (!mParentToChildOrder && relatedNode.getChildren().size() == 0) {
                    mTopLevelArtifacts.add(relatedNode.getArtifactId());
                }
            }
        }
        // Rows that do not change and rows without links come last, in the order they were put
        // into that list.
        mInterestingArtifactDetailList.addAll(mUninterestingArtifactDetailList);
        return mInterestingArtifactDetailList;
    }

    /**
     * Must be called before sort, and each call replaces all graph state. toStatus is the value of
     * the target status, and statusField supplies the class of each status value.
     */
    public void initializeHelper(ArtifactDetailList artifactsList, FieldDO statusField, String toStatus) {
        mArtifactIdToNodeMap = new HashMap();
        mTopLevelArtifacts = new LinkedHashSet();
        mInterestingArtifactDetailList = new ArtifactDetailList();
        //ordering artifacts does not change list columns, just to keep current sequence.
        mInterestingArtifactDetailList.setColumnNames(artifactsList.getColumnNames());
        mUninterestingArtifactDetailList = new ArtifactDetailList();
        Map undeterminedNodeToArtifactDetailRows = new LinkedHashMap();
        mInterestingNodeToArtifactDetailRows = new LinkedHashMap();
        FieldValueDO[] statusValues = statusField.getFieldValues();
        // Maps each status value to its class, so rows are compared by class rather than by their
        // exact status.
        Map statusValueToClassMap = new HashMap();
        for (int i = 0; i < statusValues.length; i++) {
            FieldValueDO statusValue = statusValues[i];
            statusValueToClassMap.put(statusValue.getValue(), statusValue.getValueClass());
        }
        String toStatusClass = (String) statusValueToClassMap.get(toStatus);
        //if the destination status is Open, then we have to work the graph from parent to child.  Otherwise, we work it from child to parent.
        mParentToChildOrder = "Open".equals(toStatusClass);
        List artifactIdStrList = new ArrayList();
        for (int i = 0; i < artifactsList.size(); i++) {
            ArtifactDetailRow artifactDetailListRow = (ArtifactDetailRow) artifactsList.get(i);
            ArtifactKey artifactKey = artifactDetailListRow.getId();
            // A row already in the target class is left out of the graph. Every other row gets a
            // node and starts as a ready candidate until addEdge removes it.
            if (toStatusClass.equals(statusValueToClassMap.get(artifactDetailListRow.getStatus()))) {
                //if the artifact is already in the destination status class, then it is unchanged.
                mUninterestingArtifactDetailList.add(artifactDetailListRow);
            } else {
                artifactIdStrList.add(artifactKey.getGuid());
                MassUpdateGraphNode node = new MassUpdateGraphNode(artifactDetailListRow.getId());
                mArtifactIdToNodeMap.put(artifactKey, node);
                undeterminedNodeToArtifactDetailRows.put(node, artifactDetailListRow);
                //We initially put all artifacts in our top level.
                mTopLevelArtifacts.add(artifactKey);
            }
        }
        ArtifactDependencyList dependencyList;
        //Get dependencies for all the artifacts.
        try {
            // A single call covers all changing artifacts. If the service reports a missing object
            // or relationship, an empty list is used, so every node stays unlinked.
            dependencyList = mTrackers.listSimpleParentDependencyList(artifactIdStrList, new UserSessionKey[]{mSessionKey});
        } catch (NoSuchObjectException e) {
            dependencyList = new ArtifactDependencyList();
        } catch (NoSuchRelationshipException e) {
            dependencyList = new ArtifactDependencyList();
        }

        //iterate through the list of dependencies, placing all the parent-child nodes in the graph.
        for (int i = 0; i < dependencyList.size(); i++) {
            ArtifactDependencyRow row = (ArtifactDependencyRow) dependencyList.get(i);
            // A link is added only when its origin is one of the changing artifacts; addEdge
            // treats the origin as the parent and the target as the child.
            if (mArtifactIdToNodeMap.containsKey(row.getOriginId())) {
                addEdge(row);
            }
        }

        // Once all edges are in place, linked nodes keep their rows in input order. Unlinked nodes
        // move to the list appended at the end and leave the ready queue, so sort never visits
        // them.
        for (Iterator it = undeterminedNodeToArtifactDetailRows.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            MassUpdateGraphNode node = (MassUpdateGraphNode) entry.getKey();
            if (node.isConnected()) {
                mInterestingNodeToArtifactDetailRows.put(node, entry.getValue());
            } else {
                //an unlinked artifact needs no ordering, so it needs no further processing.
                mUninterestingArtifactDetailList.add((ArtifactRow) entry.getValue());
                mTopLevelArtifacts.remove(node.getArtifactId());
            }
        }
    }

    /**
     * Links the origin node as parent of the target node. In parent-to-child order the child now
     * has to wait for its parent, and in the reverse order the parent has to wait for its child,
     * so that node is removed from the ready queue.
     */
    private void addEdge(ArtifactDependencyRow row) {
        MassUpdateGraphNode parentNode = (MassUpdateGraphNode) mArtifactIdToNodeMap.get(row.getOriginId());
        MassUpdateGraphNode childNode = (MassUpdateGraphNode) mArtifactIdToNodeMap.get(row.getTargetId());
        parentNode.addChild(childNode);
        if (mParentToChildOrder && mTopLevelArtifacts.contains(childNode.getArtifactId())) {
            mTopLevelArtifacts.remove(childNode.getArtifactId());
        } else if (!mParentToChildOrder && mTopLevelArtifacts.contains(parentNode.getArtifactId())) {
            mTopLevelArtifacts.remove(parentNode.getArtifactId());
        }
    }
}
