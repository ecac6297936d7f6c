package com.galroto.ctf.scheduler.service.impl;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cluster.ServerStateService;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.scheduler.service.SchedulerService;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceInitializationException;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.event.ServerStateEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Singleton;
import javax.enterprise.event.Observes;
import javax.inject.Inject;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;

@Profiled
@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class SchedulerServiceImpl extends Service implements SchedulerService {

    /**
     * Static, so every instance of this bean shares one scheduler.
     */
    private static Scheduler smScheduler;
    /**
     * This stays false until start reads the server state. While it is false, jobs are deferred to
     * the lists below.
     */
    private AtomicBoolean active = new AtomicBoolean(false);

    /**
     * Holds the arguments of a deferred call. Trigger name, group and cron stay null for
     * trigger-now jobs.
     */
    private class JobDetails {
        String jobName;
        String jobGroup;
        Class jobClass;
        String triggerName;
        String triggerGroup;
        String cronExpression;

        public JobDetails(String jobName, String jobGroup, Class jobClass,
                String triggerName, String triggerGroup, String cronExpression) {
            this.jobName = jobName;
            this.jobGroup = jobGroup;
            this.jobClass = jobClass;
            this.triggerName = triggerName;
            this.triggerGroup = triggerGroup;
            this.cronExpression = cronExpression;
        }
    }

    /**
     * Entries remain after replay, so each later Passive -> Active transition schedules or
     * triggers them again.
     */
    private List<JobDetails> jobsToSchedule = new ArrayList<>();
    private List<JobDetails> jobsToTriggerNow = new ArrayList<>();

    @Inject
    Logger logger;

    @Inject
    ServerStateService serverStateService;

    public void start(ServiceMetaData serviceInfo) throws SfApplicationException {
        start();
    }

    @PostConstruct
    private void start() {
        if (logger.isDebugEnabled()) logger.debug("Starting Scheduler Service...");
        try {
            // Runs once at construction. A failure to get or start the scheduler aborts creation
            // of the bean.
            smScheduler = StdSchedulerFactory.getDefaultScheduler();
            smScheduler.start();
        } catch (SchedulerException e) {
            throw new ServiceInitializationException("SchedulerService", e);
        }
        if (logger.isDebugEnabled()) logger.debug("Started Scheduler Service.");
        // The flag is set after the scheduler starts and reflects the server state at construction
        // time.
        active.set(serverStateService.isActive());
    }

    public synchronized void processStateChange(@Observes ServerStateEvent event) {
        // Set before the replay below. Otherwise the replayed calls would see an inactive server
        // and append to the lists being iterated, which throws ConcurrentModificationException.
        active.set(event.isActive());
        if (event.isActive()) {
            logger.info("Adding and triggering scheduler jobs after Passive -> Active transition...");
            /*
             * These jobs were deferred while the server was passive, or were cleared at the
             * last Active -> Passive transition, and are scheduled again now.
             */
            jobsToSchedule.stream().forEach(
                    jobDetail -> scheduleJob(jobDetail.jobName, 
                            jobDetail.jobGroup, jobDetail.jobClass, 
                            jobDetail.triggerName, jobDetail.triggerGroup, jobDetail.cronExpression));
            /*
             * These jobs were not triggered immediately when server was in passive state and
             * schedule for later when the state becomes active. 
             */
            jobsToTriggerNow.stream().forEach(
                    jobDetail -> registerAndTriggerNow(jobDetail.jobName,
                            jobDetail.jobGroup, jobDetail.jobClass));
        } else {
            /*
             * When server moves from Active to Passive state, clear all scheduled jobs (triggers).
             */
            logger.info("Clearing existing scheduler jobs after Active -> Passive transition...");
            try {
                // clear removes every job, trigger and calendar in the scheduler, not only the
                // ones that were deferred.
                smScheduler.clear();
            } catch (SchedulerException e) {
                logger.error("Failed to clear scheduler jobs after Active -> Passive transition", e);
            }
        }
    }

    @PreDestroy
    private void stop() {
        try {
            // A failure here is swallowed, so shutdown always continues to the log line.
            smScheduler.shutdown();
        } catch (SchedulerException e) {
            // eat it - we're shutting down
        }
        if (logger.isDebugEnabled()) logger.debug("Stopped Scheduler Service.");
    }

    /**
     *
     * @param jobName job name
     * @param jobGroup job group name
     * @param clazz any class that implements {@link org.quartz.Job} class
     * @param triggerName trigger name
     * @param triggerGroup trigger group name
     * @param cronExpression cron expression for trigger
     * @return next calendar date when this job will be run, or null if the trigger already exists
     */
    @Override
    public synchronized Date scheduleJob(
            String jobName,
            String jobGroup,
            Class clazz,
            String triggerName,
            String triggerGroup,
            String cronExpression) {
        try {
            // Only the trigger key is checked. If the job key exists under another trigger, Quartz
            // throws and the error is wrapped below. Two calls while passive queue the job twice,
            // and on replay the second call only logs a warning.
            if(getTrigger(triggerName, triggerGroup) == null) {
                if (active.get()) {
                    JobDetail jobDetail = JobBuilder.newJob(clazz).withIdentity(jobName, jobGroup).build();
                    logger.info("Scheduling " + jobName + " with cron expression [" + cronExpression + "].");
                    // An invalid cron expression makes cronSchedule throw a RuntimeException,
                    // which the SchedulerException handler does not catch.
                    Trigger cronTrigger = TriggerBuilder.newTrigger()
                            .withIdentity(triggerName, triggerGroup)
                            .forJob(jobName, jobGroup)
                            .withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)).build();
                    Date nextFireTime = smScheduler.scheduleJob(jobDetail, cronTrigger);
                    if (jobsToSchedule.stream().noneMatch(j -> Objects.equals(j.triggerName, triggerName)
                            && Objects.equals(j.triggerGroup, triggerGroup))) {
                        jobsToSchedule.add(new JobDetails(jobName, jobGroup, clazz,
                                triggerName, triggerGroup, cronExpression));
                    }
                    return nextFireTime;
                } else {
                    logger.info("Job " + jobName + " will be scheduled when server becomes active");
                    jobsToSchedule.add(new JobDetails(jobName, jobGroup, clazz,
                            triggerName, triggerGroup, cronExpression));
                    // The current time is returned, not a real fire time. Callers cannot tell a
                    // deferred job from a scheduled one.
                    return new Date();
                }
            } else {
                // Falls through to return null.
                logger.warn("The " + jobName + " already scheduled.");
            }
        } catch (SchedulerException e) {
            logger.error("Encountered an error while scheduling the job : " + jobName + " and group : " + jobGroup, e);
            throw new com.galroto.ctf.common.scheduler.SchedulerException(e);
        }
        return null;
    }

    /**
     * this method is to trigger the ad-hoc job on a cluster in Active state.
     * @param jobName Job name
     * @param groupName job group name
     * @param clazz any class that implements {@link org.quartz.Job} class
     */
    public synchronized void registerAndTriggerNow(String jobName, String groupName, Class clazz) {
        try {
            if (active.get()) {
                // storeDurably is needed because Quartz rejects adding a job that has no trigger
                // unless it is durable. Passing true to addJob replaces any existing definition.
                JobDetail jobDetail = JobBuilder.newJob(clazz).withIdentity(jobName, groupName).storeDurably().build();
                smScheduler.addJob(jobDetail, true);
                logger.info("Triggering job " + jobName + " now");
                // Fires the job once immediately. No recurring trigger is created.
                smScheduler.triggerJob(JobKey.jobKey(jobName, groupName));
            } else {
                logger.info("Job " + jobName + " will be triggered when server becomes active");
                // Only name, group and class are kept. The trigger fields stay null.
                jobsToTriggerNow.add(new JobDetails(jobName, groupName, clazz, null, null, null));
            }
        } catch (SchedulerException e) {
            // Unlike scheduleJob, failures here are only logged, never rethrown.
            logger.error("Encountered an error while triggering the job : " + jobName + " and group : " + groupName, e);
        }
    }

    /**
     * Look up a trigger by name and group.
     *
     * @param triggerName trigger name
     * @param triggerGroup trigger group name
     * @return the trigger, or null if none exists
     */
    public Trigger getTrigger(String triggerName, String triggerGroup) {
        try {
            // Returns null when no trigger has this key.
            return smScheduler.getTrigger(TriggerKey.triggerKey(triggerName, triggerGroup));
        } catch (SchedulerException e) {
            logger.error("Encountered an error while getting the trigger : " + triggerName + " and group : " + triggerGroup, e);
            throw new com.galroto.ctf.common.scheduler.SchedulerException(e);
        }
    }

    /**
     * Delete Job with name jobName & group name
     *
     * @param jobName    - name of the job to be deleted
     * @param groupName  - group name of the job to be deleted
     * @return true on successful removal otherwise false.
     * @throws com.galroto.ctf.common.scheduler.SchedulerException if the scheduler fails
     */
    public boolean deleteJob(String jobName, String groupName)
            throws com.galroto.ctf.common.scheduler.SchedulerException {
        try {
            // Returns false when no such job exists. Quartz also removes the job's triggers.
            return smScheduler.deleteJob(JobKey.jobKey(jobName, groupName));
        } catch (SchedulerException e) {
            logger.error("Encountered an error while deleting the job : " + jobName + " and group : " + groupName, e);
            throw new com.galroto.ctf.common.scheduler.SchedulerException(e);
        }
    }

    /**
     * Check the job (jobName & group name) is already scheduler or not.
     *
     * @param jobName    - name of the job to be checked
     * @param groupName  - group name of the job to be checked
     * @return true on if job is scheduled otherwise false.
     * @throws com.galroto.ctf.common.scheduler.SchedulerException if the scheduler fails
     */
    public boolean isJobScheduled(String jobName, String groupName)
            throws com.galroto.ctf.common.scheduler.SchedulerException {
        try {
            // True whenever the job is stored, even with no trigger. Durable jobs from
            // registerAndTriggerNow count as scheduled.
            return null != smScheduler.getJobDetail(JobKey.jobKey(jobName, groupName));
        } catch (SchedulerException e) {
            logger.error("Encountered an error while getting the job : " + jobName + " and group : " + groupName, e);
            throw new com.galroto.ctf.common.scheduler.SchedulerException(e);
        }
    }
}
