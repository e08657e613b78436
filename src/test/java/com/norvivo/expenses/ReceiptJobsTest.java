/*
 * Drives the receipt flows under Robolectric. An expense gets a receipt by a picture taken in
 * CameraActivity for EditExpenseActivity, or by a picked file copied by AttachReceiptToExpense.
 * ReceiptViewActivity rotates a stored image or opens an attachment. Stored receipts go into
 * folders by id. setUp resets the database and the state that statics keep between tests. Docs
 * answers content Uris the way a document picker's provider does, and the camera test relies on
 * the CameraStandIn shadows to produce the picture.
 */
package com.norvivo.expenses;

import static com.norvivo.expenses.Polling.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.support.v4.content.FileProvider;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvivo.expenses.camera2.CameraStandIn;
import com.norvivo.expenses.model.ApplicationUtils;
import com.norvivo.expenses.model.AttachReceiptToExpense;
import com.norvivo.expenses.model.ExpensesDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** Camera capture, attach from file, view receipt/attachment, and their rules. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		// Starts every test on an empty database; the tests reach it later through getDB.
		ExpensesDatabase.getFreshDBConnection(app);
		// Grants the camera and storage permissions and declares a camera, so the receipt buttons
		// can reach the camera and write to external storage.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		Field hasCamera = ApplicationUtils.class.getDeclaredField("hasCamera"); // cached across tests
		hasCamera.setAccessible(true);
		// Cleared so that a value computed in an earlier test, under other feature settings, does
		// not carry over.
		hasCamera.set(null, null);
		// Receipt files live on external storage, which must read as mounted before they can be
		// written.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear(); // roots cached across tests
	}

	@Test
	@Config(shadows = {CameraStandIn.Session.class, CameraStandIn.Picture.class})
	public void captureReceiptWithCamera() throws Exception {
		// The Picture shadow hands these bytes out as the captured image, so the stored file can
		// be compared byte for byte at the end.
		CameraStandIn.picture = image(64, 48, "jpg");
		CameraStandIn.addBackCamera(app);
		EditExpenseActivity editor = Robolectric.buildActivity(EditExpenseActivity.class).setup().get();
		editor.findViewById(R.id.receiptScanButton).performClick();
		IntentForResult scan = shadowOf(editor).getNextStartedActivityForResult();
		assertEquals(CameraActivity.class.getName(), scan.intent.getComponent().getClassName());
		// The editor passes the id of the expense it is editing to the camera; 0 would mean the
		// extra was missing.
		long id = scan.intent.getLongExtra("expenseID", 0);

		ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class, scan.intent).setup();
		CameraActivity camera = controller.get();
		View root = camera.getSupportFragmentManager().findFragmentByTag("CameraFragmentTag").getView();
		// Gives the preview its surface; idle then runs the camera opening and session setup
		// queued on the camera's loopers.
		CameraStandIn.showPreview((TextureView) root.findViewById(R.id.texture));
		CameraStandIn.idle();
		root.findViewById(R.id.buttonClick).performClick();
		// The capture callback is posted to the camera handler, so each poll runs those loopers
		// until the activity finishes with its result.
		waitFor(() -> {
			CameraStandIn.idle();
			return camera.isFinishing();
		});
		// The camera's result is handed to the editor by hand, as a device would deliver it.
		shadowOf(editor).receiveResult(scan.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		controller.pause().stop().destroy();

		assertEquals(View.VISIBLE, editor.findViewById(R.id.receiptImage).getVisibility());
		// Leaving the editor stores the expense, after which its row reads "Y" and the file holds
		// the captured bytes.
		editor.onBackPressed();
		assertEquals("Y", row(id)[0]);
		assertArrayEquals(CameraStandIn.picture, Files.readAllBytes(ExpensesDatabase.getImageFile(id, false).toPath()));
	}

	/** Capture on the older camera API: a switched preview takes a size the new camera supports, measured or not. */
	@Test
	public void switchedCameraPreviewTakesASizeOfTheNewCamera() {
		// Older camera API: the front camera is given a single preview size, 1280x960, that the
		// back camera lacks.
		Camera front = Camera.open(1);
		front.getParameters().set("preview-size-values", "1280x960");
		CameraPreviewView preview = new CameraPreviewView(app);
		preview.setCamera(Camera.open(0), 4 / 3d, 90); // previews 320x240 and 640x480
		// A portrait measure of 480x640 means the back camera's sizes were already chosen before
		// the switch.
		preview.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		preview.switchCamera(front, 4 / 3d, 90);
		assertEquals(1280, front.getParameters().getPreviewSize().width);

		// Clears the front camera's size, so the second switch on an unmeasured view has to set it
		// again.
		front.getParameters().setPreviewSize(0, 0);
		new CameraPreviewView(app).switchCamera(front, 4 / 3d, 90); // before any measure
		assertEquals(1280, front.getParameters().getPreviewSize().width);
	}

	@Test
	public void attachReceiptFromFile() throws Exception {
		// A document picker's Uri: no extension, the provider names the type and the file.
		byte[] pdf = "%PDF-1.4 receipt".getBytes("UTF-8");
		// The picked Uri carries no extension, so the extension can only come from the provider's
		// type.
		Uri picked = Uri.parse("content://docs/document/1234");
		Docs.serve(picked, write("Download/scan.pdf", pdf), "application/pdf");
		long id = attachInEditor(picked);
		// The row stores "A", the extension pdf taken from the type, the provider's display name
		// and the MIME type.
		assertArrayEquals(new String[] {"A", "pdf", "scan.pdf", "application/pdf"}, row(id));
		// An id under 100 puts the copy in folder 0, named by id plus extension.
		assertArrayEquals(pdf, Files.readAllBytes(
				new File(Environment.getExternalStorageDirectory(), "ExpenseClam/attachments/0/" + id + ".pdf").toPath()));

		File png = write("DCIM/receipt.png", image(300, 200, "png"));
		// A file Uri to a PNG becomes an image receipt ("Y") rather than an attachment.
		id = attachInEditor(Uri.fromFile(png));
		assertEquals("Y", row(id)[0]);
		byte[] stored = Files.readAllBytes(ExpensesDatabase.getImageFile(id, false).toPath());
		// 0xFFD8 is the JPEG start-of-image marker, so the PNG was not copied as it was.
		assertEquals("re-encoded as JPEG", 0xFFD8, ((stored[0] & 0xFF) << 8) | (stored[1] & 0xFF));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the start command's: the picture is really decoded
	public void viewReceiptImageAndAttachment() throws Exception {
		long id = insertExpense("Y", null);
		File image = ExpensesDatabase.getImageFile(id, true);
		Files.write(image.toPath(), image(64, 48, "jpg"));
		EditExpenseActivity editor = Robolectric.buildActivity(EditExpenseActivity.class,
				new Intent(app, EditExpenseActivity.class).putExtra("expenseID", id)).setup().get();
		// Tapping the receipt image opens the viewer for a result.
		editor.findViewById(R.id.receiptImage).performClick();
		IntentForResult view = shadowOf(editor).getNextStartedActivityForResult();
		ReceiptViewActivity viewer = Robolectric.buildActivity(ReceiptViewActivity.class, view.intent).setup().get();
		View rotate = viewer.findViewById(R.id.rotateImageRightButton);
		waitFor(() -> {
			// The rotation is written into the file's Exif orientation tag, so polling that tag
			// shows when a click has taken effect.
			rotate.performClick(); // ignored until the image has loaded
			return orientation(image) != 0;
		});
		assertEquals(ExifInterface.ORIENTATION_ROTATE_90, orientation(image));
		// The bitmap width stays 64 because the turn is kept in Exif and the pixels are not
		// rewritten.
		assertEquals(64, ((BitmapDrawable) ((ImageView) viewer.findViewById(R.id.receiptImageView)).getDrawable()).getBitmap().getWidth());
		// Retake ends the viewer with a result that makes the editor start CameraActivity.
		viewer.findViewById(R.id.imageRetakeButton).performClick();
		shadowOf(editor).receiveResult(view.intent, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		assertEquals(CameraActivity.class.getName(), shadowOf(editor).getNextStartedActivity().getComponent().getClassName());

		// insertExpense sets extension pdf and the path of scan.pdf, so the viewer shows that
		// name.
		id = insertExpense("A", "application/pdf");
		File pdf = ExpensesDatabase.getReceiptAttachmentFile(id, "pdf", true);
		Files.write(pdf.toPath(), "%PDF".getBytes("UTF-8"));
		editor = Robolectric.buildActivity(EditExpenseActivity.class,
				new Intent(app, EditExpenseActivity.class).putExtra("expenseID", id)).setup().get();
		// With an attachment, the scan button opens the viewer directly rather than for a result.
		editor.findViewById(R.id.receiptScanButton).performClick();
		ReceiptViewActivity attachmentViewer = Robolectric.buildActivity(ReceiptViewActivity.class,
				shadowOf(editor).getNextStartedActivity()).setup().get();
		attachmentViewer.findViewById(R.id.openButton).performClick();
		assertEquals("scan.pdf", ((TextView) attachmentViewer.findViewById(R.id.filename)).getText().toString());
		Intent open = shadowOf(attachmentViewer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("application/pdf", open.getType());
		// Opens through a FileProvider content Uri with a read grant, so the app receiving the
		// intent can read a file that lives in this app's storage.
		assertEquals(FileProvider.getUriForFile(app, app.getString(R.string.file_provider_name), pdf), open.getData());
		assertTrue((open.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
	}

	@Test
	public void attachNonImageTakesExtensionFromPathOrMimeType() throws Exception {
		// The extension comes after the last dot, so "notes.v2.txt" gives txt, and text/plain
		// follows from that extension.
		File txt = write("notes.v2.txt", "x".getBytes("UTF-8"));
		Bundle fromPath = attach(7, null, Uri.fromFile(txt)); // no type from the resolver: both from the path
		assertEquals("txt", fromPath.getString("attachmentExtension"));
		assertEquals("text/plain", fromPath.getString("attachmentMimeType"));
		assertTrue(ExpensesDatabase.getReceiptAttachmentFile(7, "txt", false).exists());

		File bare = write("scan", "y".getBytes("UTF-8"));
		// A file with neither extension nor type still attaches; it is stored under the bare id,
		// with no extension.
		Bundle unknown = attach(8, null, Uri.fromFile(bare));
		assertEquals("OK", unknown.getString(AttachReceiptToExpense.STATUS_KEY));
		assertNull(unknown.getString("attachmentExtension"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "ExpenseClam/attachments/0/8").isFile());

		// Replacing: the old attachment goes, the new one comes from the provider's type.
		Uri picked = Uri.parse("content://docs/document/9");
		// The same bare file, served with a pdf type, shows that the extension now comes from the
		// provider.
		Docs.serve(picked, bare, "application/pdf");
		// Passing the old extension makes the task delete the txt copy before storing the pdf.
		Bundle replaced = attach(7, "txt", picked);
		assertEquals("pdf", replaced.getString("attachmentExtension"));
		assertFalse(ExpensesDatabase.getReceiptAttachmentFile(7, "txt", false).exists());
		assertTrue(ExpensesDatabase.getReceiptAttachmentFile(7, "pdf", false).exists());

		// A path that does not exist fails with ERROR instead of creating an empty attachment.
		Bundle missing = attach(9, null, Uri.fromFile(new File(txt.getParent(), "gone.pdf")));
		assertEquals("ERROR", missing.getString(AttachReceiptToExpense.STATUS_KEY));
	}

	@Test
	public void attachImageCopiesSmallJpegAndShrinksLargeOnes() throws Exception {
		byte[] small = image(1280, 720, "jpg");
		// At 1280x720 the JPEG is copied unchanged, byte for byte.
		assertTrue(attach(5, null, Uri.fromFile(write("small.jpg", small))).getBoolean("imageReceipt"));
		assertArrayEquals(small, Files.readAllBytes(ExpensesDatabase.getImageFile(5, false).toPath()));

		// 1000x2000 is scaled by 0.64, to 640x1280, keeping its 1:2 shape.
		File tall = write("tall.jpg", image(1000, 2000, "jpg"));
		ExifInterface exif = new ExifInterface(tall.getPath());
		// Orientation "6" is set on the source so the test can check it is copied to the shrunk
		// file.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		Uri gallery = Uri.parse("content://media/external/images/media/77"); // Exif is copied from "media" only
		Docs.serve(gallery, tall, "image/jpeg");
		attach(6, null, gallery);
		File stored = ExpensesDatabase.getImageFile(6, false);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(stored.getPath(), size);
		assertEquals(640, size.outWidth);
		assertEquals(1280, size.outHeight);
		assertEquals("6", new ExifInterface(stored.getPath()).getAttribute(ExifInterface.TAG_ORIENTATION));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the start command's: the picture is really decoded
	public void attachUndecodableImageReportsError() throws Exception {
		// Text bytes under a .png name fail to decode, and the task reports ERROR.
		Bundle broken = attach(10, null, Uri.fromFile(write("broken.png", "not an image".getBytes("UTF-8"))));
		assertEquals("ERROR", broken.getString(AttachReceiptToExpense.STATUS_KEY));
	}

	@Test
	public void receiptFilesLiveInFoldersOfAHundredIdsHiddenFromTheMediaScanner() {
		File ec = new File(Environment.getExternalStorageDirectory(), "ExpenseClam");
		// The folder is the id divided by 100: 12345 goes to 123 and 199 to 1.
		assertEquals(new File(ec, "images/123/12345.jpg"), ExpensesDatabase.getImageFile(12345, true));
		assertTrue(new File(ec, "images/123/.nomedia").exists());
		assertEquals(new File(ec, "attachments/1/199.pdf"), ExpensesDatabase.getReceiptAttachmentFile(199, "pdf", true));
		assertTrue(new File(ec, "attachments/1/.nomedia").exists());
		// With false, the path is only computed: folder 0 is not created.
		ExpensesDatabase.getImageFile(99, false);
		assertFalse(new File(ec, "images/0").exists());
	}

	/** Attaches a picked file through the editor's menu and chooser, saves, and returns the expense id. */
	private long attachInEditor(Uri picked) throws Exception {
		// A new editor on a new expense, whose id is read from its fragment.
		ActivityController<EditExpenseActivity> controller = Robolectric.buildActivity(EditExpenseActivity.class).setup();
		EditExpenseActivity editor = controller.get();
		long id = ((EditExpenseFragment) editor.getSupportFragmentManager().findFragmentById(R.id.amountEdit)).getExpenseID();
		assertTrue(shadowOf(editor).clickMenuItem(R.id.attachReceiptFile));
		IntentForResult chooser = shadowOf(editor).getNextStartedActivityForResult();
		// The chooser wraps the GET_CONTENT intent in EXTRA_INTENT and uses request code 3.
		assertEquals(3, chooser.requestCode);
		assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		// The result arrives while the editor is paused, as it does on a device, and the editor
		// then resumes.
		controller.pause();
		shadowOf(editor).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		controller.resume();
		// The copy runs as the fragment's undoable task; the poll waits until that task is
		// cleared.
		waitFor(() -> editor.getUndoableTaskFragment().getAsyncTask() == null);
		// Leaving the editor stores the expense before its id is returned.
		editor.onBackPressed();
		return id;
	}

	private Bundle attach(long id, String oldExtension, Uri uri) throws Exception {
		// The four-argument constructor is for replacing, so the old extension's file can be
		// removed.
		AttachReceiptToExpense task = oldExtension == null ? new AttachReceiptToExpense(app, id, uri)
				: new AttachReceiptToExpense(app, id, oldExtension, uri);
		// Runs the task directly and waits at most 10 seconds for its result Bundle.
		return task.execute().get(10, TimeUnit.SECONDS);
	}

	private long insertExpense(String image, String mimeType) {
		ContentValues values = new ContentValues();
		values.put("description", "Taxi");
		values.put("currency", "USD");
		values.put("amount", 1250);
		values.put("incurred_date", System.currentTimeMillis());
		values.put("image", image);
		if (mimeType != null) {
			values.put("attachment_extension", "pdf");
			values.put("attachment_path", "/sdcard/Download/scan.pdf");
			values.put("attachment_mime_type", mimeType);
		}
		// Inserts through the shared connection so that the activities read the same database.
		return ExpensesDatabase.getDB(app).getWritableDatabase().insert("expenses", null, values);
	}

	/** image, attachment_extension, attachment_path, attachment_mime_type of an expense. */
	private String[] row(long id) {
		// Reads the four receipt columns of one expense; the assertion fails if no row has that
		// id.
		Cursor c = ExpensesDatabase.getDB(app).getReadableDatabase().rawQuery("SELECT image, attachment_extension,"
				+ " attachment_path, attachment_mime_type FROM expenses WHERE _id=?", new String[] {Long.toString(id)});
		assertTrue(c.moveToFirst());
		String[] values = {c.getString(0), c.getString(1), c.getString(2), c.getString(3)};
		c.close();
		return values;
	}

	private static File write(String name, byte[] bytes) throws Exception {
		// Relative to external storage; parent folders are made first so nested names like
		// DCIM/receipt.png can be written.
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	private static int orientation(File image) throws Exception {
		// Returns 0 when the file has no orientation tag, which the rotate poll relies on.
		return new ExifInterface(image.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
	}

	private static byte[] image(int width, int height, String format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank RGB picture of the given size, encoded by ImageIO in the given format.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), format, out);
		return out.toByteArray();
	}

	/** A document provider, as a file picker returns: it knows the type and name, the Uri has neither. */
	public static class Docs extends ContentProvider {
		/**
		 * Static, so that the instance Robolectric creates answers with what the last serve call
		 * stored; only one served file at a time gives consistent answers.
		 */
		static String name;
		static String type;

		static void serve(Uri uri, File file, String fileType) throws Exception {
			name = file.getName();
			type = fileType;
			// The bytes are read once, so each open of the Uri gets a new stream over the same
			// content.
			byte[] bytes = Files.readAllBytes(file.toPath());
			Robolectric.setupContentProvider(Docs.class, uri.getAuthority());
			shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
					.registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(bytes));
		}

		@Override public boolean onCreate() { return true; }
		/**
		 * The picked type is the only source of a MIME type for these Uris.
		 */
		@Override public String getType(Uri uri) { return type; }
		/**
		 * Ignores the projection and the selection and returns a single row with the display name.
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
			cursor.addRow(new Object[] {name});
			return cursor;
		}
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}
}
