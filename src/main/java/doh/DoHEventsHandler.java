/*
 * One-method callback taking a ParentalQuery, registered through Doh.setEventsHandler.
 */
package doh;

public interface DoHEventsHandler {
    void onBlockDomain(ParentalQuery p0);
}
