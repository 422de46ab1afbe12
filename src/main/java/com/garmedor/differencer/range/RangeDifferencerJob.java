package com.garmedor.differencer.range;

/**
 * The comparison of a delta doc's sides, run as a job of the family {@link #JOB_FAMILY}.
 */
public class RangeDifferencerJob {

    /** The family of every range differencing job, so that they can be cancelled together. */
    public static final Object JOB_FAMILY = RangeDifferencerJob.class;
}
