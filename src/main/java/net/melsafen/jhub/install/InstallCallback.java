package net.melsafen.jhub.install;

/**
 * Told when a downloaded APK has been handed to the package installer.
 */
public interface InstallCallback {
	void onComplete();
}
