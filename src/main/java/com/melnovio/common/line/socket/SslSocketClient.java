/*
 * TLS variant of SocketClient whose openSocket builds an SSLContext trusting the certificates in a
 * BKS key store read from an Android raw resource. setKeyStore must be called before connect,
 * because the resource id and password are read when the socket opens.
 */
package com.melnovio.common.line.socket;

import android.content.Context;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * SslSocket client
 * 
 */
public class SslSocketClient extends SocketClient {

  private static final String PROTOCOL = "TLS";
  private static final String TRUST_ALGORITHM = "X509";
  private static final String KEY_STORE_TYPE = "BKS";

  private int rawResourceId;
  private String password;

  public SslSocketClient(String host, int port, int timeout) {
    super(host, port, timeout);
  }

  public SslSocketClient(String host, int port, int timeout, SocketListener listerner) {
    super(host, port, timeout, listerner);
  }

  public void setKeyStore(int rawResourceId, String password) {
    this.rawResourceId = rawResourceId;
    this.password = password;
  }

  @Override
  protected void openSocket(Context context) throws Exception {
    SSLContext sslContext = SSLContext.getInstance(PROTOCOL);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TRUST_ALGORITHM);
    KeyStore trustKeyStore = KeyStore.getInstance(KEY_STORE_TYPE);
    // The Context passed to connect supplies the resources. A null password fails here with an
    // exception that reaches onError through connect.
    trustKeyStore.load(context.getResources().openRawResource(rawResourceId), password.toCharArray());
    tmf.init(trustKeyStore);

    sslContext.init(null, tmf.getTrustManagers(), null);
    // createSocket(host, port) connects with no connect timeout. timeout becomes the read timeout
    // instead, so a read waiting longer throws and ends the receive loop through onError.
    socket = sslContext.getSocketFactory().createSocket(host, port);
    socket.setReceiveBufferSize(receiveBufferSize);
    socket.setSoTimeout(timeout);

    ((SSLSocket) socket).startHandshake();
  }
}
