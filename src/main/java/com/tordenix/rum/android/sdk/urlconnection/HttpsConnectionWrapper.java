/*
 * Stands in for an HTTPS connection so the app's usual URLConnection calls keep working while a
 * ConnectionExchange, built from the same wrapped connection and a ResourceUrlFilter, sees the key
 * moments of the request. Calls that open the connection or the request body call exchange.start
 * first, and pass any IOException to exchange.failed before rethrowing it. Response getters that
 * can throw go through exchange.read, and header and metadata getters through
 * exchange.readQuietly. Request setup, TLS details, getErrorStream and disconnect go straight to
 * the wrapped connection with no exchange call. The overridden methods keep all request state in
 * the wrapped connection, not in this object's inherited fields.
 */
package com.tordenix.rum.android.sdk.urlconnection;

import com.tordenix.rum.android.sdk.resourcetrace.ResourceUrlFilter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * What the app gets for an HTTPS connection: every call goes to the wrapped connection, and the
 * exchange is captured around it (see ConnectionExchange).
 */
public class HttpsConnectionWrapper extends HttpsURLConnection {
    /**
     * The wrapped connection that does the real work; it is public, and calls made on it directly
     * skip the exchange.
     */
    public final HttpsURLConnection connection;
    /**
     * Created once per wrapper from the same connection, so each exchange call below refers to
     * this one request.
     */
    private final ConnectionExchange exchange;

    public HttpsConnectionWrapper(HttpsURLConnection connection, ResourceUrlFilter filter) {
        // The HttpsURLConnection constructor needs a URL, so the wrapped connection's URL is
        // passed up; getURL is still overridden to read it from the wrapped connection.
        super(connection.getURL());
        this.connection = connection;
        this.exchange = new ConnectionExchange(connection, filter);
    }

