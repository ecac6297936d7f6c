package com.galroto.ctf.query;

import com.galroto.ctf.dataobject.PaginatedData;
import com.galroto.ctf.query.filter.AbstractFilter;
import com.galroto.ctf.query.filter.Filterable;
import com.galroto.ctf.query.filter.combiner.Or;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Selection;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Base class for all queries (traditional and counts). This provides the foundation to construct, execute query and
 * prepare results. This implementation is built for supporting CriteriaQuery API, but can be enhanced further for
 * other API implementations as well.<br/>
 * <p>
 * The important part of query processing includes:
 * <ul>
 * <li>Preparing query for selections and multiselect</li>
 * <li>Preparing filters to query where-clauses</li>
 * <li>Ordering query results by specific fields</li>
 * <li>Applying pagination to return only specific set of matching results</li>
 * <li>Processing raw results to domain objects</li>
 * </ul>
 * </p>
 * Important concepts:
 * - Expression = Object returned by some of the builder functions (e.g. CriteriaBuilder.SUM and Partition functions)
 * - Path: Returned by both root and join operations, also used by filter operations
 * <p>
 * Note that CriteriaQuery API is supported only for now.
 * </p>
 */
public abstract class AbstractQuery<T> {
    protected final EntityManager entityManager;
    protected CriteriaBuilder criteriaBuilder;
    protected CriteriaQuery<Object[]> criteriaQuery;

    @SuppressWarnings("FieldCanBeLocal")
    private List<String> userSelectedFieldNames = new ArrayList<>();

    //Keeps selections from all the paths for the query
    //Used by criteriaQuery.multiselect
    protected List<Selection> querySelections = new ArrayList<>();

    //Constructed as list of where clauses for single/multiple filters
    protected List<Predicate> queryWhereClauses = new ArrayList<>();

    //Filter paths to be used for any filtering logic
    protected Map<String, Path> fieldNameToFilterPathMap = new HashMap<>();

    //Sort expressions to be used for any sorting logic and used to query level ordering
    protected Map<String, Expression> fieldNameToSortExpressionMap = new HashMap<>();

    protected List<String> rawDataColumnNames = new ArrayList<>();

    /**
     * Stays -1 unless the result preference asks for a total count.
     */
    private long totalCount = -1;
    private ResultPreference resultPreference;


    protected AbstractQuery(EntityManager entityManager) {
        this.entityManager = entityManager;
    }


    /**
     * Executes the query and returns the processed results.
     *
     * @return paginated data
     */
    public PaginatedData<T> execute() {

        // Requires initialize to have run; criteriaQuery and resultPreference are null until then.
        try {
            Query q = entityManager.createQuery(criteriaQuery);

            //set paging info
            if (resultPreference.getFirstResult() >= 0) {
                q.setFirstResult(resultPreference.getFirstResult());
            }
            // A non-positive page size comes back as -1, which leaves the number of results
            // unlimited.
            if (resultPreference.getPageSize() > 0) {
                q.setMaxResults(resultPreference.getPageSize());
            }

            List<Object[]> rawData = q.getResultList();
            return new PaginatedData<>(processResults(userSelectedFieldNames, rawData), totalCount);
        } catch (PersistenceException e) {
            // The bind-variable overflow is recognised only by the text of the root cause message.
            // Any other persistence failure is rethrown unchanged.
            if (ExceptionUtils.getRootCauseMessage(e).contains("Tried to send an out-of-range integer as a 2-byte value")) {
                throw new IllegalArgumentException("More than 32767 bind variables are not supported. Please consider using less number of filter values.");
            }
            throw e;
        }
    }

