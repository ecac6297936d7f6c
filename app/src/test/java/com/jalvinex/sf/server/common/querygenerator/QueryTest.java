/*
 * Builds a query over item fields that selects the id and the project path, filters on the title
 * and on a list of ids, and limits the rows, then checks the PostgreSQL statement and its bound
 * parameters. Reaching the project path through the item's folder makes the builder add the inner
 * joins from item to folder to project. The title member is added but never selected; the filter
 * reaches it through the field name its filterable gives.
 */
package com.jalvinex.sf.server.common.querygenerator;

import static org.junit.Assert.assertEquals;

import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;

import java.util.Arrays;

import org.junit.Test;

public class QueryTest {

    /** Names the member a filter applies to, as the list filters of the services do. */
    private static class TitleFilterable implements StringFilterable {
        private static final long serialVersionUID = 1L;

        public int[] getStringFilterOperations() {
            return new int[] { StringFilter.CONTAINS };
        }

        public String getFieldName() {
            return "title";
        }
    }

    @Test
    public void joinWithFilterInListAndLimitOnPostgreSql() throws Exception {
        Query query = new Query("test");
        ItemFields itemFields = new ItemFields();
        // The names given here do not appear in the SQL; selected columns get the positional
        // aliases c0 and c1, in the order addSelect is called.
        FieldElement id = query.addMember(itemFields.id(), "id");
        query.addMember(itemFields.title(), "title");
        FieldElement projectPath = query.addMember(itemFields.folder().project().path(), "projectPath");
        query.addSelect(id);
        query.addSelect(projectPath);
        query.addFilter(StringFilter.newContainsFilter(new TitleFilterable(), "Bug"));
        query.addWhere(new InClause(id, Arrays.asList("artf1001", "artf1002")));
        query.setLimit(10);

        SqlBuilder statement = query.buildStatement(AbstractQuery.POSTGRESQL, null);

        // The filter and the where clause are joined by AND inside one pair of parentheses, filter
        // first, and every value, the limit included, is bound as a ? placeholder.
        assertEquals("SELECT item.id AS c0, project.path AS c1"
                + " FROM item item INNER JOIN folder folder ON item.folder_id = folder.id"
                + " INNER JOIN project project ON folder.project_id = project.id"
                + " WHERE (LOWER(item.title) LIKE ? AND item.id IN (?, ?))"
                + " LIMIT ?", statement.getSql());
        // The contains filter lowercases its value and wraps it in % signs to match LOWER on the
        // column, so Bug becomes %bug%. Parameters follow the order of their placeholders, with
        // the limit last.
        assertEquals(Arrays.asList("%bug%", "artf1001", "artf1002", Integer.valueOf(10)),
                statement.getParameters());
    }
}
