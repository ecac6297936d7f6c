/*
 * Collects every injectable display component when the bean is initialised and publishes them as a
 * map keyed by a name derived from each class, for injection under the DC qualifier.
 */
package com.galroto.ctf.saturn.client.apps.permission;

import com.galroto.ctf.saturn.client.apps.common.PatternExtractor;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Instance;
import javax.enterprise.inject.Produces;
import javax.inject.Inject;

@Dependent
public class DisplayComponentMapProducer<T, I> {

    private static final String PREFIX = "com.galroto.ctf.saturn.client.apps.permission.";

    private final Map<String, DisplayComponent<T, I>> mComponentMap = new HashMap<String, DisplayComponent<T, I>>();

    @Inject
    private Instance<DisplayComponent<?, ?>> mPermissions;

    @PostConstruct
    public void init() {
        for (DisplayComponent<?, ?> component : mPermissions) {
            // The key comes from PatternExtractor applied to the concrete class with PREFIX, an
            // empty string and "_"; classes for which it yields null get no entry.
            String permissionName = PatternExtractor.extract(component.getClass(), PREFIX, "", "_");

            if (permissionName != null) {
                // A second component mapping to the same name replaces the first; the cast is
                // unchecked, so each value's real type parameters are whatever that component
                // declares.
                mComponentMap.put(permissionName, (DisplayComponent<T, I>) component);
            }
        }
    }

    @Produces
    @DC
    public Map<String, DisplayComponent<T, I>> getDisplayComponentMap() {
        // Returns the field itself, so every injection point receives the same instance that init
        // filled.
        return mComponentMap;
    }
}
