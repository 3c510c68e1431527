/*
 * Each child activity is built here with Robolectric's ActivityController, not through the
 * platform's ActivityThread, and is stepped one controller call at a time through create, start
 * and resume. Children's saved states are not carried over: states that the group hands to
 * dispatchCreate are dropped, and saveInstanceState asks every child for a fresh Bundle.
 */
package jhubdevice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the device's part (stubs/device): the platform's LocalActivityManager, which runs
 * an ActivityGroup's child activities (a TabHost's Intent tabs) inside the group. Under
 * Robolectric the platform's own code cannot launch a child (ActivityThread.startActivityNow has
 * no device behind it), so each child is launched here as the platform does it: resolved through
 * the PackageManager, attached with the group as its parent, and moved through its lifecycle with
 * the group's state (created, started, resumed); in single mode only the current child stays
 * resumed. Its window's decor view is what the TabHost shows.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {

	private static final int INITIALIZING = 0, CREATED = 1, STARTED = 2, RESUMED = 3, DESTROYED = 4;

	@RealObject
	private LocalActivityManager real;

	private final Map<String, Child> children = new LinkedHashMap<>();
	private Child resumed;
	private int state = INITIALIZING;

	private static final class Child {
		final String id;
		final ActivityController<? extends Activity> controller;
		int state = INITIALIZING;
		boolean started;

		Child(String id, ActivityController<? extends Activity> controller) {
			this.id = id;
			this.controller = controller;
		}

		Activity activity() {
			return controller.get();
		}
	}

	@Implementation
	protected Window startActivity(String id, Intent intent) {
		if (state == INITIALIZING)
			throw new IllegalStateException("Activities can't be added until the containing group has been created.");
		Child child = children.get(id);
		boolean single = ReflectionHelpers.getField(real, "mSingleMode");
		if (child != null && child.controller.getIntent().filterEquals(intent)
				&& (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == 0) {
			if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)
				child.controller.newIntent(intent);
		} else {
			if (child != null)
				destroy(child, true);
			child = launch(id, intent);
			children.put(id, child);
		}
		if (single && resumed != null && resumed != child && state == RESUMED)
			moveTo(resumed, STARTED);
		moveTo(child, state);
		if (single)
			resumed = child;
		return child.activity().getWindow();
	}

	private Child launch(String id, Intent intent) {
		Activity parent = ReflectionHelpers.getField(real, "mParent");
		if (parent.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) == null)
			throw new ActivityNotFoundException("Unable to find explicit activity class " + intent.getComponent()
					+ "; have you declared this activity in your AndroidManifest.xml?");
		Class<? extends Activity> type;
		try {
			type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new ActivityNotFoundException(e.toString());
		}
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		shadowOf(controller.get()).setParent(parent);
		ReflectionHelpers.setField(Activity.class, controller.get(), "mParent", parent);
		return new Child(id, controller);
	}

	private void moveTo(Child child, int desired) {
		if (child.state == INITIALIZING) {
			child.controller.create();
			child.state = CREATED;
		}
		if (desired >= STARTED && child.state == CREATED) {
			if (child.started)
				child.controller.restart();
			else
				child.controller.start().postCreate(null);
			child.started = true;
			child.state = STARTED;
		}
		if (desired == RESUMED && child.state == STARTED) {
			child.controller.resume().postResume();
			child.state = RESUMED;
		}
		if (desired <= STARTED && child.state == RESUMED) {
			child.controller.pause();
			child.state = STARTED;
		}
		if (desired <= CREATED && child.state == STARTED) {
			child.controller.stop();
			child.state = CREATED;
		}
	}

	private Window destroy(Child child, boolean finish) {
		Window window = child.activity().getWindow();
		if (finish)
			child.activity().finish();
		moveTo(child, CREATED);
		child.controller.destroy();
		child.state = DESTROYED;
		children.remove(child.id);
		if (resumed == child)
			resumed = null;
		return window;
	}

	@Implementation
	protected Window destroyActivity(String id, boolean finish) {
		Child child = children.get(id);
		return child == null ? null : destroy(child, finish);
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return resumed == null ? null : resumed.activity();
	}

	@Implementation
	protected String getCurrentId() {
		return resumed == null ? null : resumed.id;
	}

	@Implementation
	protected Activity getActivity(String id) {
		Child child = children.get(id);
		return child == null ? null : child.activity();
	}

	/**
	 * The saved Bundle is ignored here. The platform's manager instead keeps each child's Bundle
	 * under its id, ready for that child's next launch.
	 */
	@Implementation
	protected void dispatchCreate(Bundle saved) {
		state = CREATED;
	}

	@Implementation
	protected Bundle saveInstanceState() {
		Bundle states = null;
		for (Child child : children.values()) {
			Bundle one = new Bundle();
			child.controller.saveInstanceState(one);
			if (states == null)
				states = new Bundle();
			states.putBundle(child.id, one);
		}
		return states;
	}

	@Implementation
	protected void dispatchResume() {
		moveAll(RESUMED);
	}

	@Implementation
	protected void dispatchPause(boolean finishing) {
		moveAll(STARTED);
	}

	@Implementation
	protected void dispatchStop() {
		moveAll(CREATED);
	}

	private void moveAll(int desired) {
		state = desired;
		boolean single = ReflectionHelpers.getField(real, "mSingleMode");
		if (single && desired != CREATED) {
			if (resumed != null)
				moveTo(resumed, desired);
		} else {
			for (Child child : new ArrayList<>(children.values()))
				moveTo(child, desired);
		}
	}

	@Implementation
	protected void removeAllActivities() {
		dispatchDestroy(true);
	}

	@Implementation
	protected void dispatchDestroy(boolean finishing) {
		List<Child> all = new ArrayList<>(children.values());
		for (Child child : all)
			destroy(child, finishing);
		state = DESTROYED;
	}
}
