/*
 * Steps CallServerInterceptor drives for one exchange: write headers, optionally stream a body and
 * flush, finish, read response headers, then open the body.
 */
package okhttp3.internal.http;

import java.net.ProtocolException;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import okhttp3.internal.connection.RouteException;

import okio.Sink;

public interface HttpCodec {
    Sink createRequestBody(Request request, long contentLength);

    void writeRequestHeaders(Request request) throws IOException;

    void finishRequest();

    void cancel();

    void flushRequest();

    ResponseBody openResponseBody(Response response);

    Response.Builder readResponseHeaders(boolean expectContinue) throws ProtocolException, RouteException;
}
