/*
 * Runs each submitted task at once on the caller's thread while active, and queues it while
 * paused; resume drains the queue in submission order. Every method holds the queue's monitor, so
 * tasks run under that lock.
 */
package com.raldanex.pel.util;

import java.util.ArrayDeque;
import java.util.Deque;

public final class WorkQueue {
    private final Deque<Runnable> tasks = new ArrayDeque<>();
    private State state;

    public enum State {
        PAUSED,
        ACTIVE
    }

    public WorkQueue(State state) {
        this.state = state;
    }

    public WorkQueue() {
        this(State.ACTIVE);
    }

    public synchronized void resume() {
        // Set first, so a task that submits during the drain runs inline instead of being queued.
        state = State.ACTIVE;
        while (!tasks.isEmpty()) tasks.remove().run();
    }

    public synchronized void pause() {
        state = State.PAUSED;
    }

    public synchronized void submit(Runnable runnable) {
        if (state == State.ACTIVE) runnable.run();
        else tasks.add(runnable);
    }
}
