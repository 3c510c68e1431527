package net.melsafen.jhub.exception;

/**
 * The APK built from a downloaded patch does not have the CRC32 that the server gave for it.
 */
public class PatchCrcException extends JHubException {
}
