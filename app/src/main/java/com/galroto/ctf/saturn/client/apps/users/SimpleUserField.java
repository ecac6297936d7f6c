/*
 * Describes the SimpleUser properties a client may name for sorting, filtering and field access.
 * Each constant binds a JSON field name, a null-safe getter, a legacy UserListFilter field, a
 * common UserField, and a comparator built once from the getter and a delegate. The four string
 * properties delegate to the string comparator, while Status, LicenseType, RestrictedUser and
 * SiteAdmin pass null as the delegate. A static name-to-constant map, filled once the constants
 * exist, backs forValue for Jackson; an unknown name gives null.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.common.field.UserField;
import com.galroto.ctf.saturn.client.apps.comparators.Field;
import com.galroto.ctf.saturn.client.apps.comparators.Function;
import com.galroto.ctf.saturn.client.apps.comparators.GenericComparator;
import com.galroto.ctf.saturn.client.apps.comparators.SortHelper;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.jalvinex.sf.common.filter.Filterable;
import com.jalvinex.sf.server.services.user.UserListFilter;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public enum SimpleUserField implements Field<SimpleUser> {

    FullName("fullName", new FullNameGet(), UserListFilter.FULL_NAME, UserField.FULLNAME, SortHelper.getStringComparator()),
    Username("username", new UsernameGet(), UserListFilter.USERNAME, UserField.USERNAME, SortHelper.getStringComparator()),
    Email("email", new EmailGet(), UserListFilter.EMAIL, UserField.EMAIL, SortHelper.getStringComparator()),
    /**
     * The JSON name is organization, while both the filter and the field use the company-name
     * entries.
     */
    Organization("organization", new OrganizationGet(), UserListFilter.COMPANY_NAME, UserField.COMPANYNAME, SortHelper.getStringComparator()),
    Status("status", new StatusGet(), UserListFilter.STATUS, UserField.STATUS, null),
    LicenseType("licenseType", new LicenseTypeGet(), UserListFilter.LICENSE_TYPE, UserField.LICENSETYPE, null),
    RestrictedUser("restrictedUser", new RestrictedUserGet(), UserListFilter.IS_RESTRICTED_USER, UserField.RESTRICTEDUSER, null),
    /**
     * Exposed as siteAdmin but mapped to the super-user filter and field.
     */
    SiteAdmin("siteAdmin", new SiteAdminGet(), UserListFilter.IS_SUPER_USER, UserField.SUPERUSER, null),
    ;

    private String mFieldName;
    private Comparator<SimpleUser> mComparator;
    private Function<SimpleUser, ?> mGetFunction;
    private Filterable mLegacyFilterField;
    private com.galroto.ctf.common.field.Field mMercuryField;

    /**
     * Filled in the static block because enum constructors run before static fields are
     * initialized.
     */
    private static final Map<String, SimpleUserField> smMapping = new HashMap<String, SimpleUserField>();

    static {
        for (SimpleUserField f : values())
            smMapping.put(f.getFieldName(), f);
    }

    private <R extends Comparable<R>> SimpleUserField(String fieldName, Function<SimpleUser, R> getFunction,
                                                      Filterable legacyFilterField,
                                                      com.galroto.ctf.common.field.Field mercuryField,
                                                      Comparator<? super R> delegate) {
        mFieldName = fieldName;
        mGetFunction = getFunction;
        mLegacyFilterField = legacyFilterField;
        // Built once per constant and shared by every caller of getComparator.
        mComparator = new GenericComparator<SimpleUser, R>(getFunction, delegate);
        mMercuryField = mercuryField;
    }

    public String getFieldName() {
        return mFieldName;
    }

    @Override
    public Comparator<SimpleUser> getComparator() {
        return mComparator;
    }

    @Override
    public Filterable getLegacyFilterField() {
        return mLegacyFilterField;
    }

    @Override
    public com.galroto.ctf.common.field.Field getMercuryField() {
        return mMercuryField;
    }

    @Override
    public Object get(SimpleUser instance) {
        return mGetFunction.apply(instance);
    }

    @JsonCreator
    public static SimpleUserField forValue(String value) {
        // Case-sensitive: "email" gives Email, "Email" gives null.
        return smMapping.get(value);
    }

    private static final class FullNameGet implements Function<SimpleUser, String> {
        @Override
        public String apply(SimpleUser input) {
            return (input != null) ? input.getFullName() : null;
        }
    }

    private static final class UsernameGet implements Function<SimpleUser, String> {
        @Override
        public String apply(SimpleUser input) {
            return (input != null) ? input.getUsername() : null;
        }
    }

    private static final class EmailGet implements Function<SimpleUser, String> {
        @Override
        public String apply(SimpleUser input) {
            return (input != null) ? input.getEmail() : null;
        }
    }

    private static final class OrganizationGet implements Function<SimpleUser, String> {
        @Override
        public String apply(SimpleUser input) {
            return (input != null) ? input.getOrganization() : null;
        }
    }

    /**
     * Status here names the enum type, not the constant of the same name, since the position
     * requires a type.
     */
    private static final class StatusGet implements Function<SimpleUser, Status> {
        @Override
        public Status apply(SimpleUser input) {
            return (input != null) ? input.getStatus() : null;
        }
    }

    /**
     * The fully qualified name picks the platform LicenseType that SimpleUser stores, not the
     * client LicenseType in this package.
     */
    private static final class LicenseTypeGet
            implements Function<SimpleUser, com.galroto.ctf.common.server.types.LicenseType> {
        @Override
        public com.galroto.ctf.common.server.types.LicenseType apply(SimpleUser input) {
            // Only the first license counts: a user holding [A, B] sorts and reads as A. A
            // non-null user must have a non-empty list or this throws.
            return (input != null) ? input.getLicenseType().get(0) : null;
        }
    }

    private static final class RestrictedUserGet implements Function<SimpleUser, Boolean> {
        @Override
        public Boolean apply(SimpleUser input) {
            // The conditional has type Boolean, so the null branch is returned as is rather than
            // unboxed; otherwise the primitive flag is boxed.
            return (input != null) ? input.isRestrictedUser() : null;
        }
    }

    private static final class SiteAdminGet implements Function<SimpleUser, Boolean> {
        @Override
        public Boolean apply(SimpleUser input) {
            return (input != null) ? input.isSiteAdmin() : null;
        }
    }

}
