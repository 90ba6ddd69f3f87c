/*
 * Checks whether a string parses both as a java.net.URL and as a URI.
 */
package lansalor.android.utility.url;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

public class URLHelper {

    public static boolean isValidURL(String URLName) {
        try {
            URL url = new URL(URLName);
            url.toURI();
            return true;
        } catch (MalformedURLException e) {
            return false;
        } catch (URISyntaxException e) {
            return false;
        }
    }
}
