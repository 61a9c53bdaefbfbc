package app.resource;

/**
 * What RequestHandler hears: a state (1 to 4) or, with type 5, the download counts.
 */
public class JsRequest {
    /**
     * 1 to 4 is a state; 5 means the count and byte fields below are set.
     */
    public int type;
    public int totalCount;
    public int doneCount;
    public int totalBytes;
    public int doneBytes;
}
