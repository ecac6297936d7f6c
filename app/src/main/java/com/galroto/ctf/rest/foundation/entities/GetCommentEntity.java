/*
 * Read model for a comment attached to an object: its id, the object's id, creator username and
 * full name, creation date, text and transaction id, plus links. fromCommentData copies a
 * CommentRow into the constructor, reducing the three id fields to GUID strings, and passes the
 * result through closeAsVersion, which accepts only version 1. Jackson reads and writes every
 * property under the name given in its JsonProperty annotation.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.comment.CommentRow;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@EntityVersion(1)
@ApiModel(value = "comment", description = "Model to represent a comment on a TeamForge object")
public class GetCommentEntity extends AbstractEntity {

    private final String id;
    private final String objectId;
    private final String createdBy;
    private final String createdByFullname;
    private final Date createdDate;
    private final String description;
    private final String transactionId;

    /**
     * The Date is stored as the caller's object without copying, which the suppressed warning
     * refers to; getCreatedDate hands back that same object.
     */
    @JsonCreator
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public GetCommentEntity(
            @JsonProperty("id") String id
            , @JsonProperty("objectId") String objectId
            , @JsonProperty("createdBy") String createdBy
            , @JsonProperty("createdByFullname") String createdByFullname
            , @JsonProperty("createdDate") Date createdDate
            , @JsonProperty("description") String description
            , @JsonProperty("transactionId") String transactionId
            , @JsonProperty("_links") LinkMap links){
        super(links);
        this.id = id;
        this.objectId = objectId;
        this.createdBy = createdBy;
        this.createdByFullname = createdByFullname;
        this.createdDate = createdDate;
        this.description = description;
        this.transactionId = transactionId;
    }

    @ApiModelProperty(value = "TeamForge id")
    @JsonProperty("id")
    public String getId(){ return this.id; }

    @ApiModelProperty(value = "TeamForge object id")
    @JsonProperty("objectId")
    public String getObjectId(){ return this.objectId; }

    @ApiModelProperty(value = "Created by username")
    @JsonProperty("createdBy")
    public String getCreatedBy(){ return this.createdBy; }

    @ApiModelProperty(value = "Created by full name")
    @JsonProperty("createdByFullname")
    public String getCreatedByFullname(){ return this.createdByFullname; }

    @ApiModelProperty(value = "Date this comment was created on")
    @JsonProperty("createdDate")
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public Date getCreatedDate(){ return this.createdDate; }

    @ApiModelProperty(value = "Comment")
    @JsonProperty("description")
    public String getDescription(){ return this.description; }

    @ApiModelProperty(value = "Id of the transaction which this comment belongs to")
    @JsonProperty("transactionId")
    public String getTransactionId(){ return this.transactionId; }

    /**
     * Version 1 returns a field-for-field copy that includes the inherited links exactly as they
     * are, so null links stay null; any other version throws IllegalArgumentException without a
     * message.
     */
    public GetCommentEntity closeAsVersion(int resourceVersion) {
        if (resourceVersion == 1) {
            return new GetCommentEntity(this.getId(), this.getObjectId(),
                    this.getCreatedBy(),
                    this.getCreatedByFullname(), this.getCreatedDate(),
                    this.getDescription(), this.getTransactionId(),
                    this.links
            );
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Links start as null and closeAsVersion keeps them, so comments built here carry no links.
     * The row's id, object id and transaction id are each converted through getGuid before being
     * stored, so all three must be present on the row.
     */
    public static GetCommentEntity fromCommentData(CommentRow row, int version){
        return new GetCommentEntity(row.getId().getGuid(), row.getObjectId().getGuid(), row.getCreatedBy(),
                row.getCreatedByFullname(), row.getDateCreated(),
                row.getDescription(), row.getTransactionId().getGuid(), null).closeAsVersion(version);
    }

}
