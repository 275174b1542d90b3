/*
 * Accepts an Evaluation only when its evaluator's username equals the stored one exactly, case
 * included.
 */
package com.telvorio.api.model.evaluator.predicates;

import com.telvorio.api.model.evaluator.Evaluation;

/**
 * Matches the username of the evaluator exactly.  Case sensitive.
 */
public class EvaluationUsernamePredicate implements Predicate<Evaluation>{
    final String username;

    public EvaluationUsernamePredicate(String username){
        this.username = username;
    }

    @Override
    public boolean isValid(final Evaluation evaluation) {
        // A null evaluation or a missing evaluator is rejected rather than compared.
        return (evaluation != null) && (evaluation.evaluator != null) ?
                username.equals(evaluation.evaluator.username) :
                false;

    }
}
