/*
 * Keeps a flag, per transaction or per thread, that turns monitoring off, and filters out events
 * created while that flag was set. The Event constructor copies isBypassingMonitoring() into each
 * new event. The flag must therefore be set before the event is built. filterPass later rejects
 * those events, and match returns false for any properties.
 */
package com.jalvinex.sf.server.apps.sfmain.monitoring;

import com.galroto.ctf.base.util.JndiUtil;
import com.galroto.ctf.common.constants.CTFTransactionRegistryConstants;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event2.Event2Filter;

import java.util.Map;

public class MonitoringEventFilter
    implements Event2Filter
{
    /*
     * The flag is kept in the transaction synchronization registry when one is available. Outside of a transaction
     * the registry throws an IllegalStateException and this ThreadLocal is used instead.
     */
    private static final ThreadLocal<Boolean> smBypassingMonitoring = new ThreadLocal()
    {
        @Override
        protected Boolean initialValue()
        {
            return Boolean.FALSE;
        }
    };


    /**
     * Reads the transaction synchronization registry first and uses any value stored there. If the
     * registry holds no value (null), or throws IllegalStateException outside a transaction, the
     * ThreadLocal is read instead, and it starts as false on each thread.
     */
    public static final boolean isBypassingMonitoring()
    {
        try
        {
            if(null != JndiUtil.getJndiUtil().lookupTransactionSynchronizationRegistry().getResource(CTFTransactionRegistryConstants.CTF_BYPASS_MONITORING.name()))
                return (boolean) JndiUtil.getJndiUtil().lookupTransactionSynchronizationRegistry().getResource(CTFTransactionRegistryConstants.CTF_BYPASS_MONITORING.name());
            else
                return getBypassingMonitoringFromThreadLocal();
        }
        catch(IllegalStateException ise)
        {
            return getBypassingMonitoringFromThreadLocal();
        }
    }

    private static boolean getBypassingMonitoringFromThreadLocal()
    {
        return (boolean) smBypassingMonitoring.get();
    }

    public static void setBypassingMonitoring(boolean bypassingMonitoring) {
        try
        {
            // Inside a transaction the value goes only to the registry, and the ThreadLocal keeps
            // whatever it held before. The ThreadLocal is written only when the registry throws
            // IllegalStateException.
            JndiUtil.getJndiUtil().lookupTransactionSynchronizationRegistry().putResource(CTFTransactionRegistryConstants.CTF_BYPASS_MONITORING.name(), bypassingMonitoring);
        }
        catch(IllegalStateException ise)
        {
            setBypassingMonitoringInThreadLocal(bypassingMonitoring);
        }
    }

    private static void setBypassingMonitoringInThreadLocal(boolean bypassingMonitoring) {
        smBypassingMonitoring.set(bypassingMonitoring);
    }


    /**
     * Returns false, which drops the event, when the flag was true at the time the event was
     * created; otherwise the event passes.
     */
    @Override
    public boolean filterPass(Event event)
    {
        if (event.isBypassingMonitoring())
        {
            return false;
        }

        return true;
    }

    /**
     * Returns false whatever the properties contain.
     */
    @Override
    public boolean match(Map<String, Object> properties) {
        return false;
    }
}
