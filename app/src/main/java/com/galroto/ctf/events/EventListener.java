package com.galroto.ctf.events;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class of a custom event handler jar as an event listener. Its public methods annotated
 * with {@link Synchronous} or {@link Asynchronous} are registered for the events of their topics;
 * such a method takes no parameter, the object id (String), an {@link EventContext}, or both in
 * that order. The class needs a public no-argument constructor.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventListener {

    /**
     * @return the SOAP API version of the data objects the handler reads and updates
     */
    SoapVersion version() default SoapVersion.SOAP_60;
}
