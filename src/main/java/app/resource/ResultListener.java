package app.resource;

/**
 * Hears the client and config versions of UpdateActivity's version answer.
 */
public interface ResultListener
{
	void onResult(String type, String version);
}
