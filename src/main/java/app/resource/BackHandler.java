package app.resource;

/**
 * Returns true when the back press was consumed.
 */
public interface BackHandler
{
	boolean handleBack();
}
