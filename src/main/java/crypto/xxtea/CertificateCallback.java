/*
 * OkHttp callback that settles a WebView SSL error after a certificate check request. A failed
 * request logs a warning and passes the handler to the client's postSslDialog, while any response
 * logs its body and then calls proceed on the handler, even if reading the body throws.
 */
package crypto.xxtea;

import android.webkit.SslErrorHandler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class CertificateCallback implements Callback
{
    final WebClient client;

    final SslErrorHandler handler;

    CertificateCallback(WebClient client, SslErrorHandler handler) {
        this.client = client;
        this.handler = handler;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        client.logWarning("checkCertificates error", e);
        client.postSslDialog(handler);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            client.logInfo("checkCertificates " + response.body().string());

        } catch (Exception e) {
            client.logWarning("checkCertificates onResponse error", e);
        }
        handler.proceed();
    }
}
