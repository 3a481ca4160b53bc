// Stand-in for the Firebase Remote Config settings class, which no registry serves: keeps the
// minimum fetch interval it was built with.
package config;

public class RemoteSettings {
    private final long fetchInterval;

    private RemoteSettings(long fetchInterval) {
        this.fetchInterval = fetchInterval;
    }

    public static class Builder {
        private long fetchInterval;

        public Builder setFetchInterval(long seconds) {
            this.fetchInterval = seconds;
            return this;
        }

        public RemoteSettings build() {
            return new RemoteSettings(fetchInterval);
        }
    }
}
