/*
 * Captures one photo with the system camera and returns it as an AddedPhoto. On first creation
 * openCamera asks for the camera permission if needed, creates a temp file and hands the camera
 * app a FileProvider URI to write into. When the capture succeeds, onActivityResult runs a
 * background task. The task decodes the temp file, shrinks the image to fit 1024x768, applies its
 * EXIF rotation, saves it as a JPEG under a random name and deletes the temp file. The result
 * intent then carries the AddedPhoto with MD5, date and location added. The temp path is kept in
 * the saved-instance bundle, and the static current field lets the task finish whichever instance
 * is live when it completes.
 */
package com.IxbeVex.SimpleForms.View.photo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.media.ExifInterface;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;

import com.IxbeVex.SimpleForms.Location.LocationProvider;
import com.IxbeVex.SimpleForms.NoActionBarActivityBase;
import com.IxbeVex.SimpleForms.R;
import com.IxbeVex.SimpleForms.model.ImageHelper;
import com.IxbeVex.SimpleForms.model.form.AddedPhoto;
import com.IxbeVex.SimpleForms.model.utils.Log.FileUtil;
import com.IxbeVex.SimpleForms.model.utils.Log.LogManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class PictureTakerActivity extends NoActionBarActivityBase {

    private static final String TAG = "SF_PictureTakerActivity";
    /**
     * Extra key under which the finished AddedPhoto is put into the returned intent;
     * PictureViewActivity and PreviewPhotoDialog read it with this constant.
     */
    public static final String PHOTO_RESULT = "PHOTO_RESULT";
    public static final String PHOTO_TEMP_FILE_PATH = "PHOTO_TEMP_FILE_PATH";


    /**
     * Used both as the request code for the camera intent and as the starting value of result,
     * which the use_picture button returns.
     */
    public static final int CAMERA_RESULT = 1;
    /**
     * Must equal the literal 2 passed to requestPermissions in openCamera, or
     * onRequestPermissionsResult ignores the answer.
     */
    public static final int PERMISSION_RESULT = 2;
    /**
     * Returned when the camera permission is denied and the system will no longer show the
     * request; PreviewPhotoDialog reacts to it by offering the app settings screen.
     */
    public static final int RESULT_PERMISSION_DENIED = 404;

    /**
     * Replaced in standardizeImage on the background thread, then read in onPostExecute to fill
     * the result.
     */
    private AddedPhoto addedPhoto;

    /**
     * Absolute path of the file the camera writes to. It is empty until openCamera creates the
     * file and is restored from the bundle after recreation.
     */
    private String photoTempFileUrl;

    /**
     * The box the saved image must fit in; getPic derives both the sample size and the final scale
     * from these two values.
     */
    private static final int REQUIRED_WIDTH = 1024;
    private static final int REQUIRED_HEIGHT = 768;

    private int result = CAMERA_RESULT;

    /**
     * The live instance, so a capture processed across recreation reaches the current screen.
     */
    private static PictureTakerActivity current;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else so that a capture task started by an earlier, destroyed
        // instance finishes this one instead.
        current = this;
        setContentView(R.layout.picture_taker_activity);

        ((Button) findViewById(R.id.use_picture)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = getIntent();
                setResult(result, intent);
                finish();
            }
        });

        boolean isInBundleEmpty = true;

        photoTempFileUrl = "";

        // A non-null bundle means an earlier instance already launched the camera, so only the
        // temp path is restored and the camera is not opened a second time.
        if (savedInstanceState != null) {
            isInBundleEmpty = false;
            photoTempFileUrl = savedInstanceState.getString(PHOTO_TEMP_FILE_PATH);
        }

        addedPhoto = new AddedPhoto();

        // The camera is opened only on the first creation; after recreation the capture arrives
        // through onActivityResult.
        if (isInBundleEmpty) {
            openCamera();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the temp path so that onActivityResult can still find the captured file if the
        // activity is recreated while the camera is in front.
        outState.putString(PHOTO_TEMP_FILE_PATH, photoTempFileUrl);
    }

    @Override
    protected void onDestroy() {
        // Cleared only when it still points here, because a newer instance may already have
        // replaced it in its own onCreate.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }

    private void openCamera() {
        boolean permissionGranted = ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;

        if (!permissionGranted) {
            LogManager.writeLog("can't open camera - permission denied");
            // The answer arrives in onRequestPermissionsResult, which calls openCamera again when
            // the permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 2);
            return;
        }

        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        try {
            // A failure here is printed and the activity closes with RESULT_CANCELED.
            File tempFile = File.createTempFile("sf_photo", ".tmp", FileUtil.getImagesDir());
            // Stored before the camera starts because onActivityResult rebuilds the File from this
            // path.
            photoTempFileUrl = tempFile.getAbsolutePath();
            // The camera app receives a content URI for the temp file rather than a raw file path.
            Uri tempFileUri = FileProvider.getUriForFile(this,
                    "com.IxbeVex.SimpleForms.fileProvider",
                    tempFile);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
            // Grant the camera app access to the output URI on older platforms
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
                // The camera app that will handle the intent is not known ahead of time, so write
                // and read access is granted to every package that resolves it.
                List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    grantUriPermission(packageName, tempFileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
                // On these versions the URI travels as ClipData, so the grant flags added to the
                // intent apply to it.
                cameraIntent.setClipData(ClipData.newRawUri("temp_file", tempFileUri));
                cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            startActivityForResult(cameraIntent, CAMERA_RESULT);
        } catch (IOException e) {
            e.printStackTrace();
            setResult(RESULT_CANCELED);
            finish();
        }
    }


    @Override
    @SuppressLint("StaticFieldLeak")
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAMERA_RESULT) {
            if (resultCode == RESULT_OK) {
                // After recreation this path comes from the saved bundle rather than from
                // openCamera.
                File photoFile = new File(photoTempFileUrl);
                // Decoding, scaling and compressing a full-size photo is done off the UI thread;
                // the Boolean reports whether standardizeImage succeeded.
                new AsyncTask<File, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(File... files) {
                        boolean result = false;
                        // If the camera wrote nothing, result stays false and the activity
                        // finishes with RESULT_CANCELED.
                        if (files[0].exists()) {
                            // The temp file is deleted whether or not standardizing succeeded,
                            // because the saved JPEG is a separate file.
                            result = standardizeImage(files[0]);
                            // Delete temp file
                            files[0].delete();
                        }
                        return result;
                    }

                    @Override
                    protected void onPostExecute(Boolean aBoolean) {
                        // Falls back to the starting instance when no live instance is registered,
                        // so that some activity is always finished.
                        PictureTakerActivity target = current != null ? current : PictureTakerActivity.this;
                        Intent intent = target.getIntent();
                        if (aBoolean) {
                            // The hash, date and location are taken on the UI thread after the
                            // JPEG has been fully written and closed.
                            addedPhoto.setMd5(FileUtil.fileToMD5(addedPhoto.getPath()));
                            addedPhoto.setDate(new Date());
                            addedPhoto.setLocation(LocationProvider.getLocation());
                            intent.putExtra(PHOTO_RESULT, addedPhoto);
                            target.setResult(RESULT_OK, intent);
                        } else {
                            target.setResult(RESULT_CANCELED, intent);
                        }

                        target.finish();
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photoFile);

            } else {
                // Capture cancelled or failed in the camera app: the camera's data intent is
                // passed back with RESULT_CANCELED.
                setResult(RESULT_CANCELED, data);
                finish();
            }
        } else {
            setResult(RESULT_CANCELED, data);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_RESULT) {
            // An empty result means the request was interrupted; it is only logged, so no result
            // is set and the activity does not finish.
            if (grantResults.length == 0) {
                LogManager.writeLog("Permission request cancelled");
            } else {
                for (int i = 0; i < permissions.length; i++) {
                    boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                    LogManager.writeLog(String.format("Permission request for %s is %s", permissions[i], granted ? "granted" : "denied"));

                    if (permissions[i].equals(Manifest.permission.CAMERA)) {
                        if (granted) {
                            openCamera();
                        } else {
                            // After a denial, a false rationale flag means the system will not
                            // show the request again, so the caller gets RESULT_PERMISSION_DENIED
                            // and can point the user to settings.
                            boolean permissionDeniedForever = !ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                            if (permissionDeniedForever) {
                                setResult(RESULT_PERMISSION_DENIED);
                            } else {
                                setResult(RESULT_CANCELED);
                            }
                            finish();
                        }
                    }
                }
            }
        }
    }

    /**
     * A random UUID gives each saved photo a file name that does not collide with earlier photos
     * in the same folder.
     */
    private String getFileStringWithRandomName() {
        String uniqueID = UUID.randomUUID().toString();
        return uniqueID + ".jpeg";
    }

    /**
     * Writes the scaled, rotated bitmap as a JPEG at quality 75 into a new file in the image
     * folder and records its path in a fresh addedPhoto. Catching Throwable turns out-of-memory
     * errors as well as I/O errors into false.
     */
    private boolean standardizeImage(File photoFile) {

        try {
            addedPhoto = new AddedPhoto();
            File file = new File(ImageHelper.getImageDir(), getFileStringWithRandomName());
            if (!file.exists()) {
                file.createNewFile();
            }

            addedPhoto.setPath(file.getAbsolutePath());

            Bitmap bitmap = getPic(photoFile, REQUIRED_WIDTH, REQUIRED_HEIGHT);
            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, fos);
            fos.flush();
            fos.close();
            // The bitmap is recycled once the JPEG has been written, to free its pixel memory
            // before the task returns.
            bitmap.recycle();

            return true;
        } catch (Throwable tr) {
            LogManager.logError(TAG, "On take photo image standardize", tr);
            return false;
        }
    }

    // Create a bitmap from file, reduced to the required height and width
    private Bitmap getPic(File file, int aCheckWidth, int aCheckHeight) throws IOException {
        String pathToFile = file.getAbsolutePath();
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The first pass reads only the image size, which is what the sample-size calculation
        // needs.
        opts.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(pathToFile, opts);

        int width = opts.outWidth;
        int height = opts.outHeight;

        // Example: a 4000x3000 photo gives ratios 3.906 and 3.906, which round to a sample size of
        // 4 and decode at about 1000x750. A 640x480 photo gives 0.625, which rounds to 1, so it
        // decodes at full size.
        if (aCheckWidth > 0 || aCheckHeight > 0) {
            float widthRatio = (float) width / (float) aCheckWidth;
            float heightRatio = (float) height / (float) aCheckHeight;
            float maxRatio = Math.max(widthRatio, heightRatio);
            opts.inSampleSize = Math.round(maxRatio);
        } else {
            opts.inSampleSize = 1;
        }

        opts.inJustDecodeBounds = false;
        opts.inPurgeable = true;
        Bitmap bm = BitmapFactory.decodeFile(pathToFile, opts);

        // The sampled decode can still exceed the box, because rounding the ratio may pick a
        // smaller sample size than needed.
        if (bm.getWidth() > aCheckWidth || bm.getHeight() > aCheckHeight) {
            float scale = 1;
            if (aCheckWidth > 0 || aCheckHeight > 0) {
                // The scale is measured against the original width and height, not the decoded
                // ones. For a 3264x2448 photo both scales are 0.3137, so the output is 1024x768
                // whatever the decoded size was.
                float widthScale = (float) aCheckWidth / (float) width;
                float heightScale = (float) aCheckHeight / (float) height;
                scale = Math.min(widthScale, heightScale);
            }
            Matrix matx = new Matrix();
            matx.setScale(scale, scale);

            Bitmap newBm = Bitmap.createScaledBitmap(bm, (int) (width * scale), (int) (height * scale), true);

            // createScaledBitmap may return the same object when no resize is needed, so the
            // source is recycled only when a new bitmap was made.
            if (newBm != bm) {
                bm.recycle();
                bm = newBm;
            }
            System.gc();
        }

        // The orientation tag is read from the temp file because the decoded bitmap does not carry
        // EXIF data.
        ExifInterface exif = new ExifInterface(pathToFile);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        bm = getRotateBitmap(bm, orientation);

        return bm;
    }

    /**
     * Turns the EXIF orientation into a rotation angle. Values other than 90, 180 and 270,
     * including normal and the flipped variants, leave the pixels unrotated.
     */
    private Bitmap getRotateBitmap(Bitmap bm, int orientation) {
        int rotationAngle = 0;

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotationAngle = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotationAngle = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotationAngle = 270;
                break;
            default:
                break;
        }

        if (rotationAngle != 0) {
            int w = bm.getWidth();
            int h = bm.getHeight();
            Matrix mtx = new Matrix();
            mtx.preRotate(rotationAngle);
            Bitmap rotatedBMP = Bitmap.createBitmap(bm, 0, 0, w, h, mtx, false);
            bm.recycle();
            bm = rotatedBMP;
        }

        // Every path ends with a mutable ARGB_8888 copy, and the bitmap passed in is recycled, so
        // the caller owns a new bitmap and must not use the one it passed.
        Bitmap converetdBitmap = bm.copy(Bitmap.Config.ARGB_8888, true);
        bm.recycle();

        return converetdBitmap;
    }

    @Override
    public int getAuthActivityType() {
        return 0;
    }
}
