package com.lantavia.applock.sdk.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * The on-screen PIN keypad: fills the keypad view with the digit keys and a delete key, and sends
 * each press to the key listener as the key event a number pad would send.
 */
public class PinPad {

    private static final String[][] ROWS = {{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"", "0", "⌫"}};

    private final View.OnKeyListener listener;
    private final View keypad;
    private final java.util.List<Button> keys = new java.util.ArrayList<>();

    public PinPad(View keypad, View.OnKeyListener listener) {
        this.keypad = keypad;
        this.listener = listener;
        if (keypad instanceof ViewGroup) {
            build((ViewGroup) keypad);
        }
    }

    private void build(ViewGroup parent) {
        parent.removeAllViews();
        Context context = parent.getContext();
        if (parent instanceof LinearLayout) {
            ((LinearLayout) parent).setOrientation(LinearLayout.VERTICAL);
        }
        for (String[] row : ROWS) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(LinearLayout.HORIZONTAL);
            line.setGravity(Gravity.CENTER);
            for (String label : row) {
                Button key = new Button(context);
                key.setText(label);
                if (label.isEmpty()) {
                    key.setVisibility(View.INVISIBLE);
                } else {
                    final int keyCode = "⌫".equals(label) ? KeyEvent.KEYCODE_DEL
                            : KeyEvent.KEYCODE_NUMPAD_0 + (label.charAt(0) - '0');
                    key.setOnClickListener(v -> press(v, keyCode));
                    keys.add(key);
                }
                line.addView(key, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            }
            parent.addView(line);
        }
    }

    private void press(View view, int keyCode) {
        listener.onKey(view, keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        listener.onKey(view, keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    public void setKeysEnabled(boolean enabled) {
        for (Button key : keys) {
            key.setEnabled(enabled);
        }
        keypad.setEnabled(enabled);
    }
}
