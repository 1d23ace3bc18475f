package com.zebra.jamesswinton.anchorbarcodesample.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.zebra.jamesswinton.anchorbarcodesample.data.Field;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ProcessDataWedgeOutputAsync extends AsyncTask<Void, Void, Void> {

    // Activity Context
    private final WeakReference<Context> mCx;
    /**
     * Callbacks are posted to the main looper, so listeners run on the UI thread even though the
     * work below runs on the AsyncTask worker thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    // Decode Data Provided from DataWedge
    private final Bundle mData;

    // Callback Class
    private final OnDataWedgeDataProcessedListener mOnDataWedgeDataProcessedListener;

    // Interface for Sending Data back to the Caller
    public interface OnDataWedgeDataProcessedListener {
        /**
         * All of these callbacks are invoked through mHandler on the main thread.
         */
        void onError(Exception e);
        void onSingleBarcodeProcessed(String id, String labelType, String dataString, byte[] rawData, String nextDataUri, int fullDataSize, int dataBufferSize);
        void onMultiBarcodeProcessed(ArrayList<Field> fields);
        void onCursorNull(String dataString, String labelType, String decodeMode);
    }

    public ProcessDataWedgeOutputAsync(Context cx, Bundle data, OnDataWedgeDataProcessedListener onDataWedgeDataProcessedListener) {
        // The weak reference keeps this task from holding the Context alive, so mCx.get() returns
        // null once the Context has been collected.
        this.mCx = new WeakReference<>(cx);
        this.mData = data;
        this.mOnDataWedgeDataProcessedListener = onDataWedgeDataProcessedListener;
    }

    /**
     * The decoded mode selects the parsing path. A mode other than the two handled values posts
     * nothing, and a null mode makes the String switch throw NullPointerException.
     */
    @Override
    protected Void doInBackground(Void... v) {

        // For every (scan action) with multiple barcodes, they are parsed differently to single barcodes
        switch (mData.getString("com.symbol.datawedge.decoded_mode")) {
            case "single_decode":
                handleSingleDecode();
                break;
            case "multiple_decode":
                handleMultipleDecode();
                break;
        }
        return null;
    }

    private void handleSingleDecode() {

        // Get URI string of the decoded data
        String uri = mData.getString("com.symbol.datawedge.decode_data");
        if (uri != null) {
            // Initialise cursor
            Cursor cursor = mCx.get().getContentResolver().query(Uri.parse(uri), null, null, null);

            if (cursor != null) {
                // Template code to take values from structured data using cursors
                cursor.moveToFirst();
                String id = cursor.getString(cursor.getColumnIndex("id"));
                String labelType = cursor.getString(cursor.getColumnIndex("label_type"));
                String dataString = cursor.getString(cursor.getColumnIndex("data_string"));
                byte[] rawData = cursor.getBlob(cursor.getColumnIndex("decode_data"));

                // Handle Large Barcode Data
                String nextDataUri = cursor.getString(cursor.getColumnIndex("next_data_uri"));
                // This path does not follow nextDataUri. rawData is only what this row holds, and
                // the chunk details are passed on to the listener.
                int fullDataSize = cursor.getInt(cursor.getColumnIndex("full_data_size"));
                int dataBufferSize = cursor.getInt(cursor.getColumnIndex("data_buffer_size"));

                // On UI Thread - Send Data back to Class for Processing
                mHandler.post(() -> mOnDataWedgeDataProcessedListener.onSingleBarcodeProcessed(
                        id, labelType, dataString, rawData, nextDataUri, fullDataSize, dataBufferSize));

                // Close cursor
                cursor.close();
            } else {
                mHandler.post(() -> mOnDataWedgeDataProcessedListener.onError(new Exception("Could not init cursor")));
            }
        } else {
            handleEmptyCursor("single_decode");
        }
    }

    /**
     * Each field bundle needs its own provider query. Fields without a URI or a cursor, and
     * signatures that fail, are left out of the list, and the list is posted once after the loop.
     */
    private void handleMultipleDecode() {

        // New List for Processed Field objects
        ArrayList<Field> fieldArrayList = new ArrayList<>();

        // For each Field in Parcelable Array List handle the data being returned
        ArrayList<Bundle> multiData = mData.getParcelableArrayList("com.symbol.datawedge.data");

        for (Bundle bundle : multiData) {

            // Get URI string of the field data
            String uri = bundle.getString("com.symbol.datawedge.field_data_uri");

            if (uri != null) {
                // Initialise cursor
                Cursor cursor = mCx.get().getContentResolver().query(Uri.parse(uri), null, null, null);

                if (cursor != null) {
                    // Take values from structured data using Cursors
                    cursor.moveToFirst();

                    // Get Basic Field Info
                    String fieldId = cursor.getString(cursor.getColumnIndex("field_id"));
                    String fieldType = cursor.getString(cursor.getColumnIndex("field_type"));
                    String fieldLabelType = cursor.getString(cursor.getColumnIndex("field_label_type"));
                    String fieldStringData = cursor.getString(cursor.getColumnIndex("field_string_data"));
                    byte[] fieldData = cursor.getBlob(cursor.getColumnIndex("field_raw_data"));

                    // Image Widths/Heights
                    int imageWidth = cursor.getInt(cursor.getColumnIndex("field_image_width"));
                    int imageHeight = cursor.getInt(cursor.getColumnIndex("field_image_height"));

                    // Get Signature Status
                    int signatureStatus = cursor.getInt(cursor.getColumnIndex("field_signature_status"));

                    // Get Full Data Size and Current Buffer Size
                    int fullDataSize = cursor.getInt(cursor.getColumnIndex("full_data_size"));
                    int dataBufferSize = cursor.getInt(cursor.getColumnIndex("data_buffer_size"));

                    // Construct Field Object ready to be sent to the listener on the UI Thread
                    Field field;

                    // Process Data Requiring Special Handling (Signature)
                    if (fieldLabelType.equals("LABEL-TYPE-SIGNATURE")) {

                        // Get Binary Data from Cursor
                        try {
                            byte[] binaryData = getBinaryDataFromCursor(cursor);

                            // Convert YUV Data to Bitmap
                            Bitmap bitmap = convertBinaryDataToBitmap(binaryData, imageWidth, imageHeight);

                            // Generate Field Data Object
                            field = new Field(fieldId, fieldType, fieldLabelType, fieldStringData, imageWidth, imageHeight, signatureStatus, fullDataSize, dataBufferSize, fieldData, bitmap);

                            File folder = new File("/sdcard/Download/");
                            if (!folder.exists()) {
                                folder.mkdirs();
                            }

                            // The millisecond timestamp gives each capture its own file name.
                            // Writing under /sdcard needs write access to shared storage.
                            File file = new File(folder, "NGSS-Capture-" + System.currentTimeMillis() + ".png");
                            FileOutputStream fos = new FileOutputStream(file);

                            // PNG is lossless, so the quality value 85 has no effect on the
                            // output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
                            fos.flush();
                            fos.close();

                        } catch (Exception e ){
                            e.printStackTrace();
                            cursor.close();
                            mHandler.post(() -> mOnDataWedgeDataProcessedListener.onError(e));
                            continue;
                        }

                    } else {
                        // Generate Data Field Object
                        field = new Field(fieldId, fieldType, fieldLabelType, fieldStringData, imageWidth, imageHeight, signatureStatus, fullDataSize, dataBufferSize, fieldData, null);
                    }

                    // Push to Array for Processed Fields
                    fieldArrayList.add(field);

                    // Close cursor
                    cursor.close();
                } else {
                    mHandler.post(() -> mOnDataWedgeDataProcessedListener.onError(new Exception("Could not init cursor")));
                }
            } else {
                // This posts onCursorNull once for each field without a URI. The main looper runs
                // posts in order, so these arrive before onMultiBarcodeProcessed.
                handleEmptyCursor("multiple_decode");
            }
        }

        // On UI Thread - Send Data back to Class for Processing
        mHandler.post(() -> mOnDataWedgeDataProcessedListener.onMultiBarcodeProcessed(fieldArrayList));
    }

    private void handleEmptyCursor(String decodeMode) {
        // No data URI was provided - report the data string and label type sent in the Intent
        String dataString = mData.getString("com.symbol.datawedge.data_string");
        String labelType = mData.getString("com.symbol.datawedge.label_type");
        mHandler.post(() -> mOnDataWedgeDataProcessedListener.onCursorNull(dataString, labelType, decodeMode));
    }

    /**
     * An empty next_data_uri means the whole value is in this row. Otherwise the first chunk is
     * written, then each next_data_uri is followed until one is empty, appending the chunks in
     * chain order. For example, three chunks give chunk1+chunk2+chunk3.
     */
    private byte[] getBinaryDataFromCursor(Cursor cursor) throws Exception {
        byte[] rawData;

        String nextDataUri = cursor.getString(cursor.getColumnIndex("next_data_uri"));
        if (nextDataUri.isEmpty()) {
            rawData = cursor.getBlob(cursor.getColumnIndex("field_raw_data"));
        } else {
            // Data is split across several URIs - follow the chain and concatenate
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            cursor.getString(cursor.getColumnIndex("full_data_size"));
            int dataBufferSize = cursor.getInt(cursor.getColumnIndex("data_buffer_size"));

            bytes.write(cursor.getBlob(cursor.getColumnIndex("field_raw_data")));

            while (!nextDataUri.isEmpty()) {
                // This reassigns only the local variable. The caller's first cursor stays open
                // here and is closed by the caller.
                cursor = mCx.get().getContentResolver().query(Uri.parse(nextDataUri), null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();

                    dataBufferSize = cursor.getInt(cursor.getColumnIndex("data_buffer_size"));
                    byte[] rawBytes = cursor.getBlob(cursor.getColumnIndex("field_raw_data"));

                    bytes.write(rawBytes);
                    nextDataUri = cursor.getString(cursor.getColumnIndex("next_data_uri"));
                    cursor.close();
                } else {
                    throw new Exception("Could not init cursor");
                }
            }

            rawData = bytes.toByteArray();
            bytes.close();
        }
        return rawData;
    }

    private Bitmap convertBinaryDataToBitmap(byte[] rawImageData, int imageWidth, int imageHeight) {
        // NV21 needs width*height*3/2 bytes. For example, 640x480 needs 460800 bytes, so the
        // reassembled chunks must add up to that size.
        YuvImage im = new YuvImage(rawImageData, ImageFormat.NV21, imageWidth, imageHeight, null);
        Rect rect = new Rect(0, 0, imageWidth, imageHeight);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // BitmapFactory cannot decode raw YUV, so the frame goes through a lossy JPEG at quality
        // 50 and is then decoded back into a Bitmap.
        im.compressToJpeg(rect, 50, out);
        byte[] imageBytes = out.toByteArray();
        return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
    }
}
