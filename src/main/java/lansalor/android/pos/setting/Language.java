/*
 * Lists the three interface languages, each paired with a Locale, and gives each a display name
 * taken from the app's string resources. getByLocale maps any locale onto one of them, and
 * changeLanguage applies a locale to a context's resources and then refreshes the drawer menu and
 * the progress dialog.
 */
package lansalor.android.pos.setting;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import lansalor.android.pos.CSApplication;
import lansalor.android.pos.MainActivity;
import lansalor.android.pos.R;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public enum Language {

    ENGLISH(Locale.ENGLISH),
    CHINESE_TRADITIONAL(Locale.TRADITIONAL_CHINESE),
    CHINESE_SIMPLIFIED(Locale.SIMPLIFIED_CHINESE);

    /**
     * Fixed-size list in declaration order, which is the order getByLocale tries.
     */
    public final static List<Language> LIST = Arrays.asList(Language.values());

    private Locale locale;

    Language(Locale locale) {
        this.locale = locale;
    }

    /**
     * The label depends on the resources' current locale, so it changes after changeLanguage, and
     * it needs the application instance to exist.
     */
    @Override
    public String toString() {
        switch (this) {
            case ENGLISH:
                return CSApplication.getInstance().getString(R.string.lang_en);
            case CHINESE_TRADITIONAL:
                return CSApplication.getInstance().getString(R.string.lang_zh);
            case CHINESE_SIMPLIFIED:
                return CSApplication.getInstance().getString(R.string.lang_zh_cn);
            default:
                return super.toString();
        }
    }

    public Locale getLocale() {
        return locale;
    }

    /**
     * Language and country must both match first. For example, zh_TW maps to CHINESE_TRADITIONAL,
     * while en_US does not match ENGLISH exactly because Locale.ENGLISH has no country.
     */
    public static Language getByLocale(Locale locale) {
        for (Language lang : LIST) {
            if (lang.getLocale().getLanguage().equals(locale.getLanguage())
                    && lang.getLocale().getCountry().equals(locale.getCountry())) {
                return lang;
            }
        }

        //No exact match: fall back by language only
        if (locale.getLanguage().equals(Locale.CHINESE.getLanguage())) {
            return CHINESE_TRADITIONAL;
        } else {
            return ENGLISH;
        }
    }

    /**
     * Changes the configuration of the given context's resources. The drawer menu and the progress
     * dialog are refreshed here because they are not redrawn on their own. The drawer refresh is
     * skipped when no main activity exists yet.
     */
    public static void changeLanguage(Context context, Locale locale) {
        Resources appResources = context.getResources();
        Configuration appConfig = appResources.getConfiguration();
        appConfig.setLocale(locale);
        appResources.updateConfiguration(appConfig, appResources.getDisplayMetrics());

        //update drawer menu's language manually
        MainActivity activity = CSApplication.getInstance().getMainActivity();
        if (activity != null) {
            activity.refreshDrawerMenu();
        }

        //update progress dialog's text
        CSApplication.getInstance().refreshProgressDialog();
    }

    public static void changeLanguage(Context context, Language lang) {
        changeLanguage(context, lang.getLocale());
    }

}
