/*
 * Filters Evaluation objects by combining an exact evaluator-username check with a
 * case-insensitive text filter that can match either the interview's name or one of its tags. The
 * graph is handed to the name and tag predicates so they can resolve each evaluation's interview.
 */
package com.telvorio.api.model.evaluator.predicates;

import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.JsonGraphBase;

/**
 * Main predicate for filtering lists of Evaluation objects
 */
public class EvaluationPredicate implements Predicate<Evaluation> {
    EvaluationUsernamePredicate usernamePredicate;
    EvaluationInterviewNamePredicate namePredicate;
    EvaluationInterviewTagPredicate tagPredicate;
    OrPredicate tagOrNamePredicate;
    AndPredicate fullPredicate;

    public EvaluationPredicate(JsonGraphBase graph, String filter, String username){
        usernamePredicate = new EvaluationUsernamePredicate(username);
        namePredicate = new EvaluationInterviewNamePredicate(graph, filter);
        tagPredicate = new EvaluationInterviewTagPredicate(graph, filter);
        tagOrNamePredicate = new OrPredicate<Evaluation>().addPredicate(namePredicate).addPredicate(tagPredicate);
        // The username test runs first, so a mismatch returns false before any interview is looked
        // up.
        fullPredicate = new AndPredicate<Evaluation>().addPredicate(usernamePredicate).addPredicate(tagOrNamePredicate);
    }

    @Override
    public boolean isValid(Evaluation evaluation) {
        return fullPredicate.isValid(evaluation);
    }
}
