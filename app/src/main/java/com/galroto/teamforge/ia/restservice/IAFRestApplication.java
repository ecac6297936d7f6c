/*
 * Declares a JAX-RS application mounted at /rest whose only resource class is
 * `IntegratedAppTestRestService`.
 */
package com.galroto.teamforge.ia.restservice;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.ApplicationPath;
import javax.ws.rs.core.Application;

@ApplicationPath("/rest")
public class IAFRestApplication extends Application {
    @Override
    public Set<Class<?>> getClasses() {
        return new HashSet<Class<?>>(Arrays.asList(IntegratedAppTestRestService.class));
    } 

}
