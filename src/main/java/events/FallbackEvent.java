package events;

/**
 * Posted on the event bus when the scanner falls back from the Falx engine to the legacy scanner:
 * the error that caused it and the last file the engine was scanning.
 */
public class FallbackEvent {
    private final Throwable throwable;
    private final String lastFilePath;

    public FallbackEvent(Throwable throwable, String lastFilePath) {
        this.throwable = throwable;
        this.lastFilePath = lastFilePath;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public String getLastFilePath() {
        return lastFilePath;
    }
}
