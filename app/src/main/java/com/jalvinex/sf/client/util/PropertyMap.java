package com.jalvinex.sf.client.util;

import com.galroto.ctf.base.SfSystemException;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A class that represents a bean.
 * This bean utility is intended for use with general data/value objects; i.e. objects that
 * contain no client logic or integrity controls.  Therefore, no connection to the databse is
 * used and no data integrity checks are performed.  
 */
class PropertyMap
{

    /**
     * Keyed by class name, so each bean class is introspected only once per name.
     */
    private static final Map PROPERTY_MAP_CACHE = new HashMap();

    private String mBeanName;

    private Map mPropertyMap = new HashMap();

    private static final String WRITE_KEY = "write";

    private static final String READ_KEY = "read";

    private static final String TYPE_KEY = "type";

    /**
     * Gets the property map for the specified data object class.  The property map provides introspection
     * functionality for a bean.
     *  
     * @param clazz bean class
     * @return non null property map.
     */
    public static synchronized PropertyMap getPropertyMap(Class clazz)
    {
        PropertyMap propertyMap = (PropertyMap) PROPERTY_MAP_CACHE.get(clazz.getName());

        if (propertyMap == null)
        {
            propertyMap = new PropertyMap(clazz);
            PROPERTY_MAP_CACHE.put(clazz.getName(), propertyMap);
        }
        return propertyMap;
    }

    private PropertyMap(Class beanClass)
    {
        mBeanName = beanClass.getName();

        BeanInfo beanInfo;

        try
        {
            // IntrospectionException is rethrown unchecked as SfSystemException.
            beanInfo = Introspector.getBeanInfo(beanClass);
        }
        catch (IntrospectionException e)
        {
            throw new SfSystemException(e);
        }

        PropertyDescriptor[] properties = beanInfo.getPropertyDescriptors();
        for (int i = 0; i < properties.length; i++)
        {
            PropertyDescriptor property = properties[i];
            // The read and write methods may be null for write-only or read-only properties;
            // callers must check.
            Map methodMap = new HashMap();
            methodMap.put(READ_KEY, property.getReadMethod());
            methodMap.put(WRITE_KEY, property.getWriteMethod());
            methodMap.put(TYPE_KEY, property.getPropertyType());

            // Includes the "class" property from getClass; getPropertyValues skips it.
            mPropertyMap.put(property.getName(), methodMap);
        }
    }

    /**
     * Gets the name of the bean; i.e. the fully qualified class name.
     * @return non null string
     */
    String getBeanName()
    {
        return mBeanName;
    }

    private Map getMethodMap(String propertyName)
    {
        return (Map) mPropertyMap.get(propertyName);
    }

    /**
     * Returns the read method for the specified property.
     * @param propertyName
     * @return a method object representing the read method for this property.
     */
    public Method getReadMethod(String propertyName)
    {
        // The property name must be known here; an unknown name gives no method map to read from.
        return (Method) getMethodMap(propertyName).get(READ_KEY);
    }

    /**
     * Returns the write method for the specified property.
     * @param propertyName
     * @return a method object representing the write method for this property.
     */
    public Method getWriteMethod(String propertyName)
    {
        return (Method) getMethodMap(propertyName).get(WRITE_KEY);
    }

    /**
     * Gets a map of name and value pairs for the specifed instance.
     * @param instance a non-null value
     * @param exclusions names of properties to leave out, may be null
     * @return a non-null value
     */
    public Map getPropertyValues(Object instance, Set exclusions)
    {
        // The class name must match exactly, so instances of subclasses are rejected.
        if ((instance == null) || (!instance.getClass().getName().equals(mBeanName)))
        {
            throw new IllegalArgumentException("Invalid instance (null or invalid class)");
        }

        Map propertyValueMap = new HashMap();
        Iterator iterator = mPropertyMap.keySet().iterator();
        while (iterator.hasNext())
        {
            String propertyName = (String) iterator.next();
            if (propertyName.equals("class") || ((exclusions != null) && exclusions.contains(propertyName)))
            {
                // skip the class property and excluded properties
                continue;
            }
            Method readMethod = getReadMethod(propertyName);
            if (readMethod == null)
            {
                // skip properties without a read method
                continue;
            }
            try
            {
                // Getters are called with no arguments; any failure is wrapped with the property
                // name.
                propertyValueMap.put(propertyName, readMethod.invoke(instance, (Object[]) null));
            }
            catch (Exception e)
            {
                throw new SfSystemException("Unable to read property (" + propertyName + ")", e);
            }
        }
        return propertyValueMap;
    }

    public Set getPropertyNames()
    {
        // Returns the live key set, including "class".
        return mPropertyMap.keySet();
    }

    public Class getType(String propertyName)
    {
        return (Class) getMethodMap(propertyName).get(TYPE_KEY);
    }
    
    public int size()
    {
        return mPropertyMap.size();
    }
}
