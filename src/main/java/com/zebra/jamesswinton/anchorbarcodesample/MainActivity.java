/*
 * Receives scan Intents both at launch and when a later one reaches the running activity, and
 * ignores any whose action is not the profile's scan action. Each matching Intent's extras go to a
 * new ProcessDataWedgeOutputAsync, with this activity as its listener. Whichever callback it makes
 * appends plain lines to the single TextView that forms the whole screen, so results pile up and
 * are never cleared.
 */
package com.zebra.jamesswinton.anchorbarcodesample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.zebra.jamesswinton.anchorbarcodesample.data.Field;
import com.zebra.jamesswinton.anchorbarcodesample.utils.ProcessDataWedgeOutputAsync;

import java.util.ArrayList;

public class MainActivity extends Activity implements ProcessDataWedgeOutputAsync.OnDataWedgeDataProcessedListener {

    // Intent Action the DataWedge Profile sends each Scan with
    private static final String SCAN_ACTION = "com.zebra.jamesswinton.anchorbarcodesample.SCAN";

    // Shows each processed Scan
    private TextView mOutput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mOutput = new TextView(this);
        setContentView(mOutput);
        // The launch Intent goes through the same filter, so a plain launcher start (ACTION_MAIN)
        // leaves the screen empty.
        processScan(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // getIntent() keeps returning the first Intent unless setIntent is called, so the new one
        // has to be passed in directly.
        processScan(intent);
    }

    private void processScan(Intent intent) {
        // Calling equals on the constant means an Intent with no action gives false instead of a
        // NullPointerException.
        if (SCAN_ACTION.equals(intent.getAction())) {
            // The activity serves as both the Context and the listener, and every matching scan
            // starts its own task.
            new ProcessDataWedgeOutputAsync(this, intent.getExtras(), this).execute();
        }
    }

    @Override
    public void onError(Exception e) {
        // The message gets its own line, so it sits in order with the barcode lines; a null
        // message prints as "null".
        mOutput.append(e.getMessage() + "\n");
    }

    @Override
    public void onSingleBarcodeProcessed(String id, String labelType, String dataString, byte[] rawData, String nextDataUri, int fullDataSize, int dataBufferSize) {
        // Only the label type and the text are shown; the raw bytes, next URI and sizes are
        // dropped.
        showBarcode(labelType, dataString);
    }

    @Override
    public void onMultiBarcodeProcessed(ArrayList<Field> fields) {
        for (Field field : fields) {
            // Each field gets one line, in list order.
            showBarcode(field.getFieldLabelType(), field.getFieldStringData());
        }
    }

    @Override
    public void onCursorNull(String dataString, String labelType, String decodeMode) {
        // Falls back to the label and text from the Intent itself, and decodeMode is not used.
        showBarcode(labelType, dataString);
    }

    private void showBarcode(String labelType, String dataString) {
        // For example, "LABEL-TYPE-EAN13" and "5012345678900" become the line "LABEL-TYPE-EAN13:
        // 5012345678900".
        mOutput.append(labelType + ": " + dataString + "\n");
    }
}
