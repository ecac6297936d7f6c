/*
 * Reads adapter definitions from the AdapterManager singleton and turns them into a category list,
 * summary rows, detail objects or new adapter instances. The CVS and UNMANAGED_CVS adapters are
 * hidden whenever the configuration has relaxed username mode switched on. listAdapters skips them
 * silently, while getAdapterData and getAdapterInstance reject them through
 * checkRelaxedUsernameMode with NoSuchObjectException before the manager is asked.
 * getAdapterCategories applies no such filter.
 */
package com.galroto.ctf.integration.ejb.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.jalvinex.sf.server.apps.sfmain.integration.AdapterDef;
import com.jalvinex.sf.server.apps.sfmain.integration.AdapterManager;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.integration.AdapterDO;
import com.jalvinex.sf.server.services.integration.AdapterList;
import com.jalvinex.sf.server.services.integration.AdapterRow;
import com.jalvinex.sf.server.services.integration.IntegrationAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class AdapterHelperBean {

	@Inject
	private ConfigurationHelperBean configurationHelperBean;

    /**
     * Collects each distinct category name in the order the manager's iterator first yields it,
     * with the contains check keeping duplicates out. For example, adapters in categories A, B, A
     * give [A, B].
     */
    public String[] getAdapterCategories() {
        List categoryList = new ArrayList();
        Iterator i = getAdapterManager().getAdapters();
        while (i.hasNext()) {
            AdapterDef adapter = (AdapterDef) i.next();
            if (!categoryList.contains(adapter.getCategoryName())) {
                categoryList.add(adapter.getCategoryName());
            }
        }
        return (String[])categoryList.toArray(new String[categoryList.size()]);
    }

    public AdapterList listAdapters(String adapterCategory) {
        ConfigurationDO configuration = configurationHelperBean.getConfiguration();
            
        // Read once before the loop, so every adapter in this call is filtered against the same
        // setting.
        boolean isRelaxedUsernameMode = configuration.getIsRelaxedUsernameMode();
        AdapterList adapterDataList = new AdapterList();

        Iterator i = getAdapterManager().getAdapters();
        while (i.hasNext()) {
            AdapterDef adapter = (AdapterDef) i.next();
            String adapterName = adapter.getAdapterName();
            if (isRelaxedUsernameMode && ("CVS".equals(adapterName) || "UNMANAGED_CVS".equals(adapterName))) {
                continue;
            }
            // Exact, case-sensitive match. A null adapterCategory matches no adapter, so the
            // returned list is empty.
            if (!adapter.getCategoryName().equals(adapterCategory)) {
                continue;
            }
            AdapterRow adapterDataRow = new AdapterRow();
            adapterDataRow.setAdapterName(adapter.getAdapterName());
            adapterDataRow.setCategoryName(adapter.getCategoryName());
            adapterDataRow.setTitle(adapter.getTitle());
            adapterDataRow.setDescription(adapter.getDescription());
            adapterDataList.add(adapterDataRow);
        }

        return adapterDataList;
    }

    public AdapterDO getAdapterData(String adapterName) throws NoSuchObjectException {

        // Runs before the lookup so that a hidden CVS adapter fails with NoSuchObjectException
        // instead of having its definition returned.
        checkRelaxedUsernameMode(adapterName);
        AdapterDef adapter = getAdapterManager().getAdapter(adapterName);
        AdapterDO adapterData = new AdapterDO();
        adapterData.setAdapterCategory(adapter.getCategoryName());
        adapterData.setAdapterName(adapter.getAdapterName());
        adapterData.setTitle(adapter.getTitle());
        adapterData.setDescription(adapter.getDescription());
        adapterData.setAdapterVersion(adapter.getAdapterVersion());
        adapterData.setAdapterParamTypes(adapter.getAdapterParamTypes());
        adapterData.setAdapterParams(adapter.getAdapterParams());
        return adapterData;
    }

    public IntegrationAdapter getAdapterInstance(String adapterName) throws NoSuchObjectException {

        checkRelaxedUsernameMode(adapterName);
        AdapterDef adapter = getAdapterManager().getAdapter(adapterName);
        Class adapterClass = adapter.getAdapterClass();
        try {
            // Creates a fresh instance through the class's no-argument constructor on every call.
            // Both reflection failures become the unchecked SfSystemException.
            return (IntegrationAdapter)adapterClass.newInstance();
        } catch (InstantiationException e) {
            throw new SfSystemException(e);
        } catch (IllegalAccessException e) {
            throw new SfSystemException(e);
        }
    }

    private AdapterManager getAdapterManager() {
        return AdapterManager.getInstance();
    }

    private void checkRelaxedUsernameMode(String adapterName) throws NoSuchObjectException {

        // Names are tested first, so the configuration is only loaded for the two CVS adapter
        // names.
        if (("CVS".equals(adapterName) || "UNMANAGED_CVS".equals(adapterName)) &&
            (configurationHelperBean.getConfiguration().getIsRelaxedUsernameMode())) {

            throw new NoSuchObjectException(adapterName);
        }
    }


}
