package com.galroto.ctf.events;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Registers a method of an {@link EventListener} class as a asynchronous event handler. It
 * runs after the event has completed; if it throws, the failure is only logged.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Asynchronous {

    /**
     * @return the topics of the events to handle, e.g. "object.Artifact.create"
     */
    String[] topic();

    /**
     * @return the rank of the handler among the handlers of a topic
     */
    int rank() default 0;

    /**
     * @return the user the handler runs as; empty for the user who caused the event
     */
    String user() default "";
}
