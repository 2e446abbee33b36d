/*
 * Extension that wraps an owner and this context in LazyAnnotations.
 */
package annotations.lazy

fun Gb.g_2.createAnnotations(annotationsOwner: Kb.d_2): vb.g_2 =
  LazyAnnotations(this, annotationsOwner)
