/*
 * Answers HTTP Basic challenges by asking the JVM-wide java.net.Authenticator for credentials. On
 * success it returns a copy of the request carrying an Authorization header, or a
 * Proxy-Authorization header when the response code was 407. Returning null tells OkHttp not to
 * retry with credentials. That happens when no Basic challenge is present or when no credentials
 * are returned.
 */
package com.milero.sdk.net.okhttp3;

import okhttp3.Authenticator;
import okhttp3.Challenge;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

/**
 * Adapts {@link Authenticator} to {@link java.net.Authenticator}.
 */
public final class JavaNetAuthenticator implements Authenticator {
    /**
     * With no proxy or a direct one, the URL host is resolved by DNS, and an UnknownHostException
     * propagates out of authenticate. Otherwise the proxy's own address is used, cast to
     * InetSocketAddress.
     */
    private InetAddress getConnectToInetAddress(Proxy proxy, HttpUrl url) throws UnknownHostException {
        return (proxy != null && proxy.type() != Proxy.Type.DIRECT)
                ? ((InetSocketAddress) proxy.address()).getAddress()
                : InetAddress.getByName(url.host());
    }

    @Override
    public Request authenticate(Route route, Response response) throws UnknownHostException {
        List<Challenge> challenges = response.challenges();
        Request request = response.request();
        HttpUrl url = request.url();
        // A 407 means the proxy asks for credentials; any other code is treated as the server
        // asking.
        boolean proxyAuthorization = response.code() == 407;
        Proxy proxy = route.proxy();
        for (int i = 0, size = challenges.size(); i < size; i++) {
            Challenge challenge = challenges.get(i);
            // Challenges are tried in order, and the first Basic one that yields credentials wins;
            // later ones are not consulted.
            if (!"Basic".equalsIgnoreCase(challenge.scheme())) continue;

            PasswordAuthentication auth;
            if (proxyAuthorization) {
                // This branch needs the route to have a proxy with an InetSocketAddress, because
                // host and port are taken from it.
                InetSocketAddress proxyAddress = (InetSocketAddress) proxy.address();
                auth = java.net.Authenticator.requestPasswordAuthentication(
                        proxyAddress.getHostName(), getConnectToInetAddress(proxy, url), proxyAddress.getPort(),
                        url.scheme(), challenge.realm(), challenge.scheme(), url.url(),
                        java.net.Authenticator.RequestorType.PROXY);
            } else {
                auth = java.net.Authenticator.requestPasswordAuthentication(
                        url.host(), getConnectToInetAddress(proxy, url), url.port(), url.scheme(),
                        challenge.realm(), challenge.scheme(), url.url(), java.net.Authenticator.RequestorType.SERVER);
            }

            if (auth != null) {
                // The password char array becomes a String and is encoded with the charset the
                // challenge names.
                String credential = Credentials.basic(
                        auth.getUserName(), new String(auth.getPassword()), challenge.charset());
                return request.newBuilder()
                        .header(proxyAuthorization ? "Proxy-Authorization" : "Authorization", credential)
                        .build();
            }
        }

        return null;
    }
}
