package com.galroto.ctf.common.field;

import com.galroto.ctf.common.filter.FilterType;

/**
 * The fields user lists can be filtered and sorted by, named as the attributes of the user.
 */
public enum UserField implements Field {
    USERNAME("username", FilterType.STRING),
    FULLNAME("fullName", FilterType.STRING),
    EMAIL("email", FilterType.STRING),
    COMPANYNAME("companyName", FilterType.STRING),
    STATUS("status", FilterType.STRING),
    /** The license types of the user. */
    LICENSETYPE("userLicenseList", FilterType.STRING),
    RESTRICTEDUSER("restrictedUser", FilterType.BOOLEAN),
    /** Whether the user is a site administrator. */
    SUPERUSER("superUser", FilterType.BOOLEAN);

    private final String mFieldName;
    private final FilterType mFilterType;

    private UserField(String fieldName, FilterType filterType) {
        mFieldName = fieldName;
        mFilterType = filterType;
    }

    @Override
    public String getFieldName() {
        return mFieldName;
    }

    @Override
    public FilterType getFilterType() {
        return mFilterType;
    }
}
