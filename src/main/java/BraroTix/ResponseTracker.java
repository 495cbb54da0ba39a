/*
 * One tracker can follow several responses. track adds each x-ms-request-charge, counting a
 * missing header as 0, and replaces the stored continuation, so the last response's token is the
 * one kept.
 */
package BraroTix;

import java.math.BigDecimal;
import java.net.http.HttpResponse;

/**
 * Adds up the request charge of the responses it sees and keeps the last continuation token.
 */
public class ResponseTracker {
    private BigDecimal requestCharge = BigDecimal.ZERO;
    private String continuation;

    void track(HttpResponse<?> response) {
        // BigDecimal keeps the sums exact, so 2.5 plus 1.25 gives 3.75; a non-numeric header
        // throws NumberFormatException.
        requestCharge = requestCharge.add(new BigDecimal(response.headers().firstValue("x-ms-request-charge").orElse("0")));
        // A response without the header sets the continuation to null, even if an earlier response
        // had a token.
        continuation = response.headers().firstValue("x-ms-continuation").orElse(null);
    }

    public String getRequestCharge() {
        // toPlainString avoids exponent form, so a header of 1E+3 totals 1000 rather than 1E+3.
        return requestCharge.toPlainString();
    }

    public String getContinuation() {
        return continuation;
    }
}
