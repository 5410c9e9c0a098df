/*
 * Value holder whose five fields are set once in the constructor and only read through getters.
 * The values are kept as given, null included; nothing here checks or parses url or loginType.
 */
package velvitro.reader.domain;

/**
 * A library the app can log in to.
 */
public class ClientLibrary {

    private final String id;
    private final String name;
    private final String logo;
    private final String url;
    private final String loginType;

    public ClientLibrary(String id, String name, String logo, String url, String loginType) {
        this.id = id;
        this.name = name;
        this.logo = logo;
        this.url = url;
        this.loginType = loginType;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogo() {
        return logo;
    }

    public String getUrl() {
        return url;
    }

    public String getLoginType() {
        return loginType;
    }
}
