/*
 * Immutable holder of four traffic counters with value equality, plus the builder that
 * VpnDataTransferred.builder() returns. The builder keeps each field as a nullable Long so build()
 * can tell an unset field from zero, and it refuses to build until all four are set.
 */
package app.vpn3;

final class VpnDataTransferredValue extends VpnDataTransferred {
    private final long down;
    private final long up;
    private final long downDiff;
    private final long upDiff;

    private VpnDataTransferredValue(
            long down, long up, long downDiff, long upDiff) {
        this.down = down;
        this.up = up;
        this.downDiff = downDiff;
        this.upDiff = upDiff;
    }

    @Override public long getUp() {
        return up;
    }

    @Override public long getDown() {
        return down;
    }

    @Override public long getDownDiff() {
        return downDiff;
    }

    @Override public long getUpDiff() {
        return upDiff;
    }

    /**
     * Accepts any VpnDataTransferred and compares through its getters, so this object equals
     * another implementation holding the same four values.
     */
    @Override public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o instanceof VpnDataTransferred) {
            VpnDataTransferred that = (VpnDataTransferred) o;
            return (this.down == that.getDown())
                    && (this.up == that.getUp())
                    && (this.downDiff == that.getDownDiff())
                    && (this.upDiff == that.getUpDiff());
        }
        return false;
    }

    @Override public int hashCode() {
        long down = this.down;
        long up = this.up;
        long downDiff = this.downDiff;
        long upDiff = this.upDiff;
        // Each long is folded to an int by XORing its high and low halves. The results are then
        // mixed in the order down, up, downDiff, upDiff with multiplier 1000003, and int overflow
        // simply wraps. For example, -1L folds to 0 and 5L folds to 5. Equal fields give equal
        // hashes, matching equals.
        return (((((((int) (down ^ (down >>> 32))) ^ 1000003) * 1000003)
                ^ ((int) (up ^ (up >>> 32)))) * 1000003)
                ^ ((int) (downDiff ^ (downDiff >>> 32)))) * 1000003
                ^ ((int) (upDiff ^ (upDiff >>> 32)));
    }

    @Override public String toString() {
        return "VpnDataTransferred"
                + "{down=" + down
                + ", up=" + up
                + ", downDiff=" + downDiff
                + ", upDiff=" + upDiff
                + "}";
    }

    static final class ValueBuilder extends VpnDataTransferred.Builder {
        /**
         * Null means the setter has not been called yet.
         */
        private Long down;
        private Long up;
        private Long downDiff;
        private Long upDiff;

        @Override
        public VpnDataTransferred build() {
            if (down != null && up != null
                    && downDiff != null && upDiff != null) {
                return new VpnDataTransferredValue(
                        down, up, downDiff, upDiff);
            }
            // Lists each unset field in the order down, up, downDiff, upDiff. With only down and
            // up set, the message is "Missing required properties: downDiff upDiff".
            StringBuilder missing = new StringBuilder();
            if (down == null) {
                missing.append(" down");
            }
            if (up == null) {
                missing.append(" up");
            }
            if (downDiff == null) {
                missing.append(" downDiff");
            }
            if (upDiff == null) {
                missing.append(" upDiff");
            }
            throw new IllegalStateException(
                    "Missing required properties:" + missing);
        }

        @Override
        public VpnDataTransferred.Builder setDown(long down) {
            // Autoboxes the argument. Calling a setter again overwrites the earlier value.
            this.down = down;
            return this;
        }

        @Override
        public VpnDataTransferred.Builder setDownDiff(long downDiff) {
            this.downDiff = downDiff;
            return this;
        }

        @Override
        public VpnDataTransferred.Builder setUp(long up) {
            this.up = up;
            return this;
        }

        @Override
        public VpnDataTransferred.Builder setUpDiff(long upDiff) {
            this.upDiff = upDiff;
            return this;
        }
    }
}
