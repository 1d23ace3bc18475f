/*
 * Runs MainActivity under Robolectric with scan Intents built by ScanStart.scanIntent. open
 * launches the activity and waits for the background task and its main-looper posts, and screen
 * then reads the TextView. Each test compares that text line by line with the expected output,
 * covering single and multi scans, a chunked signature image, and the error and fallback paths.
 */
package com.zebra.jamesswinton.anchorbarcodesample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static scanner.ScanStart.open;
import static scanner.ScanStart.scanIntent;
import static scanner.ScanStart.screen;
import static scanner.ScanStart.settle;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Each constant is one LABEL:DATA item, and joining two with ';' makes a multi-field scan.
     */
    private static final String EAN13 = "LABEL-TYPE-EAN13:5012345678900";
    private static final String CODE128 = "LABEL-TYPE-CODE128:ABC-123";

    @Test
    public void singleBarcodeShowsItsLabelTypeAndData() throws Exception {
        // A single item becomes a single_decode Intent.
        assertEquals("LABEL-TYPE-EAN13: 5012345678900\n", screen(open(scanIntent(EAN13)).get()));
    }

    @Test
    public void multiScanShowsEachBarcode() throws Exception {
        // Lines must come out in the same order as the items in the scan.
        assertEquals("LABEL-TYPE-EAN13: 5012345678900\nLABEL-TYPE-CODE128: ABC-123\n",
                screen(open(scanIntent(EAN13 + ";" + CODE128)).get()));
    }

    @Test
    public void signatureSpanningSeveralChunksIsSavedAsPng() throws Exception {
        // The signature's image is expected to turn up here as a new NGSS-Capture-*.png; listing
        // the folder before and after isolates that file.
        File folder = new File("/sdcard/Download");
        List<String> before = captures(folder);
        // 96x64 NV21 is 9216 bytes: three chunks from the provider
        String screen = screen(open(scanIntent(CODE128 + ";LABEL-TYPE-SIGNATURE:96x64")).get());
        List<String> after = captures(folder);
        // What is left is only the files created during this test.
        after.removeAll(before);
        assertEquals(1, after.size());
        File png = new File(folder, after.get(0));
        try {
            assertEquals("LABEL-TYPE-CODE128: ABC-123\nLABEL-TYPE-SIGNATURE: 96x64\n", screen);
            BufferedImage image = ImageIO.read(png);
            assertEquals(96, image.getWidth());
            assertEquals(64, image.getHeight());
            // The frame's luma rises by row: row 0 is 0*255/64 = 0 and row 63 is 63*255/64 = 251,
            // with neutral chroma, so blue is roughly equal to luma. The margin of 100 leaves room
            // for JPEG loss.
            assertTrue((image.getRGB(48, 0) & 0xff) + 100 < (image.getRGB(48, 63) & 0xff));
        } finally {
            // Deleting in finally keeps the before/after diff at one file for later runs, even
            // when an assertion fails.
            png.delete();
        }
    }

    private static List<String> captures(File folder) {
        // folder.list returns null when the folder does not exist, which is treated here as no
        // captures.
        String[] names = folder.list((dir, name) -> name.startsWith("NGSS-Capture-") && name.endsWith(".png"));
        return new ArrayList<>(Arrays.asList(names == null ? new String[0] : names));
    }

    // Error paths

    @Test
    public void fieldUriThatIsNotServedShowsCursorError() throws Exception {
        // Index -1 is rejected by ScannerProvider.query, which gives a null cursor for the second
        // field.
        Intent intent = scanIntent(EAN13 + ";" + CODE128);
        intent.<Bundle>getParcelableArrayListExtra("com.symbol.datawedge.data").get(1)
                .putString("com.symbol.datawedge.field_data_uri", "content://scanner.standin/-1");
        // The error line comes before the EAN13 line, so the failing field is dropped while the
        // other field still prints.
        assertEquals("Could not init cursor\nLABEL-TYPE-EAN13: 5012345678900\n", screen(open(intent).get()));
    }

    @Test
    public void signatureThatFailsShowsItsErrorAndTheOtherFields() throws Exception {
        // A 0x0 signature makes an empty frame; its exception message is shown first, and the
        // CODE128 field still prints.
        assertEquals("width and height must large than 0\nLABEL-TYPE-CODE128: ABC-123\n",
                screen(open(scanIntent(CODE128 + ";LABEL-TYPE-SIGNATURE:0x0")).get()));
    }

    @Test
    public void scanWithoutDataUriShowsTheIntentsLabelTypeAndData() throws Exception {
        Intent intent = scanIntent(EAN13);
        // With no decode_data URI, the output has to come from the Intent's own label_type and
        // data_string extras.
        intent.removeExtra("com.symbol.datawedge.decode_data");
        assertEquals("LABEL-TYPE-EAN13: 5012345678900\n", screen(open(intent).get()));
    }

    @Test
    public void onlyScanIntentsStartTheTask() throws Exception {
        // ACTION_MAIN fails the scan-action check, so no task starts and the screen stays empty.
        ActivityController<MainActivity> controller = open(scanIntent(EAN13).setAction(Intent.ACTION_MAIN));
        assertEquals("", screen(controller.get()));
        controller.newIntent(scanIntent(CODE128));
        // The settle inside open ran only for the launch, so the task started by onNewIntent needs
        // its own wait.
        settle();
        assertEquals("LABEL-TYPE-CODE128: ABC-123\n", screen(controller.get()));
    }
}
