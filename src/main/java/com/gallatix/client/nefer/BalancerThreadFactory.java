/*
 * Supplies minimum-priority threads for the lease manager's renewal scheduler, naming each with a
 * process-wide sequence number starting at 1 and logging its creation.
 */
package com.gallatix.client.nefer;

import java.util.concurrent.ThreadFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BalancerThreadFactory implements ThreadFactory
{
    private static final Logger LOGGER = LoggerFactory.getLogger(BalancerThreadFactory.class);
    private static int cnt = 0;
    
    private static synchronized int getThreadNum()
    {
        // Synchronized because the counter is static and shared by every factory instance.
        return ++cnt;
    }

    @Override
    public Thread newThread(Runnable r)
    {
        Thread thread = new Thread(r, "Balancer-Thread-" + getThreadNum());
        thread.setPriority(Thread.MIN_PRIORITY);
        LOGGER.info("Created thread {}", thread.getName());
        return thread;
    }
}
