/*
 * Applies the shared case-insensitive substring test to an interview's fullName.
 */
package com.telvorio.api.model.evaluator.predicates;

import com.telvorio.api.model.evaluator.Interview;

/**
 * Matches the interview name in a case-insensitive way.
 */
public class InterviewNamePredicate extends CaseInsensitivePredicate<Interview> {

    public InterviewNamePredicate(String filter) {
        super(filter);
    }

    @Override
    protected String getName(Interview interview) {
        return interview != null ? interview.fullName : null;
    }

    @Override
    public boolean isValid(Interview interview) {
        // A null interview is rejected outright; a non-null one with a null fullName still passes
        // when the filter is empty, through the base class.
        return (interview == null) ?
                false :
                super.isValid(interview);
    }
}
