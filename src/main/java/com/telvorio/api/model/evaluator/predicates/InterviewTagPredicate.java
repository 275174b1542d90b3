/*
 * Tests whether the filter text occurs, ignoring case, inside the name of any tag on an interview.
 */
package com.telvorio.api.model.evaluator.predicates;

import com.telvorio.api.model.evaluator.Interview;
import com.telvorio.api.model.evaluator.Tag;

import java.util.regex.Pattern;

/**
 * Matches the interviews tags list in a case-insensitive way.
 */
public class InterviewTagPredicate implements Predicate<Interview> {
    final String filter;
    final Pattern pattern;

    public InterviewTagPredicate(String filter) {
        if (filter == null) {
            filter = "";
        }
        this.filter = filter;
        // Quoting makes characters like dot or star match literally instead of acting as regex
        // syntax.
        pattern = Pattern.compile(Pattern.quote(filter), Pattern.CASE_INSENSITIVE);
    }

    @Override
    public boolean isValid(Interview interview) {
        boolean matched = false;
        if ((interview != null) && (interview.tags != null)) {
            // Returns on the first tag containing the filter; null or empty tags give false.
            for (Tag tag : interview.tags) {
                if (pattern.matcher(tag.name).find() == true) {
                    return true;
                }
            }

        }
        return matched;
    }

}
