/*
 * Single shared Gson configuration plus helpers. They deep-copy objects by serializing and parsing
 * back, turn objects and collections into Gson trees, and read trees into typed values.
 */
package lansalor.android.utility.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.util.Collection;

public interface Json {
    /**
     * Dates are written and read at second precision in the default time zone, so copied dates
     * lose their milliseconds.
     */
    Gson GSON = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

    enum DateType {
        /**
         * The only constant; every helper goes through the shared GSON instance.
         */
        CUSTOM(GSON);

        private Gson gson;

        DateType(Gson gson) {
            this.gson = gson;
        }

        public <T> T copy(T object, Class<T> dataType) {
            // Round-trips through JSON text. Transient fields come back at their defaults, and a
            // Date's milliseconds, for example 123 ms, come back as 0.
            return gson.fromJson(gson.toJson(object), dataType);
        }

        public <T> T copy(Object object, TypeToken<T> dataType) {
            // Takes a TypeToken so generic targets such as a List of some element type keep their
            // element type despite erasure.
            return gson.fromJson(gson.toJson(object), dataType.getType());
        }

        public JsonObject getJsonObject(Object object) {
            return gson.fromJson(gson.toJson(object), JsonObject.class);
        }

        public JsonArray getJsonArray(Collection<?> collection) {
            return gson.fromJson(gson.toJson(collection), JsonArray.class);
        }

        public <T> T getFromJson(JsonElement json, Class<T> dataType) {
            return gson.fromJson(json, dataType);
        }

        public <T> T getFromJson(JsonElement json, TypeToken<T> dataType) {
            return gson.fromJson(json, dataType.getType());
        }
    }
}
