/*
 * Ties a progress view to one request: it is shown when the request is submitted and dismissed
 * once a reply or error reaches the plugin.
 */
package lansalor.android.utility.volley;

import lansalor.android.progressview.ProgressView;
import lansalor.android.volley.Plugin;
import lansalor.android.volley.Response;

public class DefaultPlugin implements Plugin {
    private ProgressView progressView;


    public DefaultPlugin(ProgressView progressView) {
        this.progressView = progressView;
    }

    @Override
    public void willSend() {
        progressView.show();
    }

    @Override
    public void didReceive(Response response) {
        progressView.dismiss();
    }
}
