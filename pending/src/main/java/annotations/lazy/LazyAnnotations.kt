/*
 * Presents an owner's annotations as a vb.g_2. Each one is converted through a function built once
 * from the context, and one more annotation from Eb.c_2.a is added. Iteration, lookup by name and
 * the emptiness check read the owner again on every call.
 */
package annotations.lazy

class LazyAnnotations(
  private val context: Gb.g_2,
  private val annotationOwner: Kb.d_2,
  private val includeExternal: Boolean = false
) : vb.g_2 {
  /**
   * Built once per instance; includeExternal, false by default, is passed into every conversion.
   */
  private val annotationsByFqName =
      context.a().u().i { annotation: Kb.a_2 ->
        Eb.c_2.e(annotation, context, includeExternal)
      }

  override fun Q0(fqName: Tb.c_2): Boolean = super.Q0(fqName)

  override fun isEmpty(): Boolean =
      annotationOwner.getAnnotations().isEmpty() && !annotationOwner.h()

  override fun iterator(): Iterator<vb.c_2> {
    // The owner's mapped annotations followed by the mapped deprecation annotation; unmapped ones are skipped.
    val sequence: Sequence<vb.c_2?> =
        annotationOwner.getAnnotations().asSequence().map(annotationsByFqName)
            .plus(Eb.c_2.a(rb.k_2.a_2.y, annotationOwner, context))
    return sequence.filterNotNull().iterator()
  }

  /**
   * Returns the converted owner annotation when both the lookup and the conversion give a value;
   * otherwise falls back to Eb.c_2.a for the same name.
   */
  override fun o(fqName: Tb.c_2): vb.c_2? {
    val javaAnnotation = annotationOwner.o(fqName)
    if (javaAnnotation != null) {
      val invoke: vb.c_2? = annotationsByFqName.invoke(javaAnnotation)
      if (invoke != null) {
        return invoke
      }
    }
    return Eb.c_2.a(fqName, annotationOwner, context)
  }
}
