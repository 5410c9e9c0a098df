/*
 * Has no fields of its own, only the no-argument constructor Gson can use.
 */
package velvitro.reader.main.model.network.response;

/**
 * The library's parameters as the platform sends them, kept in the preferences as JSON.
 */
public class ParamsResponse {

    public ParamsResponse() {
    }
}
