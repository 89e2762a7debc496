package co.alberia.japantales;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every delay milliseconds on the main thread while running is set. The owner posts
 * tick to start and removes it to stop.
 */
final class BlinkTimer {

    final Handler handler = new Handler(Looper.getMainLooper());
    final long delay = 500;
    boolean running;

    final Runnable tick;

    BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, delay);
                }
            }
        };
    }
}
