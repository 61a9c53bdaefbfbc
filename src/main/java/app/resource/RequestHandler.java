package app.resource;

/**
 * Hears UpdateActivity's state and download counts.
 */
public interface RequestHandler
{
	void handle(JsRequest jsRequest);
}
