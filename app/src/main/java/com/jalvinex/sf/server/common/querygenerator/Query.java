package com.jalvinex.sf.server.common.querygenerator;

import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.querygenerator.clause.AndCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.LeftJoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.ColumnElement;
import com.jalvinex.sf.server.common.querygenerator.element.ConstantElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.querygenerator.element.OperatorElement;
import com.jalvinex.sf.server.common.querygenerator.element.SubQueryElement;
import com.jalvinex.sf.server.common.querygenerator.operator.Operator;
import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FieldsUtil;
import com.jalvinex.sf.server.fields.TableSchema;
import com.jalvinex.sf.server.fields.sfmain.RelationshipFields;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectPath;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A select statement built from the navigable schema. Members are added from field paths (see
 * {@link AbstractFields}) under an alias and give the elements the statement selects, compares,
 * groups and sorts by. A field path starts at a root table named by its type string; the same
 * root type with the same table alias is one table instance, and each link followed from it is one
 * more. Only the tables the statement uses are joined: links as inner joins, the tables of left
 * join clauses as left outer joins. When aggregations are selected and no grouping is given, the
 * rows are grouped by the other selected elements. Every value compared is bound as a parameter.
 */
public class Query extends AbstractQuery {

    /** The value type used for the origin of a relationship row. */
    private static final String ORIGIN_ID = "originId";

    private final String mDescription;

    private final Map<String, FieldElement> mMembers = new LinkedHashMap<String, FieldElement>();

    private final Map<String, TableRef> mRoots = new HashMap<String, TableRef>();

    private final List<TableRef> mTables = new ArrayList<TableRef>();

    /** The tables of other queries that the statement being written reads (see assignAliases). */

    private List<TableRef> mOtherTables = new ArrayList<TableRef>();

    /** The tables of the queries being written on this thread, the outer ones of a nested query included. */
    private static final ThreadLocal<Set<TableRef>> smWritingTables = ThreadLocal.withInitial(HashSet::new);

    private final List<FieldElement> mSelects = new ArrayList<FieldElement>();

    private final AndCombiner mWhere = new AndCombiner();

    private final List<LeftJoinClause> mLeftJoins = new ArrayList<LeftJoinClause>();

    private final List<FieldElement> mGroupBy = new ArrayList<FieldElement>();

    private final List<FieldElement> mOrderBy = new ArrayList<FieldElement>();

    private final List<Boolean> mOrderDescending = new ArrayList<Boolean>();

    private final Set<String> mBindVariableNames = new HashSet<String>();

    private String mQueryDescription;

    private boolean mTableLock;

    private Boolean mEnableNestLoop;

    private boolean mRbacVerified;

    private Set mFlexValueColumns = new HashSet();

    public Query() {
        this(null);
    }

    /**
     * @param description what the query is for, for logging
     */
    public Query(String description) {
        mDescription = description;
        mQueryDescription = description;
    }

    /**
     * @param description what the query is for, for logging
     */
    public void setQueryDescription(String description) {
        mQueryDescription = description;
    }

    /** @return what the query is for, or null */
    public String getQueryDescription() {
        return mQueryDescription != null ? mQueryDescription : mDescription;
    }

    /**
     * Adds a member for a field path.
     *
     * @param fieldPath a field path, e.g. new ItemFields().folder().path()
     * @param alias the name of the member
     * @return the element of the member
     */
    public FieldElement addMember(String fieldPath, String alias) {
        return addMember(fieldPath, alias, null);
    }

    /**
     * Adds a member for a field path whose root table instance is named by a table alias, so that
     * one table can be used more than once.
     *
     * @param fieldPath a field path
     * @param alias the name of the member
     * @param tableAlias the alias of the root table, or null for its default instance
     * @return the element of the member
     */
    public FieldElement addMember(String fieldPath, String alias, String tableAlias) {
        FieldElement element = resolve(fieldPath, alias, tableAlias);
        mMembers.put(alias, element);
        return element;
    }

