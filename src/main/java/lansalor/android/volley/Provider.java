/*
 * Creating one initialises the shared RequestSender that submit() needs, and it then builds plain
 * requests from a RequestInfo.
 */
package lansalor.android.volley;

import android.content.Context;

public class Provider {
    public Provider(Context context) {
        RequestSender.init(context);
    }

    public <T> HttpRequest<T> createHttpRequest(RequestInfo requestInfo, Class<T> clazz) {
        return new HttpRequest<>(requestInfo, clazz);
    }
}
