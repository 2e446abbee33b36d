package events;

/**
 * Package event, type 2, the only one that starts as reported.
 */
public class PackageEvent extends Event2 {
    public PackageEvent(PackageData packageData) {
        super(2, packageData.toJson(), true);
    }
}
