package accessibility;

import android.content.Context;

/**
 * Timing facts a control request reports about the accessibility service: how long the screen has
 * been on (start delay) and off (retry delay), and the time of the last cloud answer (timeout).
 */
public class TimingConfig {
    private final Context context;
    private final long startDelay;
    private final long retryDelay;
    private final long timeout;

    private TimingConfig(Builder builder) {
        this.context = builder.context;
        this.startDelay = builder.startDelay;
        this.retryDelay = builder.retryDelay;
        this.timeout = builder.timeout;
    }

    public Context getContext() {
        return context;
    }

    public long getStartDelay() {
        return startDelay;
    }

    public long getRetryDelay() {
        return retryDelay;
    }

    public long getTimeout() {
        return timeout;
    }

    public static class Builder {
        private final Context context;
        private long startDelay;
        private long retryDelay;
        private long timeout;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setStartDelay(long startDelay) {
            this.startDelay = startDelay;
            return this;
        }

        public Builder setRetryDelay(long retryDelay) {
            this.retryDelay = retryDelay;
            return this;
        }

        public Builder setTimeout(long timeout) {
            this.timeout = timeout;
            return this;
        }

        public TimingConfig build() {
            return new TimingConfig(this);
        }
    }
}
