/*
 * Supplies Struts with PropertyOverridesMessageResources instances, each built around this factory
 * and the config string it is given.
 */
package com.jalvinex.sf.client.util;

import org.apache.struts.util.MessageResources;
import org.apache.struts.util.MessageResourcesFactory;

/**
 * Factory creating {@link PropertyOverridesMessageResources} instances.
 */
public class PropertyOverridesMessageResourcesFactory extends MessageResourcesFactory {

    private static final long serialVersionUID = -5537198040179298041L;

    @Override
    public MessageResources createResources(String config) {
        return new PropertyOverridesMessageResources(this, config);
    }
}
