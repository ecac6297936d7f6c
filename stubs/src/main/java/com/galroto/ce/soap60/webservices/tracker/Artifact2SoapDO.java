// Small working replacement for a data class of the remote SOAP API (ce-soap60), written from the project's callers.
package com.galroto.ce.soap60.webservices.tracker;

/**
 * The artifact as the custom event handlers of API level 6.2 get it (Artifact2SoapDOMarshaler fills it).
 */
public class Artifact2SoapDO {

    private String title;
    private String description;
    private String status;
    private String category;
    private String group;
    private String customer;
    private int priority;
    private int points;
    private String assignedTo;
    private java.util.Date closeDate;
    private int version;
    private String createdBy;
    private String lastModifiedBy;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getCustomer() {
        return customer;
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getPoints() {
        return points;
    }

    public void setPoints(int points) {
        this.points = points;
    }

    public String getAssignedTo() {
        return assignedTo;
    }

    public void setAssignedTo(String assignedTo) {
        this.assignedTo = assignedTo;
    }

    public java.util.Date getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(java.util.Date closeDate) {
        this.closeDate = closeDate;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }
}
