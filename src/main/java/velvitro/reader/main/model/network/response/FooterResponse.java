/*
 * Declares no fields; Gson can build it through the no-argument constructor.
 */
package velvitro.reader.main.model.network.response;

/**
 * The library's footer as the platform sends it, kept in the preferences as JSON.
 */
public class FooterResponse {

    public FooterResponse() {
    }
}
