/*
 * Measures durations in microseconds from the monotonic elapsedRealtimeNanos clock. start() stamps
 * startMicros, close() records the time since that stamp, and record() folds each delta into a
 * running count plus min and max. Every 50th sample calls SampleReporter.report(), and the window
 * resets after 500 samples or after a gap of at least one second.
 */
package app.registry2;

import android.os.SystemClock;

import java.io.Closeable;
import java.util.HashMap;

public class TimingSampler implements Closeable {

    public static final HashMap cache = new HashMap<>();

    public long startMicros;
    public int sampleCount;
    /**
     * Integer extremes act as sentinels, so the first record() replaces both min and max with its
     * delta.
     */
    public long minSample = Integer.MAX_VALUE;
    public long maxSample = Integer.MIN_VALUE;
    public long lastSampleMicros;

    public TimingSampler(String tag) {
    }

    public void start() {
        startMicros = SystemClock.elapsedRealtimeNanos() / 1_000;
    }

    @Override
    public void close() {
        // Zero means start never ran or a window reset in record cleared it.
        if (startMicros == 0) throw new IllegalStateException("Did you forget to call start()?");
        recordSince(startMicros);
    }

    public void record(long delta) {
        long nowMicros = SystemClock.elapsedRealtimeNanos() / 1_000;
        // Start a fresh window after a second without samples
        if (lastSampleMicros != 0 && nowMicros - lastSampleMicros >= 1_000_000) {
            sampleCount = 0;
            startMicros = 0;
            this.minSample = Integer.MAX_VALUE;
            this.maxSample = Integer.MIN_VALUE;
        }
        lastSampleMicros = nowMicros;
        sampleCount++;
        this.minSample = Math.min(minSample, delta);
        this.maxSample = Math.max(maxSample, delta);

        if ((sampleCount % 50) == 0) {
            SampleReporter.report();
        }

        // At count 500 the 50-sample report above has already fired, the tenth in this window.
        // Every field except lastSampleMicros is then cleared, so a later close() throws until
        // start() runs again.
        if (sampleCount % 500 == 0) {
            sampleCount = 0;
            startMicros = 0;
            minSample = Integer.MAX_VALUE;
            this.maxSample = Integer.MIN_VALUE;
        }
    }

    public void recordSince(long startMicros) {
        record(SystemClock.elapsedRealtimeNanos() / 1_000 - startMicros);
    }
}
