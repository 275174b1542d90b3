/*
 * Sorts evaluations newest first by their modifyDate string, with missing dates placed last.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Evaluation;

public class EvaluationDateComparator extends DateStringComparator<Evaluation> {

    @Override
    protected String getDateString(Evaluation evaluation) {
        return evaluation.modifyDate;
    }

}
