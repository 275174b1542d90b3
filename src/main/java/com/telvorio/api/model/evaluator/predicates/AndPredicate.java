package com.telvorio.api.model.evaluator.predicates;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of "And" predicate.  Takes a list of predicates on which to logic and.  Simple and.  Probably not very efficient.
 */
public class AndPredicate<T> implements Predicate<T> {
    final List<Predicate<T>> predicates = new ArrayList<Predicate<T>>();

    public AndPredicate<T> addPredicate(Predicate<T> p) {
        predicates.add(p);
        return this;
    }

    @Override
    public boolean isValid(T t) {
        // Stops at the first false, so later predicates are not evaluated. With no predicates
        // added, every item passes.
        for(Predicate<T> p : predicates) {
            if (p.isValid(t) == false) {
                return false;
            }
        }
        return true;
    }
}
