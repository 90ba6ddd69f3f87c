/*
 * Runs the app's HttpManager against a JDK HttpServer on a free loopback port, started before and
 * stopped after each test. The server's one handler records the method, three headers and body of
 * the last request in volatile fields and picks its reply by path: "/fail" gives status 500 with
 * "{}", "/bad" a cut-off JSON object, and any other path a full item. create clears result and
 * registers a listener that stores the parsed Item, Info records any error, and waitForReply polls
 * until either is set. The volatile fields are written on the server's and listeners' threads and
 * read on the test thread.
 */
package lansalor.android.utility.volley;

import android.app.Dialog;
import android.app.ProgressDialog;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.PosTestSupport;
import lansalor.android.progressview.ProgressView;
import lansalor.android.volley.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's HttpManager against a small HTTP server on 127.0.0.1: requests go through
 * RequestSender's Volley queue, replies come back on the main looper.
 */
public class HttpManagerTest extends PosTestSupport {
    /**
     * The class replies are parsed into; it also serves as the POST parameters. sold is read from
     * text in the "yyyy-MM-dd HH:mm:ss" pattern.
     */
    static class Item {
        String name;
        int price;
        Date sold;
    }

    /**
     * Describes one request for HttpManager; error is volatile because the error listener sets it
     * while waitForReply polls from the test thread.
     */
    static class Info implements RequestInfoWithProgressView {
        final String url;
        final int method;
        final Map<String, String> headers;
        final ProgressView progressView;
        volatile VolleyError error;

        Info(String url, int method, Map<String, String> headers, ProgressView progressView) {
            this.url = url;
            this.method = method;
            this.headers = headers;
            this.progressView = progressView;
        }

        @Override public String getURL() { return url; }
        @Override public int getMethod() { return method; }
        @Override public Map<String, String> getHeaders() { return headers; }
        @Override public ProgressView getProgressView() { return progressView; }

        @Override
        public Response.ErrorListener getErrorListener() {
            return new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError e) {
                    // Only records the error; waitForReply detects it and the test checks it.
                    error = e;
                }
            };
        }
    }

    private HttpServer server;
    private String base;
    private volatile String method, contentType, token, accept, body;
    private volatile Item result;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                method = exchange.getRequestMethod();
                contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                token = exchange.getRequestHeaders().getFirst("X-Token");
                accept = exchange.getRequestHeaders().getFirst("Accept");
                body = read(exchange.getRequestBody());
                String path = exchange.getRequestURI().getPath();
                // The "/bad" reply stops after "name": so that parsing fails; "/fail" sends a
                // valid "{}" body with status 500.
                byte[] reply = (path.equals("/bad") ? "{\"name\":" : path.equals("/fail") ? "{}"
                        : "{\"name\":\"tea\",\"price\":30,\"sold\":\"2024-05-01 12:30:00\"}").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                // The body length is given in advance and matches the bytes written next.
                exchange.sendResponseHeaders(path.equals("/fail") ? 500 : 200, reply.length);
                exchange.getResponseBody().write(reply);
                exchange.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        // Stops at once, with no wait for open exchanges.
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        // Reads until end of stream (-1), collecting the whole body.
        for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        return out.toString("UTF-8");
    }

    private HttpRequest<Item> create(Info info) {
        // Cleared before each request so that waitForReply does not stop on the previous reply.
        result = null;
        return CSApplication.getInstance().getHttpManager().createHttpRequest(info, Item.class)
                .onSuccess(new Response.Listener<Item>() {
                    @Override
                    public void onResponse(Item item) {
                        result = item;
                    }
                });
    }

    private void waitForReply(final Info info) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Stops on a reply or an error; each request gets a new Info, so an old error
                // cannot end the wait.
                return result != null || info.error != null;
            }
        });
    }

    @Test
    public void getParsesTheReply() throws Exception {
        Info info = new Info(base + "/item?id=7", Request.Method.GET, null, null);
        create(info).submit();
        waitForReply(info);
        assertNull(info.error);
        assertEquals("GET", method);
        assertEquals("tea", result.name);
        assertEquals(30, result.price);
        // Compared with the same text parsed in the default time zone.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-01 12:30:00"), result.sold);
    }

    @Test
    public void postSendsParametersAndHeaders() throws Exception {
        Info info = new Info(base + "/echo", Request.Method.POST, Collections.singletonMap("X-Token", "abc"), null);
        Item parameters = new Item();
        parameters.name = "coffee";
        parameters.price = 45;
        create(info).addHeaders(Collections.singletonMap("Accept", "application/json"))
                .setParameters(parameters).submit();
        waitForReply(info);
        assertNotNull(result);
        assertEquals("POST", method);
        assertEquals("abc", token);
        assertEquals("application/json", accept);
        // sold was never set, so it is left out of the JSON body.
        assertEquals("application/json;charset=UTF-8", contentType);
        assertEquals("{\"name\":\"coffee\",\"price\":45}", body);
    }

    @Test
    public void errorsReachTheErrorListener() throws Exception {
        Info info = new Info(base + "/fail", Request.Method.GET, null, null);
        create(info).submit();
        waitForReply(info);
        assertNull(result);
        // An HTTP 500 reply reaches the error listener with its status code in networkResponse.
        assertEquals(500, info.error.networkResponse.statusCode);

        // A reply that is not the asked JSON fails in parsing, on Volley's thread.
        info = new Info(base + "/bad", Request.Method.GET, null, null);
        create(info).submit();
        waitForReply(info);
        assertNull(result);
        assertNotNull(info.error);
    }

    @Test
    public void progressViewShownThenHidden() throws Exception {
        start();
        Info info = new Info(base + "/item", Request.Method.GET, null,
                CSApplication.getInstance().getProgressDialog());
        create(info).submit();
        // The progress dialog must be showing right after submit, before any reply arrives.
        Dialog dialog = latestDialog();
        assertTrue(dialog instanceof ProgressDialog && dialog.isShowing());
        waitForReply(info);
        // Lets work queued on the main looper run, including hiding the dialog after the reply.
        settle();
        assertNotNull(result);
        assertFalse(dialog.isShowing());
    }
}
