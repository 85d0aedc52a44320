package com.bridarel.resizeimg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * An utility class for various image resize operations
 */
public class ImgResize{

    //========= Interface (Public methods)
    /**
     * Resize an image located at filePath with maxDimension maximum dimension value
     * @param filePath Absolute path of the source image
     * @param maxDimension Maximum dimension value, applies to either height or width
     * @return Resized image data
     */
    public static byte[] ResizeImageAndSaveAspect(String filePath, int maxDimension) {
        // A file that is missing or not a decodable image, and an IOException from the resize job,
        // return null.
        try {
            Bitmap bm = BitmapFactory.decodeFile(filePath);
            if (bm == null) return null;
            // Decoding does not apply the EXIF orientation, so it is read separately and applied
            // later through the matrix.
            int degreesRotated = GetOrientation(filePath);

            // Square images take the portrait branch, which gives the same result because both
            // sides become maxDimension.
            boolean isLandscape = bm.getWidth() > bm.getHeight();
            int resizedWidth, resizedHeight;
            if (isLandscape) {
                // The longer side becomes maxDimension and the shorter side keeps the ratio,
                // truncated. For example, 4000x3000 with 1024 gives a factor of 0.256 and a size
                // of 1024x768.
                float scaleFactor = (float)maxDimension / bm.getWidth();
                resizedWidth = maxDimension;
                resizedHeight = (int)(scaleFactor * bm.getHeight());
            } else {
                float scaleFactor = (float)maxDimension / bm.getHeight();
                resizedWidth = (int)(scaleFactor * bm.getWidth());
                resizedHeight = maxDimension;
            }

            // These sizes are measured before rotation, so a 90 or 270 degree orientation yields a
            // bitmap with width and height swapped.
            return ResizeImageJob(bm,resizedWidth,resizedHeight,degreesRotated);
        }catch(IOException iox){
            iox.printStackTrace();
            return null;
        }
    }

    //========= Non-Public methods
    /**
     * Engine function that performs the resize job
     * @param srcImage Original image
     * @param newWidth New image width
     * @param newHeight New image height
     * @param imageOrientation Orientation of the original image
     * @return Resized image data
     * @throws IOException
     */
    private static byte[] ResizeImageJob(Bitmap srcImage, int newWidth, int newHeight, int imageOrientation)
        throws IOException{

        int width = srcImage.getWidth();
        int height = srcImage.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;

        Log.i("ImgResize","Input: " + width + " x " + height);
        Log.i("ImgResize","Scale: " + scaleWidth + " x " + scaleHeight);

        // create a matrix for the manipulation
        Matrix matrix = GetTransformMatrix(imageOrientation,scaleWidth,scaleHeight);

        // recreate the new Bitmap
        Bitmap resizedBitmap = Bitmap.createBitmap(
            srcImage, 0, 0, width, height, matrix, false);
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bs);
        byte[] resized = bs.toByteArray();

        bs.flush();
        bs.close();

        Log.i("ImgResize","Output: " + resizedBitmap.getWidth() + "x" + resizedBitmap.getHeight());
        return resized;
    }

    /**
     * Creates a transform matrix for orientation and resize operations
     * @param imgOrientation Original image orientation
     * @param scaleX Resize X scale factor
     * @param scaleY Resize Y scale factor
     * @return Transform matrix
     */
    private static Matrix GetTransformMatrix(int imgOrientation, float scaleX, float scaleY) {
        Matrix matrix = new Matrix();
        // The scale is set first and the flips and rotations are post-concatenated, so they act on
        // the already scaled image.
        matrix.setScale(scaleX,scaleY);
        switch (imgOrientation){
            case ExifInterface.ORIENTATION_NORMAL:
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1,1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postRotate(180);
                matrix.postScale(-1,1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postRotate(90);
                matrix.postScale(-1,1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(-90);
                matrix.postScale(-1,1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(-90);
                break;
        }
        return matrix;
    }

    /**
     * Returns the orientation of the image located at filePath
     * @param filePath
     * @return Orientation value
     */
    private static int GetOrientation(String filePath){
        // 0 is returned when the tag is missing or reading fails. It matches no case in
        // GetTransformMatrix, so only scaling is applied.
        int val = ExifInterface.ORIENTATION_UNDEFINED;
        try{
            ExifInterface exif = new ExifInterface(filePath);
            val = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_UNDEFINED);

        }catch(IOException iox){
            iox.printStackTrace();
        }

        return val;
    }
}
