/*
 * Holds the JSON body of a user update and applies it to a UserDO. Jackson constructs the
 * immutable instance through the @JsonCreator constructor, and a caller then passes the target
 * user and the system's supported locales to updateUserDo. Fullname, email, status, licenseTypes,
 * locale and timezone are applied only when present and non-empty. The three alternate emails,
 * organization and both boolean flags are always written, so leaving them out clears them to null
 * or false. Bad status or locale values surface as HTTP 400 RestExceptions.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.foundation.controller.UserController;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.galroto.rest.RestException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.LocaleHandler;
import com.jalvinex.sf.server.types.TimeZoneHandler;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * POJO
 */
@ApiModel(value = "PatchUser", description = "Model to update user data")
@EntityVersion(1)
public class PatchUserEntity extends Entity {
    private final String email;
    private final String alternateEmail1;
    private final String alternateEmail2;
    private final String alternateEmail3;
    private final String fullname;
    private final String organization;
    private final boolean superUser;
    private final boolean restrictedUser;
    /**
     * Kept as text and turned into a UserStatus only inside updateUserDo. The Swagger model
     * advertises Pending, Active, Disabled and Removed.
     */
    private final String status;
    /**
     * The caller's array is stored as is. The getter hands back the same reference, which is what
     * the two FindBugs suppressions cover.
     */
    private final String[] licenseTypes;
    /**
     * Raw locale text; it is parsed by LocaleHandler and checked against the supported list in
     * updateUserDo.
     */
    private final String locale;
    /**
     * Raw time zone text; it is parsed by TimeZoneHandler only when non-empty.
     */
    private final String timezone;

