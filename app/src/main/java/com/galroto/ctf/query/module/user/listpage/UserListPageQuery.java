/*
 * Builds a JPA criteria query that lists users and turns each result row into a UserData.
 * Selected, filtered and sorted field names are first checked against the SupportedField names.
 * prepareSelections then sets the shared userRoot, adds fixed exclusions and requires each user to
 * have a license row. processResults fills UserData through reflective setters and then runs a
 * separate native SQL query for license types. Those types are joined onto each user by id. create
 * is the only way to build an instance, since the constructor is private.
 */
package com.galroto.ctf.query.module.user.listpage;

import com.galroto.ctf.dataobject.user.UserData;
import com.galroto.ctf.query.AbstractQuery;
import com.galroto.ctf.query.QueryUtil;
import com.galroto.ctf.query.ResultPreference;
import com.galroto.ctf.query.SortBy;
import com.galroto.ctf.query.filter.AbstractFilter;
import com.galroto.ctf.query.filter.Filterable;
import com.galroto.ctf.query.filter.combiner.Or;
import com.galroto.ctf.server.user.jpa.JPAUser;
import com.galroto.ctf.server.user.jpa.JPAUserLicense;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.persistence.EntityManager;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

/**
 * Supports the user list page query with projection, filters and sorting.
 */
public class UserListPageQuery extends AbstractQuery<UserData> {

  /**
   * Per-instance holder whose groupAll set is what validate and validateField check names against.
   */
  private final UserFieldGroup userFields;

  /**
   * Each constant's name is the key used for selection, filters and sorting. It is also the
   * JPAUser attribute name and the UserData property name, e.g. FULL_NAME gives "fullName" and the
   * setter setFullName.
   */
  public enum SupportedField {

    ID("id"),
    USERNAME("username"),
    EMAIL("email"),
    FULL_NAME("fullName"),
    COMPANY_NAME("companyName"),
    IS_SUPER_USER("superUser"),
    IS_RESTRICTED_USER("restrictedUser"),
    STATUS("status"),
    VERSION("version"),
    DATE_CREATED("dateCreated"),
    DATE_LAST_MODIFIED("dateLastModified"),
    CREATED_BY("createdBy"),
    LAST_MODIFIED_BY("lastModifiedBy"),
    IS_SPECIAL_USER("isSpecialUser"),
    LICENSE_TYPE("licenseType"); // In the database licenseType is stored in multiple rows.

    private String name;

    SupportedField(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }

    @Override
    public String toString() {
      return "SupportedField{" +
          "name='" + name + '\'' +
          '}';
    }
  }

  /**
   * The constructor copies every SupportedField name into groupAll in declaration order. The two
   * static lists decide how prepareSelections and processResults treat each name.
   */
  private static class UserFieldGroup {
    private UserFieldGroup() {
      Arrays.asList(SupportedField.values()).forEach(field -> {
        groupAll.add(field.getName());
      });
    }

    /**
     * processResults throws if a non-null result column is not in this list. prepareSelections
     * reads every entry except licenseType straight from the user root.
     */
    private static final List<String> GROUP_USER_FIELDS =
        Collections.unmodifiableList(Arrays.asList(SupportedField.ID.getName(),
            SupportedField.USERNAME.getName(),
            SupportedField.FULL_NAME.getName(),
            SupportedField.STATUS.getName(),
            SupportedField.LICENSE_TYPE.getName(),
            SupportedField.EMAIL.getName(),
            SupportedField.COMPANY_NAME.getName(),
            SupportedField.STATUS.getName(),
            SupportedField.LICENSE_TYPE.getName(),
            SupportedField.IS_RESTRICTED_USER.getName(),
            SupportedField.IS_SUPER_USER.getName(),
            SupportedField.DATE_CREATED.getName(),
            SupportedField.DATE_LAST_MODIFIED.getName(),
            SupportedField.VERSION.getName()));

