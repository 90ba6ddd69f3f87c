/*
 * Hooks called before a request is queued and when its outcome arrives.
 */
package lansalor.android.volley;

public interface Plugin {
    void willSend();

    void didReceive(final Response response);
}
