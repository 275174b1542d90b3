package com.telvorio.api.model.evaluator.posts;

/**
 * Decision request value object.
 */
public class Decision {
    /**
     * Holds the decision string as given, with no check on its value.
     */
    String decision;

    public Decision(String decision) {
        this.decision = decision;
    }
}
