package app.resource;

/**
 * Handles one request coming from the JS side.
 */
public interface RequestHandler
{
	void handle(JsRequest jsRequest);
}
