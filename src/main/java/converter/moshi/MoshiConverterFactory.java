/*
 * Plugs Moshi into Retrofit so request bodies are written, and response bodies read, as JSON. For
 * each converter request it looks up a Moshi adapter for the target type and its JSON qualifier
 * annotations. It then applies the factory's lenient, failOnUnknown and serializeNulls switches
 * and wraps the adapter in RequestBodyConverter or ResponseBodyConverter. create is the only
 * public entry and leaves all three switches off.
 */
package converter.moshi;

import com.squareup.moshi.JsonQualifier;
import com.squareup.moshi.Moshi;

import retrofit2.Converter;
import retrofit2.Retrofit;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/** A {@linkplain Converter.Factory converter} which uses Moshi to read and write JSON. */
public final class MoshiConverterFactory extends Converter.Factory {
  /**
   * Create an instance using {@code moshi} for conversion.
   */
  public static MoshiConverterFactory create(Moshi moshi) {
    // Checking here means no converter is ever built around a null Moshi.
    if (moshi == null) throw new NullPointerException("moshi == null");
    return new MoshiConverterFactory(moshi, false, false, false);
  }

  private final Moshi moshi;
  private final boolean lenient;
  private final boolean failOnUnknown;
  private final boolean serializeNulls;

  private MoshiConverterFactory(Moshi moshi, boolean lenient, boolean failOnUnknown,
      boolean serializeNulls) {
    this.moshi = moshi;
    this.lenient = lenient;
    this.failOnUnknown = failOnUnknown;
    this.serializeNulls = serializeNulls;
  }

  private static Set<? extends Annotation> getQualifiers(Annotation[] annotations) {
    Set<Annotation> result = null;

    for (var annotation : annotations) {
      if (annotation.annotationType().isAnnotationPresent(JsonQualifier.class)) {
        if (result == null) result = new LinkedHashSet<>();
        result.add(annotation);
      }
    }

    return result != null ? Collections.unmodifiableSet(result) : Collections.emptySet();
  }

  @Override
  public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] annotations,
      Annotation[] methodAnnotations, Retrofit retrofit) {
    // Qualifiers come from the parameter annotations only; methodAnnotations are not consulted.
    var adapter = moshi.adapter(type, getQualifiers(annotations));
    // Each enabled switch wraps the adapter in a new one; with create all three stay false and
    // Moshi's adapter is used unchanged.
    if (lenient) adapter = adapter.lenient();
    if (failOnUnknown) adapter = adapter.failOnUnknown();
    if (serializeNulls) adapter = adapter.serializeNulls();

    return new RequestBodyConverter<>(adapter);
  }

  @Override
  public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
      Retrofit retrofit) {
    // Same adapter setup as for request bodies, built for the declared response type.
    var adapter = moshi.adapter(type, getQualifiers(annotations));
    if (lenient) adapter = adapter.lenient();
    if (failOnUnknown) adapter = adapter.failOnUnknown();
    if (serializeNulls) adapter = adapter.serializeNulls();

    return new ResponseBodyConverter<>(adapter);
  }
}
