package es.velvitro.odiloapp.quanerel;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * Gson model of a checkout result, mapping snake_case keys onto fields, including three dates and
 * the error details.
 */
public class Checkout {
    @SerializedName("account_id")
    public String accountId;

    @SerializedName("consumer_key")
    public String consumerId;

    @SerializedName("checkout_date")
    public Date checkoutDate;

    @SerializedName("checkin_date")
    public Date checkinDate;

    @SerializedName("expiration_date")
    public Date expirationDate;

    /**
     * Primitive int, so an absent error_number reads as 0.
     */
    @SerializedName("error_number")
    public int errorNumber;

    @SerializedName("loan_period_minutes")
    public Integer loanPeriod;

    @SerializedName("audiobook_id")
    public String contentId;
    public String id;
    public List<String> errors;
    public String message;
    /**
     * Starts as "", so a response without a code field leaves an empty string rather than null.
     */
    public String code = "";
}
