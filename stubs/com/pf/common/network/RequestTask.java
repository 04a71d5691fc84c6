/* Stand-in for the maker's common library: com.pf.common.network.RequestTask, one HTTP request
 * (HttpURLConnection): GET with the query in the URL, POST with the query as a form body, or, when
 * the request has file parts or a multipart content type, a multipart/form-data POST with each
 * parameter and file part. The body is handed to the response callback and then parsed. */
package com.pf.common.network;

import android.util.Log;

import com.pf.common.utility.UriBuilder;

import io.reactivex.Scheduler;
import io.reactivex.Single;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

public final class RequestTask<T> {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final NetworkRequest request;
    private final ResponseParser<T> parser;
    private final ResponseCallback callback;
    private final RequestMethod method;
    private final NetworkTaskManager.TaskPriority priority;
    private final Map<String, String> headers;

    private RequestTask(Builder<T> builder) {
        request = builder.request;
        parser = builder.parser;
        callback = builder.callback;
        method = builder.method;
        priority = builder.priority;
        headers = new LinkedHashMap<>(builder.headers);
    }

    public enum RequestMethod {
        GET, POST
    }

    /** Sees the URL and the raw body of each response before it is parsed. */
    public interface ResponseCallback {
        void onResponse(String url, String response);
    }

    /** Sends the request on the calling thread and returns the parsed result. */
    T call() throws IOException {
        UriBuilder uri = request.get();
        String full = uri.build();
        String base = uri.getUrl();
        String contentType = uri.getContentType();
        boolean multipart = !uri.getParts().isEmpty() || (contentType != null && contentType.startsWith("multipart/"));
        String target = method == RequestMethod.POST || multipart ? base : full;
        if (NetworkTaskManager.isPrintRequestEnabled()) {
            Log.d("RequestTask", method + " " + full);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod(method.name());
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            if (multipart) {
                connection.setRequestMethod("POST");
                writeMultipart(connection, uri);
            } else if (method == RequestMethod.POST) {
                String query = full.length() > base.length() ? full.substring(base.length() + 1) : "";
                byte[] body = query.getBytes(UTF8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + base);
            }
            String text;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                text = new String(bytes.toByteArray(), UTF8);
            }
            if (callback != null) {
                callback.onResponse(base, text);
            }
            return parser.convert(text);
        } finally {
            connection.disconnect();
        }
    }

    /** Sends the parameters as text parts and each file part with its name, type and bytes. */
    private static void writeMultipart(HttpURLConnection connection, UriBuilder uri) throws IOException {
        String boundary = "----pf" + Long.toHexString(System.nanoTime());
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = connection.getOutputStream()) {
            for (String[] param : uri.getParams()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param[0] + "\"\r\n\r\n"
                        + param[1] + "\r\n").getBytes(UTF8));
            }
            for (Object[] part : uri.getParts()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part[0] + "\"; filename=\""
                        + (part[2] == null ? part[0] : part[2]) + "\"\r\nContent-Type: "
                        + (part[1] == null ? "application/octet-stream" : part[1]) + "\r\n\r\n").getBytes(UTF8));
                out.write(part[3] == null ? new byte[0] : (byte[]) part[3]);
                out.write("\r\n".getBytes(UTF8));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(UTF8));
        }
    }

    /** A Single that sends the request when subscribed. */
    public Single<T> toSingle() {
        return Single.fromCallable(new Callable<T>() {
            @Override
            public T call() throws Exception {
                return RequestTask.this.call();
            }
        });
    }

    public NetworkTaskManager.TaskPriority getPriority() {
        return priority;
    }

    public static final class Builder<T> {
        private final NetworkRequest request;
        private final ResponseParser<T> parser;
        private ResponseCallback callback;
        private RequestMethod method = RequestMethod.GET;
        private NetworkTaskManager.TaskPriority priority = NetworkTaskManager.TaskPriority.NORMAL;
        private final Map<String, String> headers = new LinkedHashMap<>();

        public Builder(NetworkRequest request, ResponseParser<T> parser) {
            this.request = request;
            this.parser = parser;
        }

        /** The request this task sends. */
        public NetworkRequest getRequest() {
            return request;
        }

        public Builder<T> setResponseCallback(ResponseCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder<T> setMethod(RequestMethod method) {
            this.method = method;
            return this;
        }

        public Builder<T> setPriority(NetworkTaskManager.TaskPriority priority) {
            this.priority = priority;
            return this;
        }

        public Builder<T> priority(NetworkTaskManager.TaskPriority priority) {
            return setPriority(priority);
        }

        /** Extra request headers. */
        public Builder<T> setOption(Map<String, String> headers) {
            this.headers.putAll(headers);
            return this;
        }

        public RequestTask<T> build() {
            return new RequestTask<>(this);
        }

        /** Sends the request on networkScheduler; the result is delivered on resultScheduler. */
        public Single<T> execute(Scheduler networkScheduler, Scheduler resultScheduler) {
            return build().toSingle().subscribeOn(networkScheduler).observeOn(resultScheduler);
        }
    }
}
