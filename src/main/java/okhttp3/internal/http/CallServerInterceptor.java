package okhttp3.internal.http;

import java.io.IOException;
import java.net.ProtocolException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import okhttp3.internal.Util;

import okhttp3.internal.connection.RealConnection;
import okhttp3.internal.connection.StreamAllocation;

import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;
import okio.Sink;

/**
 * Sends one request through the chain's HttpCodec and builds the response. Request headers go
 * first, then the body unless an Expect: 100-continue exchange gets a final answer first, then
 * finishRequest. After that it reads the response headers, skipping an interim 100, and attaches
 * the body. Each stage is reported to the chain's EventListener. StreamAllocation is told to stop
 * new streams when the connection cannot be reused.
 */
public final class CallServerInterceptor implements Interceptor {
    /**
     * When true, a 101 response gets Util.EMPTY_RESPONSE instead of a body opened by the codec.
     */
    private final boolean forWebSocket;

    public CallServerInterceptor(boolean forWebSocket) {
        this.forWebSocket = forWebSocket;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) {
        try {
            // Any other Chain implementation fails this cast, and the ClassCastException is
            // rethrown.
            RealInterceptorChain realChain = (RealInterceptorChain) chain;
            HttpCodec httpCodec = realChain.httpStream();
            StreamAllocation streamAllocation = realChain.streamAllocation();
            RealConnection connection = (RealConnection) realChain.connection();
            Request request = realChain.request();
            // Taken before the headers are written, and stamped on the interim and the final
            // response.
            long sentRequestMillis = System.currentTimeMillis();
            realChain.eventListener().requestHeadersStart(realChain.call());
            httpCodec.writeRequestHeaders(request);
            realChain.eventListener().requestHeadersEnd(realChain.call(), request);
            boolean permitsBody = HttpMethod.permitsRequestBody(request.method());
            Response.Builder responseBuilder = null;
            if (permitsBody && request.body() != null) {
                // With "Expect: 100-continue" the body is only sent once the server agrees
                if ("100-continue".equalsIgnoreCase(request.header("Expect"))) {
                    httpCodec.flushRequest();
                    realChain.eventListener().responseHeadersStart(realChain.call());
                    // A null builder means the server sent 100 Continue, so the body is written
                    // below. A non-null one is the final response, and the body is never sent.
                    responseBuilder = httpCodec.readResponseHeaders(true);
                }
                if (responseBuilder == null) {
                    realChain.eventListener().requestBodyStart(realChain.call());
                    long contentLength = request.body().contentLength();
                    // Counting wraps the codec's sink so requestBodyEnd can report the byte total.
                    // Closing the buffer flushes it through before the count is read.
                    CountingSink requestBodyOut = new CountingSink(httpCodec.createRequestBody(request, contentLength));
                    BufferedSink bufferedRequestBody = Okio.buffer(requestBodyOut);
                    request.body().writeTo(bufferedRequestBody);
                    bufferedRequestBody.close();
                    realChain.eventListener().requestBodyEnd(realChain.call(), requestBodyOut.bytesWritten);
                } else if (!connection.isMultiplexed()) {
                    streamAllocation.noNewStreams();
                }
            }
            httpCodec.finishRequest();
            if (responseBuilder == null) {
                realChain.eventListener().responseHeadersStart(realChain.call());
                responseBuilder = httpCodec.readResponseHeaders(false);
            }
            Response response = responseBuilder.request(request).handshake(streamAllocation.connection().handshake())
                    .sentRequestAtMillis(sentRequestMillis).receivedResponseAtMillis(System.currentTimeMillis()).build();
            int code = response.code();
            if (code == 100) {
                // An interim "100 Continue" was received; read the actual response
                response = httpCodec.readResponseHeaders(false).request(request)
                        .handshake(streamAllocation.connection().handshake()).sentRequestAtMillis(sentRequestMillis)
                        .receivedResponseAtMillis(System.currentTimeMillis()).build();
                code = response.code();
            }
            realChain.eventListener().responseHeadersEnd(realChain.call(), response);
            Response result;
            if (forWebSocket && code == 101) {
                result = response.newBuilder().body(Util.EMPTY_RESPONSE).build();
            } else {
                result = response.newBuilder().body(httpCodec.openResponseBody(response)).build();
            }
            // Either side asking to close stops further streams on this connection.
            if ("close".equalsIgnoreCase(result.request().header("Connection")) || "close".equalsIgnoreCase(result.header("Connection"))) {
                streamAllocation.noNewStreams();
            }
            // 204 and 205 must carry no body. A 204 with Content-Length 5 throws; an unknown
            // length of -1 passes.
            if ((code == 204 || code == 205) && result.body().contentLength() > 0L) {
                throw new ProtocolException("HTTP " + code + " had non-zero Content-Length: " + result.body().contentLength());
            }
            return result;
        } catch (Throwable t) {
            // Every failure, checked or not, leaves here unchanged; rethrow itself throws, and the
            // outer throw only satisfies the compiler.
            throw rethrow(t);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Adds byteCount only after the delegate write returns, so a failed write is not counted.
     */
    static final class CountingSink extends ForwardingSink {
        long bytesWritten;

        CountingSink(Sink sink) {
            super(sink);
        }

        @Override
        public void write(Buffer buffer, long byteCount) throws IOException {
            super.write(buffer, byteCount);
            this.bytesWritten += byteCount;
        }
    }
}