    /**
     * Subclasses must call this before execute. It removes entries from the given filter and sort
     * lists, so those lists must be modifiable.
     */
    protected void initialize(final List<String> selectedFields, List<Filterable> filterables, List<SortBy> sortByFields, ResultPreference resultPreference) {
        validate(selectedFields, filterables, sortByFields);

        criteriaBuilder = entityManager.getCriteriaBuilder();
        criteriaQuery = criteriaBuilder.createQuery(Object[].class);

        this.resultPreference = resultPreference == null ? ResultPreference.getDefault() : resultPreference;
        // Copied, so later changes to the caller's list do not alter which fields are processed.
        this.userSelectedFieldNames = new ArrayList<>(selectedFields);

        prepareQuery(selectedFields, filterables, sortByFields);
    }

    /**
     * Validates all the elements of the query e.g. selectedFields, filterables.
     *
     * @param selectedFields
     * @param filterables
     * @param sortByFields
     */
    protected abstract void validate(final List<String> selectedFields,
                                     List<Filterable> filterables, List<SortBy> sortByFields);


    /**
     * Prepare the selections and preload data structures needed for filtering, sorting etc.
     *
     * @param selectedFields
     */
    protected abstract void prepareSelections(final List<String> selectedFields);

    /**
     * Updates the maps used for preparing selections.
     *
     * @param fieldName
     * @param selection
     * @param fieldNameToFilterPath
     * @param fieldNameToSortExpression
     */
    protected void updatePath(final String fieldName, Path selection, Path fieldNameToFilterPath,
                              Expression fieldNameToSortExpression) {
        // Column names and selections are appended in step, so index i of each raw result row
        // holds the field at index i here. A field added twice gets two columns but keeps only its
        // last paths in the maps.
        rawDataColumnNames.add(fieldName);
        querySelections.add(selection); //to be used by multiselect

        fieldNameToFilterPathMap.put(fieldName, fieldNameToFilterPath); //to be used by filtering
        fieldNameToSortExpressionMap.put(fieldName, fieldNameToSortExpression); //to be used by sortBy to final query
    }

