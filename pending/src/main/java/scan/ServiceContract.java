/*
 * Marker interface that adds no members to BDScanManager.
 */
package scan;

public interface ServiceContract extends BDScanManager {

}
