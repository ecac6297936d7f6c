package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.foundation.controller.UserController;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.LocaleHandler;
import com.jalvinex.sf.server.types.TimeZoneHandler;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.List;

/**
 * Entity class that is used as part of responses that return a single user
 */
@ApiModel(value = "User", description = "User model")
@JsonTypeName("user")
@EntityVersion(1)
public class GetUserEntity extends AbstractEntity
{
	private final String id;
	private final String username;
	private final String email;
	private final String alternateEmail1;
	private final String alternateEmail2;
	private final String alternateEmail3;
	private final String fullname;
	private final String organization;
	private final boolean superUser;
	private final boolean restrictedUser;
	private final String status;
	private final String[] licenseTypes;
	private final Date lastLogin;
	private final String locale;
	private final String timezone;
	private final String pendingEmail;
	/**
	 * Not set by the constructor and not serialized. It stays 0 until setVersion is called, and
	 * closeAsVersion does not carry it over.
	 */
	private int version;

	/**
	 * Create an instance of {@code GetUserEntity} using given values for various attributes
	 * 
	 * @param id teamforge identifier
	 * @param username
	 * @param email
	 * @param alternateEmail1 optional
	 * @param alternateEmail2 optional
	 * @param alternateEmail3 optional
	 * @param fullname user's full name
	 * @param organization optional
	 * @param superUser
	 * @param restrictedUser
	 * @param status
	 * @param licenseTypes
	 * @param lastLogin
	 * @param timezone
	 * @param locale
	 * @param pendingEmail email address change request which is pending for validation
	 * @param links {@code LinkMap} representing internal collection of relevant links
	 */
	@JsonCreator
	@SuppressFBWarnings("EI_EXPOSE_REP2")
	public GetUserEntity(@JsonProperty("id") String id, @JsonProperty("username") String username, @JsonProperty("email") String email,
			@JsonProperty("alternateEmail1") String alternateEmail1, @JsonProperty("alternateEmail2") String alternateEmail2,
			@JsonProperty("alternateEmail3") String alternateEmail3, @JsonProperty("fullname") String fullname,
			@JsonProperty("organization") String organization, @JsonProperty("superUser") boolean superUser,
			@JsonProperty("restrictedUser") boolean restrictedUser, @JsonProperty("status") String status,
			@JsonProperty("licenseTypes") String[] licenseTypes, @JsonProperty("lastLogin") Date lastLogin,
			@JsonProperty("timezone") String timezone, @JsonProperty("locale") String locale,
			@JsonProperty("pendingEmail") String pendingEmail,
			@JsonProperty("_links") LinkMap links)
	{
		// Links may be null here. closeAsVersion replaces null or empty links with the default
		// user links.
		super(links);
		this.id = id;
		this.username = username;
		this.email = email;
		this.alternateEmail1 = alternateEmail1;
		this.alternateEmail2 = alternateEmail2;
		this.alternateEmail3 = alternateEmail3;
		this.fullname = fullname;
		this.organization = organization;
		this.superUser = superUser;
		this.restrictedUser = restrictedUser;
		this.status = status;
		this.licenseTypes = licenseTypes;
		this.lastLogin = lastLogin;
		this.timezone = timezone;
		this.locale = locale;
		this.pendingEmail = pendingEmail;
	}

	@ApiModelProperty(hidden = true)
	@JsonIgnore
	public String getId()
	{
		return id;
	}

	/**
	 * getId is ignored by Jackson, so this getter is the only source of the "id" JSON field.
	 */
	@ApiModelProperty(value = "TeamForge Id", name = "id", required = true)
	@JsonProperty("id")
	public String getJsonSafeId()
	{
		return id == null ? null : id.toString();
	}

