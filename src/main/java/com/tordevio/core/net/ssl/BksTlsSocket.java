package com.tordevio.core.net.ssl;

import android.content.Context;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS client socket that trusts only the certificates in a password-protected BKS keystore read
 * from a raw resource, issued for the host it connects to. setCertificate must be called before
 * openSocket, since a null password throws at toCharArray.
 */
public class BksTlsSocket extends SocketClient {

    private static final String PROTOCOL_TLS = "TLS";
    private static final String ALGORITHM_X509 = "X509";
    private static final String KEYSTORE_BKS = "BKS";

    private int certificateResId;
    private String certificatePassword;

    public BksTlsSocket(String host, int port, int timeout) {
        super(host, port, timeout);
    }

    public BksTlsSocket(String host, int port, int timeout, SocketListener listener) {
        super(host, port, timeout, listener);
    }

    public void setCertificate(int certificateResId, String certificatePassword) {
        this.certificateResId = certificateResId;
        this.certificatePassword = certificatePassword;
    }

    @Override
    protected void openSocket(Context context) throws Exception {
        SSLContext sslContext = SSLContext.getInstance(PROTOCOL_TLS);

        TrustManagerFactory factory = TrustManagerFactory.getInstance(ALGORITHM_X509);
        KeyStore trustStore = KeyStore.getInstance(KEYSTORE_BKS);
        InputStream certificateInput = context.getResources().openRawResource(certificateResId);
        trustStore.load(certificateInput, certificatePassword.toCharArray());
        factory.init(trustStore);

        // Null key managers mean no client certificate is presented; only the server side is
        // checked against the keystore.
        sslContext.init(null, factory.getTrustManagers(), null);

        socket = sslContext.getSocketFactory().createSocket(host, port);
        socket.setReceiveBufferSize(receiveBufferSize);
        // Reads block for at most connectTimeout ms. The explicit handshake below makes trust
        // failures throw from openSocket rather than on first I/O.
        socket.setSoTimeout(connectTimeout);
        // The handshake also checks that the certificate names the host connected to.
        SSLParameters parameters = ((SSLSocket) socket).getSSLParameters();
        parameters.setEndpointIdentificationAlgorithm("HTTPS");
        ((SSLSocket) socket).setSSLParameters(parameters);
        //必须调用
        ((SSLSocket) socket).startHandshake();
    }
}
