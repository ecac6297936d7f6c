package com.galroto.ctf.common.interceptor;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.interceptor.InvocationContext;

/**
 * A business method call for the interceptor tests: the target, the method and its arguments,
 * and what the call does when the interceptor proceeds.
 */
class TestInvocationContext implements InvocationContext {

    private final Object mTarget;
    private final Method mMethod;
    private Object[] mParameters;
    private final Callable<Object> mBody;
    private final Map<String, Object> mContextData = new HashMap<String, Object>();
    private int mProceedCount;

    TestInvocationContext(Object target, Method method, Object[] parameters, Callable<Object> body) {
        mTarget = target;
        mMethod = method;
        mParameters = parameters;
        mBody = body;
    }

    /**
     * @return how often the interceptor let the call through
     */
    int getProceedCount() {
        return mProceedCount;
    }

    @Override
    public Object getTarget() {
        return mTarget;
    }

    @Override
    public Object getTimer() {
        return null;
    }

    @Override
    public Method getMethod() {
        return mMethod;
    }

    @Override
    public Constructor<?> getConstructor() {
        return null;
    }

    @Override
    public Object[] getParameters() {
        return mParameters;
    }

    @Override
    public void setParameters(Object[] params) {
        mParameters = params;
    }

    @Override
    public Map<String, Object> getContextData() {
        return mContextData;
    }

    @Override
    public Object proceed() throws Exception {
        mProceedCount++;
        return mBody.call();
    }
}
