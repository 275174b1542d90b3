/*
 * Sorts interviews case-insensitively by fullName, putting interviews with no name first.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Interview;

public class InterviewAlphabeticalComparator extends AlphabeticalComparator<Interview> {

    @Override
    protected String getName(Interview interview) {
        return interview.fullName;
    }

}
