/*
 * Takes tree photos with the system camera and loads stored photos as rotated thumbnails or full
 * bitmaps. All state is static and shared between calls. dispatchTakePictureIntent creates the
 * target file through createImageFile, which records its path in mCurrentPhotoPath. galleryAddPic
 * reads that path later, so it must follow a capture whose file was created. choosenFotoPath is
 * set the first time a file is created, and until then loadFotoFromLocale returns null and
 * deleteFoto does nothing. EXIF data supplies both the rotation applied to bitmaps and the capture
 * time shown with each photo.
 */
package com.evnoren.arbokatapp_for_arcgis.controller;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.evnoren.arbokatapp_for_arcgis.R;
import com.evnoren.arbokatapp_for_arcgis.activities.MainActivity;
import com.evnoren.arbokatapp_for_arcgis.model.CProperties;
import com.evnoren.arbokatapp_for_arcgis.model.Drawable;
import com.evnoren.arbokatapp_for_arcgis.model.item.FotoItem;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ArbokatCamera {

    /**
     * Request code passed to startActivityForResult, so the activity's result callback can
     * recognise the camera reply.
     */
    public static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Folder holding all photos, as an absolute path; stays null until createImageFile runs for
     * the first time.
     */
    public static String choosenFotoPath = null;
    public static String date;
    public static String mCurrentPhotoPath = null;
    public static String mCurrentFotoName = null;
    private final static DateFormat formatter_yyyyMMdd_HHmmss = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * Thumbnail width in pixels used by getRotatedResizedBitmap; the height there is fixed at 100.
     */
    public static int width = 200;

    /**
     * The guard tests the folder field rather than the given path, so nothing is deleted until a
     * photo folder has been chosen.
     */
    public static void deleteFoto(String filePath) {
        if (choosenFotoPath != null) {
            File myFile = new File(filePath);
            if (myFile.exists()) {
                CUtil.scanFile(filePath);
                myFile.delete();
            }
        }
    }

    /**
     * Builds the name prefix from the selected tree's GUID and the current time, for example
     * "<guid>_yyyyMMdd_HHmmss". createTempFile then appends random digits and ".jpg", so two shots
     * in the same second still get distinct files.
     */
    private static File createImageFile() throws IOException {
        Calendar cal = Calendar.getInstance();
        String timeStamp = formatter_yyyyMMdd_HHmmss.format(cal.getTime());
        date = CUtil.getDateString(cal.getTime()); // Aktuelles Datum
        String imageFileName = CSelectedBaum.getInstance().getGuid_Baum() + "_" + timeStamp;
        File foldername = null;

        // On first use the folder is derived from external storage plus a configured name and
        // created if absent; later calls reuse the stored path.
        if (choosenFotoPath == null) {
            String fileName = ResourceProvider.getString(R.string.offline_dir_fotos);
            foldername = new File(CUtil.getExternalStorageDirectory(), fileName);
            choosenFotoPath = foldername.getAbsolutePath();
            if (!foldername.exists())
                foldername.mkdirs();
        } else {
            foldername = new File(choosenFotoPath);
        }

        ((MainActivity) CContext.getContext()).saveFotoPath(foldername.getAbsolutePath());
        File image = File.createTempFile(
                imageFileName,   /* prefix */
                ".jpg",          /* suffix */
                foldername       /* directory */
        );
        // These two fields describe the file just created and are overwritten by each capture;
        // galleryAddPic depends on mCurrentPhotoPath.
        mCurrentFotoName = image.getName();
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Does nothing if no app can handle the capture intent or if the file could not be created; a
     * creation failure is only logged.
     */
    public static void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(CContext.getContext().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ExceptionController.logException(ex);
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app writes into a content URI from the FileProvider with this
                // authority; the authority must match the provider declared for the app.
                Uri photoURI = FileProvider.getUriForFile(CContext.getContext(),
                        "com.example.arbokatapp_for_arcgis.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                ((MainActivity) CContext.getContext()).startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Looks the file up by name inside choosenFotoPath. It returns null when the folder is unset
     * or the file is missing, so callers must handle null.
     */
    public static Drawable loadFotoFromLocale(FotoItem fotoItem) {
        if (choosenFotoPath != null) {

            File myDir = new File(choosenFotoPath);
            File myFile = new File(myDir.getPath(), fotoItem.getDatei());
            if (myFile.exists()) {
                Bitmap bitmap = getRotatedResizedBitmap(myFile.getAbsolutePath());
                String dateTime = null;
                try {
                    ExifInterface exifInterface = new ExifInterface(myFile.getAbsolutePath());
                    // Takes the first EXIF time present, in the order DATETIME, DATETIME_ORIGINAL,
                    // DATETIME_DIGITIZED. If none exists or reading fails, dateTime stays null,
                    // but the Drawable is still built.
                    if (exifInterface.getAttribute(ExifInterface.TAG_DATETIME) != null)
                        dateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME);
                    else if (exifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL) != null)
                        dateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
                    else if (exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED) != null)
                        dateTime = exifInterface.getAttribute(ExifInterface.TAG_DATETIME_DIGITIZED);
                } catch (Exception ex) {
                    ExceptionController.logException(ex);
                }
                return new Drawable(
                        bitmap,
                        fotoItem.getDatei(),
                        myFile.getAbsolutePath(),
                        fotoItem.getKommentar(),
                        fotoItem.getZeitstempel(),
                        dateTime,
                        fotoItem.isFromMobile()
                );
            }
        }
        return null;
    }
    /**
     * Decodes the whole file, crops it to a width×100 thumbnail, then rotates it by the EXIF
     * orientation. With width 200 and ORIENTATION_ROTATE_90, the result is 100×200.
     */
    public static Bitmap getRotatedResizedBitmap(String path){
        File myFile = new File(path);
        int rotateImage = 0;
        try
        {
            ExifInterface exif = new ExifInterface(myFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotations are mapped. Flip and transpose values, unknown values,
            // or a failed EXIF read all leave the rotation at 0.
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotateImage = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotateImage = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotateImage = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Bitmap source = BitmapFactory.decodeFile(myFile.getAbsolutePath());
        // extractThumbnail scales and centre-crops to the requested size, so the aspect ratio
        // becomes 2:1 before rotation.
        Bitmap ThumbImage = ThumbnailUtils.extractThumbnail(source, width, 100);

        Matrix matrix = new Matrix();



        // Positive degrees rotate clockwise; createBitmap applies the matrix with filtering, and
        // for 90 or 270 it swaps width and height.
        matrix.postRotate(rotateImage);
        return Bitmap.createBitmap(ThumbImage, 0, 0, ThumbImage.getWidth(), ThumbImage.getHeight(), matrix, true);
    }

    /**
     * Same EXIF rotation as getRotatedResizedBitmap, but applied to the full-size decoded image
     * without cropping, so memory use grows with the photo's resolution.
     */
    public static Bitmap getRotatedOriginalBitmap(String path){
        File myFile = new File(path);
        int rotateImage = 0;
        try
        {
            ExifInterface exif = new ExifInterface(myFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            switch (orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotateImage = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotateImage = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotateImage = 270;
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                    break;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        Bitmap source = BitmapFactory.decodeFile(myFile.getAbsolutePath());
        Matrix matrix = new Matrix();

        matrix.postRotate(rotateImage);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * Stamps the current time into all three EXIF date tags of the last captured file. It then
     * broadcasts a media-scan request for that file so it appears in the device's media index.
     */
    public static void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);

        Uri contentUri = Uri.fromFile(f);
        try {
            ExifInterface exifInterface = new ExifInterface(f.getAbsolutePath());
            // Each tag calls Calendar.getInstance separately, so the three values come from three
            // reads of the clock.
            exifInterface.setAttribute(ExifInterface.TAG_DATETIME, CProperties.DATETIMEFORMAT_DATE_TIME.format(Calendar.getInstance().getTimeInMillis()));
            exifInterface.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, CProperties.DATETIMEFORMAT_DATE_TIME.format(Calendar.getInstance().getTimeInMillis()));
            exifInterface.setAttribute(ExifInterface.TAG_DATETIME_DIGITIZED, CProperties.DATETIMEFORMAT_DATE_TIME.format(Calendar.getInstance().getTimeInMillis()));
            exifInterface.saveAttributes();
        } catch (Exception ex) {
            ExceptionController.logException(ex);
        }
        mediaScanIntent.setData(contentUri);
        CContext.getContext().sendBroadcast(mediaScanIntent);

    }
}
