/*
 * Describes an endpoint: its URL, HTTP method, extra headers (which may be null) and error
 * listener.
 */
package lansalor.android.volley;

import java.util.Map;

public interface RequestInfo {
    String getURL();

    int getMethod();

    Map<String, String> getHeaders();

    com.android.volley.Response.ErrorListener getErrorListener();
}
