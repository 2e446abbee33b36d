package annotations.lazy

import kotlin.reflect.jvm.internal.impl.descriptors.annotations.Annotations
import kotlin.reflect.jvm.internal.impl.load.java.lazy.LazyJavaResolverContext
import kotlin.reflect.jvm.internal.impl.load.java.structure.JavaAnnotationOwner

/**
 * Wraps the owner so its annotations are resolved lazily, leaving external annotations out by
 * default.
 */
fun LazyJavaResolverContext.createAnnotations(annotationsOwner: JavaAnnotationOwner): Annotations =
  LazyAnnotations(this, annotationsOwner)
