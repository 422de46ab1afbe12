package com.garmedor;

import com.garmedor.differencer.range.RangeDifferencerJob;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Keeps track of the application's background jobs.
 */
public class JobBoss {

    /**
     * A comparison job that is scheduled or running, or null when there is none.
     */
    public Job runningJob() {
        Job[] jobs = Job.getJobManager().find(RangeDifferencerJob.JOB_FAMILY);
        return jobs.length > 0 ? jobs[0] : null;
    }
}
