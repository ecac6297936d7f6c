package com.jalvinex.sf.server.services.user;

import com.jalvinex.sf.common.filter.BooleanFilterable;
import com.jalvinex.sf.common.filter.DateFilterable;
import com.jalvinex.sf.common.filter.FieldValueFilterable;
import com.jalvinex.sf.common.filter.Filterable;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.filter.MultiselectFilterable;
import com.jalvinex.sf.common.filter.NoSuchFilterException;
import com.jalvinex.sf.common.filter.NumericFilterable;
import com.jalvinex.sf.common.filter.ObjectTypeFilterable;
import com.jalvinex.sf.common.filter.SearchFilterable;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The columns of a {@link UserList} that filters can be set on; each column's field name is the
 * name of the list query's member it filters.
 */
public class UserListFilter implements FilterableCollection, Serializable {

    private static final long serialVersionUID = -7487357709542607595L;

    /** The key of the user. */
    public static final StringFilterable ID = new TextColumn("id");

    /** The username. */
    public static final StringFilterable USERNAME = new TextColumn("username");

    /** The full name. */
    public static final StringFilterable FULL_NAME = new TextColumn("fullName");

    /** The e-mail address. */
    public static final StringFilterable EMAIL = new TextColumn("email");

    /** The organization. */
    public static final StringFilterable COMPANY_NAME = new TextColumn("companyName");

    /** The status of the account. */
    public static final StringFilterable STATUS = new TextColumn("status");

    /** The licence types of the user. */
    public static final StringFilterable LICENSE_TYPE = new TextColumn("licenseType");

    /** Whether the user is a site administrator. */
    public static final BooleanFilterable IS_SUPER_USER = new FlagColumn("isSuperUser");

    /** Whether the user is a restricted user. */
    public static final BooleanFilterable IS_RESTRICTED_USER = new FlagColumn("isRestrictedUser");

    /** The text columns of the user, for searches. */
    public static final SearchFilterable USER = new SearchColumn("user");

    /** The filterable columns by field name. */
    private static final Map<String, Filterable> smFilterables = new HashMap<String, Filterable>();

    static {
        smFilterables.put(ID.getFieldName(), ID);
        smFilterables.put(USERNAME.getFieldName(), USERNAME);
        smFilterables.put(FULL_NAME.getFieldName(), FULL_NAME);
        smFilterables.put(EMAIL.getFieldName(), EMAIL);
        smFilterables.put(COMPANY_NAME.getFieldName(), COMPANY_NAME);
        smFilterables.put(STATUS.getFieldName(), STATUS);
        smFilterables.put(LICENSE_TYPE.getFieldName(), LICENSE_TYPE);
        smFilterables.put(IS_SUPER_USER.getFieldName(), IS_SUPER_USER);
        smFilterables.put(IS_RESTRICTED_USER.getFieldName(), IS_RESTRICTED_USER);
        smFilterables.put(USER.getFieldName(), USER);
    }

    public boolean isStringFilterable(String name) {
        return smFilterables.get(name) instanceof StringFilterable;
    }

    public boolean isDateFilterable(String name) {
        return smFilterables.get(name) instanceof DateFilterable;
    }

    public boolean isNumericFilterable(String name) {
        return smFilterables.get(name) instanceof NumericFilterable;
    }

    public boolean isBooleanFilterable(String name) {
        return smFilterables.get(name) instanceof BooleanFilterable;
    }

    public boolean isFieldValueFilterable(String name) {
        return smFilterables.get(name) instanceof FieldValueFilterable;
    }

    public boolean isMultiselectFilterable(String name) {
        return smFilterables.get(name) instanceof MultiselectFilterable;
    }

    public StringFilterable getStringFilterable(String name) throws NoSuchFilterException {
        return (StringFilterable) get(name, StringFilterable.class);
    }

    public DateFilterable getDateFilterable(String name) throws NoSuchFilterException {
        return (DateFilterable) get(name, DateFilterable.class);
    }

    public NumericFilterable getNumericFilterable(String name) throws NoSuchFilterException {
        return (NumericFilterable) get(name, NumericFilterable.class);
    }

    public BooleanFilterable getBooleanFilterable(String name) throws NoSuchFilterException {
        return (BooleanFilterable) get(name, BooleanFilterable.class);
    }

    public FieldValueFilterable getFieldValueFilterable(String name) throws NoSuchFilterException {
        return (FieldValueFilterable) get(name, FieldValueFilterable.class);
    }

    public MultiselectFilterable getMultiselectFilterable(String name) throws NoSuchFilterException {
        return (MultiselectFilterable) get(name, MultiselectFilterable.class);
    }

    public ObjectTypeFilterable getObjectTypeFilterable(String name) throws NoSuchFilterException {
        return (ObjectTypeFilterable) get(name, ObjectTypeFilterable.class);
    }

    /**
     * @return the column of that name if it takes filters of the kind
     * @throws NoSuchFilterException if the list has no such column
     */
    private static Filterable get(String name, Class<? extends Filterable> kind) throws NoSuchFilterException {
        Filterable filterable = smFilterables.get(name);
        if (!kind.isInstance(filterable)) {
            throw new NoSuchFilterException(name);
        }
        return filterable;
    }

    /**
     * A text column of the list, for {@link StringFilter}s.
     */
    private static class TextColumn implements StringFilterable {

        private static final long serialVersionUID = 8837446177776856934L;

        private final String mFieldName;

        TextColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }

        public int[] getStringFilterOperations() {
            return new int[] { StringFilter.CONTAINS, StringFilter.STARTS_WITH, StringFilter.ENDS_WITH,
                StringFilter.EQUALS, StringFilter.NOT_EQUALS, StringFilter.IN };
        }
    }

    /**
     * A true/false column of the list, for boolean filters.
     */
    private static class FlagColumn implements BooleanFilterable {

        private static final long serialVersionUID = -6961293479916119396L;

        private final String mFieldName;

        FlagColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }
    }

    /**
     * The text columns of the list, searched together by a search filter.
     */
    private static class SearchColumn implements SearchFilterable {

        private static final long serialVersionUID = -8140731489485956578L;

        private final String mFieldName;

        SearchColumn(String fieldName) {
            mFieldName = fieldName;
        }

        public String getFieldName() {
            return mFieldName;
        }
    }
}
