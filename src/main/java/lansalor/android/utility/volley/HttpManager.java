/*
 * Builds requests like Provider, but when the request info supplies a progress view it attaches a
 * DefaultPlugin, so that view is shown and hidden around the request.
 */
package lansalor.android.utility.volley;

import android.content.Context;

import lansalor.android.volley.HttpRequest;
import lansalor.android.volley.Plugin;
import lansalor.android.volley.Provider;

import java.util.Arrays;

public class HttpManager extends Provider{

    public HttpManager(Context context) {
        super(context);
    }

    public <T> HttpRequest<T> createHttpRequest(RequestInfoWithProgressView requestInfo, Class<T> clazz) {
        // A null progress view means no plugin is added, so the request runs with no visible
        // progress.
        if (requestInfo.getProgressView() != null) {
            return super.createHttpRequest(requestInfo, clazz).addPlugins(Arrays.<Plugin>asList(new DefaultPlugin(requestInfo.getProgressView())));
        }else {
            return super.createHttpRequest(requestInfo, clazz);
        }
    }
}