    /**
     * Adds a member for a field path whose root table instance is named by a table alias.
     *
     * @param fieldPath a field path
     * @param alias the name of the member
     * @param tableAlias the alias of the root table
     * @param aliasRootTable whether the alias names the root table; it always does
     * @return the element of the member
     */
    public FieldElement addMember(String fieldPath, String alias, String tableAlias, boolean aliasRootTable) {
        return addMember(fieldPath, alias, tableAlias);
    }

    /**
     * Adds a member applying an operator to an element, e.g. COUNT or MAX.
     *
     * @param operator the operator, e.g. {@link Aggregators#COUNT}
     * @param element its argument
     * @param alias the name of the member
     * @return the element of the member
     */
    public FieldElement addOperator(Operator operator, FieldElement element, String alias) {
        return addOperator(operator, new Object[] {element}, alias);
    }

    /**
     * Adds a member applying an SQL function named like "LCASE" or "LENGTH" to an element.
     *
     * @param operator the operator or function name
     * @param element its argument
     * @param alias the name of the member
     * @return the element of the member
     */
    public FieldElement addOperator(String operator, FieldElement element, String alias) {
        return addOperator(Aggregators.getOperator(operator), new Object[] {element}, alias);
    }

    /**
     * Adds a member applying an SQL function to arguments: elements, bind variables or values.
     *
     * @param operator the operator or function name, e.g. "SUBSTRING"
     * @param arguments the arguments
     * @return the element of the member
     */
    public FieldElement addOperator(String operator, Object[] arguments, String alias) {
        return addOperator(Aggregators.getOperator(operator), arguments, alias);
    }

    private FieldElement addOperator(Operator operator, Object[] arguments, String alias) {
        FieldElement element = new OperatorElement(alias, operator, arguments);
        mMembers.put(alias, element);
        return element;
    }

    /**
     * Adds a member holding a flag, e.g. to tell the rows of the queries of a union apart.
     *
     * @param value the flag
     * @param alias the name of the member
     * @return the element of the member
     */
    public FieldElement addBooleanMember(boolean value, String alias) {
        return addConstant(alias, Boolean.valueOf(value), QueryValues.BOOLEAN);
    }

    /**
     * Adds a member holding a text.
     *
     * @param value the text
     * @param alias the name of the member
     * @return the element of the member
     */
    public FieldElement addStringMember(String value, String alias) {
        return addConstant(alias, value, QueryValues.STRING);
    }

    /**
     * Adds a member holding null, e.g. where other queries of a union select a column.
     *
     * @param alias the name of the member
     * @param type the value type of the column, e.g. "String" or "clob"
     * @return the element of the member
     */
    public FieldElement addNullMember(String alias, String type) {
        String valueType = type == null || type.length() == 0 ? QueryValues.STRING
            : Character.toUpperCase(type.charAt(0)) + type.substring(1);
        return addConstant(alias, null, valueType);
    }

    private FieldElement addConstant(String alias, Object value, String type) {
        FieldElement element = new ConstantElement(alias, value, type);
        mMembers.put(alias, element);
        return element;
    }

    /**
     * Adds and selects a member whose value is the one value a sub-query selects for each row.
     *
     * @param alias the name of the member
     * @param subQuery the sub-query
     * @param type the value type of the value
     * @return the element of the member
     */
    public FieldElement addSelectQuery(String alias, Query subQuery, String type) {
        FieldElement element = new SubQueryElement(alias, subQuery, type);
        mMembers.put(alias, element);
        addSelect(element);
        return element;
    }

    /**
     * @param alias the name of a member
     * @return the element of the member
     * @throws QueryException if the query has no member of that name
     */
    public FieldElement getFieldElement(String alias) {
        FieldElement element = mMembers.get(alias);
        if (element == null) {
            throw new QueryException("No member " + alias + " in query");
        }
        return element;
    }

    /**
     * @return the members of the query by name, in the order they were added
     */
    Map<String, FieldElement> getMembers() {
        return mMembers;
    }

