package crypto.xxtea;

import android.webkit.SslErrorHandler;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class CertificateCallback implements Callback
{
    final WebClient logger;

    final SslErrorHandler handler;

    CertificateCallback(WebClient logger, SslErrorHandler handler) {
        this.logger = logger;
        this.handler = handler;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        logger.logWarning("checkCertificates error", e);
        logger.postSslDialog(handler);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            logger.logInfo("checkCertificates " + response.body().string());

        } catch (Exception e) {
            logger.logWarning("checkCertificates onResponse error", e);
        }
        handler.proceed();
    }
}
