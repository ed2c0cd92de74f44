/*
 * Static helpers for dates, image file names, bitmap scaling, file copying, network and keyboard
 * checks, and EXIF merging. Image names are built as prefix, date string and extension joined by
 * FILE_DELIMITER, and the split and parse methods take them apart again by the positions in
 * FileNameContents. copyExifData reads the file's current EXIF through getSanselanOutputSet and
 * matches directories by type through getOrCreateExifDirectory. It then writes the merged metadata
 * to a temporary file that replaces the original.
 */
package com.galdafen.android.hansoop;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.sanselan.ImageReadException;
import org.apache.sanselan.ImageWriteException;
import org.apache.sanselan.Sanselan;
import org.apache.sanselan.formats.jpeg.JpegImageMetadata;
import org.apache.sanselan.formats.jpeg.exifRewrite.ExifRewriter;
import org.apache.sanselan.formats.tiff.TiffImageMetadata;
import org.apache.sanselan.formats.tiff.constants.TagInfo;
import org.apache.sanselan.formats.tiff.write.TiffOutputDirectory;
import org.apache.sanselan.formats.tiff.write.TiffOutputField;
import org.apache.sanselan.formats.tiff.write.TiffOutputSet;

public class FileUtils {
    public static final String IMAGE_EXTENSION = "jpg";
    public static final String FILE_DELIMITER = "_";
    public static final String IMAGE_FILENAME_PREFIX = "IMG";

    public static final String ARCHIVE_IMAGE_FOLDER = "archive_image";

    /**
     * Positions of the parts of a unique image file name once split on FILE_DELIMITER; COUNT is
     * not a part but gives the number of parts.
     */
    public enum FileNameContents {
        PREFIX,
        DATE_YMDHMS,
        DATE_GETTIME,
        COUNT
    }

    /**
     * Equals 3, the number of parts in a name from getUniqueImageFileName.
     */
    public static final int FILE_NAME_CONTENTS_COUNT = FileNameContents.COUNT.ordinal();

    /**
     * Returns midnight of the same calendar day in the default time zone, for example 14:30:05.120
     * on a given day becomes 00:00:00.000 on that day.
     */
    public static Date getNoTimeDate(Date date) {
        Calendar calendar = Calendar.getInstance(Locale.KOREAN);
        calendar.setTime(date);

        final int year= calendar.get(Calendar.YEAR);
        final int month= calendar.get(Calendar.MONTH);
        final int day= calendar.get(Calendar.DAY_OF_MONTH);

        calendar.set(year, month, day, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    public static String getYearMonthDayString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.KOREAN);

        return sdf.format(date);
    }

