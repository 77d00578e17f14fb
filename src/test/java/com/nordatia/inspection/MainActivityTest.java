/*
 * Robolectric tests that drive MainActivity only through its views, menu and dialogs, then check
 * what it shows, the files it writes to external storage and the intents it starts. No real camera
 * runs, so takePhoto plays the camera by writing a small JPEG at the path the activity put in the
 * capture intent. send builds on takePhoto: it fills the form, takes photos, presses Send and
 * opens the resulting PDF with iText so that pages, images and text can be counted. After each
 * click the main looper is idled so that posted work finishes before anything is asserted.
 */
package com.nordatia.inspection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * setup() takes the activity through create, start and resume, so every call gives a fresh,
	 * visible activity; saved preferences still carry over between calls within one test.
	 */
	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private static void type(MainActivity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static String text(MainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Clicks Take picture, plays the camera (a small JPEG, or nothing when cancelled), saves the title. */
	private static File takePhoto(MainActivity activity, String title, boolean shot) throws IOException {
		activity.findViewById(R.id.btPic).performClick();
		// This pops the capture intent the click started; the test then stands in for the camera
		// app.
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The JPEG must be written at the activity's own EXTRA_OUTPUT path, or the activity would
		// find no picture there.
		File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		if (shot) {
			// A blank 40 by 30 image is enough to be a valid JPEG; when shot is false no file is
			// written, which looks like a cancelled shot.
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
		}
		// The title dialog is expected to be open already once the camera step ends.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etD)).setText(title);
		dialog.findViewById(R.id.btSave).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		return photo;
	}

	/**
	 * pdf is the file name the caller expects the activity to derive from the address, such as "12
	 * Oak St." giving "12OakSt.pdf"; photos are titled Photo1 to PhotoN.
	 */
	private static PdfReader send(MainActivity activity, String address, String pdf, int photos) throws IOException {
		type(activity, R.id.etAdd, address);
		type(activity, R.id.etRepairs, "Paint the hall");
		for (int i = 1; i <= photos; i++) {
			takePhoto(activity, "Photo" + i, true);
		}
		activity.findViewById(R.id.btSend).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return new PdfReader(new File(Environment.getExternalStorageDirectory(), pdf).getPath());
	}

	/**
	 * Counts the entries in the page's XObject resources, which the tests treat as the photos on
	 * that page; a page with no such dictionary counts 0.
	 */
	private static int images(PdfReader pdf, int page) {
		PdfDictionary xObjects = pdf.getPageResources(page).getAsDict(PdfName.XOBJECT);
		return xObjects == null ? 0 : xObjects.size();
	}

	@Test
	public void startRestoresTheEmailAndOffersSettings() {
		// The address is stored before the activity starts, so onCreate can put it back into the
		// field.
		RuntimeEnvironment.getApplication().getSharedPreferences("myData", Context.MODE_PRIVATE).edit()
				.putString("keyEmail", "inspector@example.com").commit();
		MainActivity activity = start();

		assertEquals("inspector@example.com", text(activity, R.id.etEmail));
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
		assertTrue(shadowOf(activity).clickMenuItem(R.id.action_settings));
	}

	@Test
	public void photoTakenWithTheCameraIsCounted() throws IOException {
		MainActivity activity = start();
		File photo = takePhoto(activity, "Kitchen", true);

		assertEquals(Environment.getExternalStorageDirectory().getPath(), photo.getParent());
		// The expected name is "final_", eight digits, an underscore, six digits and then 0, the
		// index of the first photo.
		assertTrue(photo.getName(), photo.getName().matches("final_\\d{8}_\\d{6}0\\.jpg"));
		assertEquals("Image Kitchen saved. Total saved: 1", text(activity, R.id.tvCnt));
	}

	@Test
	public void cancelledShotIsNotCounted() throws IOException {
		MainActivity activity = start();
		takePhoto(activity, "Kitchen", true);
		File missing = takePhoto(activity, "Bath", false);

		// The cancelled second attempt still used index 1, yet the count stays at 1 while the
		// message names the new title.
		assertTrue(missing.getName().endsWith("1.jpg"));
		assertEquals("Image Bath saved. Total saved: 1", text(activity, R.id.tvCnt));
	}

	@Test
	public void reportHoldsTheTextAndFourPhotosToAPage() throws IOException {
		// Five photos give 3 pages: one page of text, then four photos on page 2 and the remaining
		// one on page 3.
		PdfReader pdf = send(start(), "12 Oak St.", "12OakSt.pdf", 5);

		assertEquals(3, pdf.getNumberOfPages());
		String first = PdfTextExtractor.getTextFromPage(pdf, 1);
		assertTrue(first, first.startsWith("Move Out Inspection: "));
		assertTrue(first, first.contains("12 Oak St.") && first.contains("Paint the hall"));
		assertEquals(0, images(pdf, 1));
		assertEquals(4, images(pdf, 2));
		String second = PdfTextExtractor.getTextFromPage(pdf, 2);
		for (int i = 1; i <= 4; i++) {
			assertTrue(second, second.contains("Photo" + i));
		}
		assertEquals(1, images(pdf, 3));
		assertTrue(PdfTextExtractor.getTextFromPage(pdf, 3).contains("Photo5"));
	}

	@Test
	public void reportPutsTheRemainingPhotosOnALastPage() throws IOException {
		// A report with no photos has only the text page, and one to three photos all fit on a
		// single second page; each pass uses a new activity and a different file name.
		for (int photos = 0; photos <= 3; photos++) {
			PdfReader pdf = send(start(), "Flat " + photos, "Flat" + photos + ".pdf", photos);
			assertEquals(photos == 0 ? 1 : 2, pdf.getNumberOfPages());
			if (photos > 0) {
				assertEquals(photos, images(pdf, 2));
				String last = PdfTextExtractor.getTextFromPage(pdf, 2);
				for (int i = 1; i <= photos; i++) {
					assertTrue(last, last.contains("Photo" + i));
				}
			}
		}
	}

	@Test
	public void yesEmailsThePdfAndNoStartsNothing() throws IOException {
		MainActivity activity = start();
		type(activity, R.id.etEmail, "owner@example.com");
		send(activity, "12 Oak St.", "12OakSt.pdf", 0);
		// The first Send opens the confirmation; pressing No must start no activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Pressing Send again reuses the PDF the first Send wrote and asks the same question
		// again.
		activity.findViewById(R.id.btSend).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to send this PDF?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Send File", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("application/pdf", email.getType());
		assertEquals("owner@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("12 Oak St.", email.getStringExtra(Intent.EXTRA_SUBJECT));
		// The body holds the address, a dashed rule, a heading and the repairs text, each on its
		// own line.
		assertEquals("12 Oak St.\n----------------------------------------\nREPAIRS TO DO\nPaint the hall",
				email.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "12OakSt.pdf")),
				email.getParcelableExtra(Intent.EXTRA_STREAM));
		// A newly started activity shows the address typed before sending, so Send must have saved
		// it.
		assertEquals("owner@example.com", text(start(), R.id.etEmail));
	}

	@Test
	public void pdfThatCannotBeWrittenIsNotOffered() {
		MainActivity activity = start();
		// A directory at the PDF's path makes writing the file fail; the assertion checks that
		// this setup really took effect.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "12OakSt.pdf").mkdirs());
		type(activity, R.id.etAdd, "12 Oak St.");
		activity.findViewById(R.id.btSend).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// When writing fails, only a toast appears and no send dialog is shown.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("The PDF could not be created.", ShadowToast.getTextOfLatestToast());
	}
}
