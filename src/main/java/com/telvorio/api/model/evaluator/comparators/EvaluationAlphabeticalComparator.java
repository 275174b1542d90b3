/*
 * Sorts evaluations by the full name of the interview that each one resolves to through the stored
 * JsonGraphBase.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Evaluation;
import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.JsonGraphBase;

public class EvaluationAlphabeticalComparator extends AlphabeticalComparator<Evaluation> {

     final JsonGraphBase jsonGraph;

     public EvaluationAlphabeticalComparator(JsonGraphBase jsonGraph) {
         this.jsonGraph = jsonGraph;
     }

    @Override
    protected String getName(Evaluation eval) {
        final Interview inv = eval.getInterview(jsonGraph);
        // If the interview cannot be found, the name is null, and the base class sorts that
        // evaluation first.
        return inv==null ? null : inv.fullName;
    }

}
