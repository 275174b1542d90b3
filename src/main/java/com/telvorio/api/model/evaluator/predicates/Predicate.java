package com.telvorio.api.model.evaluator.predicates;

/**
 * Base interface for predicates which are used for filtering lists of model objects
 */
public interface  Predicate<T> {
	/**
	 * Returns true when the item should stay in the filtered list.
	 */
	boolean isValid(T t);
}
