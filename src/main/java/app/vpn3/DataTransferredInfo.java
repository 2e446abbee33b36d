/*
 * Read-only view of up and down traffic totals and their diffs.
 */
package app.vpn3;

public interface DataTransferredInfo
{
	long getUp();

	long getDown();

	long getDownDiff();

	long getUpDiff();
}
