/*
 * Sorts interviews newest first by their startTime string, with missing start times placed last.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Interview;

public class InterviewStartDateComparator extends DateStringComparator<Interview> {

    @Override
    protected String getDateString(Interview interview) {
        return  interview.startTime;
    }

}