    /**
     * Constructor
     * @param email Email address
     * @param alternateEmail1 Alternate email 1
     * @param alternateEmail2 Alternate email 2
     * @param alternateEmail3 Alternate email 3
     * @param fullname Fullname
     * @param organization Organization
     * @param superUser Super user?
     * @param restrictedUser Restricted user?
     * @param status Status
     * @param licenseTypes License types
     * @param locale Locale
     * @param timezone Timezone
     */
    @JsonCreator
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public PatchUserEntity(@JsonProperty("email")
                           String email,
                           @JsonProperty("alternateEmail1")
                           String alternateEmail1,
                           @JsonProperty("alternateEmail2")
                           String alternateEmail2,
                           @JsonProperty("alternateEmail3")
                           String alternateEmail3,
                           @JsonProperty("fullname")
                           String fullname,
                           @JsonProperty("organization")
                           String organization,
                           @JsonProperty("superUser")
                           boolean superUser,
                           @JsonProperty("restrictedUser")
                           boolean restrictedUser,
                           @JsonProperty("status")
                           String status,
                           @JsonProperty("licenseTypes")
                           String[] licenseTypes,
                           @JsonProperty("locale")
                           String locale,
                           @JsonProperty("timezone")
                           String timezone) {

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
        this.locale = locale;
        this.timezone = timezone;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("email")
    public String getEmail() {
        return email;
    }

    @ApiModelProperty(value = "Alternate email 1 (will be set to null if not provided).", required = false)
    @JsonProperty("alternateEmail1")
    public String getAlternateEmail1() {
        return alternateEmail1;
    }

    @ApiModelProperty(value = "Alternate email 2 (will be set to null if not provided).", required = false)
    @JsonProperty("alternateEmail2")
    public String getAlternateEmail2() {
        return alternateEmail2;
    }

    @ApiModelProperty(value = "Alternate email 3 (will be set to null if not provided).", required = false)
    @JsonProperty("alternateEmail3")
    public String getAlternateEmail3() {
        return alternateEmail3;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("fullname")
    public String getFullname() {
        return fullname;
    }

    @ApiModelProperty(value = "Organization (will be set to null if not provided).", required = false)
    @JsonProperty("organization")
    public String getOrganization() {
        return organization;
    }

    @ApiModelProperty(value = "The default value is false if not provided.", required = false)
    @JsonProperty("superUser")
    public boolean isSuperUser() {
        return superUser;
    }

    @ApiModelProperty(value = "The default value is false if not provided.", required = false)
    @JsonProperty("restrictedUser")
    public boolean isRestrictedUser() {
        return restrictedUser;
    }

    @ApiModelProperty(required = false, allowableValues = "Pending, Active, Disabled, Removed")
    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    @ApiModelProperty(required = false, allowableValues = "SCM, ALM, VC, DEVOPS, TRACKERS, COLLABORATION, FORGEIQ")
    @JsonProperty("licenseTypes")
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public String[] getLicenseTypes() {
        return licenseTypes;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("locale")
    public String getLocale() {
        return locale;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("timezone")
    public String getTimezone() {
        return timezone;
    }

    @Override
    public void validate() {
        List<String> missingParamList = new ArrayList<String>();
        if (!missingParamList.isEmpty()) {
            String[] paramArray = new String[missingParamList.size()];
            paramArray = missingParamList.toArray(paramArray);
            String message = String.join(", ", paramArray);
            throw new ParameterException(message);
        }
    }

    /**
     * Mutates user in place in the order below. When status or locale throws, the setters that ran
     * before it have already changed user.
     */
    public void updateUserDo(UserDO user, ArrayList<Locale> systemSupportedLocales) {
        // StringUtil.isEmpty guards keep the stored full name and email when the request sends
        // them empty or not at all.
        if (!StringUtil.isEmpty(getFullname())) {
            user.setFullName(getFullname());
        }
        if (!StringUtil.isEmpty(getEmail())) {
            user.setEmail(getEmail());
        }
        // These are written with no guard. For example, a body carrying only email sets all three
        // alternate emails and the company name to null.
        user.setAlternateEmail1(getAlternateEmail1());
        user.setAlternateEmail2(getAlternateEmail2());
        user.setAlternateEmail3(getAlternateEmail3());
        user.setCompanyName(getOrganization());
        // Primitive flags default to false when absent, so omitting superUser removes super-user
        // status from the user.
        user.setIsSuperUser(isSuperUser());
        user.setIsRestrictedUser(isRestrictedUser());

        if (!StringUtil.isEmpty(getStatus())) {
            try {
                // Any IllegalArgumentException from UserStatus.getInstance is rewrapped as a 400
                // with key invalidUserstatus, keeping the original as its cause.
                user.setStatus(UserStatus.getInstance(getStatus()));
            } catch (IllegalArgumentException e) {
                throw new RestException(400, "invalidUserstatus", e);
            }
        }

        String[] licenseTypeStrings = getLicenseTypes();
        // A null or zero-length array keeps the current license types. A non-empty one replaces
        // them with the list built by UserController.toLicenseTypeList.
        if (licenseTypeStrings != null && licenseTypeStrings.length > 0) {
            user.setLicenseType(UserController.toLicenseTypeList(licenseTypeStrings));
        }

        if (!StringUtil.isEmpty(getLocale())) {
            try {
                LocaleHandler localeHandler = new LocaleHandler();
                // The cast relies on LocaleHandler.convertFromString returning a Locale for locale
                // text.
                Locale locale = (Locale) localeHandler.convertFromString(getLocale());
                // A parsed locale must also appear in systemSupportedLocales, and a null list
                // rejects every locale. This exception is caught just below together with any
                // IllegalArgumentException from the parser, so both become a 400 with key
                // invalidLocale.
                if (systemSupportedLocales == null || !systemSupportedLocales.contains(locale)) {
                    throw new IllegalArgumentException("Invalid Locale value: " + getLocale());
                }
                user.setLocale(locale);
            } catch (IllegalArgumentException e) {
                throw new RestException(400, "invalidLocale", e);
            }
        }

        if (!StringUtil.isEmpty(getTimezone())) {
            // There is no try block here, so an exception from TimeZoneHandler propagates as it is
            // instead of becoming a 400.
            user.setTimeZone((TimeZone) new TimeZoneHandler().convertFromString(getTimezone()));
        }
    }
}
