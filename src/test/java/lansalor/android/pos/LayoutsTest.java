package lansalor.android.pos;

import android.support.v7.app.AppCompatActivity;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Inflates every layout of the app in the app theme: a wrong view class, a missing resource or a
 * bad attribute fails here.
 */
public class LayoutsTest extends PosTestSupport {

    @Test
    public void everyLayoutInflates() throws Exception {
        inflateAll("layout");
    }

    @Test
    @Config(qualifiers = "land")
    public void everyLandscapeLayoutInflates() throws Exception {
        // With the land qualifier, each id resolves to its landscape variant.
        inflateAll("layout-land");
    }

    private void inflateAll(String folder) throws Exception {
        // A bare AppCompatActivity gives the AppCompat context that the layouts' support widgets
        // need.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();
        // The app theme supplies the attributes the layouts reference, so they resolve when
        // inflated.
        activity.setTheme(R.style.AppTheme);
        // A relative path, so the test must run with the module folder as the working directory.
        String[] names = new File("src/main/res/" + folder).list();
        // More than two files are required, so reading the wrong or a nearly empty folder fails
        // instead of passing with nothing inflated.
        assertTrue(names.length > 2);
        for (String name : names) {
            // A layout that embeds fragments is inflated by its screen, whose fragments need it.
            if (new String(Files.readAllBytes(Paths.get("src/main/res", folder, name))).contains("<fragment")) continue;
            String layout = name.replace(".xml", "");
            // Maps the file name to its R.layout field; a file with no matching field throws
            // NoSuchFieldException.
            int id = R.layout.class.getField(layout).getInt(null);
            try {
                // attachToRoot is false, so the parent only supplies layout params.
                assertNotNull(activity.getLayoutInflater().inflate(id, new FrameLayout(activity), false));
            } catch (RuntimeException e) {
                // The layout name in the message says which file failed.
                throw new AssertionError(layout, e);
            }
        }
    }
}
