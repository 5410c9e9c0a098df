/*
 * Gson fills the tokens and expiresIn from the login answer, while the field initializer stamps
 * receivedAt. Serializing the object also stores received_at, so a token read back later keeps its
 * original stamp rather than a new one. isExpired compares the current time against that stamp.
 */
package velvitro.reader.logIn.model.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The session tokens the platform issues at login, with their lifetime in seconds counted from
 * when they were received.
 */
public class RefreshToken {

    @Expose
    @SerializedName("access_token")
    private String accessToken;
    @Expose
    @SerializedName("token")
    private String token;
    @Expose
    @SerializedName("id_token")
    private String idToken;
    @Expose
    @SerializedName("expires_in")
    private long expiresIn;
    // Set when the token is received (Gson builds through this class's no-arg constructor) and
    // kept with it, so a stored token knows its age.
    @Expose
    @SerializedName("received_at")
    private long receivedAt = System.currentTimeMillis();

    public RefreshToken() {
    }

    public boolean isExpired() {
        // Converts to milliseconds: expiresIn 3600 received at time T expires from T + 3,600,000
        // ms, and that boundary instant already counts as expired.
        return System.currentTimeMillis() >= receivedAt + expiresIn * 1000;
    }

    public String getIdToken() {
        return idToken;
    }

    public long getExpiresIn() {
        return expiresIn;
    }

    /**
     * The setters replace a token in place, leaving receivedAt and expiresIn as they were.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
