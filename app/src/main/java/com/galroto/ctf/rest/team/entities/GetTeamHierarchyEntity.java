/*
 * Builds a tree of a project's teams from nested nodes, each with text, folderPath, children and
 * familyTitle. buildTeamHierarchy creates a synthetic root node, an optional "None" node and one
 * node per team, using the team id as that node's folderPath. It first groups team nodes by parent
 * id, then attaches each group to the node whose folderPath equals that parent id. The method
 * returns a version-checked copy of the root, so the tree always starts at team-root.
 */
package com.galroto.ctf.rest.team.entities;

import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@ApiModel(value = "GetTeam By Hierarchy", description = "Model for showing team List by Hierarchy details")
@JsonTypeName("team")
@EntityVersion(1)
public class GetTeamHierarchyEntity extends AbstractEntity {

    /**
     * Text, folder path and family title of the synthetic root. Teams whose parent id equals this
     * string become top-level children.
     */
    private static final String ROOT_FOLDER_PATH = "team-root";
    /**
     * Label, path and family title of the placeholder node, created only when includeNoneFilter is
     * true.
     */
    private static final String NO_TEAM = "None";

    private final String text;
    private final String folderPath;
    /**
     * Not final, because buildTeamHierarchy replaces it through setChildren after all nodes exist.
     */
    private List<GetTeamHierarchyEntity> children;
    /**
     * Set only on the root and None nodes; team nodes get null.
     */
    private final String familyTitle;

    @JsonCreator
    public GetTeamHierarchyEntity(
            @JsonProperty("text") String text,
            @JsonProperty("folderPath") String folderPath,
            @JsonProperty("children") List<GetTeamHierarchyEntity> children,
            @JsonProperty("familyTitle") String familyTitle,
            @JsonProperty("_links") LinkMap links) {
        super(links);
        this.text = text;
        this.folderPath = folderPath;
        this.children = children;
        this.familyTitle = familyTitle;
    }

    /**
     * Get text
     * @return text
     */
    @ApiModelProperty(required = true)
    @JsonProperty("text")
    public String getText() {
        return text;
    }

    /**
     * Get getFolderPath
     *
     * @return the value of folderPath
     */
    @ApiModelProperty(required = true)
    @JsonProperty("folderPath")
    public String getFolderPath() {
        return folderPath;
    }

    /**
     * Get the value of Children
     *
     * @return the value of Children
     */
    @ApiModelProperty(required = true)
    @JsonProperty("children")
    public List<GetTeamHierarchyEntity> getChildren() {
        return children;
    }

    /**
     * Get the value of family title
     *
     * @return the value of family title
     */
    @ApiModelProperty(required = true)
    @JsonProperty("familyTitle")
    public String getFamilyTitle() {
        return familyTitle;
    }

    /**
     * Version 1 copies the fields and shares the same children list and links. Other versions
     * throw IllegalArgumentException.
     */
    @Override
    public GetTeamHierarchyEntity closeAsVersion(int version) {
        switch (version) {
            case 1:
                return new GetTeamHierarchyEntity(getText(), getFolderPath(), getChildren(), getFamilyTitle(), links);
            default:
                throw new IllegalArgumentException();
        }
    }


    /**
     * Used during tree assembly; assigns the given list directly, without copying it.
     */
    public void setChildren(List<GetTeamHierarchyEntity> children) {
        this.children = children;
    }

    /**
     * Works in two passes so that teams can arrive in any order, including a child listed before
     * its parent. Every team's parent id must be non-null, because it is compared with the root
     * path through equals.
     */
    public static GetTeamHierarchyEntity buildTeamHierarchy(Iterable<Team> teamList, boolean includeNoneFilter, int version) {
        // LinkedHashMap keeps the groups, and the children inside each group, in the order the
        // teams were iterated.
        Map<String, List<GetTeamHierarchyEntity>> parentIdToChildrenListMap = new LinkedHashMap<String, List<GetTeamHierarchyEntity>>();
        List<GetTeamHierarchyEntity> teams = new ArrayList<>();
        // This one list is handed to every node at creation and nothing is ever added to it. Nodes
        // that receive no group in the second pass therefore keep an empty children list.
        List<GetTeamHierarchyEntity> childTeam = new ArrayList<>();
        GetTeamHierarchyEntity rootFolder = new GetTeamHierarchyEntity(ROOT_FOLDER_PATH,ROOT_FOLDER_PATH,childTeam,ROOT_FOLDER_PATH,null);
        teams.add(rootFolder);
        GetTeamHierarchyEntity noTeam = null;
        if(includeNoneFilter) {
            // Not attached to anything yet; it is only placed into the root's group below.
            noTeam = new GetTeamHierarchyEntity(NO_TEAM, NO_TEAM, childTeam, NO_TEAM, null);
            teams.add(noTeam);
        }
        for (Team team : teamList) {
            String parentId = team.getParentTeamId();
            // The team id doubles as folderPath, which is the key the second pass looks up.
            GetTeamHierarchyEntity teamObj = new GetTeamHierarchyEntity(team.getTitle(), team.getId(), childTeam,null,null);

            teams.add(teamObj);
            List<GetTeamHierarchyEntity> children = parentIdToChildrenListMap.get(parentId);
            if (children == null) {
                children = new ArrayList<>();
                // None is placed first in the root's group, and only when that group is first
                // created. For example, with includeNoneFilter true and teams A and B under
                // team-root, the root's children are None, A, B. If no team has team-root as its
                // parent, None is never attached.
                if(parentId.equals(ROOT_FOLDER_PATH) && noTeam != null) {
                    children.add(noTeam);
                }
                parentIdToChildrenListMap.put(parentId, children);
            }
            children.add(teamObj);
        }

        // Second pass: each node, including root and None, takes the group keyed by its
        // folderPath. A group whose parent id matches no node's path is never attached to the
        // tree.
        for (GetTeamHierarchyEntity team : teams) {
            List<GetTeamHierarchyEntity> child = parentIdToChildrenListMap.get(team.getFolderPath());
            if(child != null) {
                team.setChildren(parentIdToChildrenListMap.get(team.getFolderPath()));
            }
        }

        // Returns a copy of the root with null links. The version check runs last, so an
        // unsupported version throws only after the tree is built.
        return new GetTeamHierarchyEntity(rootFolder.getText(), rootFolder.getFolderPath(), rootFolder.getChildren(), rootFolder.getFamilyTitle(), null)
                .closeAsVersion(version);
    }
}
