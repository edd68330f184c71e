package com.lanviza.network.request;

/**
 * Told the outcome of one request, on the client's background thread. Both callbacks do nothing
 * unless overridden.
 */
public class ResponseHandler {

    /**
     * A 2xx answer.
     */
    public void onSuccess(int statusCode, String body) {
    }

    /**
     * Any other answer (error null), or no answer (statusCode -1).
     */
    public void onFailure(int statusCode, Throwable error) {
    }
}
