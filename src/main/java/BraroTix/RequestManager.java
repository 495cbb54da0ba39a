/*
 * run executes the paged request once. On success its items are added to results; a
 * ProviderException is caught and stored as a RequestError, so run does not throw it.
 */
package BraroTix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a paged request on a connection and keeps its items, or its failure as a RequestError.
 */
public class RequestManager {
    private final PagedRequest request;
    private final List<DataItem> results = new ArrayList<DataItem>();
    private final List<RequestError> errors = new ArrayList<RequestError>();

    public RequestManager(DataConnection connection, PagedRequest request) {
        this.request = request;
    }

    public void run() {
        try {
            // Each call appends, so repeated runs add to the same results and errors.
            results.addAll(Arrays.asList(request.run()));
        } catch (ProviderException ex) {
            // Only the code and message are kept from the caught exception.
            errors.add(new RequestError(ex.getCode(), ex.getMessage()));
        }
    }

    public List<DataItem> getResults() {
        return results;
    }

    public List getErrors() {
        return errors;
    }
}
