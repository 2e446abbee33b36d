/*
 * Exposes two mutable static int fields, one a literal and one read from R.layout.zenla_vex_card.
 */
package app.resources2;

import com.lantavia.evrovio.R;

public final class LayoutIds {
    public static int layoutId = 0x7f040146;

    public static int zenlaVexCard = R.layout.zenla_vex_card;
}
