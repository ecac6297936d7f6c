/*
 * Read model for an approval request returned by the REST API: id, creator username and full name,
 * creation date, request type, status, an optional array of named values, and links. Two factories
 * map either a RequestDO or a ProjectMembershipRequestRow onto the constructor, leaving data and
 * links null, and then call closeAsVersion, which supplies a LinkMap when none is set. The id
 * reaches JSON only through getJsonSafeId.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.foundation.entities.integrationdata.NamedValueEntity;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalvinex.sf.server.services.core.ProjectMembershipRequestRow;
import com.jalvinex.sf.server.services.requestapproval.RequestDO;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "Approval Request", description = "Entity representing approval request")
@JsonTypeName("approval-request")
@EntityVersion(1)
public class GetApprovalRequestEntity extends AbstractEntity {

    private final String id;
    private final String createdByUsername;
    private final String createdByFullname;
    private final Date createdDate;
    private final String requestType;
    private final String status;
    private final NamedValueEntity[] data;


    /**
     * The Date and the data array are stored as the caller's own objects, not copies, so later
     * changes to them are visible through this entity and through its getters.
     */
    @JsonCreator
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public GetApprovalRequestEntity(
            @JsonProperty("id") String id
            , @JsonProperty("createdByUsername") String createdByUsername
            , @JsonProperty("createdByFullname") String createdByFullname
            , @JsonProperty("createdDate") Date createdDate
            , @JsonProperty("requestType") String requestType
            , @JsonProperty("status") String status
            , @JsonProperty("data") NamedValueEntity[] data
            , @JsonProperty("_links") LinkMap links){

        super(links);

        this.id = id;
        this.createdByUsername = createdByUsername;
        this.createdByFullname = createdByFullname;
        this.createdDate = createdDate;
        this.requestType = requestType;
        this.status = status;
        this.data = data;
    }

    /**
     * Hidden from both JSON and the API model so that the id property is produced once, by
     * getJsonSafeId.
     */
    @ApiModelProperty(hidden = true)
    @JsonIgnore
    public String getId() {
        return id;
    }
    /**
     * Returns null when no id is set instead of throwing; otherwise it returns the string form of
     * the stored id.
     */
    @ApiModelProperty(value = "TeamForge Id", name = "id", required = true)
    @JsonProperty("id")
    public String getJsonSafeId() {
        if (this.id == null) {
            return null;
        }
        return this.id.toString();
    }

    @ApiModelProperty(required = true)
    @JsonProperty("createdByUsername")
    public String getCreatedByUsername() {
        return createdByUsername;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("createdByFullname")
    public String getCreatedByFullname() {
        return createdByFullname;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("createdDate")
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public Date getCreatedDate() {
        return createdDate;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("requestType")
    public String getRequestType() {
        return requestType;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("data")
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public NamedValueEntity[] getData() {
        return data;
    }

    /**
     * Only resourceVersion 1 is accepted; other values throw IllegalArgumentException. Existing
     * links are reused only when they are non-null and non-empty, otherwise getLinks supplies a
     * new LinkMap, so the copy never carries null links. Example: an entity built with null links
     * comes back holding the empty LinkMap from getLinks(1).
     */
    public GetApprovalRequestEntity closeAsVersion(int resourceVersion) {
        if (resourceVersion == 1) {
            return new GetApprovalRequestEntity(
                    this.getId(), this.getCreatedByUsername(), this.getCreatedByFullname(),
                    this.getCreatedDate(), this.getRequestType(),
                    this.getStatus(), this.getData(),
                    links != null && !links.isEmpty()
                            ? links
                            : (getLinks(resourceVersion))
            );
        }
        else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * The request id is reduced to its GUID string and data is left null, so the data property of
     * requests built here stays null; closeAsVersion then rejects any version other than 1.
     */
    public static GetApprovalRequestEntity fromRequestDO(RequestDO reqDo, int resourceVersion) {
        GetApprovalRequestEntity result = new GetApprovalRequestEntity(
                reqDo.getId().getGuid(), reqDo.getCreatedBy(),reqDo.getCreatedBy(),reqDo.getCreatedDate(),
                reqDo.getRequestType(), reqDo.getRequestStatus(),
                null, null
        );
        return result.closeAsVersion(resourceVersion);
    }

    /**
     * Maps the membership request row field by field, taking the full name from
     * getCreatedByFullName and the date from getDateCreated, then applies closeAsVersion so an
     * unsupported version throws before anything is returned.
     */
    public static GetApprovalRequestEntity fromProjectMembershipRequestRow(ProjectMembershipRequestRow req, int resourceVersion) {
        GetApprovalRequestEntity result = new GetApprovalRequestEntity(
                req.getId().getGuid(), req.getCreatedBy(),
                req.getCreatedByFullName(),
                req.getDateCreated(),
                req.getType(), req.getStatus(),
                null, null
        );
        return result.closeAsVersion(resourceVersion);
    }


    /**
     * Builds a new, empty LinkMap, which closeAsVersion uses as the fallback when an entity has no
     * links.
     */
    public static LinkMap getLinks(int version) {
        return new LinkMap();
    }
}
