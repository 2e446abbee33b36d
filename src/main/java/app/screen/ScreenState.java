/*
 * The two screen states the receiver switches between, each tagged with an int.
 */
package app.screen;

public enum ScreenState {
    SCREEN_STATE_OFF(0),
    SCREEN_STATE_ON_AND_UNLOCKED(1);

    private final int value;

    ScreenState(int value) {
        this.value = value;
    }
}
