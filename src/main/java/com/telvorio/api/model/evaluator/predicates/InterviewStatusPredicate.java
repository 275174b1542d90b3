/*
 * Accepts an interview whose status is the same enum constant given at construction; a null
 * interview fails.
 */
package com.telvorio.api.model.evaluator.predicates;

import com.telvorio.api.model.evaluator.Interview;

/**
 * Matches the Interview's InterviewStatus exactly
 */
public class InterviewStatusPredicate implements Predicate<Interview> {
    final Interview.InterviewStatus toMatch;

    public InterviewStatusPredicate(Interview.InterviewStatus status) {
        toMatch = status;
    }

    @Override
    public boolean isValid(Interview interview) {
        // With a null status, interviews whose status is also null match.
        return (interview != null) && (interview.status == toMatch);
    }
}
