/*
 * Holds the one Volley request queue that each HttpRequest is added to. init must run before
 * getInstance is used, and only the context from the first call builds the queue.
 */
package lansalor.android.volley;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class RequestSender {
    private static RequestSender INSTANCE;

    private RequestQueue requestQueue;

    private RequestSender(Context context) {
        requestQueue = Volley.newRequestQueue(context);
    }

    public static void init(Context context) {
        if (INSTANCE == null) {
            synchronized (RequestSender.class) {
                if (INSTANCE == null) {
                    INSTANCE = new RequestSender(context);
                }
            }
        }
    }

    /**
     * Returns null until init has been called.
     */
    public static RequestSender getInstance() {
        return INSTANCE;
    }

    public <T> void submit(final Request<T> request) {
        this.requestQueue.add(request);
    }
}
