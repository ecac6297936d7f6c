/*
 * Represents one document review for a user, built either from an OutstandingReviewRow or from a
 * CreatedReviewRow. Both factories pass the common values through the constructor with null links,
 * then set the variant-specific ones with setters: requester username and full name for
 * outstanding rows, reviewer and responded counts for created rows. closeAsVersion then fills in
 * links from GetDocumentReviewEntity when none are set and returns the same object, so the entity
 * is changed in place rather than copied.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalvinex.sf.server.services.docman.CreatedReviewRow;
import com.jalvinex.sf.server.services.docman.OutstandingReviewRow;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "UserDocumentReview", description = "Document review created by/assigned to a user")
@JsonTypeName("UserDocumentReview")
@EntityVersion(1)
public class GetUserDocumentReviewEntity extends AbstractEntity {

    private final String id;
    private final String title;
    private final String documentId;
    private final String projectTitle;
    private final String projectPath;
    private final Date dueDate;
    /**
     * These two and the counts below are filled only by setters after construction, so the JSON
     * creator never sets them when reading.
     */
    private String createdBy;
    private String createdByFullname;

    /**
     * Left null for outstanding reviews; the NON_NULL rule on their getters then drops them from
     * the JSON.
     */
    private Integer reviewerCount;
    private Integer respondedReviewerCount;

    
    /**
     * The review id must be non-null because its GUID is read directly; a missing document id
     * gives a null documentId.
     */
    public static GetUserDocumentReviewEntity fromReview(OutstandingReviewRow orr, int resourceVersion) {
        String id = orr.getId().getGuid();
        String title = orr.getTitle();
        String createdBy = orr.getRequestedBy();
        String createdByFullname = orr.getRequestedByFullName();
        Date dueDate = orr.getDueDate();
        String documentId = orr.getDocumentId() != null ? orr.getDocumentId().getGuid() : null;
        String projectTitle = orr.getProjectTitle();
        String projectPath = orr.getProjectPathString();
        // Arguments follow the constructor order documentId, dueDate, projectPath, projectTitle,
        // which differs from the order the locals are read in.
        GetUserDocumentReviewEntity result = new GetUserDocumentReviewEntity(id, title, documentId, dueDate, projectPath,
                projectTitle, null);
        result.setCreatedByUsername(createdBy);
        result.setCreatedByFullname(createdByFullname);
        return result.closeAsVersion(resourceVersion);
    }
    
    /**
     * Same mapping for a created review, except the requester fields stay unset and the two counts
     * are set instead.
     */
    public static GetUserDocumentReviewEntity fromReview(CreatedReviewRow crr, int resourceVersion) {
        String id = crr.getId().getGuid();
        String title = crr.getTitle();
        Date dueDate = crr.getDueDate();
        String documentId = crr.getDocumentId() != null ? crr.getDocumentId().getGuid() : null;
        String projectTitle = crr.getProjectTitle();
        String projectPath = crr.getProjectPathString();
        GetUserDocumentReviewEntity result = new GetUserDocumentReviewEntity(id, title, documentId, dueDate, projectPath,
                projectTitle, null);
        result.setReviewerCount(crr.getReviewerCount());
        result.setRespondedReviewerCount(crr.getRespondedReviewerCount());
        return result.closeAsVersion(resourceVersion);
    }
    
    @JsonCreator
    public GetUserDocumentReviewEntity(@JsonProperty("id") String id,
            @JsonProperty("title") String title, 
            @JsonProperty("documentId") String documentId,
            @JsonProperty("dueDate") Date dueDate,
            @JsonProperty("projectPath") String projectPath,
            @JsonProperty("projectTitle") String projectTitle,
            @JsonProperty("_links") LinkMap links) {
        super(links);
        this.id = id;
        this.title = title;
        this.documentId = documentId;
        this.dueDate = dueDate;
        this.projectPath = projectPath;
        this.projectTitle = projectTitle;
    }

    @ApiModelProperty(value = "TeamForge Id", required = true)
    @JsonProperty("id")
    public String getId() {
        return this.id;
    }
    
    @ApiModelProperty(value = "Document title", required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }
    
    @ApiModelProperty(value = "Document id", required = true)
    @JsonProperty("documentId")
    public String getDocumentId() {
        return documentId;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("dueDate")
    public Date getDueDate() {
        return dueDate;
    }
    
    @ApiModelProperty(required = true)
    @JsonProperty("projectTitle")
    public String getProjectTitle() {
        return projectTitle;
    }
    
    @ApiModelProperty(required = true)
    @JsonProperty("projectPath")
    public String getProjectPath() {
        return projectPath;
    }
    
    @ApiModelProperty(value = "Created by username", required = true)
    @JsonProperty("createdBy")
    public String getCreatedBy() {
        return createdBy;
    }
    
    /**
     * Named for the username, but it fills the createdBy property.
     */
    public void setCreatedByUsername(String username) {
        createdBy = username;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("createdByFullname")
    public String getCreatedByFullname() {
        return createdByFullname;
    }

    public void setCreatedByFullname(String fullname) {
        createdByFullname = fullname;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("reviewerCount")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public Integer getReviewerCount() {
        return reviewerCount;
    }

    public void setReviewerCount(Integer count) {
        reviewerCount = count;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("respondedReviewerCount")
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    public Integer getRespondedReviewerCount() {
        return respondedReviewerCount;
    }

    public void setRespondedReviewerCount(Integer count) {
        respondedReviewerCount = count;
    }

    @Override
    public GetUserDocumentReviewEntity closeAsVersion(int resourceVersion) {
        if (resourceVersion == 1) {
            if (links == null || links.isEmpty()) {
                LinkMap lm = GetDocumentReviewEntity.getLinks(this.getId(), resourceVersion);
                if (lm != null) {
                    links = lm;
                }
            }
            return this;
        }
        throw new IllegalArgumentException();
    }
}
