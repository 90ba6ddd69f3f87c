/*
 * Wraps a Volley request that sends a JSON body and parses the JSON reply into the given class
 * with the shared Gson. The URL, method, headers and error listener come from a RequestInfo. The
 * request is configured through chained setters. submit() then notifies the plugins and queues the
 * request on RequestSender, and plugins hear didReceive when a reply is parsed or an error is
 * delivered.
 */
package lansalor.android.volley;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import lansalor.android.utility.json.JsonHelper;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class HttpRequest<T> extends Request<T> {
    private static final String TAG = "HttpRequest";
    /**
     * With zero retries, a timed-out request fails at once instead of being sent again.
     */
    private static final int MAX_RETRIES = 0;
    private static final String CONTENT_TYPE = "application/json;charset=UTF-8";
    private static final int TIMEOUT_MS = 30 * 1000;


    private RequestInfo requestInfo;
    private com.android.volley.Response.Listener<T> listener;
    private Class<T> clazz;

    private String body;
    /**
     * Starts with the RequestInfo headers. addHeaders merges more into it, and a later value
     * replaces an earlier one for the same key.
     */
    private Map<String, String> headers = new HashMap<>();
    /**
     * A set, so adding the same plugin instance twice notifies it only once, and the order of
     * notification is not defined.
     */
    private Set<Plugin> plugins = new HashSet<>();
    private Priority priority = Priority.NORMAL;

    public HttpRequest(RequestInfo requestInfo, Class<T> clazz) {
        super(requestInfo.getMethod(), requestInfo.getURL(), requestInfo.getErrorListener());
        this.clazz = clazz;
        this.requestInfo = requestInfo;
        if (requestInfo.getHeaders() != null) {
            this.headers.putAll(requestInfo.getHeaders());
        }
        setTimeout(TIMEOUT_MS);
    }


    @Override
    public String getBodyContentType() {
        return CONTENT_TYPE;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // An empty map falls back to the inherited headers.
        return headers.isEmpty() ? super.getHeaders() : headers;
    }


    @Override
    public Priority getPriority() {
        return priority;
    }


    @Override
    public byte[] getBody() throws AuthFailureError {
        try {
            // With no parameters set, the body is empty. Otherwise the JSON string is encoded with
            // Volley's params encoding, which is UTF-8 by default.
            return body == null ? "".getBytes() : body.getBytes(getParamsEncoding());
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return "".getBytes();
    }

    @Override
    protected com.android.volley.Response<T> parseNetworkResponse(NetworkResponse  response) {
        // Plugins are notified before parsing, so they see SUCCESS even if the body then fails to
        // parse.
        for (Plugin p : plugins) {
            p.didReceive(new Response(ResponseResult.SUCCESS, response, null));
        }
        try {
            String json = new String(
                    response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            return com.android.volley.Response.success(JsonHelper.GSON.fromJson(json, clazz),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return com.android.volley.Response.error(new ParseError(e));
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        // The RequestInfo's error listener is called first, and only then each plugin.
        super.deliverError(error);
        for (Plugin p : plugins) {
            p.didReceive(new Response(ResponseResult.ERROR, null, error));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        // Without onSuccess, the parsed result is dropped.
        if (listener != null) {
            listener.onResponse(response);
        }
    }

    public HttpRequest<T> addHeaders(final Map<String, String> headers) {
        if (headers != null) {
            this.headers.putAll(headers);
        }
        return this;
    }

    public HttpRequest<T> setParameters(final Object parameters) {
        // Replaces any earlier body. A null argument is serialised as the JSON text null.
        this.body = JsonHelper.GSON.toJson(parameters);
        return this;
    }

    public HttpRequest<T> setTimeout(final int timeout) {
        setRetryPolicy(new DefaultRetryPolicy(
                timeout,
                MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return this;
    }

    public HttpRequest<T> disableClientTimeout() {
        // A timeout of zero, which the HTTP connection treats as waiting without limit.
        return setTimeout(0);
    }


    public HttpRequest<T> addPlugins(final Collection<Plugin> plugins) {
        if (plugins != null) {
            this.plugins.addAll(plugins);
        }
        return this;
    }

    public HttpRequest<T> onSuccess(com.android.volley.Response.Listener<T> listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Requires RequestSender.init to have run, which a Provider constructor does. Otherwise
     * getInstance returns null and the call fails.
     */
    public void submit() {
        Log.i(TAG, "#####url: " + requestInfo.getURL());
        Log.i(TAG, "#####headers: " + headers);
        Log.i(TAG, "#####body: " + body);
        for (Plugin p : plugins) {
            p.willSend();
        }
        RequestSender.getInstance().submit(this);
    }
}
