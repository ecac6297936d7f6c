package com.galroto.ctf.common.interceptor;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.annotation.RequiredLicenseTypes;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.server.user.domain.User;
import com.jalvinex.sf.common.util.LicenseUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJB;
import javax.interceptor.AroundInvoke;
import javax.interceptor.InvocationContext;

/**
 * Enforces {@link RequiredLicenseTypes}: a method annotated with it (or a method of a class
 * annotated with it) runs only for a current user who holds one of the listed licence types. The
 * built-in system users pass. With no current user the call is refused; an empty list of licence
 * types requires no licence.
 */
public class LicenseInterceptor {

    /**
     * Usernames of the built-in users, matched against the whole username. They pass every
     * licence check.
     */
    static final String SYSTEM_USERS = "nobody|guest|system|scmadmin|scmviewer";

    @EJB
    AuthenticationService authenticationService;

    /**
     * Checks the licence types the method requires, then runs it.
     *
     * @param invocation the business method call
     * @return the result of the method
     * @throws Exception the exception of the method
     * @throws SfSystemException if the current user holds none of the required licence types
     */
    @AroundInvoke
    public Object checkLicense(InvocationContext invocation) throws Exception {
        RequiredLicenseTypes requiredLicenseTypes = getRequiredLicenseTypes(invocation);
        if (requiredLicenseTypes != null && !hasRequiredLicense(requiredLicenseTypes.value())) {
            throw new SfSystemException("User does not have permission to perform this action");
        }
        return invocation.proceed();
    }

    /**
     * @param licenseTypes the licence types of which one is required
     * @return true if the current user holds one of them or is a system user
     */
    private boolean hasRequiredLicense(LicenseType[] licenseTypes) {
        if (licenseTypes == null || licenseTypes.length == 0) {
            return true;
        }
        User user = authenticationService.isActiveSession() ? authenticationService.getCurrentUserPOJO() : null;
        if (user == null) {
            return false;
        }
        if (user.getUsername() != null && user.getUsername().matches(SYSTEM_USERS)) {
            return true;
        }
        List<String> allowedLicenses = new ArrayList<String>(licenseTypes.length);
        for (LicenseType licenseType : licenseTypes) {
            allowedLicenses.add(licenseType.getValue());
        }
        return LicenseUtil.checkRequiredLicenseTypes(allowedLicenses, user.getUserLicenseList());
    }

    /**
     * The annotation of the called method wins over the one of its class.
     *
     * @param invocation the business method call
     * @return the licence annotation that applies to the call, or null if none does
     */
    private RequiredLicenseTypes getRequiredLicenseTypes(InvocationContext invocation) {
        Method method = invocation.getMethod();
        Object target = invocation.getTarget();
        Class<?> targetClass = (target == null) ? null : target.getClass();
        if (method != null) {
            RequiredLicenseTypes annotation = method.getAnnotation(RequiredLicenseTypes.class);
            if (annotation != null) {
                return annotation;
            }
            // The method may be the one of the business interface: look at the bean's own method.
            for (Class<?> type = targetClass; type != null && type != Object.class; type = type.getSuperclass()) {
                try {
                    annotation = type.getDeclaredMethod(method.getName(), method.getParameterTypes())
                            .getAnnotation(RequiredLicenseTypes.class);
                    if (annotation != null) {
                        return annotation;
                    }
                } catch (NoSuchMethodException e) {
                    // not declared at this level
                }
            }
            if (targetClass == null) {
                targetClass = method.getDeclaringClass();
            }
        }
        return (targetClass == null) ? null : targetClass.getAnnotation(RequiredLicenseTypes.class);
    }
}
