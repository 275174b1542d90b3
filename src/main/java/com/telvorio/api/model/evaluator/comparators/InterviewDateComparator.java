/*
 * Sorts interviews newest first by the string from getTakenDate, with missing dates placed last.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Interview;

public class InterviewDateComparator extends DateStringComparator<Interview> {

    @Override
    protected String getDateString(Interview interview) {
        return interview.getTakenDate();
    }

}
