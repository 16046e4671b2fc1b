/*
 * Shared base for JSON-backed models: one static Gson instance parses text into a fresh object of
 * the subclass calling serialize.
 */
package works.nuka.modularkit;

import com.google.gson.Gson;

/**
 * Abstract base of the JSON models.
 */
public abstract class BaseModel {
    private static final Gson GSON = new Gson();

    /**
     * Parses the JSON into a new object of the receiver's own class and returns it.
     */
    public BaseModel serialize(String json) {
        return GSON.fromJson(json, getClass());
    }
}
