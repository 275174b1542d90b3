/*
 * Sorts interviews by the rating on the viewer's own evaluation, highest first.
 */
package com.telvorio.api.model.evaluator.comparators;

import com.telvorio.api.model.evaluator.Interview;

import java.util.Comparator;

public class InterviewRatingComparator implements Comparator<Interview> {

    @Override
    public int compare(Interview lhs, Interview rhs) {
        final double lv = getRating(lhs);
        final double rv = getRating(rhs);
        return lv > rv ? -1 : lv < rv ? 1 : 0;
    }

    protected double getRating(Interview interview) {
        if (interview == null || interview.myEvaluation == null) {
            return 0;
        }
        // averageRating takes priority over rating, and with neither the result is 0; for example,
        // a null averageRating with a rating of 4 gives 4.
        return interview.myEvaluation.averageRating != null ? interview.myEvaluation.averageRating : interview.myEvaluation.rating != null ? interview.myEvaluation.rating : 0;
    }

}
