/*
 * Converts each of the three Variance entries to the TypeVariance of the same direction, using an
 * exhaustive when with no fallback branch.
 */
@file:JvmName("q")

package pc

import kotlin.reflect.jvm.internal.impl.types.Variance
import kotlin.reflect.jvm.internal.impl.types.model.TypeVariance

internal fun Variance.a(): TypeVariance {
    return when (this) {
        Variance.INVARIANT -> TypeVariance.INV
        Variance.IN_VARIANCE -> TypeVariance.IN
        Variance.OUT_VARIANCE -> TypeVariance.OUT
    }
}
