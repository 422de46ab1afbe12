package com.garmedor;

import com.garmedor.differencer.range.RangeDifferencerJob;

import org.eclipse.core.runtime.jobs.Job;

/**
 * Keeps track of the application's background jobs.
 */
public class JobBoss {

    /**
     * A comparison job that is running, or null when there is none. One that waits to start, as
     * the comparison after an edit does, is not yet underway.
     */
    public Job runningJob() {
        // find returns the family's jobs in any state. Only RUNNING counts, so waiting and
        // sleeping jobs give null.
        for (Job job : Job.getJobManager().find(RangeDifferencerJob.JOB_FAMILY)) {
            if (job.getState() == Job.RUNNING) {
                return job;
            }
        }
        return null;
    }
}