    /**
     * Convert query filters to actual predicates that can be applied to query.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private final void prepareFilters(List<Filterable> filterables) {
        if (filterables != null) {
            //loop through all query filters and convert them to Predicate
            filterables.forEach(filterable -> {
                // Filterables that are neither an AbstractFilter nor an Or add no where clause.
                if (filterable instanceof AbstractFilter) {
                    AbstractFilter filter = (AbstractFilter) filterable;
                    queryWhereClauses.add(filter.getPredicate(criteriaBuilder, criteriaQuery, fieldNameToFilterPathMap.get(filter.getFieldName())));

                } else if (filterable instanceof Or) {
                    Or combiner = (Or) filterable;
                    AbstractFilter[] subFilters = combiner.getSubFilters();
                    Path[] filterPaths = new Path[subFilters.length];
                    AtomicInteger index = new AtomicInteger(0);
                    // filterPaths[i] is the path for subFilters[i]; the combiner relies on the two
                    // arrays lining up.
                    Arrays.asList(subFilters).forEach(filter -> filterPaths[index.getAndIncrement()] = fieldNameToFilterPathMap.get(filter.getFieldName()));

                    queryWhereClauses.add(combiner.getPredicate(criteriaBuilder, criteriaQuery, filterPaths));
                }
            });
        }
    }

    /**
     * Remove filters from query, if the query does not include path/selection for them
     */
    private void removeFiltersOnMissingSelections(List<Filterable> filterables) {
        if (filterables != null) {
            Iterator<Filterable> iterator = filterables.iterator();

            while (iterator.hasNext()) {
                Filterable filterable = iterator.next();
                if (filterable instanceof AbstractFilter) {
                    AbstractFilter filter = (AbstractFilter) filterable;
                    //if a filter is applied on a field that is not part of query results, then just skip it
                    if (!fieldNameToFilterPathMap.containsKey(filter.getFieldName())) {
                        // Removing here changes the caller's list; an unmodifiable list would
                        // throw UnsupportedOperationException.
                        iterator.remove();
                    }

                } else if (filterable instanceof Or) {
                    Or combiner = (Or) filterable;
                    AbstractFilter[] subFilters = combiner.getSubFilters();

                    boolean allFilterPathsAvailable = true;
                    for (int i = 0; i < subFilters.length; i++) {
                        // One unknown field drops the whole Or clause, not just that sub-filter.
                        if (!fieldNameToFilterPathMap.containsKey(subFilters[i].getFieldName())) {
                            //if a filter is missing for path, then remove the entire combiner clause
                            iterator.remove();
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Order matters here. Selections run first because they fill the path maps that filter and
     * sort removal consult. The where clause is set before counting, so the count honours the
     * filters. The count temporarily replaces the multiselect, so the real selections are set
     * afterwards. Ordering is added last, so the count query carries none.
     */
    @SuppressWarnings("unchecked")
    private void prepareQuery(List<String> selectedFields, List<Filterable> filterables, List<SortBy> sortByFields) {
        //prepare paths, core selections and sorting preferences
        prepareSelections(selectedFields);
        //remove filters that don't have corresponding selection/path
        removeFiltersOnMissingSelections(filterables);

        //add filters for different criteria
        prepareFilters(filterables);
        criteriaQuery.where(queryWhereClauses.toArray(new Predicate[0]));

        //Now that we've selections and filters prepared, compute the total count
        if (resultPreference.isIncludeTotalCount()) {
            totalCount = getTotalCount();
        }

        //now build the multiselect clause, replacing the count selection
        criteriaQuery.multiselect(querySelections.toArray(new Selection[0]));

        //remove unwanted sortBy fields and apply sorting
        removeSortingOnMissingSelections(sortByFields);
        applySortByFields(sortByFields);
    }

    /**
     * Applies all the sort by clauses using the sort expressions of the selected fields
     *
     * @param sortByFields sorting fields along with the configuration data
     */
    private final void applySortByFields(List<SortBy> sortByFields) {
        if (sortByFields != null) {
            List<Order> sortOrders = new LinkedList<>();
            sortByFields.forEach(sortBy -> {
                Order o = sortBy.isDescending() ? criteriaBuilder.desc(fieldNameToSortExpressionMap.get(sortBy.getFieldName())) :
                        criteriaBuilder.asc(fieldNameToSortExpressionMap.get(sortBy.getFieldName()));

                sortOrders.add(o);
            });
            // Earlier entries take precedence over later ones. An empty list clears any ordering.
            criteriaQuery.orderBy(sortOrders);
        }
    }

    private void removeSortingOnMissingSelections(List<SortBy> sortByFields) {
        if (sortByFields != null) {
            Iterator<SortBy> sortByIterator = sortByFields.iterator();

            while (sortByIterator.hasNext()) {
                SortBy sortBy = sortByIterator.next();
                //We only sort on fields that are passed by user, i.e. in selectedFields (refer to the
                // fieldNameToSortExpressionMap)
                if (!fieldNameToSortExpressionMap.containsKey(sortBy.getFieldName())) {
                    sortByIterator.remove();
                }
            }
        }
    }

    /**
     * Process the resultset fetched from DB (raw results) and convert them into respective DO objects.
     *
     * @param userSelectedFieldNames a list of fields based on which the filed et has to be dealt
     * @param rawData                Result data
     * @return processed results i.e converted into DO objects
     */
    protected abstract List<T> processResults(List<String> userSelectedFieldNames, List<Object[]> rawData);


    /**
     * Get total records in the query (not considering the page options, only the filterables and where clauses)
     *
     * @return count for the query
     */
    private long getTotalCount() {
        List<Selection> selections = new ArrayList<>();
        // Counts all rows matching the where clauses. No first-result or max-results is set on
        // this query, so paging does not affect the count.
        selections.add(criteriaBuilder.count(criteriaBuilder.literal(1)));

        criteriaQuery.multiselect(selections.toArray(new Selection[0]));
        Query query = entityManager.createQuery(criteriaQuery);
        // The count selection stays on criteriaQuery until prepareQuery sets the real multiselect
        // again.
        return (Long) query.getSingleResult();
    }

}
