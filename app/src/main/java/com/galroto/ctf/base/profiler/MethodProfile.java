package com.galroto.ctf.base.profiler;

import com.galroto.ctf.base.logging.Logger;

/**
 * The profile of a method call. It is logged (at debug level) when it ends.
 */
public class MethodProfile extends ProfileObject {

    private static final Logger smLogger = Logger.getLogger(MethodProfile.class);

    private final String mClassName;
    private final String mMethodName;
    private final String mParameterTypes;
    private final String mDescription;

    /**
     * Starts the profile of a method call.
     *
     * @param clazz the class of the method
     * @param methodName the method name
     * @param parameterTypes the parameter types of the method
     * @param description what the call does
     */
    public MethodProfile(Class clazz, String methodName, Class[] parameterTypes, String description) {
        super();
        mClassName = clazz.getName();
        mMethodName = methodName;
        StringBuilder types = new StringBuilder();
        for (int i = 0; parameterTypes != null && i < parameterTypes.length; i++) {
            if (i > 0) {
                types.append(", ");
            }
            types.append(parameterTypes[i].getSimpleName());
        }
        mParameterTypes = types.toString();
        mDescription = description;
    }

    /**
     * @return the method as "class.method(parameter types)"
     */
    public String getMethod() {
        return mClassName + "." + mMethodName + "(" + mParameterTypes + ")";
    }

    public String getDescription() {
        return mDescription;
    }

    @Override
    public void end() {
        boolean wasEnded = isEnded();
        super.end();
        if (!wasEnded && smLogger.isDebugEnabled()) {
            smLogger.debug("METHOD END: ID[" + getId() + "] " + getMethod() + " duration[" + getDuration() + "] "
                    + mDescription);
        }
    }

    @Override
    protected void appendXmlAttributes(StringBuilder xml) {
        appendXmlAttribute(xml, "method", getMethod());
        appendXmlAttribute(xml, "description", mDescription);
    }
}
