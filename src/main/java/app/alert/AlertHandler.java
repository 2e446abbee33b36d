package app.alert;

/**
 * Receives the behaviour alerts LambadaControl dispatches (set with LambadaControl.setHandler).
 */
public interface AlertHandler {
    void handle(BxAlert alert);
}
