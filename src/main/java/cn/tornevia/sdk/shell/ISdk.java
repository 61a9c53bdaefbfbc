package cn.tornevia.sdk.shell;

/**
 * The sdk that a loader creates.
 */
public interface ISdk
{
}
