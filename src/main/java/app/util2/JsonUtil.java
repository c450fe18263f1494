/*
 * Converts between objects and JSON with Gson, giving each thread its own lazily created Gson
 * instance through a ThreadLocal so no converter is shared across threads.
 */
package app.util2;

import com.google.gson.Gson;

public class JsonUtil {

    private static final ThreadLocal<Gson> gsonHolder = new ThreadLocal<Gson>() {
        @Override
        protected Gson initialValue() {
            return new Gson();
        }
    };

    private static Gson getGson() {
        return gsonHolder.get();
    }

    public static <T> T fromJson(String jsonString, Class<T> cls) {
        Gson gson = getGson();
        if (gson == null) {
            LogUtil.error("JsonUtil", "fromJson: gson == null");
            return null;
        }
        try {
            // Malformed JSON or a type mismatch is logged with its stack trace and yields null, so
            // callers cannot tell a failure from a JSON null.
            return gson.fromJson(jsonString, cls);
        } catch (Exception e) {
            LogUtil.errorWithStack("JsonUtil", "fromJson: ", e);
            return null;
        }
    }

    public static String toJson(Object obj) {
        Gson gson = getGson();
        if (gson == null) {
            LogUtil.error("JsonUtil", "toJson: gson == null");
            return "";
        }

        return gson.toJson(obj);
    }

}
