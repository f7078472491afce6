package com.ralrofen.libs.action;

/**
 * Given to a {@link Factor} that has to act before a delayed action may run: the factor calls
 * {@link #onContinue()} once it is satisfied, or {@link #onInterrupt()} to drop the action.
 */
public interface ChainCallback {

    void onContinue();

    void onInterrupt();
}
