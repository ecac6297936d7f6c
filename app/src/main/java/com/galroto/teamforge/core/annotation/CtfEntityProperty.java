package com.galroto.teamforge.core.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Describes a persistent property of an entity for the rest of the application: the type its
 * values have there (e.g. a key type such as "WikiPageKey", or "String", "Integer", "Date"), and,
 * for a property that refers to another object, the property it refers to.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface CtfEntityProperty {

    /**
     * @return the type of the property's values
     */
    String type();

    /**
     * @return the referenced property as "Application.Entity.property", e.g. "SfMain.User.id";
     *         empty if the property refers to nothing
     */
    String relation() default "";
}