    /**
     * Only names missing from GROUP_USER_FIELDS reach the branch in prepareSelections that checks
     * this list. Version is already matched by the first list, so createdBy, lastModifiedBy and
     * isSpecialUser pass validate but are rejected there.
     */
    private static final List<String> GROUP_USER_OTHER_FIELDS =
        Collections.unmodifiableList(Arrays.asList(SupportedField.VERSION.getName(),
            SupportedField.DATE_CREATED.getName(),
            SupportedField.DATE_LAST_MODIFIED.getName(),
            SupportedField.CREATED_BY.getName(),
            SupportedField.LAST_MODIFIED_BY.getName(),
            SupportedField.IS_SPECIAL_USER.getName()));

    /**
     * LinkedHashSet keeps enum order and makes contains checks constant-time.
     */
    private Set<String> groupAll = new LinkedHashSet<>();
  }

  @Override
  protected void validate(List<String> selectedFields, List<Filterable> filterables, List<SortBy> sortByFields) {
    // Minimum selection is two columns and id needs to be there in the selection
    if (selectedFields == null ||
        selectedFields.isEmpty() ||
        selectedFields.size() < 2 || !selectedFields.contains(SupportedField.ID.getName())) {
      throw new IllegalArgumentException("You must select atleast two columns and one of them must be ID");
    }

    // Every selected name must be a known SupportedField name, so the enum guards the reflective
    // setter lookup later.
    selectedFields.forEach(field -> {
      if (!userFields.groupAll.contains(field)) {
        throw new IllegalArgumentException("Unknown field specified for selection : " + field);
      }
    });

    // Plain filters are checked by their own field name, and an Or combiner by each sub-filter's
    // name. Any other Filterable type passes unchecked.
    if (filterables != null) {
      filterables.forEach(filterable -> {
        if (filterable instanceof AbstractFilter) {
          String fieldName = ((AbstractFilter) filterable).getFieldName();
          validateField(fieldName);
        } else if (filterable instanceof Or) {
          Or combiner = (Or) filterable;
          Arrays.asList(combiner.getSubFilters()).forEach(filter -> {
            validateField(filter.getFieldName());
          });
        }
      });
    }

    if (sortByFields != null) {
      sortByFields.forEach(sortBy -> {
        validateField(sortBy.getFieldName());
      });
    }
  }

  /**
   * The message says "selection" even when the name comes from a filter or a sort.
   */
  private void validateField(String fieldName) {
    if (!userFields.groupAll.contains(fieldName)) {
      throw new IllegalArgumentException("Unknown field specified for selection : " + fieldName);
    }
  }

  /**
   * Pairs construction with initialize so callers always get a query built from all four inputs.
   */
  public static UserListPageQuery create(EntityManager entityManager,
      List<String> selectedFields,
      List<Filterable> filterables,
      List<SortBy> sortByFields,
      ResultPreference resultPreference) {
    UserListPageQuery query = new UserListPageQuery(entityManager);
    query.initialize(selectedFields, filterables, sortByFields, resultPreference);
    return query;
  }

  // This root is set while processing the selection. Sub-queries will need this root later.
  // Query can be restricted on filtered items or sort column hence this will be set only once for common use
  private Root<JPAUser> userRoot = null;
  /**
   * Receives "licenseType" each time that field is selected in prepareSelections.
   */
  private List<String> selectedLicenseTypes = new ArrayList<>();

  private UserListPageQuery(EntityManager entityManager) {
    super(entityManager);
    this.userFields = new UserFieldGroup();
  }

