/*
 * Maps one row of the integrated_application table to a JPA entity describing a registered
 * integrated application: its URLs, prefix, page component texts, feature flags, category and
 * license. Four named queries look records up by prefix, name, category id or base URL, and the
 * repository layer runs them by name. Because @Id sits on a field, the provider uses field access,
 * so query strings and the metamodel use field names while several accessors use other names. The
 * audit and version members that CTFObject requires return constants and drop whatever is set.
 */
package com.galroto.ctf.pluggable.model;

import com.galroto.ctf.common.CTFObject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * General integration meta data, that tells us about the integration apps metadata.
 *
 */
@Entity
@Table(name = "integrated_application")
@NamedQueries({
        // Prefix matching applies LOWER to both sides, so a stored prefix "ABC" is found with
        // :prefix "abc", and several rows can come back since no unique constraint is declared on
        // prefix; the name, category and URL queries compare exactly, with no case folding.
        @NamedQuery(name = "IntegratedApplication.findByPluggableComponentPrefix",
                query = "SELECT e FROM IntegratedApplication e WHERE LOWER(e.prefix) = LOWER(:prefix)"),
        @NamedQuery(name = "IntegratedApplication.findByPluggableComponentName",
                query = "SELECT e FROM IntegratedApplication e WHERE e.name = :name"),
        @NamedQuery(name = "IntegratedApplication.findByPluggableComponentByCategory",
                query = "SELECT e FROM IntegratedApplication e WHERE e.categoryId = :category"),
        @NamedQuery(name = "IntegratedApplication.findByPluggableComponentUrl",
                query = "SELECT e FROM IntegratedApplication e WHERE e.baseUrl = :baseUrl")
})
public class IntegratedApplication extends CTFObject implements Serializable {

    private static final long serialVersionUID = 4234301799429898932L;

    // No generation strategy is declared, so the caller must assign the id before persisting, and
    // bean validation rejects a null id.
    @Id
    @NotNull
    @Column(name = "id", nullable = false)
    private String id;

    @Column(name = "name", nullable = false)
    private String name;

    @Column(name = "description", nullable = false)
    private String description;

    // Read and written through getBaseurl and setBaseurl; the URL named query compares this value
    // exactly, so a trailing slash or a case difference gives no match.
    @Column(name = "base_url", nullable = false)
    private String baseUrl;

    // Exposed through getIconId and setIconId, while queries and the metamodel still use the name
    // iconFileId.
    @Column(name = "icon_file_id", nullable = false)
    private String iconFileId;

    @Column(name = "prefix", nullable = false)
    private String prefix;

    @Column(name = "go_url", nullable = false)
    private String goUrl;

    @Column(name = "end_point", nullable = false)
    private String endPoint;

    // These require* columns hold strings, not booleans, and their accessors use other words:
    // requirePrefixProject goes through getPrefixInXml, requireScm through getIsScmRequired,
    // requirePageComponent through getIsPageComponentRequired.
    @Column(name = "require_prefix_project", nullable = false)
    private String requirePrefixProject;

    @Column(name = "require_scm", nullable = false)
    private String requireScm;

    @Column(name = "admin_url", nullable = false)
    private String adminUrl;

    @Column(name = "require_page_component", nullable = false)
    private String requirePageComponent;

    @Column(name = "pce_input_type", nullable = false)
    private String pceInputType;

    @Column(name = "pce_result_format", nullable = false)
    private String pceResultFormat;

    @Column(name = "pce_description", nullable = false)
    private String pceDescription;

    @Column(name = "pce_title", nullable = false)
    private String pceTitle;

    // A primitive boolean, so a new instance starts false until setEnabled is called; its accessor
    // is getEnabled, not isEnabled.
    @Column(name = "is_enabled", nullable = false)
    private boolean isEnabled;

    @Column(name = "id_pattern", nullable = false)
    private String idPattern;

    @Column(name = "service_type", nullable = false)
    private String serviceType;

    // Exposed as getCategory and setCategory; the category named query binds :category against
    // this id, not against a category name.
    @Column(name = "category_id", nullable = false)
    private String categoryId;

