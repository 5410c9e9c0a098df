/*
 * Describes one login input field for a library: a label plus flags telling whether the field
 * carries the user id, the password or neither. Each instance comes from one entry of a
 * credentials JSON array.
 */
package es.velvitro.odiloapp.login;

import org.json.JSONObject;

public class LoginCredential {
    private static final String TYPE = "type";
    private static final String FOR_USER_ID = "forUserId";
    private static final String FOR_USER_PASSWORD = "forUserPassword";

    private String label;
    private boolean forUserId;
    private boolean forUserPassword;

    public LoginCredential(String label, boolean forUserId, boolean forUserPassword) {
        this.label = label;
        this.forUserId = forUserId;
        this.forUserPassword = forUserPassword;
    }

    public static LoginCredential createFromJson(JSONObject loginCredentialJson) {
        // Missing keys do not throw, because optString gives an empty label and optBoolean gives
        // false. The label is lowercased because the layout later looks it up as a string resource
        // name.
        String label = loginCredentialJson.optString(TYPE).toLowerCase();
        boolean forUserId = loginCredentialJson.optBoolean(FOR_USER_ID);
        boolean forUserPassword = loginCredentialJson.optBoolean(FOR_USER_PASSWORD);

        LoginCredential loginCredential = new LoginCredential(label,
                forUserId, forUserPassword);

        return loginCredential;
    }

    public String getLabel() {
        return label;
    }

    public boolean isForUserId() {
        return forUserId;
    }

    public boolean isForUserPassword() {
        return forUserPassword;
    }
}
