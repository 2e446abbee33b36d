/*
 * Validates UTF-8 either in one pass or in chunks, carrying a packed int state between calls.
 * validateBytes skips ASCII and hands the rest to validateSegment, which decodes one sequence at a
 * time and packs any sequence cut off by the end of input. checkPartialState unpacks that state,
 * finishes the sequence with new bytes, then validates the rest. Java bytes are signed: -65 is
 * 0xBF, -62 0xC2, -32 0xE0, -16 0xF0, -12 0xF4.
 */
package app.utf8;

/**
 * Incremental UTF-8 validation. Results are 0 for well-formed input, -1 for malformed input,
 * or a packed partial state when the input ends inside a multi-byte sequence.
 */
final class Utf8Validator {

    /**
     * Keeps a lone lead byte as the state and rejects leads above 0xF4.
     */
    private static int checkSingleByte(int i) {
        if (i > -12) {
            return -1;
        }
        return i;
    }

    /**
     * Packs the bytes as (i2 << 8) ^ i. The sign bits cancel, leaving byte 1 as ~i2 and the top
     * bytes zero, so the state is never 0 or -1.
     */
    private static int checkTwoBytes(int i, int i2) {
        if (i > -12 || i2 > -65) {
            return -1;
        }
        return (i2 << 8) ^ i;
    }

    /**
     * The third byte survives unchanged in byte 2, which checkPartialState reads back with (byte)
     * (i >> 16).
     */
    private static int checkThreeBytes(int i, int i2, int i3) {
        if (i > -12 || i2 > -65 || i3 > -65) {
            return -1;
        }
        return i ^ (i2 << 8) ^ (i3 << 16);
    }

    /**
     * The three-byte branch passes 0 or 1 bytes after the lead and the four-byte branch 0 to 2, so
     * the AssertionError is not reached from this class.
     */
    private static int checkPartialSequence(byte[] bArr, int i, int i2) {
        byte b = bArr[i - 1];
        int i3 = i2 - i;
        if (i3 != 0) {
            if (i3 != 1) {
                if (i3 == 2) {
                    return checkThreeBytes(b, (int) bArr[i], (int) bArr[i + 1]);
                }
                throw new AssertionError();
            }
            return checkTwoBytes(b, (int) bArr[i]);
        }
        return checkSingleByte(b);
    }

    public static boolean isValidUtf8(byte[] bArr) {
        return isValidUtf8Range(bArr, 0, bArr.length);
    }

    public static boolean isValidUtf8Range(byte[] bArr, int i, int i2) {
        return validateBytes(bArr, i, i2) == 0;
    }

    /**
     * A zero state means nothing is pending. Otherwise (byte) i is the lead and ~(i >> 8) the
     * second byte, which is 0 when only the lead was stored, since sign extension fills i >> 8
     * with ones.
     */
    public static int checkPartialState(int i, byte[] bArr, int i2, int i3) {
        if (i != 0) {
            if (i2 >= i3) {
                return i;
            }
            byte b = (byte) i;
            int i4;
            if (b < -32) {
                if (b < -62) {
                    return -1;
                }
                i4 = i2 + 1;
                if (bArr[i2] > -65) {
                    return -1;
                }
                i2 = i4;
            } else if (b < -16) {
                byte b2 = (byte) (~(i >> 8));
                if (b2 == 0) {
                    int i5 = i2 + 1;
                    b2 = bArr[i2];
                    if (i5 >= i3) {
                        return checkTwoBytes(b, (int) b2);
                    }
                    i2 = i5;
                }
                if (b2 > -65 || ((b == -32 && b2 < -96) || (b == -19 && b2 >= -96))) {
                    return -1;
                }
                i4 = i2 + 1;
                if (bArr[i2] > -65) {
                    return -1;
                }
                i2 = i4;
            } else {
                int b3 = (byte) (~(i >> 8));
                int i6;
                byte b4;
                if (b3 == 0) {
                    i6 = i2 + 1;
                    b3 = bArr[i2];
                    if (i6 >= i3) {
                        return checkTwoBytes(b, b3);
                    }
                    b4 = 0;
                } else {
                    b4 = (byte) (i >> 16);
                    i6 = i2;
                }
                if (b4 == 0) {
                    int i7 = i6 + 1;
                    b4 = bArr[i6];
                    if (i7 >= i3) {
                        return checkThreeBytes(b, b3, (int) b4);
                    }
                    i6 = i7;
                }
                if (b3 > -65 || (((b3 + 112) + (b << 28)) >> 30) != 0 || b4 > -65) {
                    return -1;
                }
                i2 = i6 + 1;
                if (bArr[i6] > -65) {
                    return -1;
                }
            }
        }
        return validateBytes(bArr, i2, i3);
    }

    public static int validateBytes(byte[] bArr, int i, int i2) {
        while (i < i2 && bArr[i] >= 0) {
            i++;
        }
        if (i >= i2) {
            return 0;
        }
        return validateSegment(bArr, i, i2);
    }

    private static int validateSegment(byte[] bArr, int i, int i2) {
        while (i < i2) {
            int i3 = i + 1;
            byte b = bArr[i];
            if (b < 0) {
                if (b < -32) {
                    // Returns the raw lead unchecked; checkPartialState rejects a lead below 0xC2
                    // once more bytes arrive.
                    if (i3 >= i2) {
                        return b;
                    }
                    // Rejects C0 and C1, which only form overlong encodings, and stray
                    // continuation bytes, which are all below -62.
                    if (b >= -62) {
                        i = i3 + 1;
                        if (bArr[i3] <= -65) {
                            continue;
                        }
                    }
                    return -1;
                } else if (b < -16) {
                    if (i3 >= i2 - 1) {
                        return checkPartialSequence(bArr, i3, i2);
                    }
                    int i4 = i3 + 1;
                    byte b2 = bArr[i3];
                    // E0 needs a second byte of at least 0xA0 to avoid overlong forms, and ED must
                    // stay below 0xA0 to exclude surrogates.
                    if (b2 > -65 || ((b == -32 && b2 < -96) || (b == -19 && b2 >= -96))) {
                        return -1;
                    }
                    i = i4 + 1;
                    if (bArr[i4] <= -65) {
                        continue;
                    }
                    return -1;
                } else if (i3 >= i2 - 2) {
                    return checkPartialSequence(bArr, i3, i2);
                } else {
                    int i5 = i3 + 1;
                    int i6 = bArr[i3];
                    // The lead's low nibble shifted to the top, plus i6 + 112, must leave the top
                    // two bits clear. This rejects F0 with a second byte below 0x90, F4 with 0x90
                    // or more, and leads F5 to FF. For F0 8F, -113 + 112 = -1, so it is rejected.
                    if (i6 <= -65 && (((i6 + 112) + (b << 28)) >> 30) == 0) {
                        int i7 = i5 + 1;
                        if (bArr[i5] <= -65) {
                            i = i7 + 1;
                            if (bArr[i7] <= -65) {
                                continue;
                            }
                        }
                    }
                    return -1;
                }
            }
            i = i3;
        }
        return 0;
    }
}