    @Column(name = "is_base_app", nullable = false)
    private boolean isBaseApp;

    // Exposed as getIsSearchSupported and setIsSearchSupported, while the metamodel attribute
    // keeps the name searchEnabled.
    @Column(name = "search_enabled", nullable = false)
    private boolean searchEnabled;

    // The only persistent field without nullable = false, so stored rows may have no license.
    @Column(name = "license")
    private String license;


    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getBaseurl() {
        return this.baseUrl;
    }

    public void setBaseurl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getIconId() {
        return this.iconFileId;
    }

    public void setIconId(String iconId) {
        this.iconFileId = iconId;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getGoUrl() {
        return this.goUrl;
    }

    public void setGoUrl(String goUrl) {
        this.goUrl = goUrl;
    }

    public String getEndPoint() {
        return this.endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getPrefixInXml() {
        return this.requirePrefixProject;
    }

    public void setPrefixInXml(String prefixInXml) {
        this.requirePrefixProject = prefixInXml;
    }

    // Returns the stored string unchanged; callers decide how to read it as a flag.
    public String getIsScmRequired() {
        return this.requireScm;
    }

    public void setIsScmRequired(String isScmRequired) {
        this.requireScm = isScmRequired;
    }

    public String getAdminUrl() {
        return this.adminUrl;
    }

    public void setAdminUrl(String adminUrl) {
        this.adminUrl = adminUrl;
    }

    public String getIsPageComponentRequired() {
        return this.requirePageComponent;
    }

    public void setIsPageComponentRequired(String isPageComponentRequired) {
        this.requirePageComponent = isPageComponentRequired;
    }

    public String getPceInputType() {
        return this.pceInputType;
    }

    public void setPceInputType(String pceInputType) {
        this.pceInputType = pceInputType;
    }

    public String getPceResultFormat() {
        return this.pceResultFormat;
    }

    public void setPceResultFormat(String pceResultFormat) {
        this.pceResultFormat = pceResultFormat;
    }

    public String getPceDescription() {
        return this.pceDescription;
    }

    public void setPceDescription(String pceDescription) {
        this.pceDescription = pceDescription;
    }

    public String getPceTitle() {
        return this.pceTitle;
    }

    public void setPceTitle(String pceTitle) {
        this.pceTitle = pceTitle;
    }

    public boolean getEnabled() {
        return this.isEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    public String getIdPattern() {
        return this.idPattern;
    }

    public void setIdPattern(String idPattern) {
        this.idPattern = idPattern;
    }

    public String getServiceType() {
        return this.serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getCategory() {
        return this.categoryId;
    }

    public void setCategory(String categoryId) {
        this.categoryId = categoryId;
    }

    public boolean getIsBaseApp() {
        return this.isBaseApp;
    }

    public void setIsBaseApp(boolean isBaseApp) {
        this.isBaseApp = isBaseApp;
    }

    // Always returns 0 and setVersion discards its argument, so a version set here is not kept,
    // and the entity declares no @Version field.
    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public void setVersion(int version) {

    }

    // These audit setters and the getters below ignore their input and return null or false, so
    // created and modified data and the deleted flag are neither stored nor reported for this
    // entity.
    @Override
    public void setDateLastModified(Date dateLastModified) {

    }

    @Override
    public void setLastModifiedBy(String lastModifiedBy) {

    }

    @Override
    public Date getDateCreated() {
        return null;
    }

    @Override
    public Date getDateLastModified() {
        return null;
    }

    @Override
    public String getCreatedBy() {
        return null;
    }

    @Override
    public String getLastModifiedBy() {
        return null;
    }

    @Override
    public boolean getDeleted() {
        return false;
    }

    @Override
    public void setDeleted(boolean isDeleted) {

    }

    public boolean getIsSearchSupported() {
        return this.searchEnabled;
    }

    public void setIsSearchSupported(boolean isSearchEnabled) {
        this.searchEnabled = isSearchEnabled;
    }

    public String getLicense() {
        return this.license;
    }

    public void setLicense(String license) {
        this.license = license;
    }
}
