/*
 * Receives the raw OkHttp response, or null after the last retry fails.
 */
package app.http;

import okhttp3.Response;

public interface ResponseCallback {
    void onResponse(Response response);
}
