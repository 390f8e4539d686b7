package com.gallatix.test;

/**
 * A block of assertions that {@link AssertWaiter} may run more than once.
 */
public interface Asserter {

    /**
     * Runs the assertions, failing with an AssertionError or any exception.
     */
    void test() throws Exception;
}