  /**
   * Derives the setter name by upper-casing the first character, e.g. "superUser" becomes
   * "setSuperUser". getDeclaredMethod needs the exact parameter type, so argClass must match the
   * declared setter type. Reflection failures are rethrown as UnsupportedOperationException naming
   * the field.
   */
  private void setPropertyValue(UserData userData, String fieldName, Object value, Class argClass) {
    try {
      String methodName = "set" + fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
      Method method = UserData.class.getDeclaredMethod(methodName, argClass);
      method.invoke(userData, value);
    } catch (NoSuchMethodException |
        InvocationTargetException |
        IllegalAccessException e) {
      throw new UnsupportedOperationException("Unable to set value into data object for field : " + fieldName);
    }
  }

  /**
   * Builds one UserData per row in result order, collecting ids as it goes. It then adds license
   * types in one extra lookup covering all users on the page.
   */
  @Override
  protected List<UserData> processResults(List<String> selectedFields, List<Object[]> rawData) {
    List<UserData> usersData = new LinkedList<>();
    List<String> userIds = new ArrayList<>();

    // validate guarantees id was selected, so each row can be keyed by this column position.
    int idIndex = rawDataColumnNames.indexOf(SupportedField.ID.getName());
    rawData.forEach(row -> {
      UserData userData = new UserData();
      String userId = (String) row[idIndex];
      userIds.add(userId);
      for (int i = 0; i < rawDataColumnNames.size(); i++) {
        Object value = row[i];
        String fieldName = rawDataColumnNames.get(i);
        // Null columns are skipped, so those UserData properties keep their defaults and no setter
        // gets null.
        if (value != null) {
          if (!UserFieldGroup.GROUP_USER_FIELDS.contains(fieldName)) {
            throw new IllegalArgumentException("Value of " + fieldName + " in the results is not used");
          }
          Class argClass = null;
          // Any Number chooses the int setter signature and Boolean the boolean one. Timestamp
          // chooses Date, which is its superclass. Anything else, such as String, uses its runtime
          // class.
          if (value instanceof Number) {
            argClass = int.class;
          } else if (value instanceof Boolean) {
            argClass = boolean.class;
          } else if (value instanceof Timestamp) {
            argClass = Date.class;
          } else {
            argClass = value.getClass();
          }
          setPropertyValue(userData, fieldName, value, argClass);
        }
      }
      usersData.add(userData);
    });

    // Users with no license rows keep licenseType unset. Types ["A","B"] for one user are stored
    // as "A,B".
    Map<String, List<String>> userLicenses = findLicenseTypesForUsers(userIds);
    for (UserData userData : usersData) {
      if (userLicenses.containsKey(userData.getId())) {
        List<String> licenseTypes = userLicenses.get(userData.getId());
        userData.setLicenseType(String.join(",", licenseTypes));
      }
    }
    return usersData;
  }

  /**
   * Correlated subquery that matches JPAUserLicense rows whose user.surrogateId equals queryPath.
   * Wrapped in exists, it keeps only users that have at least one license row.
   */
  protected Subquery getSubquery(CriteriaBuilder criteriaBuilder,
      CriteriaQuery criteriaQuery,
      Path queryPath) {
    Subquery subquery = criteriaQuery.subquery(Long.class);
    Root licenseRoot = subquery.from(JPAUserLicense.class);
    subquery.select(licenseRoot.get("licenseType"));

    List<Predicate> whereClauses = new ArrayList<>();
    whereClauses.add(criteriaBuilder.equal(queryPath, licenseRoot.get("user").get("surrogateId")));

    subquery.where(whereClauses.toArray(new Predicate[]{}));
    return subquery;
  }

