/*
 * Holds the values of one field of a multi-barcode scan, all set once in the constructor and never
 * changed afterwards. MainActivity reads only the label type and the string data, and prints one
 * line per field.
 */
package com.zebra.jamesswinton.anchorbarcodesample.data;

import android.graphics.Bitmap;

// One field of a multi-barcode scan, as read from DataWedge's content provider
public class Field {

    // Basic Field Info
    private final String mFieldId;
    private final String mFieldType;
    private final String mFieldLabelType;
    private final String mFieldStringData;

    // Image Widths/Heights
    private final int mImageWidth;
    private final int mImageHeight;

    // Signature Status
    private final int mSignatureStatus;

    // Full Data Size and Current Buffer Size
    private final int mFullDataSize;
    private final int mDataBufferSize;

    // Raw Data, and the Image decoded from it for a Signature
    private final byte[] mFieldData;
    private final Bitmap mBitmap;

    /**
     * Every argument is stored exactly as given. The byte array and the Bitmap are kept by
     * reference, so if the caller later writes to the array, the change shows through this Field.
     */
    public Field(String fieldId, String fieldType, String fieldLabelType, String fieldStringData, int imageWidth, int imageHeight, int signatureStatus, int fullDataSize, int dataBufferSize, byte[] fieldData, Bitmap bitmap) {
        this.mFieldId = fieldId;
        this.mFieldType = fieldType;
        this.mFieldLabelType = fieldLabelType;
        this.mFieldStringData = fieldStringData;
        this.mImageWidth = imageWidth;
        this.mImageHeight = imageHeight;
        this.mSignatureStatus = signatureStatus;
        this.mFullDataSize = fullDataSize;
        this.mDataBufferSize = dataBufferSize;
        this.mFieldData = fieldData;
        this.mBitmap = bitmap;
    }

    public String getFieldLabelType() {
        return mFieldLabelType;
    }

    public String getFieldStringData() {
        return mFieldStringData;
    }
}
