package com.galroto.ctf.common.annotation;

import com.galroto.ctf.common.server.types.LicenseType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The licence types of which a user must hold one to call the annotated service method, or any
 * business method of the annotated service class. Enforced by LicenseInterceptor.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.METHOD })
public @interface RequiredLicenseTypes {

    /**
     * @return the licence types, any one of which allows the call
     */
    LicenseType[] value();
}
