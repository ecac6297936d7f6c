/*
 * Builds, per bean class, a lookup from each JavaBeans property name to its getter, setter and
 * type, using java.beans introspection. The constructor fills one small map per property, and
 * every accessor goes through getMethodMap, so a name outside the introspected set raises
 * UnknownPropertyException rather than returning null.
 */
package com.galroto.ctf.base.util;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.util.UnknownPropertyException;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps the property names of a bean class to their read method, write method and type.
 */
public class PropertyMap {
    //###################################################
    // Instance Variables
    //###################################################
    private String mBeanName;
    /**
     * Property name to a per-property map holding the read method, write method and type under
     * READ_KEY, WRITE_KEY and TYPE_KEY; it is filled only in the constructor.
     */
    private Map mPropertyMap = new HashMap();


    //###################################################
    // Constants
    //###################################################
    private static final String WRITE_KEY = "write";
    private static final String READ_KEY = "read";
    private static final String TYPE_KEY = "type";


    //###################################################
    // Constructor
    //###################################################
    public PropertyMap(Class beanClass) {
        mBeanName = beanClass.getName();

        BeanInfo info = null;
        try {
            // Introspector.getBeanInfo also walks superclasses up to Object, so the names include
            // inherited properties and the "class" property from getClass().
            info = Introspector.getBeanInfo(beanClass);
        }
        catch (IntrospectionException e) {
            // SfSystemException is unchecked here, since the constructor declares no throws
            // clause; construction either yields a full map or fails.
            throw new SfSystemException(e);
        }
        PropertyDescriptor[] propertyDescriptors = info.getPropertyDescriptors();

        for (int i = 0; i < propertyDescriptors.length; i++) {
            PropertyDescriptor descriptor = propertyDescriptors[i];

            Map methodMap = new HashMap();
            // A read-only property stores a null write method and a write-only one stores a null
            // read method, so the stored entry can be null even for a known name.
            methodMap.put(READ_KEY, descriptor.getReadMethod());
            methodMap.put(WRITE_KEY, descriptor.getWriteMethod());
            methodMap.put(TYPE_KEY, descriptor.getPropertyType());

            mPropertyMap.put(descriptor.getName(), methodMap);
        }
    }


    //###################################################
    // Methods
    //###################################################
    String getBeanName() {
        return mBeanName;
    }

    private Map getMethodMap(String propertyName) throws UnknownPropertyException {
        // A known name whose getter or setter is absent gives null, but an unknown name throws:
        // for a bean with only getName() and setName(), getReadMethod("name") returns the getter,
        // while getReadMethod("age") throws.
        if (!mPropertyMap.containsKey(propertyName)) {
            throw new UnknownPropertyException(propertyName);
        }
        return (Map) mPropertyMap.get(propertyName);
    }

    public Method getReadMethod(String propertyName) throws UnknownPropertyException {
        return (Method) getMethodMap(propertyName).get(READ_KEY);
    }

    public Method getWriteMethod(String propertyName) throws UnknownPropertyException {
        return (Method) getMethodMap(propertyName).get(WRITE_KEY);
    }

    public Set getPropertyNames() {
        // This is the live key set of the internal HashMap, not a copy, so removing a name from it
        // also removes that property from this map.
        return mPropertyMap.keySet();
    }

    public Class getType(String propertyName) throws UnknownPropertyException {
        return (Class) getMethodMap(propertyName).get(TYPE_KEY);
    }

    public int size() {
        // The count includes the "class" property, so a bean with a single getName()/setName()
        // pair gives 2.
        return mPropertyMap.size();
    }
}