	@ApiModelProperty(required = true)
	@JsonProperty("username")
	public String getUsername()
	{
		return username;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("email")
	public String getEmail()
	{
		return email;
	}

	@ApiModelProperty(required = false)
	@JsonProperty("alternateEmail1")
	public String getAlternateEmail1()
	{
		return alternateEmail1;
	}

	@ApiModelProperty(required = false)
	@JsonProperty("alternateEmail2")
	public String getAlternateEmail2()
	{
		return alternateEmail2;
	}

	@ApiModelProperty(required = false)
	@JsonProperty("alternateEmail3")
	public String getAlternateEmail3()
	{
		return alternateEmail3;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("fullname")
	public String getFullname()
	{
		return fullname;
	}

	@ApiModelProperty(required = false)
	@JsonProperty("organization")
	public String getOrganization()
	{
		return organization;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("superUser")
	public boolean isSuperUser()
	{
		return superUser;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("restrictedUser")
	public boolean isRestrictedUser()
	{
		return restrictedUser;
	}
	
	@ApiModelProperty(required = true)
	@JsonProperty("status")
	public String getStatus()
	{
		return status;
	}
	
	@ApiModelProperty(required = true)
	@JsonProperty("licenseTypes")
	@SuppressFBWarnings("EI_EXPOSE_REP")
	public String[] getLicenseTypes()
	{
		// Returns the stored array itself, so changes made by a caller show up in this entity.
		return licenseTypes;
	}
	
	@ApiModelProperty(required = true)
    @JsonProperty("lastLogin")
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public Date getLastLogin()
    {
        return lastLogin;
    }
	
	@ApiModelProperty(required = true)
	@JsonProperty("locale")
    public String getLocale()
    {
        return locale;
    }

    @ApiModelProperty(required = true)
	@JsonProperty("timezone")
	public String getTimezone()
	{
		return timezone;
	}
    
    /**
     * Left out of the JSON when null. That is always the case for fromUserRow, and for fromUserDO
     * when full details are hidden.
     */
    @ApiModelProperty(name = "Pending email change request", required = false)
	@JsonProperty("pendingEmail")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public String getPendingEmail()
	{
		return pendingEmail;
	}

	/**
	 * Return the version of the resource represented by this instance. The same as the data object's version.
	 * 
	 * @return
	 */
	@ApiModelProperty(hidden = true)
	@JsonIgnore
	public int getVersion()
	{
		return version;
	}

	/**
	 * Set the version of the resource represented by this instance. Should be the same as the associated data object's version.
	 * 
	 * @param version
	 */
	@ApiModelProperty(hidden = true)
	@JsonIgnore
	public void setVersion(int version)
	{
		this.version = version;
	}

	/**
	 * @param version
	 * @return {@code Entity} resulting from the conversion of this {@code Entity} instance from its current version to supplied target version
	 * @throws {@code IllegalArgumentException} if the target version is not supported
	 */
	public GetUserEntity closeAsVersion(int version)
	{
		// Only version 1 is supported. Any other value throws IllegalArgumentException with no
		// message, so callers must pass a version from a supported range.
		if (version == 1)
		{
			// Builds a new instance that shares the license array, date and non-empty links of
			// this one. Its version field is 0, so callers must call setVersion on the returned
			// object.
			return new GetUserEntity(getId(), getUsername(), getEmail(), getAlternateEmail1(), getAlternateEmail2(), getAlternateEmail3(), getFullname(),
					getOrganization(), isSuperUser(), isRestrictedUser(), getStatus(), getLicenseTypes(), getLastLogin(), getTimezone(), getLocale(), getPendingEmail(),
					links != null && !links.isEmpty() ? links : getUserLinks(getUsername(), version));
		}
		else
		{
			throw new IllegalArgumentException();
		}
	}
	
	/**
	 * Create a {@code GetUserEntity} from the data held in supplied meta data object {@code UserDO}
	 * 
	 * @param userDo source meta data object
	 * @param canDisplayFullDetails true if some fields like emails are to be included in the resulting instance
	 * @param pendingEmail email address change request which is pending for validation
	 * @param version target version for the output object
	 * @return {@code GetUserEntity} representing details from supplied {@code UserDO} and closed as per requested version
	 */
	public static GetUserEntity fromUserDO(UserDO userDo, boolean canDisplayFullDetails, String pendingEmail, int version)
	{
		// The license type list is read directly, so it must be non-null. Each LicenseType becomes
		// its toString text, and an empty list gives an empty array.
		List<LicenseType> licenseTypeList = userDo.getLicenseType();
		String[] licenseTypeStrs = licenseTypeList.stream()
				.map(s -> s.toString())
				.toArray(String[]::new);
		// Without full details, the emails, organization and pendingEmail are null and superUser
		// is reported as false. Username, full name, restrictedUser, status, last login, time zone
		// and locale are always included. Links are null so that closeAsVersion builds the
		// defaults.
		GetUserEntity result = new GetUserEntity(userDo.getId().getGuid(), userDo.getUsername(), canDisplayFullDetails ? userDo.getEmail() : null,
				canDisplayFullDetails ? userDo.getAlternateEmail1() : null, canDisplayFullDetails ? userDo.getAlternateEmail2() : null, canDisplayFullDetails ? userDo.getAlternateEmail3()
						: null, userDo.getFullName(), canDisplayFullDetails ? userDo.getCompanyName() : null, canDisplayFullDetails && userDo.getIsSuperUser(), userDo.getIsRestrictedUser(),
				userDo.getStatus().getValue(),
				licenseTypeStrs,
				userDo.getLastLogin(),
				new TimeZoneHandler().convertToString(userDo.getTimeZone()), new LocaleHandler().convertToString(userDo.getLocale()), canDisplayFullDetails ? pendingEmail : null,
				null);
		// Must run before setVersion, because closing returns a fresh instance without the
		// version.
		result = result.closeAsVersion(version);
		result.setVersion(userDo.getVersion());

		// Added after closing so that the link goes into the returned instance's links. It is
		// added only when the text is non-empty.
		if (!StringUtil.isEmpty(userDo.getProfilePictureLink()))
		{
			result.getLinks().add("profilePictureLink", userDo.getProfilePictureLink());
		}

		return result;
	}

	/**
	 * Create a {@code GetUserEntity} from the data held in supplied user message row {@code UserRow}
	 * 
	 * @param userRow source message row
	 * @param canDisplayFullDetails true if some fields like emails are to be included in the resulting instance
	 * @param version target version for the output object
	 * @return {@code GetUserEntity} representing details from supplied {@code UserRow} and closed as per requested version
	 */
	public static GetUserEntity fromUserRow(UserRow userRow, boolean canDisplayFullDetails, int version)
	{
		// The row's license types are copied as given, without the toString mapping used in
		// fromUserDO.
		String[] licenseTypeStrs = (String[]) userRow.getLicenseType().stream().toArray(String[]::new);
		// Same visibility rule as fromUserDO. Status, time zone and locale come from the row
		// unconverted, and pendingEmail is always null.
		GetUserEntity result = new GetUserEntity(userRow.getId().getGuid(), userRow.getUsername(), canDisplayFullDetails ? userRow.getEmail() : null,
				canDisplayFullDetails ? userRow.getAlternateEmail1() : null, canDisplayFullDetails ? userRow.getAlternateEmail2() : null, canDisplayFullDetails ? userRow
						.getAlternateEmail3() : null, userRow.getFullName(), canDisplayFullDetails ? userRow.getCompanyName() : null, canDisplayFullDetails && userRow.getIsSuperUser(),
				userRow.getIsRestrictedUser(), userRow.getStatus(), licenseTypeStrs, userRow.getLastLogin(), userRow.getTimeZone(), userRow.getLocale(), null, null);
		result = result.closeAsVersion(version);
		// A null row version leaves the entity version at 0.
		if (userRow.getVersion() != null)
		{
			result.setVersion(userRow.getVersion());
		}
		return result;
	}

	/**
	 * @param username
	 * @param version
	 * @return {@code LinkMap} containing descriptors of collaterals for the element identified by given parameters.
	 */
	public static LinkMap getUserLinks(String username, int version)
	{
		// The self link addresses the user by username. delete and update reuse the self href with
		// different HTTP methods, and resetPassword points at its own endpoint.
		LinkMap result = new LinkMap();
		result.addSelf(Link.toMethod(UserController.class, "getItemByUsername", username));
		result.add("delete", result.getSelf().getHref(), "DELETE");
		result.add("update", result.getSelf().getHref(), "PATCH");
		result.add("resetPassword", Link.toMethod(UserController.class, "resetPasswordByUsername", username).getHref(), "PATCH");
		return result;
	}
}
