package com.telvorio.api.model.evaluator.predicates;

import java.util.regex.Pattern;

/**
 * Abstract base class for predicates that match names in a case insensitive manner.
 * Derived classes must provide a getName method so it can find the name to match on the contained object.
 */
public abstract class CaseInsensitivePredicate<T> implements Predicate<T>{
    final String filter;
    final Pattern pattern;

    public CaseInsensitivePredicate(String filter) {
        if (filter == null) {
            filter = "";
        }
        this.filter = filter;
        // Quoting makes the filter a literal substring, so characters like '.' or '*' are not
        // regex syntax. An empty filter matches any non-null name.
        pattern = Pattern.compile(Pattern.quote(filter), Pattern.CASE_INSENSITIVE);
    }

    @Override
    public boolean isValid(T t) {
        String name = getName(t);
        return (name == null) ?
                (filter.length() <= 0) : // If there is no entry name, we can match if we have no filter.
                pattern.matcher(name).find();   // Otherwise, we are valid if we exist in the thing.
    }

    protected abstract String getName(T item);
}
