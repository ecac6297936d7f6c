package com.galroto.ctf.ejb.processor;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.util.Triple;
import com.galroto.ctf.common.field.Field;
import com.galroto.ctf.common.filter.FilterCombiner;
import com.galroto.ctf.common.filter.FilterOperator;
import com.galroto.ctf.common.pagination.PaginationDetail;
import com.galroto.ctf.server.user.jpa.JPAObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.persistence.criteria.Selection;

/**
 * Turns the filters, sort order and page of a {@link PaginationDetail} into a JPA criteria query.
 * <p>
 * The query reads either one entity, whose attributes the fields name, or several entities
 * ("sources") joined by the conditions of a {@link CriteriaCallBack}; each source has an alias, an
 * entity class and a mapping from its attribute names to the field names, and the result objects
 * are built from the mapped attributes, source by source in the order of the mappings.
 *
 * @param <F> the fields the filters and the sort order use
 * @param <T> the type of the result objects
 */
@Dependent
public class PaginationDetailProcessor<F extends Field, T> {

    /**
     * @param entityManager the entity manager
     * @param paginationDetail the filters, sort order and page
     * @param entityClass the entity read; the fields name its attributes
     * @return the query for the page
     */
    public <R extends T> TypedQuery<R> processPaginationDetail(EntityManager entityManager,
            PaginationDetail<F, T> paginationDetail, Class<R> entityClass) {
        CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        CriteriaQuery<R> criteria = builder.createQuery(entityClass);
        Root<R> root = criteria.from(entityClass);
        criteria.select(root);
        Sources sources = Sources.of(root);
        Predicate where = toPredicate(builder, sources, paginationDetail);
        if (where != null) {
            criteria.where(where);
        }
        criteria.orderBy(toOrders(builder, sources, paginationDetail));
        return page(entityManager.createQuery(criteria), paginationDetail);
    }

    /**
     * @param entityManager the entity manager
     * @param paginationDetail the filters, sort order and page
     * @param resultClass the class of the result objects, with a constructor taking the mapped
     *        attributes of all sources in order
     * @param sources alias, entity class and attribute-to-field mapping of each source
     * @param joinConditions the conditions joining the sources
     * @return the query for the page
     */
    public <R extends T> TypedQuery<R> processPaginationDetail(EntityManager entityManager,
            PaginationDetail<F, T> paginationDetail, Class<R> resultClass,
            List<Triple<String, Class<? extends JPAObject>, Map<String, String>>> sources,
            CriteriaCallBack joinConditions) {
        CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        CriteriaQuery<R> criteria = builder.createQuery(resultClass);
        Sources roots = Sources.of(criteria, sources);
        criteria.select(builder.construct(resultClass, roots.selections()));
        criteria.where(and(builder, joinConditions.getCriteriaPredicates(builder, roots.byAlias()),
                toPredicate(builder, roots, paginationDetail)));
        criteria.orderBy(toOrders(builder, roots, paginationDetail));
        return page(entityManager.createQuery(criteria), paginationDetail);
    }

    /**
     * @param entityManager the entity manager
     * @param paginationDetail the filters
     * @param entityClass the entity read; the fields name its attributes
     * @return the query counting the entities the filters select
     */
    public TypedQuery<Long> processPaginationDetailReturnCountQuery(EntityManager entityManager,
            PaginationDetail<F, T> paginationDetail, Class<?> entityClass) {
        CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        CriteriaQuery<Long> criteria = builder.createQuery(Long.class);
        Root<?> root = criteria.from(entityClass);
        criteria.select(builder.count(root));
        Predicate where = toPredicate(builder, Sources.of(root), paginationDetail);
        if (where != null) {
            criteria.where(where);
        }
        return entityManager.createQuery(criteria);
    }

