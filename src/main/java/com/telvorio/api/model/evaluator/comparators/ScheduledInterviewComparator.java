/*
 * Orders scheduled interviews by their startTime string, latest first. Missing times sort last,
 * and a malformed string throws.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.ScheduledInterview;

public class ScheduledInterviewComparator extends DateStringComparator<ScheduledInterview> {

    @Override
    protected String getDateString(ScheduledInterview scheduledInterview) {
        return scheduledInterview.startTime;
    }

}
