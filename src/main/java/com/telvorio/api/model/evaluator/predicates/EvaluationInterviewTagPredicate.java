package com.telvorio.api.model.evaluator.predicates;

import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.JsonGraphBase;

/**
 * Gets an evaluation response, extracts the containing interview, but then does a case-insensitive match on a list of tags associated with the interview
 */
public class EvaluationInterviewTagPredicate implements Predicate<Evaluation> {
    final JsonGraphBase jsonGraph;
    InterviewTagPredicate predicate;

    public EvaluationInterviewTagPredicate(JsonGraphBase jsonGraph, String filter){
        this.jsonGraph = jsonGraph;
        predicate = new InterviewTagPredicate(filter);
    }

    @Override
    public boolean isValid(final Evaluation evaluation) {
        boolean valid = false;
        // Requires an evaluator even though only the interview is checked. A null interview, or
        // one with null tags, gives false in InterviewTagPredicate even for an empty filter.
        if ((evaluation != null) && (evaluation.evaluator != null)) {
            Interview interview = evaluation.getInterview(jsonGraph);
            valid = predicate.isValid(interview);
        }
        return valid;
    }
}
