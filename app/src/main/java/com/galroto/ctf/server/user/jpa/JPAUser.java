/*
 * Maps one user account to the sfuser table and gives the named JPQL queries that look users up by
 * username, email, id or surrogate key. Mapping goes through the getters, so each persistent value
 * needs an annotated getter. The numeric surrogateId comes from a database sequence, and the
 * string id is set to "user" + surrogateId by setSurrogateId and again after the first insert.
 * Licenses are reached two ways: userLicenses holds JPAUserLicense entities, and userLicenseList
 * holds their license_type strings. Transient getters carry per-request data that is never stored:
 * a UserStatus object, a remove-picture flag and profile picture details.
 */
package com.galroto.ctf.server.user.jpa;

import com.galroto.ctf.common.server.types.UserStatus;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.server.user.domain.UserLicense;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.CollectionTable;
import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.PostPersist;
import javax.persistence.QueryHint;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.persistence.Transient;
import javax.persistence.Version;

@Entity
@Cacheable
@Table(name = "sfuser")
@NamedQueries( {
		@NamedQuery(name = "findUsersByIsSuperUser", query = "SELECT o FROM JPAUser o WHERE o.superUser = :superuser AND o.username != 'scmadmin' and o.username != 'system'"),
		@NamedQuery(name = "findUserByUsername", query = "Select o from JPAUser o where o.username = :username ", hints = @QueryHint(name = "org.hibernate.cacheable", value = "true")),
		@NamedQuery(name = "findViewableUsersByUsername", query = "Select o from JPAUser o where o.username = :username and o.username !='nobody' and o.username !='scmviewer' and o.username !='guest' and o.username !='system' and o.specialUser = FALSE"),
		@NamedQuery(name = "findViewableUsersByUsernameLowerCase", query = "Select o from JPAUser o where LOWER(o.username) = LOWER(:username) and o.username !='nobody' and o.username !='scmviewer' and o.username !='guest' and o.username !='system' and o.specialUser = FALSE"),
		@NamedQuery(name = "findViewableUserById", query = "Select o from JPAUser o where o.id = :id and o.username !='nobody' and o.username !='scmviewer' and o.username !='guest' and o.username !='system' and o.specialUser = FALSE"),
		@NamedQuery(name = "findUsersByEmail", query = "Select o from JPAUser o where o.email = :email"),
		@NamedQuery(name = "findActiveUsersByEmail", query = "select o from JPAUser o where o.email = :email and o.status='Active'"),
		@NamedQuery(name = "findUsersByFullnameAndEmail", query = "select o from JPAUser o where o.fullName = :fullname and o.email = :email and o.status='Active'"),
		@NamedQuery(name = "findUsersByFullname", query = "Select o from JPAUser o where o.fullName = :fullname"),
		@NamedQuery(name = "findNonRemovedUsersByEmail", query = "Select o from JPAUser o where (LOWER(o.email)) = :email and o.status!='Removed'"),
		@NamedQuery(name = "findNonRemovedUsersByAllEmails", query = "Select o from JPAUser o where (LOWER(o.email) = :email or LOWER(o.alternateEmail1) = :email or LOWER(o.alternateEmail2) = :email or LOWER(o.alternateEmail3) = :email) and o.status!='Removed' and o.username !='nobody' and o.username !='scmviewer' and o.username !='guest' and o.username !='scmadmin' and o.username !='system' order by o.dateCreated"),
		@NamedQuery(name = "findUsersByUsernames", query = "Select o from JPAUser o where o.username IN :usernames"),
		@NamedQuery(name = "findNonRemovedUsersByUsernames", query = "Select o from JPAUser o where o.username IN :usernames and o.status!='Removed'"),
		@NamedQuery(name = "findUsersByIds", query = "Select o from JPAUser o where o.id IN :ids"),
		@NamedQuery(name = "findUsersBySurrogateIds", query = "Select o from JPAUser o where o.surrogateId IN :surrogateIds"),
		@NamedQuery(name = "findUserById", query = "Select o from JPAUser o where o.id = :id", hints = @QueryHint(name = "org.hibernate.cacheable", value = "true")),
		@NamedQuery(name = "findDisabledPasswordUserByUsername", query = "Select o from JPAUser o where o.username = :username and o.password ='Disabled'"),
		@NamedQuery(name = "countUsers", query = "Select COUNT(o.surrogateId) from JPAUser o where "
				+ " o.status!='Removed' and o.username !='nobody' and o.username !='scmviewer' and o.username !='guest' and o.username !='system' and o.username !='scmadmin'"),
		@NamedQuery(name = "countUsersWithSpecificLicense", query = "Select COUNT(o.surrogateId) from JPAUser o where "
				+ " o.status!='Removed' and o.username !='nobody' and o.username !='scmviewer' and o.username !='guest' and o.username !='system' and o.username !='scmadmin'"),
		@NamedQuery(name = "findUsersByUsernameLowerCase", query = "Select o from JPAUser o where LOWER(o.username) = :username"),
		@NamedQuery(name = "findUserNameBySurrogateId", query = "Select o from JPAUser o where o.surrogateId = :surrogateId"),
		@NamedQuery(name = "findBasicUsersDataBySurrogateIds", query = "Select o.surrogateId, o.id, o.username, o.fullName from JPAUser o where o.surrogateId IN :surrogateIds"),
		@NamedQuery(name = "findSpecialUserByUsername", query = "Select o from JPAUser o where o.username = :username AND o.specialUser = TRUE")
})

