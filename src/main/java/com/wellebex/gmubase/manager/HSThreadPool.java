/*
 * Lazily created process-wide singleton wrapping a cached thread pool, which starts threads on
 * demand without bound and reuses idle ones; execute returns at once.
 */
package com.wellebex.gmubase.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 共享后台线程池
 */
public class HSThreadPool {

    private static HSThreadPool instance;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static synchronized HSThreadPool getInstance() {
        if (instance == null) {
            instance = new HSThreadPool();
        }
        return instance;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
