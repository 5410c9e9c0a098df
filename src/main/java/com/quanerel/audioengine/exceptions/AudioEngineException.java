/*
 * Checked exception for audio engine failures, with Gson names on its fields: the JSON attribute
 * error_number maps to code, the attribute named code maps to shortMessage, and message maps to
 * message. The constructors differ in which of code, message and cause they set.
 */
package com.quanerel.audioengine.exceptions;

import com.google.gson.annotations.SerializedName;

public class AudioEngineException extends Exception {
    public static final String ERROR_CODE_ATTR = "error_number";
    public static final String SHORT_MESSAGE_ATTR = "code";
    public static final String MESSAGE_ATTR = "message";

    @SerializedName(ERROR_CODE_ATTR)
    public Integer code;

    @SerializedName(SHORT_MESSAGE_ATTR)
    public String shortMessage;

    /**
     * Filled only by the error code and message constructor; the other constructors pass any
     * message to the superclass alone.
     */
    public String message;


    public AudioEngineException() {

    }

    public AudioEngineException(String message) {
        super(message);
    }

    public AudioEngineException(Integer errorCode) {
        this.code = errorCode;
    }

    public AudioEngineException(Integer errorCode, String message) {
        super(message);
        this.code = errorCode;
        this.message = message;
    }

    public AudioEngineException(Throwable throwable) {
        super(throwable);
    }

    public AudioEngineException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public AudioEngineException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace){
        super(message, cause);
    }
}
