package com.telvorio.api.model.evaluator.posts;

/**
 * Rating request value object.
 */
public class Rating {
    int rating;

    /**
     * Stores the rating as given, with no range check here.
     */
    public Rating(int rating) {
        this.rating = rating;
    }
}