    @Override
    public void connect() throws IOException {
        // start comes before the wrapped connect, so the exchange hears of the request before any
        // network work begins.
        exchange.start();
        try {
            connection.connect();
        } catch (IOException e) {
            // The failure goes to the exchange and the same exception is rethrown, so the app sees
            // exactly what the wrapped connection threw.
            exchange.failed(e);
            throw e;
        }
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        // start is called here as well because an app can open the body stream without calling
        // connect first, which makes this its first network step.
        exchange.start();
        try {
            return connection.getOutputStream();
        } catch (IOException e) {
            exchange.failed(e);
            throw e;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // exchange.read takes a call that may throw IOException and returns that call's result;
        // the method reference keeps the wrapped connection as the receiver.
        return exchange.read(connection::getInputStream);
    }

    @Override
    public int getResponseCode() throws IOException {
        return exchange.read(connection::getResponseCode);
    }

    @Override
    public String getResponseMessage() throws IOException {
        return exchange.read(connection::getResponseMessage);
    }

    @Override
    public Object getContent() throws IOException {
        return exchange.read(connection::getContent);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Object getContent(Class[] classes) throws IOException {
        // A lambda is needed so the classes argument is captured; the raw Class[] matches the
        // URLConnection signature, hence the rawtypes suppression.
        return exchange.read(() -> connection.getContent(classes));
    }

    @Override
    public String getHeaderField(String name) {
        // Header getters declare no IOException, so they go through readQuietly rather than read.
        return exchange.readQuietly(() -> connection.getHeaderField(name));
    }

    @Override
    public String getHeaderField(int n) {
        return exchange.readQuietly(() -> connection.getHeaderField(n));
    }

    @Override
    public String getHeaderFieldKey(int n) {
        return exchange.readQuietly(() -> connection.getHeaderFieldKey(n));
    }

    @Override
    public Map<String, List<String>> getHeaderFields() {
        return exchange.readQuietly(connection::getHeaderFields);
    }

    @Override
    public int getHeaderFieldInt(String name, int defaultValue) {
        // defaultValue is passed through unchanged, so the wrapped connection still decides what
        // to return when the header is missing or not a number.
        return exchange.readQuietly(() -> connection.getHeaderFieldInt(name, defaultValue));
    }

    @Override
    public long getHeaderFieldLong(String name, long defaultValue) {
        return exchange.readQuietly(() -> connection.getHeaderFieldLong(name, defaultValue));
    }

    @Override
    public long getHeaderFieldDate(String name, long defaultValue) {
        return exchange.readQuietly(() -> connection.getHeaderFieldDate(name, defaultValue));
    }

    @Override
    public int getContentLength() {
        return exchange.readQuietly(connection::getContentLength);
    }

    @Override
    public long getContentLengthLong() {
        return exchange.readQuietly(connection::getContentLengthLong);
    }

    @Override
    public String getContentType() {
        return exchange.readQuietly(connection::getContentType);
    }

    @Override
    public String getContentEncoding() {
        return exchange.readQuietly(connection::getContentEncoding);
    }

    @Override
    public long getExpiration() {
        return exchange.readQuietly(connection::getExpiration);
    }

    @Override
    public long getDate() {
        return exchange.readQuietly(connection::getDate);
    }

    @Override
    public long getLastModified() {
        return exchange.readQuietly(connection::getLastModified);
    }

    @Override
    public InputStream getErrorStream() {
        // Goes straight to the wrapped connection with no exchange call, unlike the response
        // getters above.
        return connection.getErrorStream();
    }

    @Override
    public void disconnect() {
        // Forwarded with no exchange call.
        connection.disconnect();
    }

    @Override
    public boolean usingProxy() {
        return connection.usingProxy();
    }

    @Override
    public Permission getPermission() throws IOException {
        return connection.getPermission();
    }

    @Override
    public URL getURL() {
        return connection.getURL();
    }

    @Override
    public void setRequestMethod(String method) throws ProtocolException {
        // The request setup methods from here on only forward, so they follow the wrapped
        // connection's rules, such as being set before it connects.
        connection.setRequestMethod(method);
    }

    @Override
    public String getRequestMethod() {
        return connection.getRequestMethod();
    }

    @Override
    public void setRequestProperty(String key, String value) {
        connection.setRequestProperty(key, value);
    }

    @Override
    public void addRequestProperty(String key, String value) {
        connection.addRequestProperty(key, value);
    }

    @Override
    public String getRequestProperty(String key) {
        return connection.getRequestProperty(key);
    }

    @Override
    public Map<String, List<String>> getRequestProperties() {
        return connection.getRequestProperties();
    }

    @Override
    public void setFixedLengthStreamingMode(int contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setFixedLengthStreamingMode(long contentLength) {
        connection.setFixedLengthStreamingMode(contentLength);
    }

    @Override
    public void setChunkedStreamingMode(int chunkLength) {
        connection.setChunkedStreamingMode(chunkLength);
    }

    @Override
    public void setInstanceFollowRedirects(boolean followRedirects) {
        connection.setInstanceFollowRedirects(followRedirects);
    }

    @Override
    public boolean getInstanceFollowRedirects() {
        return connection.getInstanceFollowRedirects();
    }

    @Override
    public void setConnectTimeout(int timeout) {
        connection.setConnectTimeout(timeout);
    }

    @Override
    public int getConnectTimeout() {
        return connection.getConnectTimeout();
    }

    @Override
    public void setReadTimeout(int timeout) {
        connection.setReadTimeout(timeout);
    }

    @Override
    public int getReadTimeout() {
        return connection.getReadTimeout();
    }

    @Override
    public void setDoInput(boolean doInput) {
        connection.setDoInput(doInput);
    }

    @Override
    public boolean getDoInput() {
        return connection.getDoInput();
    }

    @Override
    public void setDoOutput(boolean doOutput) {
        connection.setDoOutput(doOutput);
    }

    @Override
    public boolean getDoOutput() {
        return connection.getDoOutput();
    }

    @Override
    public void setAllowUserInteraction(boolean allowUserInteraction) {
        connection.setAllowUserInteraction(allowUserInteraction);
    }

    @Override
    public boolean getAllowUserInteraction() {
        return connection.getAllowUserInteraction();
    }

    @Override
    public void setUseCaches(boolean useCaches) {
        connection.setUseCaches(useCaches);
    }

    @Override
    public boolean getUseCaches() {
        return connection.getUseCaches();
    }

    @Override
    public void setIfModifiedSince(long ifModifiedSince) {
        connection.setIfModifiedSince(ifModifiedSince);
    }

    @Override
    public long getIfModifiedSince() {
        return connection.getIfModifiedSince();
    }

    @Override
    public void setDefaultUseCaches(boolean defaultUseCaches) {
        connection.setDefaultUseCaches(defaultUseCaches);
    }

    @Override
    public boolean getDefaultUseCaches() {
        return connection.getDefaultUseCaches();
    }

    @Override
    public String getCipherSuite() {
        // TLS details come from the wrapped connection, which did the handshake; this object's
        // inherited TLS state is not consulted.
        return connection.getCipherSuite();
    }

    @Override
    public Certificate[] getLocalCertificates() {
        return connection.getLocalCertificates();
    }

    @Override
    public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
        return connection.getServerCertificates();
    }

    @Override
    public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
        return connection.getPeerPrincipal();
    }

    @Override
    public Principal getLocalPrincipal() {
        return connection.getLocalPrincipal();
    }

    @Override
    public void setHostnameVerifier(HostnameVerifier verifier) {
        // The verifier and socket factory are set on the wrapped connection, so they take effect
        // only for the handshake it performs.
        connection.setHostnameVerifier(verifier);
    }

    @Override
    public HostnameVerifier getHostnameVerifier() {
        return connection.getHostnameVerifier();
    }

    @Override
    public void setSSLSocketFactory(SSLSocketFactory factory) {
        connection.setSSLSocketFactory(factory);
    }

    @Override
    public SSLSocketFactory getSSLSocketFactory() {
        return connection.getSSLSocketFactory();
    }

    @Override
    public String toString() {
        // Returns the wrapped connection's text instead of the default text for this class.
        return connection.toString();
    }
}