    /**
     * @param alias a member name
     * @return whether the query has a member of that name
     */
    public boolean isAliasUsed(String alias) {
        return mMembers.containsKey(alias);
    }

    /**
     * @param alias a member name as it was given, however long
     * @return whether the query has a member of that name
     */
    public boolean isLongAliasUsed(String alias) {
        return isAliasUsed(alias);
    }

    /**
     * @param alias a member name
     * @return the name, or the name followed by a number, that no member of the query has
     */
    public String generateUniqueFieldAlias(String alias) {
        String unique = alias;
        for (int i = 2; mMembers.containsKey(unique); i++) {
            unique = alias + i;
        }
        return unique;
    }

    /**
     * @param name a bind variable name
     * @return a bind variable named so, or followed by a number, that the query has not made yet
     */
    public BindVariable addUniqueBindVariable(String name) {
        String unique = name;
        for (int i = 2; mBindVariableNames.contains(unique); i++) {
            unique = name + i;
        }
        mBindVariableNames.add(unique);
        return new BindVariable(unique);
    }

    /**
     * @param element an element of this query to select; an element selected already is not
     *            selected again
     */
    public void addSelect(FieldElement element) {
        if (!mSelects.contains(element)) {
            mSelects.add(element);
        }
    }

    /**
     * Adds a condition; a left join clause adds a left outer join instead.
     *
     * @param element the condition
     */
    public void addWhere(WhereElement element) {
        if (element instanceof LeftJoinClause) {
            addLeftJoin((LeftJoinClause) element);
        } else {
            mWhere.add(element);
        }
    }

    private void addLeftJoin(LeftJoinClause leftJoin) {
        if (leftJoin.getPrevious() != null) {
            addLeftJoin(leftJoin.getPrevious());
        }
        if (!mLeftJoins.contains(leftJoin)) {
            mLeftJoins.add(leftJoin);
        }
    }

    /**
     * @return the conditions of the where clause, all of which must hold
     */
    public WhereCombiner getWhereClause() {
        return mWhere;
    }

    /**
     * Restricts the rows to those a filter accepts.
     *
     * @param filter the filter, or null for no restriction
     * @throws SearchQuerySyntaxException if the filter names a field the query has no member for
     */
    public void addFilter(Filter filter) throws SearchQuerySyntaxException {
        if (filter != null) {
            WhereElement condition;
            try {
                condition = QueryFilters.toWhereElement(this, filter);
            } catch (QueryException e) {
                throw new SearchQuerySyntaxException(e.getMessage(), (ObjectType) null);
            }
            addWhere(condition);
        }
    }

    /**
     * Restricts a project path member to a project and, if recursive, its subprojects.
     *
     * @param alias the name of the project path member
     * @param projectPath the project path
     * @param recursive whether subprojects are included
     * @param rbacRequired whether the caller checks permissions; the permission restriction itself
     *            is added by the access control service
     */
    public void addProjectOrSubprojectCondition(String alias, String projectPath, boolean recursive,
                                                boolean rbacRequired) {
        FieldElement element = getFieldElement(alias);
        if (!recursive) {
            addWhere(new EqualityClause(element, EqualityClause.EQUALS, projectPath));
        } else if (projectPath.length() > 0) {
            OrCombiner projectOrSubproject = new OrCombiner();
            projectOrSubproject.add(new EqualityClause(element, EqualityClause.EQUALS, projectPath));
            projectOrSubproject.add(new EqualityClause(element, EqualityClause.LIKE, projectPath + ".%"));
            addWhere(projectOrSubproject);
        }
    }

    /**
     * Restricts a project path member to projects of the projects branch, or to anything else.
     *
     * @param alias the name of the project path member
     * @param isProject whether the path must be that of a project
     */
    public void addIsProjectCondition(String alias, boolean isProject) {
        addBranchCondition(alias, ProjectPath.PROJECTS_BRANCH, isProject);
    }

