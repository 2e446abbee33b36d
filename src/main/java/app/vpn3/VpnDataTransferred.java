/*
 * Abstract value type for transfer counters. builder() returns a VpnDataTransferredValue builder
 * whose build() throws unless all four setters were called.
 */
package app.vpn3;

public abstract class VpnDataTransferred implements DataTransferredInfo {
    VpnDataTransferred() {
    }

    public static Builder builder() {
        return new VpnDataTransferredValue.ValueBuilder();
    }

    public abstract static class Builder {
        Builder() {
        }

        public abstract VpnDataTransferred build();

        public abstract Builder setDown(long j);

        public abstract Builder setDownDiff(long j);

        public abstract Builder setUp(long j);

        public abstract Builder setUpDiff(long j);
    }
}
