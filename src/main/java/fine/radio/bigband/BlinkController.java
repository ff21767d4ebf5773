package fine.radio.bigband;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a runnable every {@link #interval} ms on the main thread while {@link #running}. The owner
 * starts it by posting {@link #runnable} and setting running, and stops it by removing the
 * callbacks and clearing running.
 */
public class BlinkController {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final long interval = 500L;
    public boolean running;

    public final Runnable runnable;

    public BlinkController(final Runnable blink) {
        runnable = new Runnable() {
            @Override
            public void run() {
                blink.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
