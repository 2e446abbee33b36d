/*
 * Returns the first argument unless it is null, otherwise the second, which must be non-null.
 */
package app.connect;

import java.util.Objects;

public final class ObjectDefaults {

    public static Object orDefault (Object actualObj, Object defaultObj){
        if (actualObj!=null)
            return  actualObj;

        Objects.requireNonNull(defaultObj,"defaultObj");
        return defaultObj;
    }
}