    /**
     * Restricts a project path member to project groups, or to anything else.
     *
     * @param alias the name of the project path member
     * @param isProjectGroup whether the path must be that of a project group
     */
    public void addIsProjectGroupCondition(String alias, boolean isProjectGroup) {
        addBranchCondition(alias, ProjectPath.PROJECT_GROUPS_BRANCH, isProjectGroup);
    }

    private void addBranchCondition(String alias, ProjectPath branch, boolean inBranch) {
        addWhere(new EqualityClause(getFieldElement(alias), inBranch ? EqualityClause.LIKE : EqualityClause.NOT_LIKE,
            branch.getProjectPathString() + ".%"));
    }

    /**
     * Sorts the rows by an element, ascending.
     *
     * @param element the element
     */
    public void addOrderByColumn(FieldElement element) {
        addOrderByColumn(element, 0);
    }

    /**
     * Sorts the rows by an element.
     *
     * @param element the element
     * @param order 0 for ascending, 1 for descending
     */
    public void addOrderByColumn(FieldElement element, int order) {
        mOrderBy.add(element);
        mOrderDescending.add(Boolean.valueOf(order == 1));
    }

    /**
     * Groups the rows by an element.
     *
     * @param element the element
     */
    public void addGroupByColumn(FieldElement element) {
        mGroupBy.add(element);
    }

    /**
     * @param relationshipName the name of a relationship type that a link of the query goes
     *            through
     * @return the origin id of that relationship's row
     * @throws QueryException if no link of the query goes through such a relationship
     */
    public FieldElement getRelationOrigin(String relationshipName) {
        for (TableRef table : mTables) {
            if (table.isRelationshipRow() && relationshipName.equals(table.getParameter())) {
                TableSchema.Column column = table.getSchema().getColumn(ORIGIN_ID);
                return new ColumnElement(relationshipName + "." + ORIGIN_ID, table, column.getColumn(),
                    column.getType());
            }
        }
        throw new QueryException("No relationship " + relationshipName + " in query");
    }

    /**
     * @param tableLock whether the selected rows are locked for update
     */
    public void setTableLock(boolean tableLock) {
        mTableLock = tableLock;
    }

    /** @return whether the selected rows are locked for update */
    public boolean getTableLock() {
        return mTableLock;
    }

    /**
     * Turns the PostgreSQL planner's nested loop joins on or off while this query runs.
     *
     * @param enableNestLoop whether nested loop joins are allowed
     */
    public void setEnableNestLoopFlag(boolean enableNestLoop) {
        mEnableNestLoop = Boolean.valueOf(enableNestLoop);
    }

    /**
     * @param verified whether the permissions were checked before the query was built, so that
     *            no permission restriction is to be added
     */
    public void setRbacAlreadyVerifiedBeforeSearch(boolean verified) {
        mRbacVerified = verified;
    }

    /**
     * @return whether the permissions were checked before the query was built
     */
    public boolean isRbacDoneInSearch() {
        return mRbacVerified;
    }

    /**
     * @param flexValueColumns the aliases of the selected members that hold flex field values
     */
    public void setFlexValueColumns(Set flexValueColumns) {
        mFlexValueColumns = flexValueColumns;
    }

    /** @return the aliases of the selected members that hold flex field values */
    public Set getFlexValueColumns() {
        return mFlexValueColumns;
    }

    protected List<FieldElement> getResultElements() {
        return mSelects;
    }

    /**
     * @return whether the rows are sorted or limited, so that the statement must be kept whole
     *         when it is combined with others
     */
    boolean isOrderedOrLimited() {
        return !mOrderBy.isEmpty() || getLimit() > 0 || getOffset() > 0;
    }

    public void collectBindVariables(Collection<Object> values) {
        for (FieldElement element : mSelects) {
            element.collectBindVariables(values);
        }
        for (LeftJoinClause leftJoin : mLeftJoins) {
            leftJoin.collectBindVariables(values);
        }
        mWhere.collectBindVariables(values);
    }

