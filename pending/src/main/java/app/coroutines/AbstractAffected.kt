/*
 * Base type whose subclasses transform an affected value, printing as class name and hex address.
 */
package app.coroutines

import app.coroutines.core.className
import app.coroutines.core.hexAddress

public abstract class AbstractAffected {
    public abstract fun handle(affected: Any?): Any?

    public override fun toString(): String =
        "$className@$hexAddress"
}
