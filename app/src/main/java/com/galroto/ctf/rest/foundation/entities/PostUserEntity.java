/*
 * Carries the request body for creating a user. The JsonCreator constructor binds each named JSON
 * property into a final field, and the getters return those values under the same names for
 * serialization and the Swagger model. validate checks the required text and license values before
 * the entity is used. It gathers every missing name and reports them together in one
 * ParameterException rather than stopping at the first gap.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "PostUser", description = "Model to create a user")
@EntityVersion(1)
public class PostUserEntity extends Entity {

    private final String username;
    private final String email;
    private final String fullname;
    private final String organization;
    private final boolean superUser;
    private final boolean restrictedUser;
    /**
     * The field keeps the exact array reference passed in, so later changes by whoever holds that
     * array show through getLicenseTypes. Callers of the getter receive that same array. The
     * FindBugs suppressions on the constructor and the getter mark this sharing as accepted.
     */
    private final String[] licenseTypes;
    private final String locale;
    private final String timezone;
    /**
     * The password is stored and returned exactly as given; validate does not require it, and this
     * class does not transform it.
     */
    private final String password;

    /**
     * Jackson builds the entity through this constructor, and each value is stored as received
     * with no trimming or defaulting, so checks happen only when validate is called.
     */
    @JsonCreator
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public PostUserEntity(@JsonProperty("username") String username,
                          @JsonProperty("email") String email,
                          @JsonProperty("fullname") String fullname,
                          @JsonProperty("organization") String organization,
                          @JsonProperty("superUser") boolean superUser,
                          @JsonProperty("restrictedUser") boolean restrictedUser,
                          @JsonProperty("licenseTypes") String[] licenseTypes,
                          @JsonProperty("locale") String locale,
                          @JsonProperty("timezone") String timezone,
                          @JsonProperty("password") String password) {
        super();
        this.username = username;
        this.email = email;
        this.fullname = fullname;
        this.organization = organization;
        this.superUser = superUser;
        this.restrictedUser = restrictedUser;
        this.licenseTypes = licenseTypes;
        this.locale = locale;
        this.timezone = timezone;
        this.password = password;
    }

    /**
     * @return the username
     */
    @ApiModelProperty(required = true)
    @JsonProperty("username")
    public String getUsername() {
        return username;
    }

    /**
     * @return the email
     */
    @ApiModelProperty(value = "User's email address", required = true)
    @JsonProperty("email")
    public String getEmail() {
        return email;
    }

    /**
     * @return the full name
     */
    @ApiModelProperty(value = "User's full name", required = true)
    @JsonProperty("fullname")
    public String getFullname() {
        return fullname;
    }

    /**
     * @return the organization
     */
    @ApiModelProperty(value = "User's organization", required = false)
    @JsonProperty("organization")
    public String getOrganization() {
        return organization;
    }

    /**
     * @return is superUser
     */
    @ApiModelProperty(required = false)
    @JsonProperty("superUser")
    public boolean isSuperUser() {
        return superUser;
    }

    /**
     * @return is restrictedUser
     */
    @ApiModelProperty(required = false)
    @JsonProperty("restrictedUser")
    public boolean isRestrictedUser() {
        return restrictedUser;
    }

    /**
     * @return the licenseTypes
     */
    @ApiModelProperty(value = "User's license types", required = true)
    @JsonProperty("licenseTypes")
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public String[] getLicenseTypes() {
        return licenseTypes;
    }

    /**
     * @return the locale
     */
    @ApiModelProperty(value = "User's locale", required = true)
    @JsonProperty("locale")
    public String getLocale() {
        return locale;
    }

    /**
     * @return the timezone
     */
    @ApiModelProperty(value = "User's timezone", required = false)
    @JsonProperty("timezone")
    public String getTimezone() {
        return timezone;
    }

    /**
     * @return the password
     */
    @ApiModelProperty(required = false)
    @JsonProperty("password")
    public String getPassword() {
        return password;
    }

    /**
     * Checks username, fullname, email, locale and licenseTypes, in that order, and throws one
     * ParameterException listing each failing name joined by ", ". Organization, timezone,
     * password and the two flags are never checked here. Example: with email empty and
     * licenseTypes an empty array, the message is "email, licenseTypes".
     */
    public void validate() {
        List<String> missingParamList = new ArrayList<>();
        if (StringUtil.isEmpty(username)) {
            missingParamList.add("username");
        }
        if (StringUtil.isEmpty(fullname)) {
            missingParamList.add("fullname");
        }
        if (StringUtil.isEmpty(email)) {
            missingParamList.add("email");
        }
        if (StringUtil.isEmpty(locale)) {
            missingParamList.add("locale");
        }
        // A null array and an array of length zero both count as missing. The elements are not
        // inspected, so an array holding only empty strings passes.
        if (licenseTypes == null || licenseTypes.length == 0) {
            missingParamList.add("licenseTypes");
        }
        // The message order follows the order of the checks above; when nothing was added, the
        // method returns normally.
        if (!missingParamList.isEmpty()) {
            String[] paramArray = new String[missingParamList.size()];
            paramArray = missingParamList.toArray(paramArray);
            String message = String.join(", ", paramArray);
            throw new ParameterException(message);
        }
    }
}
