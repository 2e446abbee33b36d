/*
 * Adds a rawType property to any reflection Type, delegating to TypeUtils.getRawType.
 */
package util.reflect

import java.lang.reflect.Type

val Type.rawType: Class<*> get() = TypeUtils.getRawType(this)
