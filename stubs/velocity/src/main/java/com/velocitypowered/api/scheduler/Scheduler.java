/*
 * A stand-in for the Velocity API, which no registry here serves: only what RpeProxy calls.
 */
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

/** Runs a plug-in's tasks later, off the caller's thread. */
public interface Scheduler {

    TaskBuilder buildTask(Object plugin, Runnable task);

    interface TaskBuilder {

        TaskBuilder delay(long time, TimeUnit unit);

        void schedule();
    }
}
