/*
 * Exports a one-row data list to XML and checks the text. Each column name becomes a name
 * attribute with type text, and a key is written as its id. Markup characters in a value are
 * escaped, and the status column goes through the handler set for it. Any format other than xml
 * throws UnsupportedTransformationException, which names the format.
 */
package com.jalvinex.sf.server.services.applicationexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvinex.sf.server.services.core.GenericDataList;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.types.ProjectKey;

import org.junit.Test;

public class DataListExportResultTest {

    @Test
    public void rowsAreTranslatedToXml() throws Exception {
        GenericDataList list = new GenericDataList();
        list.setColumnNames(new String[] { "SfMain_Project_id", "SfMain_Project_title", "SfMain_Project_status",
            "SfMain_Project_description" });
        GenericDataRow row = new GenericDataRow();
        row.add(new ProjectKey("proj1001"));
        row.add("R&D <tools>");
        row.add("In  Progress");
        // A null cell gives no column element at all; the expected row has no description.
        row.add(null);
        list.add(row);
        DataListExportOptions options = new DataListExportOptions();
        // Only the status column uses this handler, which turns "In  Progress" into "InProgress"
        // by removing the spaces; the other columns keep their default handling.
        options.setColumnHandlerForColumn("SfMain_Project_status", new SquishedValueHandler());

        DataListExportResult result = new DataListExportResult(list, options);
        assertFalse(result.isEmpty());
        ExportDO exported = result.translate("xml", null);
        assertEquals("xml", exported.getFormat());
        assertEquals("<export><row>"
            + "<column name=\"SfMain_Project_id\" type=\"text\">proj1001</column>"
            + "<column name=\"SfMain_Project_title\" type=\"text\">R&amp;D &lt;tools&gt;</column>"
            + "<column name=\"SfMain_Project_status\" type=\"text\">InProgress</column>"
            + "</row></export>", exported.getContent());
    }

    @Test
    public void onlyXmlIsSupported() {
        // Null options are accepted, and a list with no rows counts as empty.
        DataListExportResult result = new DataListExportResult(new GenericDataList(), null);
        assertTrue(result.isEmpty());
        try {
            result.translate("pdf", null);
            fail();
        } catch (UnsupportedTransformationException e) {
            assertEquals("pdf", e.getErrorMessage());
        }
    }
}
