package com.ralrofen.libs.action;

/**
 * A precondition of a {@link DelayAction}.
 */
public interface Factor {

    /** Whether the precondition already holds. */
    boolean isValid();

    /** Tries to make the precondition hold, then reports through the callback. */
    void doAction(ChainCallback callback);
}
