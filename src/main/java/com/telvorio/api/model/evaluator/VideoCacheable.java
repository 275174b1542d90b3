package com.telvorio.api.model.evaluator;

/**
 * An interface that classes implement if they have video that may be cached by the system.
 */
public interface VideoCacheable {

}