    protected void beforeRun(Connection connection) throws SQLException {
        if (mEnableNestLoop != null && getDatabase() == POSTGRESQL) {
            runSetting(connection, "SET enable_nestloop = " + (mEnableNestLoop.booleanValue() ? "on" : "off"));
        }
    }

    protected void afterRun(Connection connection) throws SQLException {
        if (mEnableNestLoop != null && getDatabase() == POSTGRESQL) {
            runSetting(connection, "RESET enable_nestloop");
        }
    }

    // ---------------------------------------------------------------- field paths

    private FieldElement resolve(String fieldPath, String alias, String tableAlias) {
        List<String> segments = FieldsUtil.splitPath(fieldPath);
        if (segments.size() < 3) {
            throw new QueryException("Invalid field path " + fieldPath);
        }
        String typeString = segments.get(0) + AbstractFields.SEPARATOR + segments.get(1);
        TableRef table = getRoot(FieldsUtil.getFieldsClass(typeString), tableAlias);
        for (int i = 2; i < segments.size() - 1; i++) {
            table = getChild(table, segments.get(i), fieldPath);
        }
        String last = segments.get(segments.size() - 1);
        TableSchema.Column column = table.getSchema().getColumn(last);
        if (column != null) {
            TableSchema.Link link = table.getLink();
            if (link != null && !table.isRelationshipRow() && !table.getParent().isRelationshipRow()
                && link.getChildColumn().equals(column.getColumn())) {
                // the linked column holds the same value as the column it is joined to
                return new ColumnElement(alias, table.getParent(), link.getParentColumn(), column.getType());
            }
            return new ColumnElement(alias, table, column.getColumn(), column.getType());
        }
        TableSchema.Link link = table.getSchema().getLink(last);
        if (link != null && !link.isRelationship()) {
            // a link named last stands for the column of this table holding the link
            TableSchema target = FieldsUtil.getSchema(link.getTarget());
            String type = QueryValues.STRING;
            for (TableSchema.Column targetColumn : target.getColumns()) {
                if (targetColumn.getColumn().equals(link.getChildColumn())) {
                    type = targetColumn.getType();
                }
            }
            return new ColumnElement(alias, table, link.getParentColumn(), type);
        }
        throw new QueryException("Unknown field " + last + " in " + fieldPath);
    }

    private TableRef getRoot(Class<? extends AbstractFields> fieldsClass, String tableAlias) {
        TableSchema schema = FieldsUtil.getSchema(fieldsClass);
        String name = tableAlias != null ? tableAlias : schema.getTableName();
        String key = schema.getTypeString().toLowerCase() + "|" + name.toLowerCase();
        TableRef root = mRoots.get(key);
        if (root == null) {
            root = new TableRef(schema, null, null, null, false, tableAlias, mTables.size());
            mRoots.put(key, root);
            mTables.add(root);
        }
        return root;
    }

    private TableRef getChild(TableRef parent, String segment, String fieldPath) {
        TableRef child = parent.getChildren().get(segment);
        if (child != null) {
            return child;
        }
        String name = segment;
        String parameter = null;
        int start = segment.indexOf(FieldsUtil.PARAMETER_START);
        if (start > 0 && segment.charAt(segment.length() - 1) == FieldsUtil.PARAMETER_END) {
            name = segment.substring(0, start);
            parameter = segment.substring(start + 1, segment.length() - 1);
        }
        TableSchema.Link link = parent.getSchema().getLink(name);
        if (link == null) {
            throw new QueryException("Unknown link " + name + " in " + fieldPath);
        }
        TableSchema target = FieldsUtil.getSchema(link.getTarget());
        if (link.isRelationship()) {
            if (parameter == null) {
                throw new QueryException("Link " + name + " needs a relationship type in " + fieldPath);
            }
            TableRef row = new TableRef(FieldsUtil.getSchema(RelationshipFields.class), parent, link, parameter, true,
                null, mTables.size());
            mTables.add(row);
            child = new TableRef(target, row, link, parameter, false, null, mTables.size());
        } else {
            child = new TableRef(target, parent, link, null, false, null, mTables.size());
        }
        mTables.add(child);
        parent.getChildren().put(segment, child);
        return child;
    }