public class JPAUser extends JPAObject implements User, Serializable {

	private static final long serialVersionUID = -2049819145196779030L;
	// Primary key, filled from the sfuser_key_seq sequence. The string id is derived from it.
	private int surrogateId;
	private String id;
	private String username;
	private String password;
	private String email;
	private String alternateEmail1;
	private String alternateEmail2;
	private String alternateEmail3;
	private String fullName;
	private String companyName;
	private boolean superUser;
	private boolean restrictedUser;
	private boolean specialUser;
	private String status;
	private boolean eulaAccepted;
	private String locale;
	private String profileFileId;
	private String detail;
	private Date lastPasswordChange;
	private String lastModifiedById;
	private String createdById;
	private Date dateLastModified;
	private String timeZone;
	private String activationCode;
	private String emailVerificationCOde;
	private List<String> licenseList;
	// Managed by JPA as the optimistic lock counter. See getVersion.
	private int version;
	private Date dateCreated;
	// Held only in memory. It is not derived from the status string, and setting one does not
	// change the other.
	private UserStatus userStatusObject;
	private boolean removePicture;
	String profileRawFileKey;
	long profileFileSize;
	String profileMimeType;
	String profilePictureLink;
	private Set<JPAUserLicense> userLicenses;

	// No-argument constructor required by JPA to build instances when loading rows.
	public JPAUser() {
		super();
	}

	// setSurrogateId first derives id as "user" + surrogateId, and setId(id) then replaces it, so
	// the id argument is the value kept. A null locale is kept as null.
	public JPAUser(int surrogateId, String id, String username, 
			boolean restrictedUser, boolean superUser, boolean specialUser, String email,
			String status, String locale, int version, String timezone,
			Date lastPasswordChange) {
		super();
		setSurrogateId(surrogateId);
		setId(id);
		setUsername(username);
		setEmail(email);
		setSuperUser(superUser);
		setRestrictedUser(restrictedUser);
		setSpecialUser(specialUser);
		setStatus(status);
		setLocale(locale);
		setTimeZone(timezone);
		setVersion(version);
		setLastPasswordChange(lastPasswordChange);
	}

