/*
 * Checks that an exception id is looked up along the cause chain, is shared by an application
 * exception wrapping a system one, and is generated only on request.
 */
package com.galroto.ctf.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExceptionUtilTest {

    @Test
    public void exceptionIdComesFromTheCauseChain() {
        SfSystemException cause = new SfSystemException("db");
        RuntimeException wrapper = new RuntimeException(cause);
        // The plain RuntimeException carries no id, so the id comes from its cause.
        assertEquals(cause.getExceptionId(), ExceptionUtil.getExceptionId(wrapper, false));
        assertEquals(cause.getExceptionId(), new SfApplicationException("x", cause).getExceptionId());
        assertTrue(cause.toString().endsWith("[" + cause.getExceptionId() + "]"));
    }

    @Test
    public void exceptionIdIsCreatedOnlyWhenAsked() {
        assertNull(ExceptionUtil.getExceptionId(new RuntimeException(), false));
        // With false and no id in the chain the result is null; with true even a null exception
        // gets a new id.
        assertTrue(ExceptionUtil.getExceptionId(null, true).startsWith("exid"));
    }

    @Test
    public void fetchRootCauseReturnsTheLastCause() {
        IllegalStateException root = new IllegalStateException();
        assertSame(root, ExceptionUtil.fetchRootCause(new RuntimeException(new RuntimeException(root))));
        assertSame(root, ExceptionUtil.fetchRootCause(root));
    }
}
