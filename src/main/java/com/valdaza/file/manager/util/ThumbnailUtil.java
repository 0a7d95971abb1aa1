/*
 * Produces the Drawables and Bitmaps that stand for files and folders in a file list: fixed icons
 * chosen by file or directory type, subsampled image previews, icons read from app archives or zip
 * entries, and composites that paint a small 40x40 icon over the top-left of a 72x72 file icon.
 * Most public methods are static and independent, returning null instead of throwing when
 * decoding, lookup or memory fails. Icons from getSpecialIcon and getAppIconFromDexFile take their
 * background from FileInfo.getFileIcon, so that icon must already be set as a BitmapDrawable. The
 * only shared state is the two constant tables of icon file names and folder-to-package rows.
 */
package com.valdaza.file.manager.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.util.Log;

import com.valdaza.file.manager.filelist.FileInfo;
import com.jrummyapps.rootbrowser.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class ThumbnailUtil {
	
	private static final String TAG = "ThumbnailUtil";
	
	/**
	 * Matched by substring, not equality, so the trailing "ic_launcher_" entry also catches
	 * suffixed names such as "ic_launcher_round.png".
	 */
	private static final String[] COMMON_APPICON_NAMES = new String[] {
			"ic_launcher.png", "app_icon.png", "appicon.png", "launcher_icon.png",
			"launchericon.png", "default_icon.png", "main_icon.png", "bt_share.png",
			"ic_logo.png", "ic_main.png", "ic_launcher_" 
	};
	
	/**
	 * Decodes an image file reduced to roughly 64 pixels on its longer side, or returns null if
	 * the file cannot be decoded or memory runs out.
	 */
	public static Drawable decodeToDrawable(String pathName) {
	    try {
	        final int IMAGE_MAX_SIZE = 64;
	        // Decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        // The first pass reads only the dimensions without allocating pixels, so a large image
	        // costs nothing before the scale is chosen.
	        o.inJustDecodeBounds = true;
	        BitmapFactory.decodeFile(pathName, o);

	        // Find the scale value that fits the image into IMAGE_MAX_SIZE.
	        float scaleHeight = o.outHeight / (float) IMAGE_MAX_SIZE;        
	        float scaleWidth = o.outWidth / (float) IMAGE_MAX_SIZE;
	        // Each ratio is rounded up, and the larger one becomes the sample size: a 200x100
	        // image gives 3.125 and 1.5625, so ceil gives 4 and 2 and the file is decoded at a
	        // factor of 4, about 50x25.
	        int scale_width = (int) Math.ceil(scaleWidth);
	        int scale_height = (int) Math.ceil(scaleHeight);
	        // Images already within 64x64 give ratios of at most 1, so inSampleSize stays unset
	        // and they are decoded at full size; an unreadable file reports negative bounds and
	        // also lands here.
	        if (scale_width > 1 || scale_height > 1) {
	        	if (scale_width > scale_height) {
	        		o.inSampleSize = scale_width;
	        	} else {
	        		o.inSampleSize = scale_height;
	        	}
	        }
	        // Decode with inSampleSize
	        o.inJustDecodeBounds = false;
	        // Returns null rather than an empty drawable when the second, real decode fails.
	        Bitmap b = BitmapFactory.decodeFile(pathName, o);
	        if (b == null) return null;
	        return new BitmapDrawable(b);
	    } catch (OutOfMemoryError e) {
	    	Log.e(TAG, "OutOfMemoryError while loading image: '" + pathName + "'");
	    	return null;
	    } catch (Exception e) {
	    	Log.e(TAG, "Failed loading image: '" + pathName + "'");
	    	return null;
	    }
	}
	
	/** Draw an application icon on top of a drawable
	 */
	public static Drawable drawAppIconOnDrawable(PackageManager pm, Drawable drawable, String packageName) {
		try {
			// Both the app icon and the given drawable must be BitmapDrawables; any other type
			// throws and ends in the generic catch, giving null. An uninstalled package also gives
			// null, without logging.
			Bitmap appIcon = ((BitmapDrawable) pm.getApplicationIcon(packageName)).getBitmap();
			appIcon = Bitmap.createScaledBitmap(appIcon, 40, 40, true); 
			Bitmap back = ((BitmapDrawable) drawable).getBitmap();
			// Scaling the background to 72 keeps it under the 73-pixel limit in
			// drawBitmapOnBitmap, so the composite stays 72x72 with the 40x40 icon in its top-left
			// corner.
			back = Bitmap.createScaledBitmap(back, 72, 72, true);
			Bitmap bitmap = drawBitmapOnBitmap(back, appIcon);
			return new BitmapDrawable(bitmap);
		} catch (final PackageManager.NameNotFoundException e) {
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "Error getting thumbnail for " + packageName, e);
		} catch (Exception e) {
			Log.e(TAG, "Error getting thumbnail for " + packageName, e);
		}
		return null;
	}
	
	/** Draw a Bitmap on top of a Bitmap.
	 */
	public static Bitmap drawBitmapOnBitmap(Bitmap background, Bitmap overlay){

		int h = background.getHeight();
		int w = background.getWidth();

		// Backgrounds taller than 73 pixels give a canvas of 75% of their size, for example 96x96
		// becomes 72x72, so the right and bottom quarter of the background is cut off rather than
		// scaled.
		if (h > 73) {
			h = (int) (h - (h * 0.25));
			w = (int) (w - (w * 0.25));
		}
		
		// The new bitmap keeps the background's pixel config; both layers are drawn unscaled from
		// the origin, so the overlay covers the top-left corner.
		Bitmap result = Bitmap.createBitmap(w, h, background.getConfig());
		
		Canvas canvas = new Canvas(result);
		
		canvas.drawBitmap(background, 0, 0, null);
		canvas.drawBitmap(overlay, 0, 0, null);
		
		return result;

	}
	
	/** Draw an image resource on top of another Bitmap.
	 */
	public static Bitmap drawResourceOnBitmap(Resources resources, Bitmap background, int drawable){

		// The overlay resource is decoded at full size with a 12 KB scratch buffer, then
		// composited exactly as in drawBitmapOnBitmap.
		BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 1;
        opts.inPurgeable = true;
        opts.inDither = false;
        opts.inInputShareable = true;
        byte[] temp = new byte[12*1024];
        opts.inTempStorage = temp;
		Bitmap overlay = BitmapFactory.decodeResource(resources, drawable, opts);
		
		return drawBitmapOnBitmap(background, overlay);
	}

	/* LOAD ICONS/THUMBNAILS FROM APKS, ZIPS, AND JARS */
	
	/**
	 * Gets the app icon bitmap from an apk stored inside a zip file.
	 */
	public static Bitmap getApkIconFromZip(ZipFile zipFile, ZipEntry zipEntry) {
		Bitmap b = null;
		// The entry is read as a nested archive, such as an APK stored inside a zip, and its own
		// entries are walked in order. The stream is closed on every way out.
		try (ZipInputStream inputStream = new ZipInputStream(zipFile.getInputStream(zipEntry))) {
			ZipEntry nextEntry;
			// Only files exactly two folders deep count: "res/drawable-hdpi/ic_launcher.png"
			// splits into three parts, while a root-level "icon.png" splits into one and is
			// skipped.
			while ((nextEntry = inputStream.getNextEntry()) != null) {
				if (!nextEntry.isDirectory()) {
					String[] parts = nextEntry.getName().split("/");
					if (parts.length == 3) {
						String filename = parts[2];
						for (String name : COMMON_APPICON_NAMES) {
							// A name from the common list wins at once; decodeStream reads only
							// the current entry's data, since the stream is positioned on it.
							if (filename.contains(name)) {
								return BitmapFactory.decodeStream(inputStream);
							} 
						}
						// An exact "icon.png" is only kept as a fallback and the walk continues,
						// so a later "icon.png" replaces an earlier one and a later common name
						// still takes precedence.
						if (filename.equals("icon.png")) {
							b = BitmapFactory.decodeStream(inputStream);
						}
					}
				}
			}
		} catch (NullPointerException e) {
			Log.e(TAG, "Extracting file: zipEntry is null", e);
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Extracting file: Error opening zip file - FileNotFoundException: ", e);
            e.printStackTrace();
        } catch (IOException e) {
        	Log.e(TAG, "Extracting file: Error opening zip file - IOException: ", e);
            e.printStackTrace();
        }
		
		// Null when no matching entry was found or the entry could not be read.
		return b;
	}
	
	public static Drawable getAppIcon(PackageManager pm, String path) {
		// Flags 0 asks only for the basic package data parsed from the archive file; null means
		// the file could not be read as a package.
		PackageInfo packageInfo = pm.getPackageArchiveInfo(path, 0);
		// point the application info at the archive so its icon can be loaded
		if (packageInfo != null) {
			ApplicationInfo appInfo = packageInfo.applicationInfo;
			appInfo.sourceDir = path;
			appInfo.publicSourceDir = path;
			Drawable icon;
			try {
				icon = appInfo.loadIcon(pm);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "OutOfMemoryError while loading icon: '" + path + "'");
				return null;
			}
			return icon;
		}
		return null;
	}
	
	public static Drawable getAppIconFromDexFile(PackageManager pm, FileInfo fileInfo) {
		try {
			String path = "/" + fileInfo.getFilename().replace("@classes.dex", "").replaceAll("@", "/");
			File file = new File(path);
			if (file.exists()) { 
				Drawable icon = getAppIcon(pm, path);
				// Null is returned when the archive is missing, has no readable icon, or its icon
				// is not a bitmap, such as a vector or adaptive icon.
				if (icon instanceof BitmapDrawable) {
					Bitmap icn = ((BitmapDrawable) icon).getBitmap();
					icn = Bitmap.createScaledBitmap(icn, 40, 40, true); 
					Bitmap back = ((BitmapDrawable) fileInfo.getFileIcon()).getBitmap();
					back = Bitmap.createScaledBitmap(back, 72, 72, true);
					Bitmap bitmap = drawBitmapOnBitmap(back, icn);
					return new BitmapDrawable(bitmap);
				}
			}
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "Error getting thumbnail for " + fileInfo.getPath());
		}
		return null;
	}
	
	public static final Bitmap getBitmapFromZip(String zipPath, String path) {
		Bitmap bitmap = null;
		ZipInputStream inputStream = null;
		try {
			inputStream = new ZipInputStream(new FileInputStream(zipPath));
			ZipEntry entry;
			// Entries are compared by their full stored path, and only the first match is decoded;
			// the result stays null if none matches.
			while ((entry = inputStream.getNextEntry()) != null) 
				if (entry.getName().equals(path)) {
					bitmap = BitmapFactory.decodeStream(inputStream);
					break;
				}
			inputStream.close();
		} catch (OutOfMemoryError e) {
			Log.e(TAG, "Error getting bitmap from zipEntry", e);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Error getting bitmap from zipEntry", e);
		} catch (IOException e) {
			Log.e(TAG, "Error getting bitmap from zipEntry", e);
		} finally {
			try {
				inputStream.close();
			} catch (NullPointerException e) {
			} catch (IOException e) {
			}
		}
		return bitmap;
	}
	
	public static final Drawable getDrawableFromZip(final Resources res, final String zipPath, final String path) {
		Bitmap b = getBitmapFromZip(zipPath, path);
		// Passing Resources lets the drawable take the display density into account, unlike the
		// single-argument BitmapDrawable constructor used elsewhere.
		if (b != null) return new BitmapDrawable(res, b);
		return null;
	}
	

	/**
	 * Gets the icon for the file type of a file extension.
	 */
	public static Drawable getIconFromExtension(Resources resources, String extension) {
		FileType.FileTypes fileType = FileType.getFileType(extension);
		return getIconFromFileType(resources, fileType);
	}

	/**
	 * Gets the icon for a file type.
	 */
	public static Drawable getIconFromFileType(Resources resources, FileType.FileTypes fileType) {
		// Each call fetches the resource again through Resources, so callers get a drawable from
		// the resources of the given context.
		switch (fileType) {
		case APK:
			return resources.getDrawable(R.drawable.sym_def_app_icon);
		case AUDIO:
			return resources.getDrawable(R.drawable.fb_audio);
		case DATABASE:
			return resources.getDrawable(R.drawable.fb_database);
		case FONT:
			return resources.getDrawable(R.drawable.fb_font);
		case IMAGE:
			return resources.getDrawable(R.drawable.fb_image);
		case JAR:
			return resources.getDrawable(R.drawable.fb_jar);
		case PDF:
			return resources.getDrawable(R.drawable.fb_pdf);
		case RAR:
			return resources.getDrawable(R.drawable.fb_rar);
		case SCRIPT:
			return resources.getDrawable(R.drawable.fb_script);
		case SPREADSHEET:
			return resources.getDrawable(R.drawable.fb_xls);
		case SYSTEM:
			return resources.getDrawable(R.drawable.fb_system);
		case TAR:
			return resources.getDrawable(R.drawable.fb_tar);
		case TEXT:
			return resources.getDrawable(R.drawable.fb_txt);
		case VIDEO:
			return resources.getDrawable(R.drawable.fb_video);
		case WEB:
			return resources.getDrawable(R.drawable.fb_web);
		case WORD_DOC:
			return resources.getDrawable(R.drawable.fb_docx);
		case ZIP:
			return resources.getDrawable(R.drawable.fb_zip);
		// File types without their own case, and any added later, fall back to the generic file
		// icon.
		default:
			return resources.getDrawable(R.drawable.fb_file);
		}
	}
	
	public static Drawable getSpecialIcon(Context context, PackageManager pm, FileInfo fileInfo) {
		
		Resources res = context.getResources();
		
		if (fileInfo.isDirectory()) {
			// The first row whose folder name matches and whose package is installed decides the
			// result. A row whose package is missing gives way to a later row with the same name.
			for (String[] folder : APP_FOLDERS) {
				if (fileInfo.getFilename().equals(folder[0])) {
					Drawable appIcon = drawAppIconOnDrawable(pm, fileInfo.getFileIcon(), folder[1]);
					if (appIcon != null) {
						return appIcon;
					}
				}
			}
		}
		Drawable drawable = null;
		// Known binary folders get a script badge and app folders get the default app icon badge;
		// any other directory, or a plain file, reaches the end with null so the caller keeps its
		// normal icon.
		if (fileInfo.isDirectory()) {
			String path = fileInfo.getPath();
			if (path.equals("/system/bin") || 
					path.equals("/system/xbin") || 
					path.equals("/data/bin") || 
					path.equals("/data/local/bin")) {
				drawable = res.getDrawable(R.drawable.fb_script);
			} else if (path.equals("/system/app") || 
					path.equals("/data/app") || 
					path.equals("/data/app-private")) {
				drawable = res.getDrawable(R.drawable.sym_def_app_icon);
			}
		}
		Bitmap icon;
		Bitmap back;
		// Both the badge and the file icon must be BitmapDrawables; only running out of memory is
		// caught here.
		if (drawable != null) {
			try {
				icon = ((BitmapDrawable) drawable).getBitmap();
				icon = Bitmap.createScaledBitmap(icon, 40, 40, true);
				back = ((BitmapDrawable) fileInfo.getFileIcon()).getBitmap();
				back = Bitmap.createScaledBitmap(back, 72, 72, true);
				Bitmap bitmap = drawBitmapOnBitmap(back, icon);
				return new BitmapDrawable(bitmap);
			} catch (OutOfMemoryError e) {
				Log.e(TAG, "Failed getting icon", e);
			}
		}
		return null;
	}
	
	/**
	 * Only the name, path, extension, type and directory flag are filled in, which is all the
	 * FileInfo overload reads; the file icon is not set.
	 */
	public static Drawable getThumbnail(Context context, File file) {
		String ext = FileUtils.getExtension(file.getName());
		FileInfo fileInfo = new FileInfo();
		fileInfo.setFile(file);
		fileInfo.setFilename(file.getName());
		fileInfo.setPath(file.getAbsolutePath());
		fileInfo.setExtension(ext);
		fileInfo.setFileType(FileType.getFileType(ext));
		fileInfo.setDirectory(file.isDirectory());
		return getThumbnail(context, fileInfo);
	}
	public static Drawable getVideoThumbnail(String pathName) {
		// MICRO_KIND asks the platform for its smallest video thumbnail size.
		Bitmap b= ThumbnailUtils.createVideoThumbnail(pathName, MediaStore.Video.Thumbnails.MICRO_KIND);
		return new BitmapDrawable(b);
	}
	public static final boolean saveBitmapToFile(Bitmap bitmap, final String path) {
		// The stream is closed, and so flushed to the file, before true is returned.
		try (FileOutputStream outputStream = new FileOutputStream(path)) {
			// PNG is lossless, so the whole bitmap is written without quality loss; any failure,
			// including an unwritable path, makes the method return false.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			return true;
		}  catch (Exception e) { e.printStackTrace(); }
		return false;
	}
	
	public static Drawable getThumbnail(Context context, FileInfo fileInfo) {
		
		Resources resources = context.getResources();

		// Directories are matched by full path to a known folder kind, and every other directory
		// gets the plain folder icon.
		if (fileInfo.isDirectory()) { // Get icon for directory
			FileType.Directories dir = FileType.getDirectoryType(fileInfo.getPath()); // Checks if directory is particular directory
			switch (dir) {
			case DOCUMENTS_DIR:
				return resources.getDrawable(R.drawable.fb_doc_folder);
			case DOWNLOAD_DIR:
				return resources.getDrawable(R.drawable.fb_download_folder);
			case EXTERNAL_STORAGE_DIR:
				return resources.getDrawable(R.drawable.fb_sdcard);
			case MUSIC_DIR:
				return resources.getDrawable(R.drawable.fb_audio_folder);
			case PICTURE_DIR:
				return resources.getDrawable(R.drawable.fb_pic_folder);
			case VIDEO_DIR:
				return resources.getDrawable(R.drawable.fb_video_folder);
			case SYSTEM_DIR:
				return resources.getDrawable(R.drawable.fb_system_folder);
			case FONT_DIR:
				return resources.getDrawable(R.drawable.fb_font_folder);
			default:
				return resources.getDrawable(R.drawable.fb_folder);
			}
		}

		// Files never look at their contents here; only the stored file type picks the icon.
		return getIconFromFileType(resources, fileInfo.getFileType());
		
	}
	
	/**
	 * Each row is a folder name and the package whose icon badges it; names repeat, with the
	 * preferred package listed first.
	 */
	private static final String[][] APP_FOLDERS = {
		{ "romtoolbox", "com.valdaza.liberty.toolboxpro" },
		{ "romtoolbox", "com.valdaza.liberty.toolbox"},
		{ "clockworkmod", "com.koushikdutta.rommanager"},
		{ "TitaniumBackup", "com.keramidas.TitaniumBackup"},
		{ "TunnyBrowser", "mobi.mgeek.TunnyBrowser"},
		{ "SpeedSoftware", "com.speedsoftware.rootexplorer"}, 
		{"App_Manager","com.valdaza.liberty.toolboxpro"},
		{"App_Manager","com.valdaza.liberty.toolbox"},
		{ "gospel-library", "org.lds.ldssa"}
	};

}
