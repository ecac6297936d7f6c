/*
 * Tests which columns ArtifactDetailListFilter and ArtifactListFilter accept for each kind of
 * filter: string, field value, multiselect, numeric, date and search. The detail filter accepts
 * the artifact columns, adds its own such as flex field values, and hands back the artifact
 * filter's constants. Asking for a column under the wrong kind throws NoSuchFilterException, while
 * the is-methods simply answer false.
 */
package com.jalvinex.sf.server.services.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvinex.sf.common.filter.FieldValueFilterable;
import com.jalvinex.sf.common.filter.NoSuchFilterException;
import com.jalvinex.sf.common.filter.SearchFilterable;
import com.jalvinex.sf.common.filter.StringFilterable;

import org.junit.Test;

public class ArtifactDetailListFilterTest {

    @Test
    public void detailColumnsExtendTheArtifactColumns() throws NoSuchFilterException {
        ArtifactListFilter artifacts = new ArtifactListFilter();
        ArtifactDetailListFilter details = new ArtifactDetailListFilter();
        assertTrue(artifacts.isStringFilterable("statusClass"));
        assertTrue(details.isStringFilterable("statusClass"));
        // Flex field value columns such as fv3 exist only on the detail filter.
        assertFalse(artifacts.isFieldValueFilterable("fv3"));
        assertTrue(details.isFieldValueFilterable("fv3"));
        assertTrue(details.isMultiselectFilterable("user"));
        // The detail filter returns the artifact filter's own constant, not a copy.
        assertSame(ArtifactListFilter.STATUS_CLASS, details.getStringFilterable("statusClass"));
        // the tag ids are filtered on the tag id member of the tag join
        assertEquals("ctfTagId", details.getStringFilterable("tagIds").getFieldName());
    }

    @Test
    public void priorityTakesNumericAndFieldValueFilters() {
        // Priority is a field value filter, and the artifact filter also accepts numeric filters
        // on it.
        assertTrue(ArtifactDetailListFilter.PRIORITY instanceof FieldValueFilterable);
        assertTrue(new ArtifactListFilter().isNumericFilterable("priority"));
    }

    @Test
    public void titleTakesTextFiltersAndSearches() {
        assertTrue(ArtifactDetailListFilter.TITLE instanceof StringFilterable);
        assertTrue(ArtifactListFilter.PROJECT_PATH_STRING instanceof SearchFilterable);
    }

    @Test
    public void onlyDateMembersAreDateFlexFields() {
        ArtifactDetailListFilter details = new ArtifactDetailListFilter();
        // Flex date columns run from d0 to d29, so d30 is outside the range.
        assertTrue(details.isDateFlexField("d0"));
        assertTrue(details.isDateFlexField("d29"));
        assertFalse(details.isDateFlexField("d30"));
        // submittedDate accepts date filters but is not a flex field.
        assertFalse(details.isDateFlexField("submittedDate"));
        assertTrue(details.isDateFilterable("submittedDate"));
    }

    @Test
    public void unknownOrMismatchedColumnsAreRejected() {
        ArtifactDetailListFilter details = new ArtifactDetailListFilter();
        try {
            details.getDateFilterable("title");
            fail("title is no date column");
        } catch (NoSuchFilterException e) {
            // expected
        }
        // An unknown column name gives false rather than an exception.
        assertFalse(details.isStringFilterable("noSuchColumn"));
    }
}
