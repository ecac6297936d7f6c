package com.jalvinex.sf.server.apps.categorization;

import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.fields.categorization.CategoryFields;
import com.jalvinex.sf.server.fields.categorization.CategoryLinkFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.services.categorization.CategoryList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;

/**
 * Queries for lists of project categories. Deleted categories are never listed.
 */
public class CategoryListQuery {

    private CategoryListQuery() {
    }

    /**
     * Lists the categories below a folder of the categorization tree, ordered by path.
     *
     * @param parentPath the folder
     * @param filters the filters the categories must pass, or null
     * @param recursive whether the whole tree below the folder is listed, or only its direct
     *            children
     * @return the categories
     * @throws SearchQuerySyntaxException if a search filter is not valid
     */
    public static CategoryList executeQuery(FolderPath parentPath, Filter filters, boolean recursive)
            throws SearchQuerySyntaxException {
        CategoryFields fields = new CategoryFields();
        FolderFields folder = fields.extensionFolder();
        Query query = new Query();
        addColumns(query, folder);
        query.addWhere(new EqualityClause(query.addMember(folder.deleted(), "deleted"), EqualityClause.EQUALS,
            QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(query.getFieldElement("projectPathString"), EqualityClause.EQUALS,
            parentPath.getProjectPath().getProjectPathString()));
        if (recursive) {
            query.addWhere(new EqualityClause(query.getFieldElement("pathString"), EqualityClause.LIKE,
                parentPath.getFolderPathString() + ".%"));
        } else {
            query.addWhere(new EqualityClause(query.addMember(folder.parentFolder().path(), "parentPathString"),
                EqualityClause.EQUALS, parentPath.getFolderPathString()));
        }
        if (filters != null) {
            query.addFilter(filters);
        }
        query.addOrderByColumn(query.getFieldElement("pathString"));
        return (CategoryList) query.execute(new CategoryList());
    }

    /**
     * Lists the categories a project is linked to.
     *
     * @param projectKey the project
     * @return the categories
     */
    public static CategoryList executeQuery(ProjectKey projectKey) {
        CategoryLinkFields fields = new CategoryLinkFields();
        FolderFields folder = fields.extensionItem().folder();
        Query query = new Query();
        addColumns(query, folder);
        query.addWhere(new EqualityClause(query.addMember(fields.project().id(), "projectId"),
            EqualityClause.EQUALS, projectKey.getGuid()));
        query.addWhere(new EqualityClause(query.addMember(fields.extensionItem().deleted(), "linkDeleted"),
            EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(query.addMember(folder.deleted(), "deleted"), EqualityClause.EQUALS,
            QueryConstants.BOOLEAN_FALSE));
        return (CategoryList) query.execute(new CategoryList());
    }

    /**
     * The columns of a category row, read from the category's folder.
     */
    private static void addColumns(Query query, FolderFields folder) {
        query.addSelect(query.addMember(folder.id(), "id"));
        query.addSelect(query.addMember(folder.title(), "title"));
        query.addSelect(query.addMember(folder.path(), "pathString"));
        query.addSelect(query.addMember(folder.project().path(), "projectPathString"));
    }
}
