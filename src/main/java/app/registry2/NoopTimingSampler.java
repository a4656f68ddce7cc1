package app.registry2;

/**
 * Sampler whose overrides skip all timing, so close() never throws even without start().
 */
public final class NoopTimingSampler extends TimingSampler {
    public NoopTimingSampler(String unusedTag) {
        super(unusedTag);
    }

    @Override
    public void start() {
        // do nothing
    }

    @Override
    public void close() {
        // do nothing
    }

    @Override
    public void record(long delta) {
        // do nothing
    }

    @Override
    public void recordSince(long startMicros) {
        // do nothing
    }

    public static final NoopTimingSampler INSTANCE = new NoopTimingSampler("unusedTag");
}
