/*
 * Turns the camera flash into a torch, either steady or blinking, controlled by three buttons.
 * Each click sets flashType (0 off, 1 steady, 2 blinking) and starts a new ProgressTask. That
 * task's background thread reads the mode and calls flashLightOn or flashLightOff, while its
 * progress updates relabel the flash button from bStatus. flashLightOn and releaseCameraAndPreview
 * are synchronized on the activity, so overlapping tasks take turns opening and freeing the
 * camera. exitApp, reached from the exit button or onStop, sets mode 0 so running loops end, then
 * finishes the activity.
 */
package com.melrelix.flashlight;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

public class MainActivity extends Activity implements
		SurfaceHolder.Callback {

	public static ProgressTask pgtask = null;
	public static boolean isCancelled = false;

	Camera cam;
	Camera.Parameters parameters;
	SurfaceHolder mHolder;
	SurfaceView preview;
	/**
	 * Mode 0 off, 1 steady torch, 2 blinking; background tasks read it to decide what to do and
	 * when a blink loop stops.
	 */
	int flashType = 0;
	/**
	 * Whether the torch is meant to be lit; it drives the flash button label and, while blinking,
	 * which way the flash button switches.
	 */
	boolean bStatus = false;
	/**
	 * Milliseconds slept between blink steps, so each on or off phase lasts about one second plus
	 * camera time.
	 */
	long blinkDelay = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

	}

	public void setFlashType(int iflashType) {
		flashType = iflashType;
	}

	public int getFlashType() {
		return flashType;
	}

	@Override
	protected void onStart() {
		super.onStart();
		Button btnFlash = (Button) findViewById(R.id.btnFlash);
		Button btnExit = (Button) findViewById(R.id.btnExit);
		Button btnblinking = (Button) findViewById(R.id.btnblinking);
		
		// Every start of the activity lights the torch steadily at once.
		setFlashType(1);
		pgtask = new ProgressTask(MainActivity.this);
		pgtask.execute();

		btnFlash.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Outside blinking this toggles between 0 and 1; while blinking it picks the
				// opposite of the current bStatus, and leaving mode 2 ends the blink loop.
				if (getFlashType() == 0) {
					setFlashType(1);
					pgtask = new ProgressTask(MainActivity.this);
					pgtask.execute();
				} else if (getFlashType() == 1) {
					setFlashType(0);
					pgtask = new ProgressTask(MainActivity.this);
					pgtask.execute();
				} else if (getFlashType() == 2) {
					btnblinking.setText(getResources().getString(R.string.blinking));
					if (bStatus) {
						setFlashType(0);
						pgtask = new ProgressTask(MainActivity.this);
						pgtask.execute();
					} else {
						setFlashType(1);
						pgtask = new ProgressTask(MainActivity.this);
						pgtask.execute();
					}
				}
			}
		});

		btnExit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This task runs with mode 0 and turns the light off, while exitApp also releases
				// the camera directly.
				pgtask = new ProgressTask(MainActivity.this);
				setFlashType(0);
				pgtask.execute();
				exitApp();
			}
		});

		// Blinking
		btnblinking.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Leaving blinking switches to a steady light, not off.
				if (getFlashType() != 2) {
					btnblinking.setText(getResources().getString(
							R.string.disableblinking));
					setFlashType(2);
					pgtask = new ProgressTask(MainActivity.this);
					pgtask.execute();
				} else {
					btnblinking.setText(getResources().getString(
							R.string.blinking));
					setFlashType(1);
					pgtask = new ProgressTask(MainActivity.this);
					pgtask.execute();
				}
			}
		});
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving the screen exits the app, so the camera is not kept while hidden.
		exitApp();
	}

	public synchronized void flashLightOn() {

		try {
			// Releasing first frees any camera this activity already holds before Camera.open is
			// called again.
			releaseCameraAndPreview();
			// flashType 0 means the light was turned off, or the screen left, while this task waited.
			if (getFlashType() != 0 && getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FLASH)) {
				bStatus = true;
				preview = (SurfaceView) findViewById(R.id.PREVIEW);
				mHolder = preview.getHolder();
				// Registering as callback lets surfaceCreated attach the preview display once the
				// surface exists.
				mHolder.addCallback(this);
				cam = Camera.open();
				cam.setPreviewDisplay(mHolder);
				parameters = cam.getParameters();

				// Only when the camera reports a flash mode is torch mode set; otherwise the
				// preview just runs.
				if (parameters.getFlashMode() != null) {
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				}

				cam.setParameters(parameters);
				cam.startPreview();
			}

		} catch (Exception e) {
			releaseCameraAndPreview();
			e.printStackTrace();
		}

	}

	public void flashLightOff() {
		try {

			// Releasing the camera is what turns the torch off, and it happens only when the
			// device reports a flash.
			if (getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FLASH)) {
				bStatus = false;

				releaseCameraAndPreview();
			}

		} catch (Exception e) {
			releaseCameraAndPreview();
			e.printStackTrace();
		}
	}

	public void exitApp() {
		// Ends a blinking loop and keeps a waiting task from opening the camera again.
		setFlashType(0);
		try {
			if (getPackageManager().hasSystemFeature(
					PackageManager.FEATURE_CAMERA_FLASH)) {
				bStatus = false;

				releaseCameraAndPreview();
			}
			finish();
		} catch (Exception e) {
			releaseCameraAndPreview();
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		releaseCameraAndPreview();
	}

	/**
	 * Sets the flash mode off before stopping the preview and releasing. If any step throws, it
	 * still releases and clears cam, so later calls see no camera.
	 */
	private synchronized void releaseCameraAndPreview() {
		if (cam != null) {
			try {
				parameters = cam.getParameters();

				if (parameters.getFlashMode() != null) {
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				}

				cam.setParameters(parameters);
				cam.stopPreview();
				cam.release();
				cam = null;
				preview = null;
			} catch (Exception ecam) {
				cam.release();
				cam = null;
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		try {
			cam.setPreviewDisplay(mHolder);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			releaseCameraAndPreview();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Switches the flashlight and shows its status
	private class ProgressTask extends AsyncTask<String, String, Boolean> {
		/**
		 * Cleared by onCancelled, giving the blink loop a second way to stop besides flashType.
		 */
		boolean isRunning = true;

		public ProgressTask(Activity activity) {

		}

		/**
		 * Counts blink steps: even values light the torch, odd ones turn it off, e.g. i=0 on, 1
		 * off, 2 on.
		 */
		int i = 0;

		protected void onPreExecute() {

		}

		protected void onPostExecute(Boolean result) {

		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Runs on the UI thread, so the button label is changed here rather than in
			// doInBackground.
			Button btn = (Button) findViewById(R.id.btnFlash);
			if (bStatus) {
				Log.i("onPreExecute", "Flash On");
				btn.setText("Flash On");
			} else {
				btn.setText("Flash Off");
				Log.i("onPreExecute", "Flash Off");
			}
		}

		@Override
		protected void onCancelled() {
			isRunning = false;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// bStatus is set and published before flashLightOn, so the label reads on before
				// the camera opens.
				if (getFlashType() == 1) {
					bStatus = true;
					publishProgress();
					flashLightOn();

				} else if (getFlashType() == 2) {
					// The loop ends when a click or exitApp sets mode 0 or 1, or when the task is
					// cancelled.
					while (isRunning && getFlashType() != 0
							&& getFlashType() != 1) {
						int remainder = i % 2;

						if (remainder == 0) {
							bStatus = true;

						} else {
							bStatus = false;
						}
						publishProgress();
						i = i + 1;

						if (remainder == 0) {
							flashLightOn();
						} else {
							flashLightOff();
						}
						try {
							Thread.sleep(blinkDelay);

						} catch (InterruptedException e) {
							e.printStackTrace();
						}

					}
				} else if (getFlashType() == 0) {
					bStatus = false;
					publishProgress();
					flashLightOff();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// The result is ignored, since onPostExecute does nothing.
			return null;
		}
	}
}