	// Putting @Id on this getter makes JPA use property access for the entity, so annotations on
	// fields would be ignored. With allocationSize 77 the provider reserves 77 key values per
	// sequence fetch, so stored keys can skip numbers.
	@Column(name = "surrogate_id")
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "sfuser_seq_gen")
	@SequenceGenerator(name = "sfuser_seq_gen", sequenceName = "sfuser_key_seq", allocationSize = 77)
	public int getSurrogateId() {
		return surrogateId;
	}

	// Also overwrites id. setSurrogateId(42) leaves id as "user42", so any id set earlier is lost
	// unless setId is called again afterwards.
	public void setSurrogateId(int id) {
		this.surrogateId = id;
		setId("user" + id);
	}
	
	// The user field of JPAUserLicense owns the user_surrogate_id foreign key, so each license
	// needs setUser(this) for its link to be written. With CascadeType.ALL, saving or deleting the
	// user does the same to its licenses. With orphanRemoval, a license taken out of this set is
	// deleted. EAGER fetch loads the set together with the user.
	@OneToMany(mappedBy = "user", cascade = CascadeType.ALL, fetch = FetchType.EAGER, orphanRemoval = true)
    public Set<JPAUserLicense> getUserLicenses() {
		return userLicenses;
	}

	public void setUserLicenses(Set<? extends UserLicense> userLicenses) {
		this.userLicenses = (Set<JPAUserLicense>) userLicenses;
	}
	// Maps the same user_license table and columns as the JPAUserLicense entity, but exposes each
	// row only as its license_type string, loaded eagerly with the user.
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name="user_license", joinColumns = @JoinColumn(name =  "user_surrogate_id")) 
	@Column(name="license_type") 
	public List<String> getUserLicenseList() {
		return licenseList;
	}
	
	public void setUserLicenseList(List<String> licenseList) {
		this.licenseList = licenseList;
	}

	// The readable string id, stored in its own id column apart from the numeric key. It is
	// returned by the User interface.
	@Override
	@Column(name = "id")
	@Basic
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Column(name = "username")
	@Basic
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	@Column(name = "password")
	@Basic
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	@Column(name = "email")
	@Basic
	public String getEmail() {
		return email;
	}
	
	public void setEmail(String email) {
		this.email = email;
	}

	@Column(name = "alternate_email_1")
	@Basic
	public String getAlternateEmail1() {
		return alternateEmail1;
	}
	
	public void setAlternateEmail1(String alternateEmail1) {
		this.alternateEmail1 = alternateEmail1;
	}
	
	@Column(name = "alternate_email_2")
	@Basic
	public String getAlternateEmail2() {
		return alternateEmail2;
	}
	
	public void setAlternateEmail2(String alternateEmail2) {
		this.alternateEmail2 = alternateEmail2;
	}
	
	@Column(name = "alternate_email_3")
	@Basic
	public String getAlternateEmail3() {
		return alternateEmail3;
	}
	
	public void setAlternateEmail3(String alternateEmail3) {
		this.alternateEmail3 = alternateEmail3;
	}

	@Column(name = "full_name")
	@Basic
	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	@Column(name = "company_name")
	@Basic
	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	@Column(name = "is_super_user")
	@Basic
	public boolean isSuperUser() {
		return superUser;
	}

	public void setSuperUser(boolean superUser) {
		this.superUser = superUser;
	}
	
	/**
	 * @return Whether or not this user is one with limited privileges.
	 */
	@Column(name = "is_restricted_user")
	@Basic
	public boolean isRestrictedUser() {
		return restrictedUser;
	}
	
	/**
	 * Sets this user's restricted user status. Restricted users have limited
	 * privileges compared to others.
	 * 
	 * @param restrictedUser			Restricted User status to assign.
	 */
	public void setRestrictedUser(boolean restrictedUser) {
		this.restrictedUser = restrictedUser;
	}

	@Column(name = "status")
	@Basic
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	// Transient, so it is never read from or written to sfuser.
	@Transient
	public UserStatus getUserStatus() {
		return this.userStatusObject;
	}

	public void setUserStatus(UserStatus statusObject) {
		this.userStatusObject = statusObject;
	}

	@Column(name = "is_eula_accepted")
	@Basic
	public boolean isEulaAccepted() {
		return eulaAccepted;
	}

	public void setEulaAccepted(boolean eulaAccepted) {
		this.eulaAccepted = eulaAccepted;
	}

	@Column(name = "locale")
	@Basic
	public String getLocale() {
		return locale;
	}

	public void setLocale(String locale) {
		// A null locale is stored as null.
		this.locale = locale;
	}

	@Column(name = "profile_file_id")
	@Basic
	public String getProfileFileId() {
		return profileFileId;
	}

	public void setProfileFileId(String profileFileId) {
		this.profileFileId = profileFileId;
	}

	@Column(name = "detail")
	@Basic
	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	@Column(name = "last_password_change")
	@Basic
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastPasswordChange() {
		return lastPasswordChange;
	}

	public void setLastPasswordChange(Date lastPasswordChange) {
		this.lastPasswordChange = lastPasswordChange;
	}

	@Column(name = "last_modified_by_id")
	@Basic
	public String getLastModifiedById() {
		return lastModifiedById;
	}

	public void setLastModifiedById(String lastModifiedById) {
		this.lastModifiedById = lastModifiedById;
	}

	@Column(name = "created_by_id")
	@Basic
	public String getCreatedById() {
		return createdById;
	}

	public void setCreatedById(String createdById) {
		this.createdById = createdById;
	}

	@Column(name = "date_last_modified")
	@Basic
	@Temporal(TemporalType.TIMESTAMP)
	public Date getDateLastModified() {
		return dateLastModified;
	}

	public void setDateLastModified(Date dateLastModified) {
		this.dateLastModified = dateLastModified;
	}

	@Column(name = "time_zone")
	@Basic
	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	@Column(name = "activation_code")
	@Basic
	public String getActivationCode() {
		return activationCode;
	}

	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	@Column(name = "email_verification_code")
	@Basic
	public String getEmailVerificationCode() {
		return emailVerificationCOde;
	}

	public void setEmailVerificationCode(String emailVerificationCOde) {
		this.emailVerificationCOde = emailVerificationCOde;
	}

	// @Version makes JPA compare this value on each update and increment it. An update made from a
	// stale copy of the user fails with an optimistic lock error instead of overwriting newer
	// data.
	@Column(name = "version")
	@Basic
	@Version
	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	@Column(name = "date_created")
	@Basic
	@Temporal(TemporalType.TIMESTAMP)
	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	// JPA calls this after the entity is persisted, when the sequence has assigned surrogateId. It
	// resets id from that key, so a new user given surrogateId 1005 ends with id "user1005"
	// whatever id it was built with.
	@PostPersist
	private void postCreate() {
		long surrogateId = getSurrogateId();
		setId("user" + surrogateId);
	}

	// Transient request flag. Nothing in this class acts on it.
	@Transient
	public boolean isRemovePicture() {
		return removePicture;
	}
	
	public void setRemovePicture(boolean removePicture) {
		this.removePicture = removePicture;
	}

	// Gives the string id, not the numeric surrogate key, as this entity's JPA identifier text.
	@Override
	@Transient
	public String getJPAId() {
		return this.id;
	}
	
	public void setProfileRawFileKey(String profileRawFileKey) {
	    this.profileRawFileKey = profileRawFileKey;
	  }

	  // The profile upload fields below are transient and exist only on the in-memory object.
	  @Transient
	  public String getProfileRawFileKey() {
	    return profileRawFileKey;
	  }

	  public void setProfileMimeType(String profileMimeType) {
	    this.profileMimeType = profileMimeType;
	  }

	  @Transient
	  public String getProfileMimeType() {
	    return profileMimeType;
	  }

	  public void setProfileFileSize(long profileFileSize) {
	    this.profileFileSize = profileFileSize;
	  }

	  @Transient
	  public long getProfileFileSize() {
	    return profileFileSize;
	  }

	  public void setProfilePictureLink(String profilePictureLink) {
		    this.profilePictureLink = profilePictureLink;
		  }

	  @Transient
	  public String getProfilePictureLink() {
	    return profilePictureLink;
	  }

	  // Several named queries use this flag to hide special users from the viewable-user lookups.
	  @Column(name = "is_special_user")
	  @Basic
	  public boolean isSpecialUser() {
		return specialUser;
	}
	  public void setSpecialUser(boolean specialUser) {
		this.specialUser = specialUser;
	}
}
