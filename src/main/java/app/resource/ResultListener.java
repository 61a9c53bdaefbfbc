package app.resource;

/**
 * Receives a result keyed by request id.
 */
public interface ResultListener
{
	void onResult(String id, String result);
}
