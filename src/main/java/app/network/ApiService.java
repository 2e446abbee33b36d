/*
 * Retrofit interface with a single POST that sends a raw body to a full URL given per call.
 */
package app.network;

import retrofit2.Call;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.POST;
import retrofit2.http.Url;
import retrofit2.http.Body;

public interface ApiService {
	@POST
	Call<ResponseBody> uploadFile(@Url String destinationUrl, @Body RequestBody file);
}
