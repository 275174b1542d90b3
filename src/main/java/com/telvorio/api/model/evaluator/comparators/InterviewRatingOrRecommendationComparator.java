/*
 * Adds a fallback to rating order: when both interviews have a rating of 0, the raw recommendation
 * decides. "yes" ranks above "maybe", which ranks above any other text, and missing
 * recommendations go last.
 */
package com.telvorio.api.model.evaluator.comparators;

import android.content.Context;

import com.telvorio.api.model.evaluator.Interview;

public class InterviewRatingOrRecommendationComparator extends InterviewRatingComparator {

    @Override
    public int compare(Interview lhs, Interview rhs) {
        final double lv = getRating(lhs);
        final double rv = getRating(rhs);
        // The recommendation is consulted only when both ratings are exactly 0; otherwise the
        // ratings decide alone.
        if (lv == 0 && rv== 0) {
            final String left = getRecommendationRaw(lhs);
            final String right = getRecommendationRaw(rhs);
            return compareRecommendation(left, right);
        } else {
            return lv > rv ? -1 : lv < rv ? 1 : 0;
        }
    }


    public int compareRecommendation(String left, String right) {
        // Nulls go last. Otherwise right minus left puts higher values first: for example, yes (2)
        // against maybe (1) gives -1.
        return left==null && right==null ? 0 : right==null ? -1 : left==null ? 1 : recommendationToValue(right) - recommendationToValue(left);
    }

    protected int recommendationToValue(String r) {
        // Matching ignores case, and any other non-null text, such as "no", maps to 0.
        return r==null ? -1 : r.equalsIgnoreCase("yes") ? 2 : r.equalsIgnoreCase("maybe") ? 1 : 0;
    }

    protected String getRecommendationRaw(Interview interview) {
        return interview==null || interview.myEvaluation == null ? null : interview.myEvaluation.getDecisionRaw(null);
    }

    /**
     * A localized counterpart of getRecommendationRaw, which resolves the decision text with a
     * Context.
     */
    protected String getRecommendationLocalized(Context context, Interview interview) {
        return interview==null || interview.myEvaluation == null ? null : interview.myEvaluation.getDecisionLocalized(context, null);
    }

}
