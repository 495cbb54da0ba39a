/*
 * PagedRequest calls setContinuationToken after each page; the default does nothing, so only a
 * handler that overrides it keeps tokens.
 */
package BraroTix;

/**
 * Takes part in a metadata request: loads the metadata, and hears the continuation token of each
 * page read for it.
 */
public interface RequestHandler {
    void loadMetadata(RequestContext request) throws ProviderException;

    String initialize();

    default void setContinuationToken(String token) {
    }
}
