/*
 * Carries a request's outcome to plugins. SUCCESS comes with the raw network response and no
 * error, and ERROR comes with the Volley error and no network response.
 */
package lansalor.android.volley;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;

public class Response {
    private ResponseResult responseResult;
    private NetworkResponse networkResponse;
    private VolleyError volleyError;

    /**
     * Either of the last two arguments may be null, depending on the result.
     */
    public Response(ResponseResult responseResult, NetworkResponse networkResponse, VolleyError volleyError) {
        this.responseResult = responseResult;
        this.networkResponse = networkResponse;
        this.volleyError = volleyError;
    }

    public ResponseResult getResponseResult() {
        return responseResult;
    }

    public NetworkResponse getNetworkResponse() {
        return networkResponse;
    }

    public VolleyError getVolleyError() {
        return volleyError;
    }
}