    /**
     * @param entityManager the entity manager
     * @param paginationDetail the filters
     * @param resultClass the class of the result objects (not read; the count is of the sources)
     * @param sources alias, entity class and attribute-to-field mapping of each source
     * @param joinConditions the conditions joining the sources
     * @return the number of results the filters select
     */
    public int processPaginationDetailReturnCount(EntityManager entityManager,
            PaginationDetail<F, T> paginationDetail, Class<?> resultClass,
            List<Triple<String, Class<? extends JPAObject>, Map<String, String>>> sources,
            CriteriaCallBack joinConditions) {
        CriteriaBuilder builder = entityManager.getCriteriaBuilder();
        CriteriaQuery<Long> criteria = builder.createQuery(Long.class);
        Sources roots = Sources.of(criteria, sources);
        criteria.select(builder.count(roots.first()));
        criteria.where(and(builder, joinConditions.getCriteriaPredicates(builder, roots.byAlias()),
                toPredicate(builder, roots, paginationDetail)));
        return entityManager.createQuery(criteria).getSingleResult().intValue();
    }

    /*
     * ************************ Reading the pagination detail ************************
     */

    /**
     * The filters combined in their order, each with the combiner it was added with (AND unless
     * OR), and each condition joined with its group of sub-filters by the group's combiner.
     */
    private Predicate toPredicate(CriteriaBuilder builder, Sources sources, PaginationDetail<F, T> paginationDetail) {
        return toPredicate(builder, sources, paginationDetail.getFilterDetails());
    }

    private Predicate toPredicate(CriteriaBuilder builder, Sources sources, List<PaginationDetail.FilterDetail<F>> filters) {
        Predicate result = null;
        for (PaginationDetail.FilterDetail<F> filter : filters) {
            Predicate predicate = toPredicate(builder, sources.path(filter.getField().getFieldName()),
                    filter.getOperator(), filter.getValue());
            if (!filter.getSubFilters().isEmpty()) {
                Predicate group = toPredicate(builder, sources, filter.getSubFilters());
                predicate = filter.getSubFilterCombiner() == FilterCombiner.OR ? builder.or(predicate, group)
                        : builder.and(predicate, group);
            }
            if (result == null) {
                result = predicate;
            } else if (filter.getCombiner() == FilterCombiner.OR) {
                result = builder.or(result, predicate);
            } else {
                result = builder.and(result, predicate);
            }
        }
        return result;
    }

    private List<Order> toOrders(CriteriaBuilder builder, Sources sources, PaginationDetail<F, T> paginationDetail) {
        List<Order> orders = new ArrayList<Order>();
        for (PaginationDetail.SortDetail<F> sort : paginationDetail.getSortDetails()) {
            Path<?> path = sources.path(sort.getField().getFieldName());
            orders.add(sort.isAscending() ? builder.asc(path) : builder.desc(path));
        }
        return orders;
    }

    private static <R> TypedQuery<R> page(TypedQuery<R> query, PaginationDetail<?, ?> paginationDetail) {
        if (paginationDetail.getOffset() > 0) {
            query.setFirstResult(paginationDetail.getOffset());
        }
        if (paginationDetail.getBatchSize() > 0) {
            query.setMaxResults(paginationDetail.getBatchSize());
        }
        return query;
    }

