/*
 * Lists the server endpoints as request descriptions. Each constant holds a path that is appended
 * to a fixed host URL. Switches on the constant pick its HTTP method, progress dialog and headers.
 */
package lansalor.android.utility.volley;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import lansalor.android.pos.CSApplication;
import lansalor.android.progressview.ProgressView;

import java.util.Map;

public enum ServerRequest implements RequestInfoWithProgressView {
    test("/DownLoad.aspx?Type=2&CaseNo1=AU&CaseNo2=1&FileType=2&Lang=C&FolderType=O");

    private String path;

    ServerRequest(final String path) {
        this.path = path;
    }

    @Override
    public ProgressView getProgressView() {
        // Only test gets the application's progress dialog. Any other constant returns null, so
        // HttpManager adds no plugin for it.
        switch(this) {
            case test :
                return CSApplication.getInstance().getProgressDialog();
            default:
                return null;
        }
    }

    @Override
    public String getURL() {
        return "http://data.kaohsiung.gov.tw/opendata" + path;
    }

    @Override
    public int getMethod() {
        // Constants other than test use POST.
        switch(this) {
            case test :
                return com.android.volley.Request.Method.GET;
            default:
                return com.android.volley.Request.Method.POST;
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        // Returning null leaves HttpRequest with no extra headers, so it falls back to the
        // inherited ones.
        switch(this) {
            default:
                return null;
        }
    }

    @Override
    public Response.ErrorListener getErrorListener() {
        // A new listener is made on each call, and errors are only logged under a tag with the
        // constant's name.
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("@@@@@"+name(), "Response Error", error);
            }
        };
    }
}
