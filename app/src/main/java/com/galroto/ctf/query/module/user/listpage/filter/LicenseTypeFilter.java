/*
 * Filters on licenseType through a correlated subquery over JPAUserLicense rows for the user path
 * it receives. The subquery is narrowed to the requested license types when any values are given.
 */
package com.galroto.ctf.query.module.user.listpage.filter;

import com.galroto.ctf.query.module.tracker.listpage.filter.MultiSelectFieldFilter;
import com.galroto.ctf.server.user.jpa.JPAUserLicense;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Subquery;

public class LicenseTypeFilter extends MultiSelectFieldFilter implements Serializable {

  private static final long serialVersionUID = 6732500873131274586L;

  public LicenseTypeFilter(String fieldName, String... values) {
    super(fieldName, values);
  }

  /**
   * Builds the subquery on the same user surrogateId correlation as UserListPageQuery.getSubquery.
   * With null or empty values, only that correlation remains, so any license row of the user
   * matches.
   */
  @Override
  protected Subquery getSubquery(CriteriaBuilder criteriaBuilder,
      CriteriaQuery criteriaQuery,
      Path queryPath,
      String... values) {
    Subquery subquery = criteriaQuery.subquery(Long.class);
    Root licenseRoot = subquery.from(JPAUserLicense.class);
    subquery.select(licenseRoot.get("licenseType"));

    List<Predicate> whereClauses = new ArrayList<>();
    whereClauses.add(criteriaBuilder.equal(queryPath, licenseRoot.get("user").get("surrogateId")));
    if ( values != null && values.length > 0) {
        whereClauses.add(prepareInPredicate(criteriaBuilder, licenseRoot.get("licenseType"), values));
    }

    subquery.where(whereClauses.toArray(new Predicate[]{}));
    return subquery;
  }
}
