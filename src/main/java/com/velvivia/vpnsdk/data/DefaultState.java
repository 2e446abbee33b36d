/*
 * Protobuf-lite enum that maps wire numbers 0 and 1 to DEFAULT and NOT_DEFAULT, and keeps
 * UNRECOGNIZED for any other number.
 */
package com.velvivia.vpnsdk.data;

import com.google.protobuf.Internal;

public enum DefaultState implements Internal.EnumLite {
    DEFAULT(0),
    NOT_DEFAULT(1),
    /**
     * UNRECOGNIZED stores -1, but getNumber throws for it instead of returning that value.
     */
    UNRECOGNIZED(-1);
    
    private static final Internal.EnumLiteMap<DefaultState> internalValueMap;
    private final int number;

    static {
        internalValueMap = new Internal.EnumLiteMap<DefaultState>() {
            @Override
            public DefaultState findValueByNumber(int number) {
                return DefaultState.forNumber(number);
            }
        };
    }

    @Override
    public final int getNumber() {
        if (this != UNRECOGNIZED) {
            return this.number;
        }
        throw new IllegalArgumentException("Can't get the number of an unknown enum value.");
    }

    public static DefaultState forNumber(int value) {
        switch (value) {
            case 0:
                return DEFAULT;
            case 1:
                return NOT_DEFAULT;
            // Any number other than 0 or 1, for example 7, gives null rather than UNRECOGNIZED, so
            // callers must check for null.
            default:
                return null;
        }
    }

    private DefaultState(int value) {
        this.number = value;
    }
}
