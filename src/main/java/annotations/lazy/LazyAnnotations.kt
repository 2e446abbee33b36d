package annotations.lazy

import kotlin.reflect.jvm.internal.impl.builtins.StandardNames
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.AnnotationDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations
import kotlin.reflect.jvm.internal.impl.load.java.components.JavaAnnotationMapper
import kotlin.reflect.jvm.internal.impl.load.java.lazy.LazyJavaResolverContext
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaAnnotation
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaAnnotationOwner
import kotlin.reflect.jvm.internal.impl.name.FqName

/**
 * Annotations of the owner are mapped only when they are read, not when this object is built.
 */
class LazyAnnotations(
  private val context: LazyJavaResolverContext,
  private val annotationOwner: JavaAnnotationOwner,
  private val includeExternal: Boolean = false
) : Annotations {
  /**
   * The mapping function is built once by the context and reused by iteration and by lookup.
   */
  private val annotationsByFqName =
      context.components.storageManager.createMemoizedFunctionWithNullableValues { annotation: JavaAnnotation ->
        JavaAnnotationMapper.mapOrResolveJavaAnnotation(annotation, context, includeExternal)
      }

  override fun hasAnnotation(fqName: FqName): Boolean = super.hasAnnotation(fqName)

  /**
   * A deprecation annotation counts as well, so a bare list of annotations is not enough to call
   * this empty.
   */
  override fun isEmpty(): Boolean =
      annotationOwner.annotations.isEmpty() && !annotationOwner.isDeprecatedInJavaDoc

  override fun iterator(): Iterator<AnnotationDescriptor> {
    // The owner's mapped annotations followed by the mapped deprecation annotation; unmapped ones are skipped.
    val sequence: Sequence<AnnotationDescriptor?> =
        annotationOwner.annotations.asSequence().map(annotationsByFqName)
            .plus(JavaAnnotationMapper.findMappedJavaAnnotation(StandardNames.FqNames.deprecated, annotationOwner, context))
    return sequence.filterNotNull().iterator()
  }

  /**
   * A mapped direct annotation is used first; otherwise the lookup falls back to Eb.c_2.a with the
   * same name.
   */
  override fun findAnnotation(fqName: FqName): AnnotationDescriptor? {
    val javaAnnotation = annotationOwner.findAnnotation(fqName)
    if (javaAnnotation != null) {
      val invoke: AnnotationDescriptor? = annotationsByFqName.invoke(javaAnnotation)
      if (invoke != null) {
        return invoke
      }
    }
    return JavaAnnotationMapper.findMappedJavaAnnotation(fqName, annotationOwner, context)
  }
}
