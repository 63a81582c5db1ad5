/*
 * Declares the steps of one HTTP exchange on an OkHttp RealConnection using Okio streams. They
 * cover writing request headers and a body Sink, flushing and finishing the request, reading
 * response headers, opening the body Source, reading trailers, and cancelling. The interface fixes
 * no call order; implementations must enforce it.
 */
package network.exchange;

import okio.Sink;
import okio.Source;

import java.io.IOException;
import java.net.ProtocolException;

import okhttp3.Response;
import okhttp3.internal.connection.RealConnection;

import okhttp3.Request;
import okhttp3.Headers;

public interface HttpExchange {
    RealConnection getConnection();

    Sink createRequestBody(Request request, long contentLength) throws ProtocolException;

    void flushRequestBody() throws IOException;

    void finishRequest() throws IOException;

    Response.Builder readResponseHeaders(boolean expectContinue) throws IOException;

    Source openResponseBody(Response response);

    Headers trailers();

    void cancel();

    void writeRequestHeaders(Request request) throws IOException;

    long reportedContentLength(Response response);
}
