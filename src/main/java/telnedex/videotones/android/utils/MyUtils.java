/*
 * Static helpers for the UI: alert dialogs, time and title-case formatting, centered square or
 * rectangular bitmap resizing, email and phone checks, and decoding of contact photos or image
 * bytes into bitmaps subsampled near a target size. No state is shared, and each method works only
 * from its arguments.
 */
package telnedex.videotones.android.utils;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.util.Linkify;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.NumberFormat;
import java.util.regex.Pattern;

public class MyUtils {

	// Regex for email validation
	public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern
			.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

	/**
	 * Show alert message
	 */
	public static void showAlert(Context context, String title, String text, String buttonText) {
		// A null title or button text leaves that part out; the button's listener does nothing, so
		// tapping it just closes the dialog.
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		if (title != null) alertBuilder.setTitle(title);
		alertBuilder.setMessage(text);
		if (buttonText != null) alertBuilder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		alertBuilder.create().show();
	}

	/**
	 * Show alert message
	 */
	public static void showAlert(Context context, int title, int text, int buttonText) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		// Resource IDs are ints, so -1 stands for "no title" or "no button" here.
		if (title != -1) alertBuilder.setTitle(title);
		alertBuilder.setMessage(text);
		if (buttonText != -1) alertBuilder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {}
		});
		alertBuilder.create().show();
	}

	/**
	 * Format current time from milliseconds to readable string
	 */
	public static String formatTime(int tm) {
		// Integer division drops the milliseconds. Example: 3725000 gives s=3725, then m=62, s=5,
		// then h=1, m=2, so "01:02:05"; 65000 gives "01:05" with no hour part.
		int s = tm / 1000;
		int m = 0;
		int h = 0;
		if (s >= 60) {
			m = s / 60;
			s = s % 60;
		}
		if (m >= 60) {
			h = m / 60;
			m = m % 60;
		}
		// The default-locale formatter with at least two integer digits pads each part, so 5
		// becomes "05".
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMinimumIntegerDigits(2);
		return h > 0 ? nf.format(h) + ":" + nf.format(m) + ":" + nf.format(s) : nf.format(m) + ":" + nf.format(s);
	}

	/**
	 * Convert to Title Case
	 */
	public static String title(String str) {
		String titled = "";
		// Splits on single spaces, so a doubled space yields an empty word that capitalize returns
		// unchanged. Example: "  hello  world " becomes "Hello  World".
		String[] words = str.trim().split(" ");
		if (words.length <= 0) return titled;
		titled += capitalize(words[0]);
		for (int i = 1; i < words.length; i++) {
			titled += " " + capitalize(words[i]);
		}
		return titled;
	}

	/**
	 * Capitalize String
	 */
	private static String capitalize(String word) {
		// Null and empty words come back as they are; only the first letter is raised and the rest
		// is left unchanged.
		if (word == null || word.length() == 0) return word;
		if (word.length() == 1) return word.toUpperCase();

		return ("" + word.charAt(0)).toUpperCase() + word.substring(1);
	}

	/**
	 * Resize bitmap to newSize x newSize centered
	 */
	public static Bitmap resizeBitmap(Bitmap src, int newSize) {
		return resizeBitmap(src, newSize, newSize);
	}
	
	/**
	 * Resize bitmap to newWidth x newHeight centered
	 */
	public static Bitmap resizeBitmap(Bitmap src, int newWidth, int newHeight) {
		int width = src.getWidth();
		int height = src.getHeight();
		// Both scale factors divide by the shorter side, so that side becomes the target size and
		// the longer side overflows.
		int m = Math.min(width, height);
		float scaleWidth = ((float) newWidth) / m;
		float scaleHeight = ((float) newHeight) / m;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BIT MAP
		matrix.postScale(scaleWidth, scaleHeight);
		// The final true turns on filtering, so the scaled image is smoothed.
		Bitmap bmp = Bitmap.createBitmap(src, 0, 0, width, height, matrix, true);
		// Crops the middle. Example: 200x100 to 50 gives m=100, scale 0.5, a 100x50 image, then a
		// crop at x=25, y=0 for a 50x50 result.
		return Bitmap.createBitmap( //
				bmp, //
				Math.max(0, (bmp.getWidth() - newWidth) / 2), //
				Math.max(0, (bmp.getHeight() - newHeight) / 2), //
				newWidth, newHeight);
	}
	
	/**
	 * Validate Email Address
	 */
	public static boolean validateEmail(String email) {
		// matches requires the whole string to fit the pattern, not just a part of it.
		return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
	}

	/**
	 * Validate Phone Number
	 */
	public static boolean validatePhoneNumber(String phone) {
		// Runs Linkify's phone match filter over the entire string; it rejects strings with too
		// few digits.
		return Linkify.sPhoneNumberMatchFilter.acceptMatch(phone, 0, phone.length());
	}

	// Bitmap handlers
	public static Bitmap decodeStream(ContentResolver res, long contactId, int size){
		// Decodes in two passes: the first reads only the image bounds, and the stream is reopened
		// for the second because the first has used it up.
		try {
			Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(res, contactUri);
			if (in != null) {
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, o);
				in.close();
	
				int scale = 1;
				int newSize = size;
				// Subsamples only when both sides exceed size, picking the power of two nearest
				// the ratio of the shorter side to size. Example: 400x300 at size 96 gives ratio
				// 3.125, log2 about 1.64, rounded to 2, so scale 4 and a 100x75 bitmap.
				if (o.outHeight > newSize && o.outWidth > newSize) {
					scale = (int) Math.pow(2, (int) Math.round(Math.log(1.0 * Math.min(o.outHeight, o.outWidth) / newSize) / Math.log(2)));
				}
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				in = ContactsContract.Contacts.openContactPhotoInputStream(res, contactUri);
				Bitmap bmp = BitmapFactory.decodeStream(in, null, o2);
				in.close();
				return bmp;
			}
		} catch (Exception e) {}
		// No photo or any exception while decoding gives null.
		return null;
	}
	
	/**
	 * Same two-pass decode as for contact photos, with a fresh ByteArrayInputStream for the second
	 * pass since the first has read to the end.
	 */
	public static Bitmap decodeStream(byte[] data, int size){
		try {
			InputStream in = new ByteArrayInputStream(data);
			if (in != null) {
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(in, null, o);
				in.close();
	
				int scale = 1;
				int newSize = size;
				if (o.outHeight > newSize && o.outWidth > newSize) {
					scale = (int) Math.pow(2, (int) Math.round(Math.log(1.0 * Math.min(o.outHeight, o.outWidth) / newSize) / Math.log(2)));
				}
				BitmapFactory.Options o2 = new BitmapFactory.Options();
				o2.inSampleSize = scale;
				in = new ByteArrayInputStream(data);
				Bitmap bmp = BitmapFactory.decodeStream(in, null, o2);
				in.close();
				return bmp;
			}
		} catch (Exception e) {}
		return null;
	}
}
