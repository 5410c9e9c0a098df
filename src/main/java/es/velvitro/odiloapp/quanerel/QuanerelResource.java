/*
 * Gson target for the loan resource JSON fetched by getResource: loan id, audiobook and checkout.
 */
package es.velvitro.odiloapp.quanerel;

import com.google.gson.annotations.SerializedName;

public class QuanerelResource {

        public  int                     otk_loan_id;
        @SerializedName("audiobook")
        public Audiobook                audiobook;
        @SerializedName("checkout")
        public Checkout                 checkout;

    }
