package com.synolor.stikbot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Background task that writes a 16:9 JPEG and a thumbnail 150 pixels high next to it. It reports
 * back on the thread that created it; an empty message means success.
 */
public class ImageSaveTask extends AsyncTask<Void, Void, Void>{
    private Bitmap image;
    private boolean cropped;
    private File outputFile;
    private final Handler handler;
    private SaveCallback callback;
    private String errorMessage = "";

    public ImageSaveTask(String imagePath, File file, boolean cropped, SaveCallback callback){
        // downsample the image to 1280 x (1280 / aspect ratio) to reduce memory used during processing
        File photoFile = new File(imagePath);
        String filePath = photoFile.getAbsolutePath();
        // Decoding and scaling happen in the constructor, on the caller's thread, not in the
        // background.
        Bitmap fullImage = BitmapFactory.decodeFile(filePath);
        // The width is fixed at 1280 and the height keeps the aspect ratio, truncated: 4000x3000
        // becomes 1280x960.
        // A missing or undecodable file leaves no image, and saving then reports an error.
        Bitmap scaledImage = fullImage == null ? null : Bitmap.createScaledBitmap(fullImage, 1280, 1280 * fullImage.getHeight() / fullImage.getWidth(), false);

        this.outputFile = file;
        this.cropped = cropped;
        this.callback = callback;
        // The Handler binds to the constructing thread's Looper, which is where the callbacks run.
        this.handler = new Handler();
        this.errorMessage = "";
        this.image = scaledImage;
    }

    // crop a bitmap to a vertically centred 16:9 strip
    public static Bitmap cropToSixteenNine(Bitmap bmp) {
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // The strip height comes from the width: 1280 wide gives 720. For 1280x960 the crop starts
        // at y = 120. An image no taller than the strip is returned unchanged.
        int selectHeight = (w * 9) / 16;
        int y = (h - selectHeight) / 2;
        if(y > 0)
        {
            return Bitmap.createBitmap(bmp, 0, y, w, selectHeight);
        }
        else
        {
            return bmp;
        }

    }

    protected Void saveImage(Void... params){
        try {
            if (this.image == null) throw new IOException("No image decoded");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            cropToSixteenNine(this.image).compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] dataToWrite = stream.toByteArray();

            // create the main file. there is no need to create an empty file, because the
            // file is written by the FileOutputStream
            try (FileOutputStream os = new FileOutputStream(outputFile)) {
                os.write(dataToWrite);
            }

            // next, create a scaled-down thumbnail and write it to a file as well
            Bitmap originalImage  = this.image;
            int width = originalImage.getWidth();
            int height = originalImage.getHeight();

            // The thumbnail is made from the uncropped image, 150 high with its aspect kept:
            // 1280x960 gives 200x150.
            Bitmap thumb = Bitmap.createScaledBitmap(originalImage, width * 150 / height, 150, false);

            ByteArrayOutputStream thumbStream = new ByteArrayOutputStream();
            thumb.compress(Bitmap.CompressFormat.JPEG, 90, thumbStream);
            byte[] bytesToWrite = thumbStream.toByteArray();

            String filePath = this.outputFile.getAbsolutePath();
            filePath = filePath.replace(".jpg", "_thumb.jpg");
            File thumbFile = new File(filePath);
            thumbFile.createNewFile();

            try (FileOutputStream outputStream = new FileOutputStream(thumbFile)) {
                outputStream.write(bytesToWrite);
            }

            // report success to the original thread
            if (this.callback != null) {
                handler.post(new Runnable() {
                    public void run() {
                        callback.onResult("");
                    }
                });
            }
        }
        catch (OutOfMemoryError e){
            this.errorMessage = "Out of memory";
            if (this.callback != null) {
                handler.post(new Runnable() {
                    public void run() {
                        callback.onResult(errorMessage);
                    }
                });
            }
        }
        catch(IOException e) {
            e.printStackTrace();

            this.errorMessage = "Error in saving file.";
            if (this.callback != null) {
                handler.post(new Runnable() {
                    public void run() {
                        callback.onResult(errorMessage);
                    }
                });
            }
        }
        return null;
    }

    @Override
    protected Void doInBackground(Void... payload) {
        return saveImage(payload);
    }

    public interface SaveCallback{
        void onResult(String errorMessage);
    }
}
