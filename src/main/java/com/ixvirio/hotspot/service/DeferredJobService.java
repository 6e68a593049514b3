/*
 * Runs two deferred tasks from JobScheduler, login and scheduler, chosen by the job id. onStartJob
 * stores the job's parameters. When the HotspotService singleton exists, it hands the work to that
 * service and returns true so the job stays open; otherwise it starts the service with a
 * task-specific intent action and returns false. jobFinished(int) later closes an open job using
 * its stored parameters, and onStopJob detaches this service from HotspotService.
 */
package com.ixvirio.hotspot.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;

import com.ixvirio.hotspot.core.Hotspot;

@TargetApi(23)
public class DeferredJobService extends JobService {

    private static final String TAG = "DeferredJobService";
    /**
     * Set in onStartJob and cleared in jobFinished(int); jobFinished(int) needs them to close the
     * matching framework job.
     */
    private JobParameters mLoginJobParameters;
    private JobParameters mSchedulerJobParameters;

    public static final int LOGIN_JOB = 1;
    public static final int SCHEDULER_JOB = 2;

    private String taskToString(int task) {
        String name;
        switch (task) {
            case LOGIN_JOB:
                name = "Login";
                break;
            case SCHEDULER_JOB:
                name = "Scheduler";
                break;
            default:
                name = "Unknown";
                break;
        }
        return name;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        // True only when the work went to a running HotspotService; returning true tells
        // JobScheduler the job keeps running until jobFinished is called.
        boolean scheduled = false;
        int task = params.getJobId();

        Hotspot.hotspotLog(TAG, "Job start for task " + taskToString(task));

        HotspotService hs = HotspotService.getInstance();


        try {
            switch (task) {
                case LOGIN_JOB:
                    Hotspot.hotspotLog(TAG, "Requesting login");
                    // An older stored value is only logged, then overwritten.
                    if (mLoginJobParameters != null) {
                        Hotspot.hotspotLog(TAG, "Login parameters not null");
                    }
                    mLoginJobParameters = params;
                    // With no service instance, the intent starts HotspotService in this package,
                    // and returning false ends the job at once.
                    if (hs == null) {
                        Context c = getApplicationContext();
                        Intent i = new Intent("com.ixvirio.hotspot.HotspotService.Login");

                        i.setPackage(c.getPackageName());
                        c.startService(i);
                    } else {
                        hs.setLoginJobService(this);
                        hs.setHotspotLogin("Deferred (jobscheduler)");
                        scheduled = true;
                    }
                    break;
                case SCHEDULER_JOB:
                    Hotspot.hotspotLog(TAG, "Running scheduler now");
                    if (mSchedulerJobParameters != null) {
                        Hotspot.hotspotLog(TAG, "Scheduler parameters not null");
                    }
                    mSchedulerJobParameters = params;
                    if (hs == null) {
                        Context c = getApplicationContext();
                        Intent i = new Intent("com.ixvirio.hotspot.HotspotService.SchedulerAlarmFired");

                        i.setPackage(c.getPackageName());
                        c.startService(i);
                    } else {
                        hs.setSchedulerJobService(this);
                        hs.runSchedulerNow();
                        scheduled = true;
                    }
                    break;
                default:
                    Hotspot.hotspotLog(TAG, "Unknown task: " + task);
            }
        } catch (Exception e) {
            Hotspot.hotspotLog(TAG, "Exception in the scheduled job (" + taskToString(task) + ")");
        }
        finally {
            // Runs on every path, including exceptions, but only when the service existed at the
            // start.
            if (hs != null) {
                hs.decrementOutstandingThreads(TAG);
            }
        }
        return scheduled;
    }

    @Override
    public boolean onStopJob(JobParameters params) {

        int task = params.getJobId();

        Hotspot.hotspotLog(TAG, "Requested stop for task " + taskToString(task));

        HotspotService hs = HotspotService.getInstance();

        if (hs != null) {
            switch (task) {
                case LOGIN_JOB:
                    hs.setLoginJobService(null);
                    break;
                case SCHEDULER_JOB:
                    hs.setSchedulerJobService(null);
                    break;
                default:
                    Hotspot.hotspotLog(TAG, "Unknown task: " + task);
            }
        }


        // Returning false asks JobScheduler not to reschedule the stopped job.
        return false;
    }

    /**
     * Closes the open job for the task with needsReschedule set to false and drops its parameters.
     * A repeated call, or one with nothing stored, only logs.
     */
    public void jobFinished(int task) {
        Hotspot.hotspotLog(TAG, "Job Finished for task " + taskToString(task));

        switch (task) {
            case LOGIN_JOB:
                if (mLoginJobParameters != null) {
                    jobFinished(mLoginJobParameters, false);
                    mLoginJobParameters = null;
                }
                break;
            case SCHEDULER_JOB:
                if (mSchedulerJobParameters != null) {
                    jobFinished(mSchedulerJobParameters, false);
                    mSchedulerJobParameters = null;
                }
                break;
            default:
                Hotspot.hotspotLog(TAG, "jobFinsihed: Unknown task: " + task);
        }
    }
}
