package com.norvivo.expenses.camera2;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.norvivo.expenses.CameraActivity;
import com.norvivo.expenses.CameraFragment;
import com.norvivo.expenses.ExpenseIDCaptureReceiptFragment;
import com.norvivo.expenses.R;
import com.norvivo.expenses.model.ExpensesDatabase;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;

/**
 * The camera2 version of CameraFragment. It shows the preview on an AutoFitTextureView and saves
 * one JPEG for mExpenseID: the shutter triggers auto-focus, and once focus locks a still capture
 * goes to an ImageReader, whose listener writes the file. Camera callbacks arrive on a background
 * thread; the host CameraActivity is always called on the UI thread.
 */
@RequiresApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraFragment2 extends Fragment implements ExpenseIDCaptureReceiptFragment {

	public static final String TAG = "CameraFragment2";
	
	/**
	 * States of the capture: showing the preview, waiting for focus to lock after the shutter,
	 * and still capture requested.
	 */
	private static final int STATE_PREVIEW = 0;
	private static final int STATE_WAITING_LOCK = 1;
	private static final int STATE_PICTURE_TAKEN = 2;
	
	/**
	 * The largest preview that camera2 guarantees for a TextureView.
	 */
	private static final int MAX_PREVIEW_WIDTH = 1920;
	private static final int MAX_PREVIEW_HEIGHT = 1080;
	
	// The expense ID that we are capturing images for
	private long mExpenseID;
	
	private AutoFitTextureView mTextureView;
	private ImageButton buttonClick;
	
	private String mCameraId;
	private CameraDevice mCameraDevice;
	private CameraCaptureSession mCaptureSession;
	private ImageReader mImageReader;
	private CaptureRequest.Builder mPreviewRequestBuilder;
	private Size mPreviewSize;
	private int mSensorOrientation;
	private boolean mFrontFacing;
	/**
	 * The auto-focus mode for preview and still, or -1 for a fixed-focus camera.
	 */
	private int mAfMode = -1;
	private int mJpegQuality;
	
	private HandlerThread mBackgroundThread;
	private Handler mBackgroundHandler;
	/**
	 * Held from openCamera until the device answers, so onPause cannot close a camera that is
	 * still opening.
	 */
	private Semaphore mCameraOpenCloseLock = new Semaphore(1);
	
	private volatile int mState = STATE_PREVIEW;
	/**
	 * True once the preview runs, so the picture can be taken.
	 */
	private volatile boolean mPreviewLive = false;
	/**
	 * Nothing resets this flag, so a fragment instance captures once.
	 */
	private boolean pictureTakingInProgress = false;
	/**
	 * Only the first outcome is reported, so the host shows at most one dialog.
	 */
	private boolean mResultReported = false;
	
	private OrientationEventListener mOrientationListener;
	/**
	 * The last detected device orientation, locked to 90 degree steps.
	 */
	private int mOrientation = OrientationEventListener.ORIENTATION_UNKNOWN;

	private final TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
			openCamera(width, height);
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
			configureTransform(width, height);
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture texture) {
		}
	};

	private final CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(CameraDevice cameraDevice) {
			mCameraDevice = cameraDevice;
			try {
				createCameraPreviewSession();
			} finally {
				mCameraOpenCloseLock.release();
			}
		}

		@Override
		public void onDisconnected(CameraDevice cameraDevice) {
			onError(cameraDevice, 0);
		}

		@Override
		public void onError(CameraDevice cameraDevice, int error) {
			Log.e(TAG, "Camera device lost, error " + error);
			// Before onOpened, the lock is still held for this opening.
			if (mCameraDevice == null) {
				mCameraOpenCloseLock.release();
			}
			cameraDevice.close();
			mCameraDevice = null;
			reportToActivity(false, R.string.camera_service_failure);
		}
	};

	/**
	 * Watches the preview results and the focus trigger. Once focus has locked after the shutter,
	 * it requests the still capture.
	 */
	private final CameraCaptureSession.CaptureCallback mCaptureCallback = new CameraCaptureSession.CaptureCallback() {
		@Override
		public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
			if (mState != STATE_WAITING_LOCK) {
				return;
			}
			// A camera that reports no focus state counts as focused.
			Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
			if (afState == null || afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED
					|| afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
				captureStillPicture();
			}
		}
	};

	private final CameraCaptureSession.CaptureCallback mStillCaptureCallback = new CameraCaptureSession.CaptureCallback() {
		@Override
		public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
			Log.e(TAG, "Still capture failed, reason " + failure.getReason());
			reportToActivity(false, R.string.camera_service_failure);
		}
	};

	/**
	 * mExpenseID must be set through setExpenseID before the shutter is pressed, because it names
	 * the file written here.
	 */
	private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
		@Override
		public void onImageAvailable(ImageReader reader) {
			Image image = reader.acquireNextImage();
			if (image == null) {
				return;
			}
			try {
				ByteBuffer buffer = image.getPlanes()[0].getBuffer();
				byte[] imgData = new byte[buffer.remaining()];
				buffer.get(imgData);
				FileOutputStream fileOutputStream = new FileOutputStream(ExpensesDatabase.getImageFile(mExpenseID, true));
				try {
					fileOutputStream.write(imgData);
				} finally {
					fileOutputStream.close();
				}
				reportToActivity(true, 0);
			} catch (IOException e) {
				Log.e(TAG, "IOException", e);
				reportToActivity(false, 0);
			} finally {
				image.close();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View rootView = inflater.inflate(R.layout.camera2_layout, container, false);
		mTextureView = (AutoFitTextureView) rootView.findViewById(R.id.texture);
		
		buttonClick = (ImageButton) rootView.findViewById(R.id.buttonClick);
		buttonClick.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mPreviewLive || pictureTakingInProgress) {
					return;
				}
				buttonClick.setVisibility(View.INVISIBLE);
				takePicture();
			}
		});
		
		mOrientationListener = new OrientationEventListener(getActivity()) {
			@Override
			public void onOrientationChanged(int orientation) {
				if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN) {
					return;
				}
				// Lock to 90d rotations.
				mOrientation = ((orientation + 45) / 90 * 90) % 360;
			}
		};
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		startBackgroundThread();
		mOrientationListener.enable();
		// The camera is opened once the preview surface exists.
		if (mTextureView.isAvailable()) {
			openCamera(mTextureView.getWidth(), mTextureView.getHeight());
		} else {
			mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
		}
	}

	@Override
	public void onPause() {
		mOrientationListener.disable();
		closeCamera();
		stopBackgroundThread();
		super.onPause();
	}

	@Override
	public void setExpenseID(long ID) {
		mExpenseID = ID;
	}

	private void startBackgroundThread() {
		mBackgroundThread = new HandlerThread("CameraBackground");
		mBackgroundThread.start();
		mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
	}

	private void stopBackgroundThread() {
		mBackgroundThread.quitSafely();
		try {
			mBackgroundThread.join();
		} catch (InterruptedException e) {
			Log.e(TAG, "Interrupted while stopping the camera thread.", e);
		}
		mBackgroundThread = null;
		mBackgroundHandler = null;
	}

	private void openCamera(int width, int height) {
		CameraManager manager = (CameraManager) getActivity().getSystemService(Context.CAMERA_SERVICE);
		try {
			setUpCameraOutputs(manager);
			configureTransform(width, height);
			mCameraOpenCloseLock.acquire();
			try {
				manager.openCamera(mCameraId, mStateCallback, mBackgroundHandler);
			} catch (CameraAccessException | RuntimeException e) {
				mCameraOpenCloseLock.release();
				throw e;
			}
		} catch (CameraAccessException | RuntimeException | InterruptedException e) {
			// RuntimeException also covers a refused permission and a camera without the
			// characteristics used here.
			Log.e(TAG, "Could not open the camera.", e);
			reportToActivity(false, R.string.camera_service_failure);
		}
	}

	/**
	 * Picks the camera (back-facing if there is one), the picture and preview sizes, and the
	 * focus mode, and creates the ImageReader that receives the JPEG.
	 */
	private void setUpCameraOutputs(CameraManager manager) throws CameraAccessException {
		String[] cameraIds = manager.getCameraIdList();
		if (cameraIds.length == 0) {
			throw new CameraAccessException(CameraAccessException.CAMERA_ERROR, "No camera found.");
		}
		mCameraId = cameraIds[0];
		for (String id : cameraIds) {
			Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
			if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
				mCameraId = id;
				break;
			}
		}
		CameraCharacteristics characteristics = manager.getCameraCharacteristics(mCameraId);
		Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
		mFrontFacing = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
		Integer sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
		mSensorOrientation = sensorOrientation == null ? 0 : sensorOrientation;
		mAfMode = chooseAfMode(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES));
		
		StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
		Size imageSize = chooseImageSize(map.getOutputSizes(ImageFormat.JPEG));
		Log.d(TAG, "Setting camera size to: " + imageSize.getWidth() + " by " + imageSize.getHeight());
		// Don't degrade images that are no larger than the size they would be scaled down to.
		if (imageSize.getWidth() <= CameraFragment.TARGET_RECEIPT_IMAGE_WIDTH) {
			mJpegQuality = CameraFragment.JPEG_QUALITY_LOW_RES;
		} else {
			mJpegQuality = CameraFragment.JPEG_QUALITY_HIGH_RES;
		}
		mImageReader = ImageReader.newInstance(imageSize.getWidth(), imageSize.getHeight(), ImageFormat.JPEG, 2);
		mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);
		
		mPreviewSize = choosePreviewSize(map.getOutputSizes(SurfaceTexture.class), imageSize);
		// Camera sizes are landscape, so a portrait screen takes the ratio the other way round.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mTextureView.setAspectRatio(mPreviewSize.getWidth(), mPreviewSize.getHeight());
		} else {
			mTextureView.setAspectRatio(mPreviewSize.getHeight(), mPreviewSize.getWidth());
		}
	}

	/**
	 * Continuous picture focus if available, otherwise auto focus, otherwise -1 (fixed focus).
	 */
	private static int chooseAfMode(int[] afModes) {
		int afMode = -1;
		if (afModes != null) {
			for (int mode : afModes) {
				if (mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE) {
					return mode;
				}
				if (mode == CaptureRequest.CONTROL_AF_MODE_AUTO) {
					afMode = mode;
				}
			}
		}
		return afMode;
	}

	/**
	 * The rule of CameraFragment.setImageSize: the smallest width at or above
	 * TARGET_RECEIPT_IMAGE_WIDTH, choosing the closer aspect ratio to the screen when widths tie.
	 * If every width is below the target, the largest.
	 */
	private Size chooseImageSize(Size[] sizes) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Camera sizes are landscape, so the screen ratio is taken long side over short side.
		double aspectRatio = (double) Math.max(metrics.widthPixels, metrics.heightPixels)
				/ Math.max(1, Math.min(metrics.widthPixels, metrics.heightPixels));
		Size bestSize = sizes[0];
		for (Size candidate : sizes) {
			double candidateAR = (double) candidate.getWidth() / candidate.getHeight();
			double bestAR = (double) bestSize.getWidth() / bestSize.getHeight();
			if ((candidate.getWidth() > bestSize.getWidth() && bestSize.getWidth() < CameraFragment.TARGET_RECEIPT_IMAGE_WIDTH)
					|| (candidate.getWidth() >= CameraFragment.TARGET_RECEIPT_IMAGE_WIDTH
						&& (candidate.getWidth() < bestSize.getWidth()
							|| (candidate.getWidth() == bestSize.getWidth()
								&& Math.abs(aspectRatio - candidateAR) < Math.abs(aspectRatio - bestAR))))) {
				bestSize = candidate;
			}
		}
		return bestSize;
	}

	/**
	 * The largest preview size with the picture's aspect ratio that fits MAX_PREVIEW_WIDTH x
	 * MAX_PREVIEW_HEIGHT. If none matches, the first size listed.
	 */
	private static Size choosePreviewSize(Size[] sizes, Size imageSize) {
		Size bestSize = null;
		for (Size candidate : sizes) {
			if (candidate.getWidth() <= MAX_PREVIEW_WIDTH && candidate.getHeight() <= MAX_PREVIEW_HEIGHT
					&& candidate.getWidth() * imageSize.getHeight() == candidate.getHeight() * imageSize.getWidth()
					&& (bestSize == null || candidate.getWidth() > bestSize.getWidth())) {
				bestSize = candidate;
			}
		}
		return bestSize != null ? bestSize : sizes[0];
	}

	/**
	 * Rotates and scales the preview to the screen rotation; the orientation is not locked on
	 * this path.
	 */
	private void configureTransform(int viewWidth, int viewHeight) {
		Activity activity = getActivity();
		if (mTextureView == null || mPreviewSize == null || activity == null) {
			return;
		}
		int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
		Matrix matrix = new Matrix();
		RectF viewRect = new RectF(0, 0, viewWidth, viewHeight);
		RectF bufferRect = new RectF(0, 0, mPreviewSize.getHeight(), mPreviewSize.getWidth());
		float centerX = viewRect.centerX();
		float centerY = viewRect.centerY();
		if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
			bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
			matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
			float scale = Math.max((float) viewHeight / mPreviewSize.getHeight(),
					(float) viewWidth / mPreviewSize.getWidth());
			matrix.postScale(scale, scale, centerX, centerY);
			matrix.postRotate(90 * (rotation - 2), centerX, centerY);
		} else if (rotation == Surface.ROTATION_180) {
			matrix.postRotate(180, centerX, centerY);
		}
		mTextureView.setTransform(matrix);
	}

	/**
	 * Runs on the camera thread once the device is open: one session for the preview surface and
	 * the ImageReader, with the preview repeating.
	 */
	private void createCameraPreviewSession() {
		try {
			SurfaceTexture texture = mTextureView.getSurfaceTexture();
			texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
			Surface surface = new Surface(texture);
			mPreviewRequestBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			mPreviewRequestBuilder.addTarget(surface);
			mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()),
					new CameraCaptureSession.StateCallback() {
						@Override
						public void onConfigured(CameraCaptureSession cameraCaptureSession) {
							// The camera is already closed.
							if (mCameraDevice == null) {
								return;
							}
							mCaptureSession = cameraCaptureSession;
							try {
								if (mAfMode != -1) {
									mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, mAfMode);
								}
								mCaptureSession.setRepeatingRequest(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
								mPreviewLive = true;
							} catch (CameraAccessException | IllegalStateException e) {
								Log.e(TAG, "Could not start the preview.", e);
								reportToActivity(false, R.string.camera_service_failure);
							}
						}

						@Override
						public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
							Log.e(TAG, "Capture session configuration failed.");
							reportToActivity(false, R.string.camera_service_failure);
						}
					}, mBackgroundHandler);
		} catch (CameraAccessException | IllegalStateException e) {
			Log.e(TAG, "Could not create the capture session.", e);
			reportToActivity(false, R.string.camera_service_failure);
		}
	}

	/**
	 * Starts the one capture: a focus trigger first, unless the camera has fixed focus.
	 */
	private void takePicture() {
		pictureTakingInProgress = true;
		if (mAfMode == -1) {
			captureStillPicture();
			return;
		}
		try {
			// mCaptureCallback takes the picture once the focus has locked.
			mPreviewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
			mState = STATE_WAITING_LOCK;
			mCaptureSession.capture(mPreviewRequestBuilder.build(), mCaptureCallback, mBackgroundHandler);
		} catch (CameraAccessException | IllegalStateException e) {
			Log.e(TAG, "Could not start the focus.", e);
			reportToActivity(false, R.string.camera_service_failure);
		}
	}

	/**
	 * The JPEG goes to the ImageReader, whose listener saves it.
	 */
	private void captureStillPicture() {
		mState = STATE_PICTURE_TAKEN;
		if (mCameraDevice == null) {
			return;
		}
		try {
			CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			captureBuilder.addTarget(mImageReader.getSurface());
			if (mAfMode != -1) {
				captureBuilder.set(CaptureRequest.CONTROL_AF_MODE, mAfMode);
			}
			captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, getJpegOrientation());
			captureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) mJpegQuality);
			Log.d(TAG, "Telling camera to take the picture.");
			mCaptureSession.capture(captureBuilder.build(), mStillCaptureCallback, mBackgroundHandler);
		} catch (CameraAccessException | IllegalStateException e) {
			Log.e(TAG, "Could not take the picture.", e);
			reportToActivity(false, R.string.camera_service_failure);
		}
	}

	/**
	 * As CameraUtils.getCameraRotation. Until the listener reports an orientation, the device
	 * counts as upright.
	 */
	private int getJpegOrientation() {
		int deviceOrientation = 0;
		if (mOrientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
			deviceOrientation = mOrientation;
		}
		if (mFrontFacing) {
			return (mSensorOrientation - deviceOrientation + 360) % 360;
		}
		return (mSensorOrientation + deviceOrientation) % 360;
	}

	private void closeCamera() {
		mPreviewLive = false;
		mCameraOpenCloseLock.acquireUninterruptibly();
		try {
			if (mCaptureSession != null) {
				mCaptureSession.close();
				mCaptureSession = null;
			}
			if (mCameraDevice != null) {
				mCameraDevice.close();
				mCameraDevice = null;
			}
			if (mImageReader != null) {
				mImageReader.close();
				mImageReader = null;
			}
		} finally {
			mCameraOpenCloseLock.release();
		}
	}

	/**
	 * Calls the host on the UI thread: imageCaptured, or errorCapturingImage with messageKey (0
	 * finishes without a dialog).
	 */
	private void reportToActivity(final boolean captured, final int messageKey) {
		final Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mResultReported) {
					return;
				}
				mResultReported = true;
				if (captured) {
					((CameraActivity) activity).imageCaptured();
				} else {
					((CameraActivity) activity).errorCapturingImage(messageKey);
				}
			}
		});
	}
}
