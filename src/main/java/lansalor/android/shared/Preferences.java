package lansalor.android.shared;

import android.content.Context;
import android.content.SharedPreferences;

import lansalor.android.sharedpreferences.Key;
import lansalor.android.utility.json.Json;

/**
 * Typed values kept as JSON text in the app's SharedPreferences, one entry per key name.
 */
public class Preferences {
    private SharedPreferences sharedPreferences;

    public Preferences(Context context, String name) {
        sharedPreferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing has been saved under the key.
     */
    public <T> T getData(Key key, Class<T> dataType) {
        // The enum constant's name is the stored key, so renaming a Key constant leaves values
        // saved under the old name unread.
        String json = sharedPreferences.getString(key.name(), null);
        return json == null ? null : Json.GSON.fromJson(json, dataType);
    }

    public void saveData(Key key, Object value) {
        // apply writes to disk in the background, but getData sees the new value at once.
        sharedPreferences.edit().putString(key.name(), Json.GSON.toJson(value)).apply();
    }
}
