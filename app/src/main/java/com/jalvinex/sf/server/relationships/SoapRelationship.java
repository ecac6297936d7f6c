/*
 * Holds a relationship as two plain strings, its name and its concrete class name, so it can be
 * carried as a simple bean, and rebuilds a live Relationship from them by reflection. The
 * constructor that takes a Relationship captures both values, and javaRelationship reverses that
 * step.
 */
package com.jalvinex.sf.server.relationships;

import com.galroto.ctf.base.SfSystemException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class SoapRelationship {
    private String mRelationshipName;
    private String mRelationshipClass;

    public SoapRelationship() {
    }

    public SoapRelationship(Relationship javaRelationship) {
        setRelationshipName(javaRelationship.getName());
        setRelationshipClass(javaRelationship.getClass().getName());
    }

    public String getRelationshipClass() {
        return mRelationshipClass;
    }

    public void setRelationshipClass(String relationshipClass) {
        mRelationshipClass = relationshipClass;
    }

    public String getRelationshipName() {
        return mRelationshipName;
    }

    public void setRelationshipName(String relationshipName) {
        mRelationshipName = relationshipName;
    }

    /**
     * The stored class must be loadable and have a public constructor that takes one String, which
     * receives the stored name. Any reflective failure, including an exception thrown inside that
     * constructor, is rethrown wrapped in SfSystemException.
     */
    public Relationship javaRelationship() {
        try {
            Class relationshipClass = Class.forName(getRelationshipClass());
            Constructor constructor = relationshipClass.getConstructor(new Class[]{String.class});
            return (Relationship)constructor.newInstance(new Object[]{getRelationshipName()});
        } catch (ClassNotFoundException ex) {
            throw new SfSystemException(ex);
        } catch (InstantiationException ex) {
            throw new SfSystemException(ex);
        } catch (IllegalAccessException ex) {
            throw new SfSystemException(ex);
        } catch (NoSuchMethodException ex) {
            throw new SfSystemException(ex);
        } catch (InvocationTargetException ex) {
            throw new SfSystemException(ex);
        }
    }
}
