package com.mivorio.dev603083.app925372;

import android.os.Handler;

/**
 * Runs a task on the main thread twice a second from start() until stop(), to blink a view.
 */
public class BlinkTimer {
    private static final long INTERVAL_MS = 500;

    /**
     * A Handler built with no looper uses the creating thread's, so construct this on the main
     * thread.
     */
    private final Handler handler = new Handler();
    private final Runnable tick;

    public BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // Removing first means a second start() restarts the cycle instead of running two chains
        // of ticks.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
