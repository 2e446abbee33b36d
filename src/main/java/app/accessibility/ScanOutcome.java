package app.accessibility;

/**
 * A rule's answer to one event: the record it made (or null) and flags for the event processor.
 */
public final class ScanOutcome {
    /** The record repeats while the same dialog stays up: send it only when it differs from the last. */
    public static final int FLAG_ONCE = 1;

    private final int flags;
    private final ScanRecord record;

    public ScanOutcome(ScanRecord record) {
        this(0, record);
    }

    public ScanOutcome(int flags, ScanRecord record) {
        this.flags = flags;
        this.record = record;
    }

    public ScanRecord getRecord() {
        return record;
    }

    public int getFlags() {
        return flags;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }
}
