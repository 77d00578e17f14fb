/*
 * Collects a move-out inspection and sends it as a PDF. Take picture reserves a storage path in
 * pFile at index count, launches the camera to write there and opens a title dialog; Save counts
 * the photo, storing its title in pDesc, only if that file now exists. Send saves the email
 * address to preferences, writes the address, the repairs and the counted photos into a PDF on
 * external storage through createPdf and createImages, then asks before opening a chooser to email
 * it. count, pFile, pDesc, file and the form values read at Send are the state these steps share.
 */
package com.nordatia.inspection;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Font;
import com.itextpdf.text.Image;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Both buttons are handled by this class's own onClick, which switches on the view id.
 */
public class MainActivity extends ActionBarActivity implements View.OnClickListener {

	Button sendButton;
	Button pictureButton;
	EditText emailField, repairsField, addressField;
	Intent emailIntent, cameraIntent;
	int cameraRequestCode = 0;
	String emailAdd, repair, appAdd, timeStamp, date;
	Uri photoUri,pdfUri;
	/**
	 * Photo path most recently reserved by Take picture; the title dialog checks that this file
	 * exists before counting it.
	 */
	File file;
	SharedPreferences savedPref;
	/**
	 * Name of the private preferences file that keeps the last email address under keyEmail.
	 */
	public static String savedData = "myData";
	TextView cnt;
	/**
	 * Number of confirmed photos and also the next free slot in pFile and pDesc, so a reserved but
	 * unconfirmed path at pFile[count] is overwritten by the next Take picture.
	 */
	int count = 0;
	/**
	 * Base name of the PDF, set in getEmailData and read by both createPdf and the send dialog so
	 * they use the same path.
	 */
	String fileName = "";

	
	private static Font catFont = new Font(Font.FontFamily.TIMES_ROMAN, 18,
			Font.BOLD);
	private static Font subFont = new Font(Font.FontFamily.TIMES_ROMAN, 16,
			Font.NORMAL);

	/**
	 * Parallel arrays: entry i holds the path and title of photo i, and createImages reads only
	 * the first count entries.
	 */
	String[] pFile;
	String[] pDesc;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		pictureButton = findViewById(R.id.btPic);
		pictureButton.setOnClickListener(this);

		sendButton = findViewById(R.id.btSend);
		sendButton.setOnClickListener(this);

		emailField = findViewById(R.id.etEmail);

		// Get shared preferences to display the email saved on the last send
		savedPref = getSharedPreferences(savedData, Context.MODE_PRIVATE);
		emailField.setText(savedPref.getString("keyEmail", ""));

		// Capacity starts at 100 photos and doubles when Take picture finds it full.
		pFile = new String[100];
		pDesc = new String[100];
		// Formatted once when the activity is created, so the PDF header shows that day rather
		// than the day of sending.
		date = new SimpleDateFormat("MM-dd-yyyy").format(new Date());
		cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		cnt = findViewById(R.id.tvCnt);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btPic:
	
				
				timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
						.format(new Date());
	
				
				 	// Timestamp plus count keeps two photos taken in the same second apart; with
				 	// count 3 the name is final_<timestamp>3.jpg in the external storage root.
				 	file = new File(Environment.getExternalStorageDirectory()+ "/final_"
				 	 + timeStamp + count + ".jpg");
				 	// Grows only when the next slot is past the end: with count 100 and length 100
				 	// both arrays become 200 long, keeping their indexes aligned.
				 	if (count == pFile.length) {
				 		pFile = Arrays.copyOf(pFile, count * 2);
				 		pDesc = Arrays.copyOf(pDesc, count * 2);
				 	}
				  	  // The path is stored before the photo exists; it only joins the report once
				  	  // the dialog confirms it and raises count.
				  	  pFile[count] = file.getPath();
				  	  photoUri = Uri.fromFile(file);
				  	  cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
				  	  startActivityForResult(cameraIntent, cameraRequestCode);
				
				// The title dialog opens right after the camera is launched, and its Save button
				// decides whether this shot is counted.
				dialog();
				break;
				