    // ---------------------------------------------------------------- writing

    public void appendSelect(SqlBuilder builder) {
        if (mSelects.isEmpty()) {
            throw new QueryException("Nothing selected in query " + getQueryDescription());
        }
        builder.pushBindValues(getBindValues());
        smWritingTables.get().addAll(mTables);
        try {
            writeSelect(builder);
        } finally {
            smWritingTables.get().removeAll(mTables);
            builder.popBindValues();
        }
    }

    private void writeSelect(SqlBuilder builder) {
        boolean oracle = builder.getDatabase() == ORACLE;
        int limit = getLimit();
        int offset = getOffset();
        boolean oracleWindow = oracle && (limit > 0 || offset > 0);
        if (oracleWindow) {
            builder.append(offset > 0 ? "SELECT * FROM (SELECT q.*, ROWNUM AS row_number FROM (" : "SELECT * FROM (");
        }

        List<FieldElement> columns = new ArrayList<FieldElement>(mSelects);
        if (isDistinct()) {
            // ordering a distinct select needs the ordered expressions in the select list
            for (FieldElement element : mOrderBy) {
                if (!columns.contains(element)) {
                    columns.add(element);
                }
            }
        }
        Set<TableRef> used = getUsedTables(columns);
        Map<TableRef, List<LeftJoinClause>> leftRoots = getLeftRoots(used);
        Set<TableRef> leftTables = getLeftTables(used, leftRoots.keySet());
        mOtherTables = getOtherQueriesTables(used);
        assignAliases(used);

        builder.append(isDistinct() ? "SELECT DISTINCT " : "SELECT ");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            columns.get(i).appendSql(builder);
            builder.append(" AS c").append(String.valueOf(i));
        }

        appendFrom(builder, used, leftRoots, leftTables);

