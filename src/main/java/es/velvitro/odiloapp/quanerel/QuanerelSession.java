/*
 * Gson model for a session reply, holding a session string and a nested response with the account
 * id and session key.
 */
package es.velvitro.odiloapp.quanerel;

import com.google.gson.annotations.SerializedName;

public class QuanerelSession {

        @SerializedName("session")
        public String sessionOtk;
        @SerializedName("response")
        public fa_response fa_response;

        public class fa_response {
                @SerializedName("account_id")
                public String  accountId;
                @SerializedName("session_key")
                public String  sessionKey;
        }

    }