			case R.id.btSend:
				getEmailData();
				break;
		}

	}

	/**
	 * Reads the form, stores the email for the next launch, writes the PDF and asks before
	 * sending; emailAdd, appAdd and repair are kept in fields so the dialog listener can read them
	 * later.
	 */
	public void getEmailData() {

		addressField = findViewById(R.id.etAdd);
		repairsField = findViewById(R.id.etRepairs);

		emailAdd = emailField.getText().toString();
		SharedPreferences.Editor editor = savedPref.edit();
		editor.putString("keyEmail", emailAdd);
		// commit writes synchronously, so the address is stored before the PDF work starts.
		editor.commit();

		appAdd = addressField.getText().toString();
		repair = repairsField.getText().toString();

		// Keeps only ASCII letters and digits, so an address like "12 Oak St., #3" gives the file
		// name 12OakSt3.pdf.
		fileName = appAdd.replaceAll("[^a-zA-Z0-9]", "");
		
		// The PDF is written before the confirmation dialog, so it exists on storage even when the
		// user answers No. If it cannot be written, the user is told and not asked to send it.
		if (!createPdf()) {
			Toast.makeText(this, "The PDF could not be created.", Toast.LENGTH_LONG).show();
			return;
		}

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:

						// EXTRA_EMAIL takes an array of recipients, here the single address from
						// the form.
						String[] emailaddress = { emailAdd };
						String message = appAdd + 
								"\n----------------------------------------\nREPAIRS TO DO\n" + repair;

						emailIntent = new Intent(Intent.ACTION_SEND);

						emailIntent.putExtra(Intent.EXTRA_EMAIL, emailaddress);
						emailIntent.putExtra(Intent.EXTRA_SUBJECT, appAdd);
						emailIntent.setType("application/pdf");
						emailIntent.putExtra(Intent.EXTRA_TEXT, message);
						// Rebuilt from fileName so it points at the same file createPdf wrote.
						File f = new File(Environment.getExternalStorageDirectory()
								+ "/" + fileName + ".pdf");
						pdfUri = Uri.fromFile(f);
						emailIntent.putExtra(Intent.EXTRA_STREAM,pdfUri);
						startActivity(Intent.createChooser(emailIntent,"Send File"));

						break;

					case DialogInterface.BUTTON_NEGATIVE:
						dialog.dismiss();
						break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Do you want to send this PDF?")
				.setPositiveButton("Yes", dialogClickListener)
				.setNegativeButton("No", dialogClickListener).show();

	}

	/**
	 * Writes the report to the external storage root as fileName plus .pdf and returns true only
	 * if every step through closing the document completes; any exception is printed and turned
	 * into false. Photo errors are caught inside createImages and do not make it fail.
	 */
	private boolean createPdf() {

		FileOutputStream out = null;
		try {

			Document d = new Document();
			out = new FileOutputStream(Environment
							.getExternalStorageDirectory() 
							+ "/" + fileName + ".pdf");
			// Binds the writer to the stream; this has to happen before open so the content goes
			// to the file.
			PdfWriter.getInstance(d, out);
			d.open();

			Paragraph paragraph = new Paragraph();
			// Header block: title with the date, then the address and the repairs, separated by
			// blank paragraphs.
			paragraph.add(new Paragraph("Move Out Inspection: " + date, catFont));
			addEmptyLine(paragraph, 3);
			paragraph.add(new Paragraph("Properties Address:", catFont));
			addEmptyLine(paragraph, 1);
			paragraph.add(new Paragraph(appAdd, subFont));
			addEmptyLine(paragraph, 2);
			paragraph.add(new Paragraph("Repairs to do:", catFont));
			addEmptyLine(paragraph, 1);
			paragraph.add(new Paragraph(repair, subFont));

			d.add(paragraph);
			
			createImages(d);
			// If anything throws before this line, the catch below logs it and reports the failure;
			// the stream is still closed, but a partial file may be left behind.
			d.close();
			return true;

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				// Runs on every path, including when opening the stream failed and out is still
				// null.
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Appends number one-space paragraphs as vertical spacing; zero or less adds none.
	 */
	private static void addEmptyLine(Paragraph paragraph, int number) {
		for (int i = 0; i < number; i++) {
			paragraph.add(new Paragraph(" "));
		}
	}

	/**
	 * Lays out photos 0 to count-1 after the text, on new pages of up to four. c counts photos
	 * left and pos is the next index; for count 6 one full page takes photos 0 to 3, then c is 2
	 * and pos is 4 for the last page. With count 0 no page is added.
	 */
	private void createImages(Document d) {

		int c = count;
		int pos = 0;

		// Full pages hold four photos; an error skips the rest of its page only
		while (c >= 4) {

			try {

				d.newPage();
				
				
				// Top row caption: the titles of the first two photos side by side, followed by
				// the address.
				Paragraph descOne = new Paragraph(pDesc[pos]
						+ "                    |     " + pDesc[pos + 1]
						+ "          " + appAdd);
				descOne.setAlignment(Paragraph.ALIGN_CENTER);
				d.add(descOne);
				Image picOne = Image.getInstance(pFile[pos]);
				// Each photo is turned 270 degrees and scaled to 360 by 270 points.
				picOne.setRotationDegrees(270.0f);
				picOne.scaleAbsolute(360, 270);
				d.add(picOne);

				picOne = Image.getInstance(pFile[pos + 1]);
				picOne.setRotationDegrees(270.0f);
				picOne.scaleAbsolute(360, 270);
				// The first photo of a row flows after its caption, while the second is pinned at
				// x 315, with y 420 for the top row and y 30 for the bottom row.
				picOne.setAbsolutePosition(315.0f, 420.0f);

				d.add(picOne);

				Paragraph descTwo = new Paragraph(pDesc[pos + 2]
						+ "                    |     " + pDesc[pos + 3]);
				descTwo.setAlignment(Paragraph.ALIGN_CENTER);
				d.add(descTwo);
				picOne = Image.getInstance(pFile[pos + 2]);
				picOne.setRotationDegrees(270.0f);
				picOne.scaleAbsolute(360, 270);
				d.add(picOne);

				picOne = Image.getInstance(pFile[pos + 3]);
				picOne.setRotationDegrees(270.0f);
				picOne.scaleAbsolute(360, 270);
				picOne.setAbsolutePosition(315.0f, 30.0f);

				d.add(picOne);				

			} catch (DocumentException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}

			// Both counters move outside the try, which keeps a failed page from being retried or
			// ending the loop.
			c = c - 4;
			pos = pos + 4;

		}

		// c is now 0 to 3; one to three leftover photos get one last page, and 0 adds nothing.
		switch (c) {
		// A single photo: its caption with the address, then the photo in normal flow.
		case 1:

			try {

				d.newPage();
				Paragraph p = new Paragraph(pDesc[pos]
						+ "                    " + appAdd);
				d.add(p);
				Image img = Image.getInstance(pFile[pos]);
				img.setRotationDegrees(270.0f);
				img.scaleAbsolute(360, 270);
				d.add(img);
				

			} catch (DocumentException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}

			break;

		// Two photos use the same layout as the top row of a full page.
		case 2:

			try {

				d.newPage();
				
				Paragraph descOne = new Paragraph(pDesc[pos]
						+ "                    |     " + pDesc[pos + 1]
						+ "          " + appAdd);
				descOne.setAlignment(Paragraph.ALIGN_CENTER);
				d.add(descOne);

				Image picOne = Image.getInstance(pFile[pos]);
				picOne.setRotationDegrees(270.0f);
				picOne.scaleAbsolute(360, 270);
				d.add(picOne);

				picOne = Image.getInstance(pFile[pos + 1]);
				picOne.setRotationDegrees(270.0f);
				picOne.scaleAbsolute(360, 270);
				picOne.setAbsolutePosition(315.0f, 420.0f);

				d.add(picOne);

			} catch (DocumentException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}

			break;

		case 3:

			try {

				d.newPage();
				
				Paragraph descOne = new Paragraph(pDesc[pos]
						+ "                    |     " + pDesc[pos + 1]
						+ "          " + appAdd);
				descOne.setAlignment(Paragraph.ALIGN_CENTER);
				d.add(descOne);
				Image picOne = Image.getInstance(pFile[pos]);
				picOne.setRotationDegrees(270.0f);
				picOne.scaleAbsolute(360, 270);
				d.add(picOne);

				picOne = Image.getInstance(pFile[pos + 1]);
				picOne.setRotationDegrees(270.0f);
				picOne.scaleAbsolute(360, 270);
				picOne.setAbsolutePosition(315.0f, 420.0f);

				d.add(picOne);				

				// The third photo gets its own caption and stays in normal flow with no pinned
				// position.
				Paragraph descTwo = new Paragraph(pDesc[pos + 2]);
				d.add(descTwo);
				
				picOne = Image.getInstance(pFile[pos + 2]);
				picOne.setRotationDegrees(270.0f);
				picOne.scaleAbsolute(360, 270);
				d.add(picOne);				
			} catch (DocumentException e) {
				e.printStackTrace();
			} catch (MalformedURLException e) {

				e.printStackTrace();
			} catch (IOException e) {

				e.printStackTrace();
			}

			break;

		default:

			break;
		}
		
	}

	/**
	 * Asks for the latest photo's title; the dialog cannot be cancelled, so Save is the only way
	 * to close it.
	 */
	public void dialog() {

		final Dialog dialog = new Dialog(MainActivity.this);
		dialog.setContentView(R.layout.dialog);
		dialog.setTitle("Give the photo a title.");
		dialog.setCancelable(false);

		final EditText title = dialog.findViewById(R.id.etD);
		Button btn = dialog.findViewById(R.id.btSave);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Counts the photo only if the camera wrote the reserved file; otherwise count
				// stays the same and the slot is reused.
				if (file.exists()) {
					pDesc[count] = title.getText().toString();
					count++;
				}

				cnt.setText("Image " + title.getText().toString()
						+ " saved. Total saved: " + count);

				dialog.dismiss();

			}
		});
		dialog.show();

	}

	/**
	 * The settings item is consumed with no action; other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
