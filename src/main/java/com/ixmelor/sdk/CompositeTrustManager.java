/*
 * Combines several X509 trust managers into one whose delegate list can be replaced at any time.
 * SslAccelerator builds its SSLContext on this object, and AcceleratorInitTask later swaps the
 * list. The AtomicReference gives each server check one consistent snapshot of the list.
 */
package com.ixmelor.sdk;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.X509TrustManager;

final class CompositeTrustManager implements X509TrustManager
{
    final SslAccelerator owner;

    public CompositeTrustManager(SslAccelerator sslAccelerator)
    {
        owner = sslAccelerator;
        trustManagers = new AtomicReference<>();
    }

    final AtomicReference<ArrayList<X509TrustManager>> trustManagers;

    public final void setTrustManagers(ArrayList<X509TrustManager> list)
    {
        trustManagers.set(list);
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType)
    {
    }

    // Trusts the chain as soon as one of the delegates accepts it
    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
        ArrayList<X509TrustManager> trustManagers = this.trustManagers.get();
        CertificateException lastException =
                new CertificateException("No TrustManager available");
        // Delegates are tried in list order and the first success returns; if all reject, the last
        // rejection is rethrown, and an empty list throws the "No TrustManager available"
        // exception.
        for (X509TrustManager next : trustManagers)
        {
            try
            {
                next.checkServerTrusted(chain, authType);
                return;
            }
            catch(CertificateException e)
            {
                lastException = e;
            }
        }

        throw lastException;
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers()
    {
        return new X509Certificate[0];
    }
}
