/*
 * Retries a block of assertions with doubling pauses, so a test can wait for results that another
 * thread produces.
 */
package com.gallatix.test;

/**
 * Runs assertions that wait on another thread until they pass.
 */
public final class AssertWaiter {

    private AssertWaiter() {
    }

    /**
     * Runs the asserter until it passes, at most retries times. The pause between two runs starts
     * at pauseMillis and doubles each time, so 10 retries from 100 ms wait up to 51 s in all.
     * The last failure is thrown.
     */
    public static void retryAssert(int retries, long pauseMillis, Asserter asserter)
            throws Exception {
        long pause = pauseMillis;
        // retries counts runs, not re-runs: 10 means ten runs, and 0 or 1 mean a single run.
        for (int attempt = 1;; attempt++) {
            try {
                asserter.test();
                return;
            } catch (AssertionError | Exception e) {
                if (attempt >= retries) {
                    throw e;
                }
            }
            // No sleep follows the final failure, because the throw above leaves the loop first.
            // For example, 3 retries from 100 ms sleep 100 ms and then 200 ms.
            Thread.sleep(pause);
            pause *= 2;
        }
    }
}