    /**
     * The condition of one filter. Text comparisons named ..._IGNORE_CASE compare in lower case;
     * CONTAINS, STARTS_WITH and ENDS_WITH match parts of text values.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Predicate toPredicate(CriteriaBuilder builder, Path<?> path, FilterOperator operator, Object value) {
        String name = operator.toString();
        boolean ignoreCase = name.endsWith("_IGNORE_CASE");
        if (ignoreCase) {
            name = name.substring(0, name.length() - "_IGNORE_CASE".length());
        }
        if (value == null) {
            if ("EQUALS".equals(name)) {
                return builder.isNull(path);
            }
            if ("NOT_EQUALS".equals(name)) {
                return builder.isNotNull(path);
            }
            throw new SfSystemException("No value given for the filter " + operator);
        }
        Expression text = ignoreCase ? builder.lower(path.as(String.class)) : path;
        Object compared = (ignoreCase && value instanceof String) ? ((String) value).toLowerCase() : value;
        Expression ordered = path;
        switch (name) {
        case "EQUALS":
            return builder.equal(text, compared);
        case "NOT_EQUALS":
            return builder.notEqual(text, compared);
        case "EQUALS_OR_NULL":
            return builder.or(builder.equal(text, compared), builder.isNull(path));
        case "CONTAINS":
            return builder.like(text, "%" + escapeLike(compared) + "%", '\\');
        case "STARTS_WITH":
            return builder.like(text, escapeLike(compared) + "%", '\\');
        case "ENDS_WITH":
            return builder.like(text, "%" + escapeLike(compared), '\\');
        case "LESS_THAN":
            return builder.lessThan(ordered, (Comparable) value);
        case "LESS_THAN_OR_EQUALS":
            return builder.lessThanOrEqualTo(ordered, (Comparable) value);
        case "GREATER_THAN":
            return builder.greaterThan(ordered, (Comparable) value);
        case "GREATER_THAN_OR_EQUALS":
            return builder.greaterThanOrEqualTo(ordered, (Comparable) value);
        default:
            throw new SfSystemException("Unsupported filter operator " + operator);
        }
    }

    /**
     * Escapes the wildcards of a LIKE pattern, so the value matches literally.
     */
    private static String escapeLike(Object value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static Predicate and(CriteriaBuilder builder, Predicate[] joinConditions, Predicate filters) {
        List<Predicate> predicates = new ArrayList<Predicate>();
        if (joinConditions != null) {
            for (Predicate joinCondition : joinConditions) {
                predicates.add(joinCondition);
            }
        }
        if (filters != null) {
            predicates.add(filters);
        }
        return builder.and(predicates.toArray(new Predicate[predicates.size()]));
    }

    /**
     * The roots of a query and where each field name is found.
     */
    @SuppressWarnings("rawtypes")
    private static final class Sources {

        private final Map<String, Root> mRootsByAlias = new LinkedHashMap<String, Root>();
        /** Field name to the root and attribute it is read from, in selection order. */
        private final Map<String, Object[]> mFieldPaths = new LinkedHashMap<String, Object[]>();
        private Root mSingleRoot;

        static Sources of(Root<?> root) {
            Sources sources = new Sources();
            sources.mSingleRoot = root;
            return sources;
        }

        static Sources of(CriteriaQuery<?> criteria,
                List<Triple<String, Class<? extends JPAObject>, Map<String, String>>> sourceList) {
            Sources sources = new Sources();
            for (Triple<String, Class<? extends JPAObject>, Map<String, String>> source : sourceList) {
                Root root = criteria.from(source.getSecond());
                sources.mRootsByAlias.put(source.getFirst(), root);
                for (Map.Entry<String, String> mapping : source.getThird().entrySet()) {
                    sources.mFieldPaths.put(mapping.getValue(), new Object[] { root, mapping.getKey() });
                }
            }
            return sources;
        }

        Map<String, Root> byAlias() {
            return mRootsByAlias;
        }

        Root first() {
            return mRootsByAlias.values().iterator().next();
        }

        Selection<?>[] selections() {
            List<Selection<?>> selections = new ArrayList<Selection<?>>();
            for (Object[] rootAndAttribute : mFieldPaths.values()) {
                selections.add(((Root) rootAndAttribute[0]).get((String) rootAndAttribute[1]));
            }
            return selections.toArray(new Selection<?>[selections.size()]);
        }

        Path<?> path(String fieldName) {
            if (mSingleRoot != null) {
                return mSingleRoot.get(fieldName);
            }
            Object[] rootAndAttribute = mFieldPaths.get(fieldName);
            if (rootAndAttribute == null) {
                throw new SfSystemException("No source maps the field " + fieldName);
            }
            return ((Root) rootAndAttribute[0]).get((String) rootAndAttribute[1]);
        }
    }
}
