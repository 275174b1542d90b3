package com.telvorio.api.model.evaluator.predicates;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of "Or" predicate.  Takes a list of predicates on which to logic or.  Simple or.  Probably not very efficient.
 */
public class OrPredicate<T> implements Predicate<T> {
    final List<Predicate<T>> predicates = new ArrayList<Predicate<T>>();

    public OrPredicate<T> addPredicate(Predicate<T> p) {
        predicates.add(p);
        return this;
    }

    @Override
    public boolean isValid(T t) {
        // Returns at the first true and skips the rest. With no predicates added, nothing passes.
        for(Predicate<T> p : predicates) {
            if (p.isValid(t) == true) {
                return true;
            }
        }
        return false;
    }
}
