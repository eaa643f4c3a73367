/*
 * Robolectric tests that drive MainActivity through its buttons and lifecycle, then check the
 * camera's flash mode, preview and release state and the button labels. Most tests start the
 * activity with start(), which calls settle() so that background work queued on AsyncTask's serial
 * executor finishes and its main-thread posts run before anything is asserted. The tests read and
 * set the activity's cam, blinkDelay and bStatus fields directly.
 */
package com.melrelix.flashlight;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.widget.Button;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Runs before every test so the package manager reports a camera flash;
	 * phoneWithoutFlashOpensNoCamera overrides this.
	 */
	@Before
	public void phoneWithFlash() {
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		// A camera with a flash reports a flash mode.
		Camera camera = Camera.open();
		camera.getParameters().setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
		camera.release();
	}

	/** Waits for the tasks queued so far, then runs what they posted to the UI thread. */
	private static void settle() throws Exception {
		// A no-op task: SERIAL_EXECUTOR runs tasks one at a time in order, so once this one
		// completes, every task queued before it has finished.
		FutureTask<Void> last = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(last);
		// Throws TimeoutException after 10 seconds instead of hanging if an earlier task never
		// ends.
		last.get(10, TimeUnit.SECONDS);
		// Runs the messages those tasks posted to the main looper.
		shadowOf(getMainLooper()).idle();
	}

	private static MainActivity start() throws Exception {
		// setup() takes the activity through create, start and resume before the queued work is
		// settled.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		settle();
		return activity;
	}

	private static String label(MainActivity activity, int id) {
		return ((Button) activity.findViewById(id)).getText().toString();
	}

	private static void assertLit(MainActivity activity) {
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, activity.cam.getParameters().getFlashMode());
		assertTrue(shadowOf(activity.cam).isPreviewing());
		assertEquals("Flash On", label(activity, R.id.btnFlash));
	}

	/**
	 * used is the camera captured while lit, because activity.cam is null once the light is off.
	 */
	private static void assertOff(MainActivity activity, Camera used) {
		assertNull(activity.cam);
		assertTrue(shadowOf(used).isReleased());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, used.getParameters().getFlashMode());
		assertEquals("Flash Off", label(activity, R.id.btnFlash));
	}

	@Test
	public void startLightsTheFlash() throws Exception {
		assertLit(start());
	}

	@Test
	public void flashButtonTurnsTheLightOffAndOnAgain() throws Exception {
		MainActivity activity = start();
		Camera lit = activity.cam;
		activity.findViewById(R.id.btnFlash).performClick();
		settle();
		assertOff(activity, lit);

		activity.findViewById(R.id.btnFlash).performClick();
		settle();
		assertLit(activity);
	}

	@Test
	public void blinkingButtonBlinksUntilClickedAgain() throws Exception {
		MainActivity activity = start();
		// A short delay makes several on/off toggles happen within the polling loop below.
		activity.blinkDelay = 20;
		activity.findViewById(R.id.btnblinking).performClick();
		assertEquals(activity.getString(R.string.disableblinking), label(activity, R.id.btnblinking));

		Set<String> seen = new HashSet<>();
		// Polls at most 500 times, 5 ms apart, and stops early once all four states have been
		// seen; the sleep gives the blinking real time and idle() delivers its main-thread
		// updates.
		for (int i = 0; i < 500 && seen.size() < 4; i++) {
			Thread.sleep(5);
			shadowOf(getMainLooper()).idle();
			seen.add(label(activity, R.id.btnFlash));
			seen.add(activity.cam == null ? "camera released" : "camera open");
		}
		// Passing means both the label and the camera toggled at least once each way.
		assertEquals(Set.of("Flash On", "Flash Off", "camera open", "camera released"), seen);

		activity.findViewById(R.id.btnblinking).performClick();
		settle();
		assertEquals(activity.getString(R.string.blinking), label(activity, R.id.btnblinking));
		// Stopping the blinking leaves the steady light on.
		assertLit(activity);
	}

	@Test
	public void flashButtonWhileBlinkingTurnsALitLightOff() throws Exception {
		MainActivity activity = start();
		activity.findViewById(R.id.btnblinking).performClick();
		// Blinking starts lit and stays so for blinkDelay.
		assertTrue(activity.bStatus);
		// Clicking flash while blinking is lit must turn the light off, as the flash type, label
		// and null camera show.
		activity.findViewById(R.id.btnFlash).performClick();
		settle();
		assertEquals(0, activity.getFlashType());
		assertEquals("Flash Off", label(activity, R.id.btnFlash));
		assertNull(activity.cam);
	}

	@Test
	public void exitButtonTurnsTheLightOffAndFinishes() throws Exception {
		MainActivity activity = start();
		Camera lit = activity.cam;
		activity.findViewById(R.id.btnExit).performClick();
		settle();
		assertOff(activity, lit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingTheScreenReleasesTheCameraAndFinishes() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		MainActivity activity = controller.get();
		Camera lit = activity.cam;
		// Pause and stop alone, without destroy, are expected to release the camera and finish.
		controller.pause().stop();
		assertNull(activity.cam);
		assertTrue(shadowOf(lit).isReleased());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingWhileTheTaskRunsLeavesNoCameraOpen() throws Exception {
		// The steady light's task waits behind this one until the screen is gone.
		CountDownLatch gone = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(new FutureTask<Void>(() -> {
			gone.await();
			return null;
		}));
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The screen is destroyed while the blocking task still holds the executor; counting down
		// afterwards lets the activity's queued task run against a destroyed activity.
		controller.pause().stop().destroy();
		gone.countDown();
		settle();
		assertNull(controller.get().cam);

		// Second case: destroying while blinking, with nothing blocking the executor.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		settle();
		controller.get().blinkDelay = 20;
		controller.get().findViewById(R.id.btnblinking).performClick();
		controller.pause().stop().destroy();
		settle();
		assertNull(controller.get().cam);
	}

	@Test
	public void phoneWithoutFlashOpensNoCamera() throws Exception {
		// Set after the @Before setup, so start() sees a device without a flash.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
		MainActivity activity = start();
		assertNull(activity.cam);
	}
}
