package com.zennolor.android.apps.mylogs.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import com.zennolor.android.apps.mylogs.ApplicationSettings;
import com.zennolor.android.apps.mylogs.database.DBAdapter;
import com.zennolor.android.apps.mylogs.models.Attachment;
import com.zennolor.android.apps.mylogs.models.LogEntryModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Storage, file, format and text helpers. Everything the app keeps on external storage lives under
 * <external storage>/MyLogs; attachments under <logger>/<category>/<subcategory>/<entry date>.
 */
public class Utils {

	private static final String MYLOGS_FOLDER = "MyLogs";
	private static final String TEMP_FOLDER = "temp";
	/**
	 * Characters a name may not hold: they can't be in a file or folder name, or they separate
	 * the "path|name|ext" tokens of the stored attachment string.
	 */
	private static final String FILENAME_RESERVED = "/\\:|*?\"<>";

	public static String getMyLogsPath() {
		return Environment.getExternalStorageDirectory().getPath() + "/" + MYLOGS_FOLDER;
	}

	/**
	 * A scratch folder, ending in a separator, that is wiped after every save.
	 */
	public static String getMyLogsTempPath() {
		return getMyLogsPath() + "/" + TEMP_FOLDER + "/";
	}

	/**
	 * The entry's folder, built from its fields alone: a new entry has no id yet.
	 */
	public static String getAttachmentPath(LogEntryModel logEntry) {
		final String entryFolder = logEntry.getDate().replace(':', '-').replace(' ', '_');
		return getMyLogsPath() + "/" + logEntry.getLogName() + "/" + logEntry.getLogType() + "/"
				+ logEntry.getLogItem() + "/" + entryFolder;
	}

	public static void makeDirectory(String dirPath) {
		final File dir = new File(dirPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	public static void deleteRecursive(File fileOrDirectory) {
		final File[] children = fileOrDirectory.listFiles();
		if (children != null) {
			for (final File child : children) {
				deleteRecursive(child);
			}
		}
		fileOrDirectory.delete();
	}

	/**
	 * Removes the entry's folder if it is empty, then each empty parent up to, but not including,
	 * the MyLogs folder.
	 */
	public static void deleteEmptyDirectories(LogEntryModel logEntry) {
		final File root = new File(getMyLogsPath());
		File dir = new File(getAttachmentPath(logEntry));
		while (dir != null && !dir.equals(root) && dir.getPath().startsWith(root.getPath())) {
			final String[] children = dir.list();
			if (children == null || children.length > 0 || !dir.delete()) {
				break;
			}
			dir = dir.getParentFile();
		}
	}

	/**
	 * Creates or overwrites dst. The same file as src counts as copied.
	 */
	public static boolean copyFile(File src, File dst) {
		try {
			if (src.getCanonicalPath().equals(dst.getCanonicalPath())) {
				return src.exists();
			}
			final InputStream in = new FileInputStream(src);
			try {
				final OutputStream out = new FileOutputStream(dst);
				try {
					copyStream(in, out);
				}
				finally {
					out.close();
				}
			}
			finally {
				in.close();
			}
			return true;
		}
		catch (final IOException e) {
			return false;
		}
	}

	private static void copyStream(InputStream in, OutputStream out) throws IOException {
		final byte[] buffer = new byte[8192];
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
	}

	/**
	 * True when storage permission is held. Otherwise it is asked for with request code 1, which
	 * LoginActivity handles, and false is returned.
	 */
	public static boolean checkAndRequestPermissions(Activity activity) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		final List<String> missing = new ArrayList<>();
		for (final String permission : new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE}) {
			if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			return true;
		}
		activity.requestPermissions(missing.toArray(new String[missing.size()]), 1);
		return false;
	}

	/**
	 * Decoded images are not cached here, so this only asks the VM to reclaim what was released.
	 */
	public static void clearAllResources() {
		System.gc();
	}

	/**
	 * The system's date format, or the pattern from the settings when they override the system.
	 */
	public static DateFormat getDayFormat(Context context) {
		if (ApplicationSettings.isOverrideSystemSettings(context)) {
			return new SimpleDateFormat(ApplicationSettings.getDateFormat(context));
		}
		return android.text.format.DateFormat.getDateFormat(context);
	}

	public static DateFormat getTimeFormat(Context context) {
		if (ApplicationSettings.isOverrideSystemSettings(context)) {
			return new SimpleDateFormat(ApplicationSettings.is24HourTimeFormat(context) ? "HH:mm" : "h:mm a");
		}
		return android.text.format.DateFormat.getTimeFormat(context);
	}

