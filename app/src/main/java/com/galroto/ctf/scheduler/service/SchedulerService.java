package com.galroto.ctf.scheduler.service;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.event.ServerStateEvent;
import org.quartz.Trigger;

import java.util.Date;

/**
 * Local business interface of the SchedulerServiceImpl session bean.
 */
public interface SchedulerService {

    void start(ServiceMetaData serviceInfo) throws SfApplicationException;

    void processStateChange(ServerStateEvent event);

    /**
     * @param jobName job name
     * @param jobGroup job group name
     * @param clazz any class that implements {@link org.quartz.Job} class
     * @param triggerName trigger name
     * @param triggerGroup trigger group name
     * @param cronExpression cron expression for trigger
     * @return next calendar date when this job will be run, or null if the trigger already exists
     */
    Date scheduleJob(String jobName, String jobGroup, Class clazz, String triggerName, String triggerGroup,
            String cronExpression);

    /**
     * this method is to trigger the ad-hoc job on a cluster in Active state.
     * @param jobName Job name
     * @param groupName job group name
     * @param clazz any class that implements {@link org.quartz.Job} class
     */
    void registerAndTriggerNow(String jobName, String groupName, Class clazz);

    /**
     * Look up a trigger by name and group.
     *
     * @param triggerName trigger name
     * @param triggerGroup trigger group name
     * @return the trigger, or null if none exists
     */
    Trigger getTrigger(String triggerName, String triggerGroup);

    /**
     * Delete Job with name jobName & group name
     *
     * @param jobName    - name of the job to be deleted
     * @param groupName  - group name of the job to be deleted
     * @return true on successful removal otherwise false.
     * @throws com.galroto.ctf.common.scheduler.SchedulerException if the scheduler fails
     */
    boolean deleteJob(String jobName, String groupName) throws com.galroto.ctf.common.scheduler.SchedulerException;

    /**
     * Check the job (jobName & group name) is already scheduler or not.
     *
     * @param jobName    - name of the job to be checked
     * @param groupName  - group name of the job to be checked
     * @return true on if job is scheduled otherwise false.
     * @throws com.galroto.ctf.common.scheduler.SchedulerException if the scheduler fails
     */
    boolean isJobScheduled(String jobName, String groupName) throws com.galroto.ctf.common.scheduler.SchedulerException;
}
