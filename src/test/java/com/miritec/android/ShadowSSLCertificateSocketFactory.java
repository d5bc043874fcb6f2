package com.miritec.android;

import android.net.SSLCertificateSocketFactory;
import android.net.SSLSessionCache;

import org.apache.http.conn.ssl.SSLSocketFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's part (robolectric.properties): Android's factory casts every socket to its native
 * OpenSSL socket, which the JVM has not, so HttpRunner gets the factory it falls back to where
 * SSLCertificateSocketFactory is missing: the JVM's TLS with its trust store.
 */
@Implements(SSLCertificateSocketFactory.class)
public class ShadowSSLCertificateSocketFactory {

    @Implementation
    protected static SSLSocketFactory getHttpSocketFactory(int handshakeTimeoutMillis, SSLSessionCache cache) {
        // The handshake timeout and session cache are not used; the default factory verifies host
        // names against the JVM's trust store.
        return SSLSocketFactory.getSocketFactory();
    }
}