        if (!mWhere.getWhereSet().isEmpty()) {
            builder.append(" WHERE ");
            mWhere.appendSql(builder);
        }
        List<FieldElement> groupBy = getGroupBy(columns);
        if (!groupBy.isEmpty()) {
            builder.append(" GROUP BY ");
            appendList(builder, groupBy);
        }
        if (!mOrderBy.isEmpty()) {
            builder.append(" ORDER BY ");
            for (int i = 0; i < mOrderBy.size(); i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                mOrderBy.get(i).appendSql(builder);
                builder.append(mOrderDescending.get(i).booleanValue() ? " DESC" : " ASC");
            }
        }
        if (oracleWindow) {
            if (offset > 0) {
                builder.append(") q");
                if (limit > 0) {
                    builder.append(" WHERE ROWNUM <= ");
                    builder.appendParameter(Integer.valueOf(offset + limit), QueryValues.INTEGER);
                }
                builder.append(") WHERE row_number > ");
                builder.appendParameter(Integer.valueOf(offset), QueryValues.INTEGER);
            } else {
                builder.append(") WHERE ROWNUM <= ");
                builder.appendParameter(Integer.valueOf(limit), QueryValues.INTEGER);
            }
        } else if (!oracle) {
            if (limit > 0) {
                builder.append(" LIMIT ");
                builder.appendParameter(Integer.valueOf(limit), QueryValues.INTEGER);
            }
            if (offset > 0) {
                builder.append(" OFFSET ");
                builder.appendParameter(Integer.valueOf(offset), QueryValues.INTEGER);
            }
        }
        if (mTableLock) {
            builder.append(" FOR UPDATE");
        }
    }

    /**
     * @return the elements to group by: those added with addGroupByColumn or, when aggregations
     *         are selected without them, the other selected columns
     */
    private List<FieldElement> getGroupBy(List<FieldElement> columns) {
        if (!mGroupBy.isEmpty()) {
            return mGroupBy;
        }
        boolean aggregated = false;
        for (FieldElement element : columns) {
            aggregated |= element.isAggregate();
        }
        List<FieldElement> groupBy = new ArrayList<FieldElement>();
        if (aggregated) {
            for (FieldElement element : columns) {
                if (!element.isAggregate() && !(element instanceof ConstantElement)
                    && !(element instanceof SubQueryElement)) {
                    groupBy.add(element);
                }
            }
        }
        return groupBy;
    }

    private static void appendList(SqlBuilder builder, List<FieldElement> elements) {
        for (int i = 0; i < elements.size(); i++) {
            if (i > 0) {
                builder.append(", ");
            }
            elements.get(i).appendSql(builder);
        }
    }

    /**
     * @return the tables the statement reads from, with the tables their links start from
     */
    private Set<TableRef> getUsedTables(List<FieldElement> columns) {
        Set<TableRef> found = new HashSet<TableRef>();
        for (FieldElement element : columns) {
            element.collectTables(found);
        }
        mWhere.collectTables(found);
        for (LeftJoinClause leftJoin : mLeftJoins) {
            leftJoin.collectTables(found);
        }
        for (FieldElement element : mGroupBy) {
            element.collectTables(found);
        }
        for (FieldElement element : mOrderBy) {
            element.collectTables(found);
        }
        Set<TableRef> used = new HashSet<TableRef>();
        for (TableRef table : found) {
            for (TableRef t = table; t != null; t = t.getParent()) {
                used.add(t);
            }
        }
        return used;
    }

    /**
     * @return the tables joined by left join clauses, with their clauses, in clause order
     */
    private Map<TableRef, List<LeftJoinClause>> getLeftRoots(Set<TableRef> used) {
        Map<TableRef, List<LeftJoinClause>> leftRoots = new LinkedHashMap<TableRef, List<LeftJoinClause>>();
        for (LeftJoinClause leftJoin : mLeftJoins) {
            TableRef table = leftJoin.getJoinedTable();
            if (!mTables.contains(table)) {
                throw new QueryException("A left join joins a table of another query");
            }
            List<LeftJoinClause> clauses = leftRoots.get(table);
            if (clauses == null) {
                clauses = new ArrayList<LeftJoinClause>();
                leftRoots.put(table, clauses);
            }
            clauses.add(leftJoin);
        }
        return leftRoots;
    }

    /**
     * @return the used tables that are left joined: the tables of left join clauses and the
     *         tables reached from them
     */
    private Set<TableRef> getLeftTables(Set<TableRef> used, Set<TableRef> leftRoots) {
        Set<TableRef> left = new LinkedHashSet<TableRef>();
        for (TableRef table : mTables) {
            if (!used.contains(table)) {
                continue;
            }
            for (TableRef t = table; t != null; t = t.getParent()) {
                if (leftRoots.contains(t)) {
                    left.add(table);
                    break;
                }
            }
        }
        return left;
    }

    /**
     * Names the used tables: a root table asked for under an alias gets it; any other table gets
     * its table name, or the table name followed by a number if that is taken.
     */
    private void assignAliases(Set<TableRef> used) {
        Set<String> taken = new HashSet<String>();
        for (TableRef table : smWritingTables.get()) {
            if (!mTables.contains(table) && table.getAlias() != null) {
                taken.add(table.getAlias().toLowerCase());
            }
        }
        for (TableRef table : mTables) {
            table.setAlias(null);
            if (table.getRequestedAlias() != null && used.contains(table)) {
                table.setAlias(table.getRequestedAlias());
                taken.add(table.getRequestedAlias().toLowerCase());
            }
        }
        for (TableRef table : mTables) {
            if (table.getAlias() == null && used.contains(table)) {
                assignTableNameAlias(table, taken);
            }
        }
        // A join clause may compare with a field of another query; when that query is not being
        // written around this one, its tables are read here too (mOtherTables, found for this
        // statement).
        for (TableRef table : mOtherTables) {
            assignTableNameAlias(table, taken);
        }
    }

    private static void assignTableNameAlias(TableRef table, Set<String> taken) {
        String name = table.getSchema().getTableName().toLowerCase();
        String alias = name;
        for (int i = 2; taken.contains(alias); i++) {
            alias = name + "_" + i;
        }
        taken.add(alias);
        table.setAlias(alias);
    }

    /**
     * @return the used tables of other queries that are not being written around this one (a
     *         correlated query's outer tables are), parents before their children
     */
    private List<TableRef> getOtherQueriesTables(Set<TableRef> used) {
        List<TableRef> others = new ArrayList<TableRef>();
        for (TableRef table : used) {
            if (!mTables.contains(table) && !smWritingTables.get().contains(table)) {
                others.add(table);
            }
        }
        others.sort((a, b) -> Integer.compare(depth(a), depth(b)));
        return others;
    }

    private static int depth(TableRef table) {
        int depth = 0;
        for (TableRef t = table.getParent(); t != null; t = t.getParent()) {
            depth++;
        }
        return depth;
    }

    private void appendFrom(SqlBuilder builder, Set<TableRef> used, Map<TableRef, List<LeftJoinClause>> leftRoots,
                            Set<TableRef> leftTables) {
        boolean first = true;
        for (TableRef table : mTables) {
            if (!used.contains(table) || leftTables.contains(table)) {
                continue;
            }
            if (first) {
                builder.append(" FROM ");
                appendTable(builder, table);
                first = false;
            } else if (table.getParent() == null) {
                builder.append(" CROSS JOIN ");
                appendTable(builder, table);
            } else {
                builder.append(" INNER JOIN ");
                appendTable(builder, table);
                builder.append(" ON ");
                table.appendJoinCondition(builder);
            }
        }
        for (TableRef table : mOtherTables) {
            builder.append(first ? " FROM " : (table.getParent() == null ? " CROSS JOIN " : " INNER JOIN "));
            appendTable(builder, table);
            if (!first && table.getParent() != null) {
                builder.append(" ON ");
                table.appendJoinCondition(builder);
            }
            first = false;
        }
        if (first) {
            if (!leftTables.isEmpty()) {
                throw new QueryException("A left join needs a table to join to");
            }
            if (builder.getDatabase() == ORACLE) {
                builder.append(" FROM dual");
            }
            return;
        }
        for (Map.Entry<TableRef, List<LeftJoinClause>> entry : leftRoots.entrySet()) {
            TableRef root = entry.getKey();
            writeLeftJoin(builder, root, entry.getValue());
            for (TableRef table : mTables) {
                if (leftTables.contains(table) && !leftRoots.containsKey(table)
                    && getLeftRoot(table, leftRoots.keySet()) == root) {
                    writeLeftJoin(builder, table, null);
                }
            }
        }
    }

    private static void writeLeftJoin(SqlBuilder builder, TableRef table, List<LeftJoinClause> clauses) {
        builder.append(" LEFT OUTER JOIN ");
        appendTable(builder, table);
        builder.append(" ON ");
        boolean first = true;
        if (table.getParent() != null) {
            table.appendJoinCondition(builder);
            first = false;
        }
        if (clauses != null) {
            for (LeftJoinClause clause : clauses) {
                if (!first) {
                    builder.append(" AND ");
                }
                clause.appendSql(builder);
                first = false;
            }
        }
    }

    /**
     * @return the nearest table a link path leads from to the given table that a left join clause
     *         joins, or null
     */
    private static TableRef getLeftRoot(TableRef table, Set<TableRef> leftRoots) {
        for (TableRef t = table.getParent(); t != null; t = t.getParent()) {
            if (leftRoots.contains(t)) {
                return t;
            }
        }
        return null;
    }

    private static void appendTable(SqlBuilder builder, TableRef table) {
        builder.append(table.getSchema().getTableName()).append(" ").append(table.getAlias());
    }
}