    public static String getYearMonthDaySimpleString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.KOREAN);

        return sdf.format(date);
    }

    /**
     * Expects "yyyy-MM". The digits are read straight from fixed positions and the character at
     * index 4 is skipped as the separator, so "2017-03" gives year 2017 and month 3, stored as
     * Calendar month 2.
     */
    public static Date getDateFromYearMonthString(String yearMonthString) {

        if(yearMonthString.length() != 7)
            return null;

        int year = (yearMonthString.charAt(0) - '0') * 1000 +
                (yearMonthString.charAt(1) - '0') * 100 +
                (yearMonthString.charAt(2) - '0') * 10 +
                (yearMonthString.charAt(3) - '0');

        int month = (yearMonthString.charAt(5) - '0') * 10 +
                (yearMonthString.charAt(6) - '0');

        Calendar calendar = Calendar.getInstance(Locale.KOREAN);
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month - 1);
        // Only year, month and day are set, so the returned Date keeps the current time of day.
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        return calendar.getTime();
    }

    public static String getYearMonthString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM", Locale.KOREAN);
        return sdf.format(date);
    }

    public static String getDateWeekString(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd (EEE)", Locale.KOREAN);
        return sdf.format(date);
    }

    public static String getDateStringYMDHMS(Date date) {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.KOREAN);

        return sdf.format(date);
    }

    public static String getDateStringGetTime(Date date) {
        return Long.toString(date.getTime());
    }

    /**
     * Produces "yyyyMMddHHmmss_<epoch millis>". The epoch millis part makes two names differ even
     * when they fall in the same second.
     */
    public static String getDateString(Date date) {
        String dateString = "";
        dateString += getDateStringYMDHMS(date);
        dateString += FILE_DELIMITER;
        dateString += getDateStringGetTime(date);

        return dateString;
    }

    /**
     * Gives "IMG_<14-digit timestamp>_<epoch millis>.jpg", which splits back into exactly
     * FILE_NAME_CONTENTS_COUNT parts.
     */
    public static String getUniqueImageFileName(Date date) {
        String fileName = IMAGE_FILENAME_PREFIX + FILE_DELIMITER;

        fileName += getDateString(date);

        fileName += ".";
        fileName += IMAGE_EXTENSION;

        return fileName;
    }

    /**
     * Falls back to the current time when the name is null or does not split into the three-part
     * unique form. An upload name has five parts, so it also yields the current time.
     */
    public static Date getDateFromImageFileName(String imageFileName) {
        Date date = new Date();
        String[] splitName = null;

        if(imageFileName != null) {
            // Only the text before the first dot is split, so the extension is dropped.
            String[] splitExt = imageFileName.split("\\.");
            splitName = splitExt[0].split(FILE_DELIMITER);

            if(splitName.length == FILE_NAME_CONTENTS_COUNT && splitName[FileNameContents.PREFIX.ordinal()].equals(IMAGE_FILENAME_PREFIX)) {
                // Throws NumberFormatException if the third part is not a number.
                long time = Long.valueOf(splitName[FileNameContents.DATE_GETTIME.ordinal()]);
                date.setTime(time);
            }
        }

        return date;
    }

    /**
     * Adds the node id and index after the date string, as in
     * "IMG_<timestamp>_<millis>_<node>_<index>.jpg". These names do not match the three-part form
     * that splitImageFileName accepts.
     */
    public static String getUploadImageFileName(Date date, String node_id, String index) {
        String fileName = IMAGE_FILENAME_PREFIX + FILE_DELIMITER;

        fileName += getDateString(date);
        fileName += FILE_DELIMITER;
        fileName += node_id;
        fileName += FILE_DELIMITER;
        fileName += index;
        fileName += ".";
        fileName += IMAGE_EXTENSION;

        return fileName;
    }

    public static String[] splitImageFileName(String imageFileName) {

        String[] splitName = null;

        if(imageFileName != null) {
            String[] splitExt = imageFileName.split("\\.");
            splitName = splitExt[0].split(FILE_DELIMITER);

            // Returns null unless the name has the three-part unique form with the image prefix.
            if(splitName.length != FILE_NAME_CONTENTS_COUNT || !splitName[FileNameContents.PREFIX.ordinal()].equals(IMAGE_FILENAME_PREFIX)) {
                splitName = null;
            }
        }

        return splitName;
    }

    /**
     * Returns null both when the string does not parse as "yyyy-MM-dd" and when it is null,
     * because the exception is swallowed.
     */
    public static Date getDateFromCleanEventDateString(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        Date date = null;
        try {
            date = sdf.parse(dateString);
        } catch(Exception e) {

        }

        return date;
    }

    public static Bitmap getScaledBitmap(String file, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode reads only the image dimensions into options and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file, options);

        float srcWidth = options.outWidth;
        float srcHeight = options.outHeight;

        int scaleFactor = 1;
        if(srcHeight > height || srcWidth > width) {
            final float heightScale = srcHeight / height;
            final float widthScale = srcWidth / width;

            // Uses the larger of the two ratios, rounded. For example, a 4000x3000 image into
            // 1000x1000 gives ratios 3 and 4, so the factor is 4. BitmapFactory then rounds
            // inSampleSize down to a power of two.
            scaleFactor = Math.round(heightScale > widthScale ? heightScale : widthScale);
        }

        // A fresh Options is needed so that inJustDecodeBounds is off and the second decode
        // returns real pixels.
        options = new BitmapFactory.Options();
        options.inSampleSize = scaleFactor;

        return BitmapFactory.decodeFile(file, options);

    }

    public static AlertDialog.Builder getAlertDialogBuilder(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The custom dialog style is only applied on Lollipop and later.
            return new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
        }
        else {
            return new AlertDialog.Builder(activity);
        }
    }


    public static void copyFile(File src, File dst) throws IOException {
        // Missing parent directories are created first so that opening the output stream does not
        // fail.
        if(!dst.getParentFile().exists())
            dst.getParentFile().mkdirs();

        if(!dst.exists())
            dst.createNewFile();

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            inChannel = new FileInputStream(src).getChannel();
            // FileOutputStream truncates dst, so an existing destination is fully overwritten with
            // src's bytes.
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return (activeNetworkInfo != null) && activeNetworkInfo.isConnected();
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Merges the fields of outputSet into the file's existing EXIF. Tags listed in tags are
     * removed rather than copied; every other field replaces any field with the same tag. Byte
     * orders must match, or the method returns false and leaves the file untouched. True means
     * the rewritten file has replaced the original.
     */
    public static boolean copyExifData(TiffOutputSet outputSet, File file, List<TagInfo> tags) {
        File tempFile = null;
        OutputStream os = null;

        try {
            // For example, "photo.jpg" is written first to "photo.jpg.tmp" beside it.
            String filepath = file.getAbsolutePath() + ".tmp";
            tempFile = new File(filepath);

            // Returns the file's existing EXIF as an output set, or an empty set in the requested
            // byte order when the file has none.
            TiffOutputSet srcOutputSet = getSanselanOutputSet(file, outputSet.byteOrder);

            if(outputSet.byteOrder != srcOutputSet.byteOrder)
                return false;

            // Makes sure the merged set has an EXIF directory before any fields are merged into
            // it.
            srcOutputSet.getOrCreateExifDirectory();

            List<TiffOutputDirectory> list = outputSet.getDirectories();
            for(int i = 0; i < list.size(); i++) {
                TiffOutputDirectory directory = list.get(i);

                // Each incoming directory is matched by type in the file's set and created there
                // if missing; if creation fails (null), that directory's fields are skipped.
                TiffOutputDirectory dst = getOrCreateExifDirectory(srcOutputSet, directory);

                if(dst != null) {
                    List<TiffOutputField> fieldList = directory.getFields();

                    for (int j = 0; j < fieldList.size(); j++) {
                        TiffOutputField field = fieldList.get(j);

                        if(tags != null && tags.contains(field.tagInfo)) {
                            dst.removeField(field.tagInfo);
                        } else {
                            // The old field is removed before the add so each tag appears only
                            // once in the destination directory.
                            dst.removeField(field.tagInfo);
                            dst.add(field);
                        }
                    }
                }
            }

            os = new BufferedOutputStream(new FileOutputStream(tempFile));
            // Lossless rewrite: the image data is copied unchanged and only the EXIF segment is
            // replaced.
            new ExifRewriter().updateExifMetadataLossless(file, os, srcOutputSet);

            // The stream is closed before the delete and rename so every byte is on disk. Setting
            // it to null keeps the finally block from closing it twice.
            os.close();
            os = null;

            // If the original cannot be deleted, the method falls through to return false.
            if (file.delete()) {
                return tempFile.renameTo(file);
            }

        } catch (ImageReadException e) {
            e.printStackTrace();
        } catch (ImageWriteException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(os != null)
                try { os.close(); } catch(IOException e) {}

            // Removes the temp file whenever it was not renamed over the original, unless the
            // original is gone and it is the only copy left.
            if(tempFile != null && tempFile.exists() && file.exists())
                tempFile.delete();
        }

        return false;
    }
    private static TiffOutputSet getSanselanOutputSet(File jpegImageFile, int byteOrder)
            throws IOException, ImageReadException, ImageWriteException {
        TiffOutputSet outputSet = null;

        // note that metadata might be null if no metadata is found.
        final JpegImageMetadata jpegMetadata = (JpegImageMetadata) Sanselan.getMetadata(jpegImageFile);
        TiffImageMetadata exif = null;
        if(jpegMetadata != null) {
            exif = jpegMetadata.getExif();
            if(exif != null) {
                outputSet = exif.getOutputSet();
            }
        }

        if(outputSet == null) {
            // The byte order from an existing EXIF header wins over the requested one, which lets
            // copyExifData detect a mismatch.
            outputSet = new TiffOutputSet(exif != null ? exif.contents.header.byteOrder : byteOrder);
        }

        return outputSet;
    }

    private static TiffOutputDirectory getOrCreateExifDirectory(TiffOutputSet outputSet, TiffOutputDirectory directory) {
        // Directories are matched by their type, so each type appears once in the set.
        TiffOutputDirectory exifDirectory = outputSet.findDirectory(directory.type);
        if (exifDirectory != null) {
            return exifDirectory;
        } else {
            exifDirectory = new TiffOutputDirectory(directory.type);
            try {
                outputSet.addDirectory(exifDirectory);
            } catch (ImageWriteException e) {
                // Returns null when the set will not accept the new directory; the caller then
                // skips it.
                return null;
            }
            return exifDirectory;
        }
    }

    public static String getNetworkNotAvailableMessage() {
        return "네트워크에 연결되어 있지 않습니다.";
    }
}
