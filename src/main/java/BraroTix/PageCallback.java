/*
 * A RequestHandler that loads no metadata and gives no initial token. It only stores the
 * continuation token that PagedRequest.run hands it, so the caller can read the token back for the
 * next page.
 */
package BraroTix;

/**
 * Keeps the continuation token of the page a PagedRequest read.
 */
public class PageCallback implements RequestHandler {
    private String continuationToken;

    @Override
    public void loadMetadata(RequestContext request) {
    }

    @Override
    public String initialize() {
        return null;
    }

    @Override
    public void setContinuationToken(String token) {
        this.continuationToken = token;
    }

    public String getContinuationToken() {
        return continuationToken;
    }
}
