/*
 * Keeps one ServiceController per service class, created on first request, and hands it the
 * intents the app has started. deliver drains the started-service queue and then idles the main
 * looper, and await repeats deliver until a condition holds. listen registers a receiver with the
 * local broadcast manager and returns the list that receiver fills.
 */
package com.miritix.oumousangare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part under Robolectric: hands each started service its intents, one
 * instance a service, and idles the main looper, where broadcasts and results land.
 */
final class Host {

	final Application app = RuntimeEnvironment.getApplication();
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Shared by all services, so each startCommand gets a new, higher id.
	 */
	private int startId;

	/**
	 * Clearing the singleton field by reflection makes the next getInstance build a new manager.
	 */
	Host() {
		// Each test is a new process to the app: no receiver of an earlier one stays registered.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	<T extends Service> T service(Class<T> type) {
		return type.cast(controller(type.getName()).get());
	}

	/** Destroys the service, as the system does when it stops one. */
	void stop(Class<? extends Service> type) {
		// Removing the controller makes the next service call build a new instance; a class never
		// requested throws NullPointerException here.
		services.remove(type.getName()).destroy();
	}

	private ServiceController<? extends Service> controller(String name) {
		// Keyed by class name, because started intents name their component by class name.
		return services.computeIfAbsent(name, key -> {
			try {
				return Robolectric.buildService(Class.forName(key).asSubclass(Service.class)).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	/** Delivers the services' intents started so far and runs what waits on the main looper. */
	void deliver() {
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
			// Each intent goes to its component's controller, which is created here if nothing has
			// asked for it yet.
			controller(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
		}
		// The looper is idled after all intents are handed over, so the broadcasts and posted
		// results they cause run before the caller checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Delivers until done holds, for at most ten seconds. */
	void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; !done.getAsBoolean(); i++) {
			// 2000 rounds of a 5 ms sleep give the ten-second bound, not counting the time deliver
			// takes.
			assertTrue("timed out", i < 2000);
			deliver();
			Thread.sleep(5);
		}
	}

	/** The local broadcasts of these actions, as they arrive. */
	List<Intent> listen(String... actions) {
		List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// With CATEGORY_DEFAULT on the filter, a broadcast matches whether or not it carries that
		// category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Local broadcasts are dispatched on the main looper, so the list grows as deliver idles
		// it, and callers read it between deliveries.
		return received;
	}

}
