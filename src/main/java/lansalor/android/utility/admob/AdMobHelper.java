/*
 * Builds AdMob ads tied to fixed ad unit ids and the requests that load them. A caller creates a
 * banner view or an interstitial, loads it with createAdRequest(), and shows the interstitial
 * through display, which does nothing until loading has finished.
 */
package lansalor.android.utility.admob;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AdMobHelper {

    // AdMob's published test ad units
    private static final String BANNER_UNIT_ID = "ca-app-pub-3940256099942544/6300978111";
    private static final String INTERSTITIAL_UNIT_ID = "ca-app-pub-3940256099942544/1033173712";

    public static AdView createAdView(Activity activity) {
        AdView adView = new AdView(activity);
        // A smart banner takes the full screen width, with a height that depends on the device.
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(BANNER_UNIT_ID);
        return adView;
    }

    public static AdRequest createAdRequest() {
        // Registers the emulator as a test device, so requests made on it are served test ads.
        return new AdRequest.Builder().addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();
    }

    /**
     * The caller loads it with createAdRequest().
     */
    public static InterstitialAd createInterstitialAd(Context context) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(INTERSTITIAL_UNIT_ID);
        return interstitialAd;
    }

    /**
     * Shows the ad if it has loaded; returns whether it was shown.
     */
    public static boolean display(InterstitialAd interstitialAd) {
        if (!interstitialAd.isLoaded()) return false;
        interstitialAd.show();
        return true;
    }
}
