package com.telvorio.api.model.evaluator.predicates;

import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.JsonGraphBase;

/**
 * Gets an evaluation response, extracts the containing interview, but then does a case-insensitive match on the name of the interview
 */
public class EvaluationInterviewNamePredicate implements Predicate<Evaluation> {
    final JsonGraphBase jsonGraph;
    InterviewNamePredicate predicate;

    public EvaluationInterviewNamePredicate(JsonGraphBase jsonGraph, String filter){
        this.jsonGraph = jsonGraph;
        predicate = new InterviewNamePredicate(filter);
    }

    @Override
    public boolean isValid(final Evaluation evaluation) {
        boolean valid = false;
        // Requires an evaluator even though only the interview is checked, so an evaluation
        // without one never matches. A null interview gives false through InterviewNamePredicate.
        if ((evaluation != null) && (evaluation.evaluator != null)) {
            Interview interview = evaluation.getInterview(jsonGraph);
            valid = predicate.isValid(interview);
        }
        return valid;
    }
}
