package jhubdevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import app.log.LoggerFactory;

/**
 * The device's order of start: a device makes a manifest receiver only when a broadcast comes,
 * after Application.onCreate has set up the app's loggers (LoggerFactory.initialize("JHubApp")).
 * Robolectric makes every manifest receiver while it installs the app, before onCreate; a receiver
 * that takes its logger then finds the factory set up with the app's tag, as it would on a device.
 */
@Implements(LoggerFactory.class)
public class ShadowLoggerFactory {

	@Implementation
	protected static LoggerFactory getInstance() {
		if (ReflectionHelpers.getStaticField(LoggerFactory.class, "instance") == null)
			LoggerFactory.initialize("JHubApp");
		return ReflectionHelpers.getStaticField(LoggerFactory.class, "instance");
	}
}
