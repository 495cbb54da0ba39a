/*
 * Runs one page request through its RequestContext, then passes the page's continuation token to
 * the handler.
 */
package BraroTix;

/**
 * One page of a feed: the request, the command it runs in and the handler that hears the page's
 * continuation token.
 */
public class PagedRequest {
    private final RequestContext context;
    private final RequestHandler callback;
    private final DataItem request;
    private final OperationSettings settings;

    public PagedRequest(RequestContext context, RequestHandler callback, DataItem request, OperationSettings settings) {
        this.context = context;
        this.callback = callback;
        this.request = request;
        this.settings = settings;
    }

    /**
     * The token is passed on only after execute returns, so a failed request throws before the
     * handler hears anything. When the response had no continuation header, the handler gets null.
     */
    DataItem[] run() throws ProviderException {
        ResponseTracker tracker = new ResponseTracker();
        DataItem[] items = context.execute(tracker, request, settings);
        callback.setContinuationToken(tracker.getContinuation());
        return items;
    }
}
