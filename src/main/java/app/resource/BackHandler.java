package app.resource;

/**
 * UpdateActivity's gate (setGate): returning false skips the update and opens the game at once.
 */
public interface BackHandler
{
	boolean handleBack();
}
