/*
 * Builds one predicate tree for filtering interviews: the filter text must appear, ignoring case,
 * in the interview's fullName or in any tag name, and the first constructor also requires an exact
 * status. isValid delegates to whichever tree the constructor stored in fullPredicate.
 */
package com.telvorio.api.model.evaluator.predicates;

import com.telvorio.api.model.evaluator.Interview;

/**
 * Brings together multiple interview predicates to filter by
 */
public class InterviewPredicate implements Predicate<Interview> {
    Predicate fullPredicate;
    InterviewStatusPredicate statusPredicate;
    InterviewNamePredicate namePredicate;
    InterviewTagPredicate tagPredicate;
    OrPredicate tagOrNamePredicate;

    public InterviewPredicate(final Interview.InterviewStatus status, final String filter) {
        statusPredicate = new InterviewStatusPredicate(status);
        namePredicate = new InterviewNamePredicate(filter);
        tagPredicate = new InterviewTagPredicate(filter);
        tagOrNamePredicate = new OrPredicate<Interview>().addPredicate(namePredicate).addPredicate(tagPredicate);
        fullPredicate = new AndPredicate<Interview>().addPredicate(statusPredicate).addPredicate(tagOrNamePredicate);
    }

    public InterviewPredicate(final String filter) {
        namePredicate = new InterviewNamePredicate(filter);
        tagPredicate = new InterviewTagPredicate(filter);
        tagOrNamePredicate = new OrPredicate<Interview>().addPredicate(namePredicate).addPredicate(tagPredicate);
        // No status check exists in this form, so statusPredicate stays null and the name-or-tag
        // result is the whole answer.
        fullPredicate = tagOrNamePredicate;
    }

    @Override
    public boolean isValid(final Interview interview) {
        return fullPredicate.isValid(interview);
    }
}