	public static InputFilter getFilenameInputFilter() {
		return new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
					int dstart, int dend) {
				final StringBuilder kept = new StringBuilder();
				for (int i = start; i < end; i++) {
					final char c = source.charAt(i);
					if (FILENAME_RESERVED.indexOf(c) < 0 && !Character.isISOControl(c)) {
						kept.append(c);
					}
				}
				// null keeps the source as it is.
				return kept.length() == end - start ? null : kept.toString();
			}
		};
	}

	/**
	 * Rewrites the stored attachment paths under oldPath, a folder relative to external storage
	 * such as "/MyLogs/Bob", to start with newPath. "/MyLogs/Bobby/..." is not under "/MyLogs/Bob".
	 */
	public static void updateAttachments(String oldPath, String newPath) {
		final String oldPrefix = oldPath + "/";
		final Cursor cursor = DBAdapter.getLogEntriesWithAttachmentText(oldPrefix);
		if (cursor == null) {
			return;
		}
		final List<Integer> ids = new ArrayList<>();
		final List<String> values = new ArrayList<>();
		while (!cursor.isAfterLast()) {
			final String[] tokens = cursor.getString(1).split(":");
			boolean changed = false;
			for (int i = 0; i < tokens.length; i++) {
				if (tokens[i].startsWith(oldPrefix)) {
					tokens[i] = newPath + "/" + tokens[i].substring(oldPrefix.length());
					changed = true;
				}
			}
			if (changed) {
				ids.add(cursor.getInt(0));
				values.add(TextUtils.join(":", tokens));
			}
			cursor.moveToNext();
		}
		cursor.close();
		for (int i = 0; i < ids.size(); i++) {
			DBAdapter.updateAttachment(ids.get(i), values.get(i));
		}
	}

	/**
	 * Renames the folder at path, relative to the MyLogs folder such as "Bob/Food", to newPath if
	 * it exists, and points the stored attachment paths under it at the new name. When the folder
	 * can't be renamed, the files stay where the stored paths name them.
	 */
	public static void renameFolder(String path, String newPath) {
		final File dir = new File(getMyLogsPath() + "/" + path);
		if (!dir.exists() || dir.renameTo(new File(getMyLogsPath() + "/" + newPath))) {
			updateAttachments("/" + MYLOGS_FOLDER + "/" + path, "/" + MYLOGS_FOLDER + "/" + newPath);
		}
	}

	/**
	 * Zips each attachment under its name and extension. An empty list gives an empty zip.
	 */
	public static boolean zipAttachments(List<Attachment> attachments, String zipFilePath) {
		try {
			final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath));
			try {
				for (final Attachment attachment : attachments) {
					addToZip(zos, new File(attachment.getPath()), attachment.getNameExtension());
				}
			}
			finally {
				zos.close();
			}
			return true;
		}
		catch (final IOException e) {
			return false;
		}
	}

	/**
	 * Zips the folder's files and subfolders, leaving out the zip itself and the temp folder.
	 */
	public static boolean zip(String srcDirPath, String zipFilePath) {
		try {
			final ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFilePath));
			try {
				zipDirectory(zos, new File(srcDirPath), "", new File(zipFilePath));
			}
			finally {
				zos.close();
			}
			return true;
		}
		catch (final IOException e) {
			return false;
		}
	}

	private static void zipDirectory(ZipOutputStream zos, File dir, String prefix, File zipFile)
			throws IOException {
		final File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (final File file : files) {
			if (file.equals(zipFile) || (prefix.isEmpty() && file.getName().equals(TEMP_FOLDER))) {
				continue;
			}
			if (file.isDirectory()) {
				zipDirectory(zos, file, prefix + file.getName() + "/", zipFile);
			}
			else {
				addToZip(zos, file, prefix + file.getName());
			}
		}
	}

	private static void addToZip(ZipOutputStream zos, File file, String entryName)
			throws IOException {
		final InputStream in = new FileInputStream(file);
		try {
			zos.putNextEntry(new ZipEntry(entryName));
			copyStream(in, zos);
			zos.closeEntry();
		}
		finally {
			in.close();
		}
	}

	/**
	 * The file behind a picked or recorded item: a file URI, a document on external storage, or a
	 * media item. Null when no file can be found.
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (DocumentsContract.isDocumentUri(context, uri)) {
			final String[] split = DocumentsContract.getDocumentId(uri).split(":");
			if ("com.android.externalstorage.documents".equals(uri.getAuthority())
					&& "primary".equalsIgnoreCase(split[0])) {
				return Environment.getExternalStorageDirectory() + "/" + split[1];
			}
			if ("com.android.providers.downloads.documents".equals(uri.getAuthority())) {
				return getDataColumn(context, ContentUris.withAppendedId(
						Uri.parse("content://downloads/public_downloads"), Long.parseLong(split[0])),
						null, null);
			}
			if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
				Uri contentUri = MediaStore.Files.getContentUri("external");
				if ("image".equals(split[0])) {
					contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				}
				else if ("video".equals(split[0])) {
					contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				}
				else if ("audio".equals(split[0])) {
					contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				}
				return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
			}
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		}
		return null;
	}

	private static String getDataColumn(Context context, Uri uri, String selection,
			String[] selectionArgs) {
		final String column = MediaStore.MediaColumns.DATA;
		final Cursor cursor = context.getContentResolver().query(uri, new String[]{column},
				selection, selectionArgs, null);
		if (cursor == null) {
			return null;
		}
		try {
			final int index = cursor.getColumnIndex(column);
			return (index >= 0 && cursor.moveToFirst()) ? cursor.getString(index) : null;
		}
		finally {
			cursor.close();
		}
	}

	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Decodes the image file at filePath, sampled down by powers of two to no less than the
	 * requested size. Null when the file is not an image.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String filePath, int reqWidth,
			int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, options);

		int inSampleSize = 1;
		while ((options.outHeight / (inSampleSize * 2)) >= reqHeight
				&& (options.outWidth / (inSampleSize * 2)) >= reqWidth) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(filePath, options);
	}

	/**
	 * HTML for Html.fromHtml: the text escaped, line breaks kept, and each match of searchText,
	 * found literally and without regard to case, in bold red.
	 */
	public static String convertTextToSearchHtml(String text, String searchText) {
		final StringBuilder html = new StringBuilder();
		final int length = searchText.length();
		int start = 0;
		int i = 0;
		while (length > 0 && i + length <= text.length()) {
			if (text.regionMatches(true, i, searchText, 0, length)) {
				html.append(TextUtils.htmlEncode(text.substring(start, i)));
				html.append("<font color=\"#FF0000\"><b>")
						.append(TextUtils.htmlEncode(text.substring(i, i + length)))
						.append("</b></font>");
				i += length;
				start = i;
			}
			else {
				i++;
			}
		}
		html.append(TextUtils.htmlEncode(text.substring(start)));
		return html.toString().replace("\n", "<br/>");
	}
}
