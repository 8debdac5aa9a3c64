package com.ad.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ad.wrapper.Wrapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import rx.schedulers.TestScheduler;

/** Records every event on the bus, and waits for them while the main looper and the schedulers run. */
public final class Events {
    public final List<Map<String, Object>> seen = new CopyOnWriteArrayList<>();
    private final TestScheduler scheduler;

    /** With a scheduler, each wait also runs what is due on it. */
    public Events(TestScheduler scheduler) {
        this.scheduler = scheduler;
        Wrapper.events.subscribe(seen::add);
    }

    public List<Map<String, Object>> named(String event) {
        return seen.stream().filter(e -> event.equals(e.get("event"))).collect(Collectors.toList());
    }

    /** Waits up to 10 seconds until the event has come count times; returns that one. */
    public Map<String, Object> await(String event, int count) {
        until(() -> named(event).size() >= count, () -> "no " + event + " x" + count + " in " + seen);
        return named(event).get(count - 1);
    }

    /** Waits up to 10 seconds until the condition holds. */
    public void until(BooleanSupplier condition, Supplier<String> failure) {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            run();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new AssertionError(failure.get());
    }

    public Map<String, Object> await(String event) {
        return await(event, 1);
    }

    /** Runs what is due now on the scheduler and the main looper. */
    public void run() {
        if (scheduler != null) scheduler.triggerActions();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
