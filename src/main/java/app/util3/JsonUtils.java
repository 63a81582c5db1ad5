/*
 * Wraps one shared lenient Gson for parsing and serialising; leniency lets it accept loose JSON
 * such as unquoted names or single-quoted strings.
 */
package app.util3;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public abstract class JsonUtils {
    public static final Gson gson = new GsonBuilder().setLenient().create();
    public static final JsonParser jsonParser = new JsonParser();

    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    /**
     * Builds the List<cls> type at runtime, so elements come back as cls instead of Gson's default
     * maps.
     */
    public static <T> List<T> fromJsonList(String json, Class<T> cls) {
        return gson.fromJson(json, TypeToken.getParameterized(List.class, cls).getType());
    }

    public static String toJson(Object obj) {
        return gson.toJson(obj);
    }

    public static String toJsonWithType(Object obj, Type type) {
        return gson.toJson(obj, type);
    }
}
