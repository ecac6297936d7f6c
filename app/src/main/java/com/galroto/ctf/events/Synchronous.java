package com.galroto.ctf.events;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Registers a method of an {@link EventListener} class as a synchronous event handler. It
 * runs within the event, before it completes; if it throws, the event is aborted.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Synchronous {

    /**
     * @return the topics of the events to handle, e.g. "object.Artifact.create"
     */
    String[] topic();

    /**
     * @return the order among the handlers of a topic; lower ranks run first
     */
    int rank() default 0;

    /**
     * @return the user the handler runs as; empty for the user who caused the event
     */
    String user() default "";
}