  @Override
  protected void prepareSelections(List<String> selectedFields) {
    // userRoot must be set here because getSubquery and the licenseType filter path below both
    // depend on it.
    userRoot = criteriaQuery.from(JPAUser.class);
    // Distinct collapses identical result rows.
    criteriaQuery.distinct(true);

    // These exclusions are always applied whatever the caller filters on: special users and five
    // reserved usernames never appear.
    queryWhereClauses.add(criteriaBuilder.equal(userRoot.get("specialUser"), false));
    queryWhereClauses.add(criteriaBuilder.notEqual(userRoot.get("username"), "system"));
    queryWhereClauses.add(criteriaBuilder.notEqual(userRoot.get("username"), "nobody"));
    queryWhereClauses.add(criteriaBuilder.notEqual(userRoot.get("username"), "guest"));
    queryWhereClauses.add(criteriaBuilder.notEqual(userRoot.get("username"), "scmviewer"));
    queryWhereClauses.add(criteriaBuilder.notEqual(userRoot.get("username"), "scmadmin"));

    // Routes each selected name. Plain user columns are projected, licenseType gets a filter path
    // only, and any other name is rejected.
    selectedFields.forEach(field -> {
      if (UserFieldGroup.GROUP_USER_FIELDS.contains(field) && !SupportedField.LICENSE_TYPE.getName().equals(field)) {
        Path tempPath = userRoot.get(field);
        updatePath(field, tempPath, tempPath, tempPath);
      } else if (SupportedField.LICENSE_TYPE.getName().equals(field)) {
        // licenseType is not a JPAUser column, so it is not projected. Its filter path is the
        // user's surrogateId, which JPAUserLicense rows reference through user.surrogateId.
        selectedLicenseTypes.add(field);
        fieldNameToFilterPathMap.put(field, userRoot.get("surrogateId"));
      } else if (UserFieldGroup.GROUP_USER_OTHER_FIELDS.contains(field)) {
        if (!SupportedField.VERSION.getName().equals(field)) {
          throw new IllegalArgumentException("Unsupported field : " + field);
        }
        Path tempPath = userRoot.get(field);
        updatePath(field, tempPath, tempPath, tempPath);
      } else {
        throw new IllegalArgumentException("Unsupported field : " + field);
      }
    });
    // Added after the selection loop so it applies to every query, independent of which fields
    // were chosen.
    queryWhereClauses.add(criteriaBuilder.exists(getSubquery(criteriaBuilder,
        criteriaQuery,
        userRoot.get("surrogateId"))));
  }

  /**
   * Returns user id to list of license types. An empty or null id list returns an empty map
   * without touching the database.
   */
  private Map<String, List<String>> findLicenseTypesForUsers(List<String> userIds) {
    if (userIds == null || userIds.size() == 0) {
      return Collections.emptyMap();
    }

    StringBuilder queryStringBuilder = new StringBuilder(" select u.id as userId, l.license_type as license_type ")
        .append(" from sfuser u inner join user_license l on u.surrogate_id = l.user_surrogate_id ")
        .append(" where ").append("USER-IDS-QUERY-STRING")
        .append("  order by userId");
    // With prefix " u.id in ( " and delimiter " ) or u.id in ( ", QueryUtil can spread the ids
    // over several IN lists joined by OR, replacing the placeholder.
    StringJoiner userIdsStringJoiner = new StringJoiner(" ) or u.id in ( ", " u.id in ( ", " ) ");
    QueryUtil.processInClauseInSQLQuery(queryStringBuilder, "USER-IDS-QUERY-STRING", userIdsStringJoiner, userIds);

    Query query = entityManager.createNativeQuery(queryStringBuilder.toString());
    List<Object[]> results = query.getResultList();
    // Stays the shared empty map when no rows come back. processResults only reads from it.
    Map<String, List<String>> userLicenseData = Collections.EMPTY_MAP;
    if (!results.isEmpty()) {
      userLicenseData = new HashMap<>();
      // Groups rows by user id, keeping types in the order the query returns them.
      for (Object[] row : results) {
        String userId = (String)row[0];
        String licenseType = (String)row[1];
        if (userLicenseData.containsKey(userId)) {
          List<String> licenseList = userLicenseData.get(userId);
          licenseList.add(licenseType);
        } else {
          List<String> licenseList = new ArrayList<>();
          licenseList.add(licenseType);
          userLicenseData.put(userId, licenseList);
        }
      }
    }
    return userLicenseData;
  }
}
