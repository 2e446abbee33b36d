/*
 * Serialises a value to JSON in memory with a Moshi adapter and returns it as a request body
 * labelled as UTF-8 JSON.
 */
package converter.moshi;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonWriter;

import retrofit2.Converter;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;

import java.io.IOException;

final class RequestBodyConverter<T> implements Converter<T, RequestBody> {
  private static final MediaType MEDIA_TYPE = MediaType.get("application/json; charset=UTF-8");

  private final JsonAdapter<T> adapter;

  RequestBodyConverter(JsonAdapter<T> adapter) {
    this.adapter = adapter;
  }

  @Override public RequestBody convert(T value) throws IOException {
    var buffer = new Buffer();
    var jsonWriter = JsonWriter.of(buffer);
    adapter.toJson(jsonWriter, value);
    // The whole JSON is serialised into memory first, so the body has a known length before it is
    // sent.
    return RequestBody.create(MEDIA_TYPE, buffer.readByteString());
  }
}
