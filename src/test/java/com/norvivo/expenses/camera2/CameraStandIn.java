// Stand-in for the camera device under Robolectric: its camera2 shadows, given the picture they do not produce.
package com.norvivo.expenses.camera2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.TotalCaptureResultBuilder;

import java.nio.ByteBuffer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the camera device under Robolectric. Robolectric's camera2 shadows open a camera
 * and configure a session, but a capture neither completes nor gives the ImageReader a picture.
 * With these two shadows (@Config(shadows = {CameraStandIn.Session.class,
 * CameraStandIn.Picture.class})) every capture fills its target surfaces and completes with focus
 * locked, and the ImageReader's image holds {@link #picture}. {@link #showPreview} plays the part
 * of the display, which never makes a TextureView's surface under Robolectric. Needs the default
 * LEGACY graphics mode: in NATIVE mode the ImageReader is native and rejects the posted frame.
 */
public class CameraStandIn {

	/** The JPEG bytes that the next picture holds. */
	public static byte[] picture = new byte[0];

	/** Adds back camera "0": 90 degree sensor, auto-focus, JPEG 640x480 and 1280x960. */
	public static void addBackCamera(Context context) {
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
		shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
		shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[] {
				CameraCharacteristics.CONTROL_AF_MODE_AUTO, CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
		// HAL formats: 0x21 is BLOB (JPEG), 0x22 is what a SurfaceTexture gets.
		StreamConfiguration[] configurations = {
				new StreamConfiguration(0x21, 640, 480, false), new StreamConfiguration(0x21, 1280, 960, false),
				new StreamConfiguration(0x22, 640, 480, false), new StreamConfiguration(0x22, 1280, 960, false)};
		StreamConfigurationDuration[] none = new StreamConfigurationDuration[0];
		shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(configurations,
				none, none, null, null, null, null, null, null, null, null, null, null, null, null, null, null, false));
		ShadowCameraManager manager = Shadow.extract(context.getSystemService(CameraManager.class));
		manager.addCamera("0", characteristics);
	}

	/** Gives the TextureView its surface, as the display does on a device. */
	public static void showPreview(TextureView view) {
		SurfaceTexture texture = new SurfaceTexture(0);
		view.setSurfaceTexture(texture);
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 1080, 1440);
	}

	/** Runs what is waiting on the camera's background thread, then on the UI thread. */
	public static void idle() {
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
	public static class Session extends ShadowCameraCaptureSessionImpl {
		@RealObject CameraCaptureSession session;

		@Implementation
		protected int capture(final CaptureRequest request, final CameraCaptureSession.CaptureCallback callback,
				Handler handler) {
			// The device writes a frame into every target; an ImageReader then reports an image.
			for (Surface target : request.getTargets()) {
				Canvas canvas = target.lockCanvas(null);
				target.unlockCanvasAndPost(canvas);
			}
			if (callback != null) {
				final TotalCaptureResult result = TotalCaptureResultBuilder.newBuilder()
						.set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED).build();
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onCaptureCompleted(session, request, result);
					}
				});
			}
			return 1;
		}
	}

	@Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
	public static class Picture extends ShadowImageReader.ShadowSurfaceImage {
		@Implementation
		protected Image.Plane[] getPlanes() {
			final ByteBuffer buffer = ByteBuffer.wrap(picture);
			return new Image.Plane[] {new Image.Plane() {
				@Override
				public int getRowStride() {
					return 0;
				}

				@Override
				public int getPixelStride() {
					return 0;
				}

				@Override
				public ByteBuffer getBuffer() {
					return buffer;
				}
			}};
		}
	}
}
