package lansalor.android.pos;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the Robolectric tests: each test starts with the DAO singletons cleared, so every test
 * opens the database in its own fresh files dir.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PosTestSupport {
    private static final String[] SINGLETONS = {
            "lansalor.android.pos.user.UserDAO",
            "lansalor.android.pos.order.OrderDAO",
            "lansalor.android.pos.product.ProductDAO",
            "lansalor.android.pos.product.ProductCategoryDAO",
            "lansalor.android.pos.derivative.DerivativeDAO",
            "lansalor.android.pos.offercharge.OrderOfferChargeDAO",
            "lansalor.android.pos.offercharge.ProductOfferChargeDAO",
            "lansalor.android.utility.iab.IabTransactionDAO",
            "lansalor.android.volley.RequestSender",
    };

    @Before
    public void clearSingletons() throws Exception {
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField("INSTANCE");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /**
     * Runs the main looper until it and every background looper (the fragments' worker threads)
     * are idle; a worker is only waited for, since it may be waiting for the main thread.
     */
    public static void settle() {
        int quiet = 0;
        for (int round = 0; round < 1000 && quiet < 3; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean idle = true;
            for (Looper looper : ShadowLooper.getAllLoopers())
                idle &= shadowOf(looper).isIdle();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
