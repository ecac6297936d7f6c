/*
 * Maps one DocumentReviewRow into a JSON entity holding its title, description, dates, status,
 * document reference and the two username arrays. fromReview copies the row field by field,
 * turning ids into GUID strings, and ends with closeAsVersion, which accepts only version 1 and
 * tries to fill links from getLinks. Because getLinks returns null, the links stay as the
 * constructor received them, which is null when built by fromReview. The Jackson creator
 * constructor lets the same type be read back from JSON.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.docman.DocumentReviewRow;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

public class GetDocumentReviewEntity extends AbstractEntity {

	private final String id;
	private final String title;
	private final String description;
	private final Date dueDate;
	private final Date endDate;
	private final String documentId;
	private final int documentVersion;
	private final String status;
	/**
	 * Both arrays are stored as given and returned as is by their getters, so callers share the
	 * same array instances with this entity.
	 */
	private final String[] requiredReviewerUsernames;
	private final String[] optionalReviewerUsernames;

	
	public static GetDocumentReviewEntity fromReview(
			DocumentReviewRow drr, int resourceVersion) {
		// A row without a document yields a null documentId instead of failing; the row's own id
		// is dereferenced without a check, so it must be present.
		String documentId = drr.getDocumentId() != null ? drr.getDocumentId().getGuid() : null;
		
		drr.getOptionalReviewersUsernames();
			
		drr.getRequiredReviewersUsernames();
		
		// The argument order follows the constructor, not the field order: documentVersion comes
		// before dueDate and endDate.
		GetDocumentReviewEntity result = new GetDocumentReviewEntity(
				drr.getId().getGuid(),
				drr.getTitle(),
				drr.getDescription(),
				documentId,
				drr.getDocumentVersion(),
				drr.getDueDate(),
				drr.getEndDate(),
				drr.getStatus(),
				drr.getRequiredReviewersUsernames(),
				drr.getOptionalReviewersUsernames(),
				null);
		
		return result.closeAsVersion(resourceVersion);
	}

	@JsonCreator
	public GetDocumentReviewEntity(@JsonProperty("id") String id,
			@JsonProperty("title") String title,
			@JsonProperty("description") String description,
			@JsonProperty("documentId") String documentId,
			@JsonProperty("documentVersion") int documentVersion,
			@JsonProperty("dueDate") Date dueDate,
			@JsonProperty("endDate") Date endDate,
			@JsonProperty("status") String status,
			@JsonProperty("requiredReviewerUsernames") String[] requiredReviewerUsernames,
			@JsonProperty("optionalReviewerUsernames") String[] optionalReviewerUsernames,
			@JsonProperty("_links") LinkMap links) {

		super(links);

		this.id = id;
		this.title = title;
		this.description = description;
		this.documentId = documentId;
		this.documentVersion = documentVersion;
		this.dueDate = dueDate;
		this.endDate = endDate;
		this.status = status;
		this.requiredReviewerUsernames = requiredReviewerUsernames;
		this.optionalReviewerUsernames = optionalReviewerUsernames;
	}

	@ApiModelProperty(value = "TeamForge Id", required = true)
	@JsonProperty("id")
	public String getId() {
		return id;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("title")
	public String getTitle() {
		return title;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("description")
	public String getDescription() {
		return description;
	}

	@ApiModelProperty(value = "Container document id", required = true)
	@JsonProperty("documentId")
	public String getDocumentId() {
		return documentId;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("documentVersion")
	public int getDocumentVersion() {
		return documentVersion;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("dueDate")
	public Date getDueDate() {
		return dueDate;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("endDate")
	public Date getEndDate() {
		return endDate;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("status")
	public String getStatus() {
		return status;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("requiredReviewerUsernames")
	public String[] getRequiredReviewerUsernames() {
		return requiredReviewerUsernames;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("optionalReviewerUsernames")
	public String[] getOptionalReviewerUsernames() {
		return optionalReviewerUsernames;
	}

	/**
	 * Any version but 1 throws IllegalArgumentException. Links are looked up only when none were
	 * supplied, and a null result from getLinks leaves the existing value in place.
	 */
	public GetDocumentReviewEntity closeAsVersion(int resourceVersion) {
		if (resourceVersion != 1) {
			throw new IllegalArgumentException();
		}

		if (links == null || links.isEmpty()) {
			LinkMap lm = getLinks(getId(), resourceVersion);
			if (lm != null) {
				this.links = lm;
			}
		}

		return this;
	}

	/**
	 * Returns null for every id and version, so closeAsVersion never replaces the links.
	 */
	public static LinkMap getLinks(String reviewId, int resourceVersion) {
		return null;
	}
}
