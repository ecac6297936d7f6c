/*
 * Fills in the combined link prefix on each link row passed to the post-processor. For each row it
 * runs the prefix-association base query filtered by prplid equal to the row's project
 * integrated-app GUID. It then joins every returned association's link prefix with commas and
 * stores the result back on the row.
 */
package com.jalvinex.sf.server.apps.pluggable;

import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.pluggable.PluggablePrefixAssociationComponentFields;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentRow;
import com.jalvinex.sf.server.services.pluggable.PluggablePrefixAssociationComponentList;
import com.jalvinex.sf.server.services.pluggable.PluggablePrefixAssociationComponentRow;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class LinkPluggableDataComponentPostProcessor extends AbstractPostProcessor {

    protected boolean protectedProcessRow(DataRow dataRow) {

        LinkPluggableComponentRow row = (LinkPluggableComponentRow) (Object) dataRow;

        PluggablePrefixAssociationComponentFields fields = new PluggablePrefixAssociationComponentFields();
        Query query = PluggablePrefixAssociationComponentList.getBaseQuery(fields);

        FieldElement prplElement = query.getFieldElement("prplid");
        // Filtering on the row's GUID limits the results to the associations of this one project
        // link.
        EqualityClause prplEqualClause = new EqualityClause(prplElement, EqualityClause.EQUALS, row.getProjIntegratedAppId().getGuid());

        query.addWhere(prplEqualClause);

        PluggablePrefixAssociationComponentList plugPrefixAssoList = new PluggablePrefixAssociationComponentList();
        query.execute(plugPrefixAssoList);

        List<String> prefixArrList = new ArrayList<String>();

        for (Iterator itr = plugPrefixAssoList.iterator(); itr.hasNext();) {
            PluggablePrefixAssociationComponentRow plugPrefixAssoRow = (PluggablePrefixAssociationComponentRow) itr.next();
            prefixArrList.add(plugPrefixAssoRow.getLinkprefix());
        }

        // Prefixes are joined in query result order, so associations "AB" and "CD" give "AB,CD".
        // With no associations, join returns an empty string.
        String allPrefix = StringUtils.join(prefixArrList, ',');
        row.setLinkprefix(allPrefix);

        return true;

    }
}
