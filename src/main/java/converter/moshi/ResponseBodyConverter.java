/*
 * Parses a response body into a value with a Moshi adapter, closing the body whether parsing
 * succeeds or throws.
 */
package converter.moshi;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonReader;

import com.squareup.moshi.JsonDataException;

import retrofit2.Converter;

import okhttp3.ResponseBody;

import okio.ByteString;

import java.io.IOException;

final class ResponseBodyConverter<T> implements Converter<ResponseBody, T> {
  private static final ByteString UTF8_BOM = ByteString.decodeHex("EFBBBF");

  private final JsonAdapter<T> adapter;

  ResponseBodyConverter(JsonAdapter<T> adapter) {
    this.adapter = adapter;
  }

  @Override public T convert(ResponseBody value) throws IOException {
    var source = value.source();
    try {
      // A leading UTF-8 byte order mark is skipped, because the JSON reader would otherwise reject
      // it as an unexpected character.
      if (source.rangeEquals(0, UTF8_BOM)) {
        source.skip(UTF8_BOM.size());
      }

      var reader = JsonReader.of(source);
      var result = adapter.fromJson(reader);
      // Content after the first value, such as a second object, is an error rather than being
      // ignored.
      if (reader.peek() != JsonReader.Token.END_DOCUMENT) {
        throw new JsonDataException("JSON document was not fully consumed.");
      }
      return result;
    } finally {
      value.close();
    }
  }
}
