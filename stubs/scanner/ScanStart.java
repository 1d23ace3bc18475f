/*
 * Builds scan Intents in the shape of the scanner's output, registers ScannerProvider so their
 * URIs resolve, launches MainActivity through Robolectric and reads back its TextView. Tests call
 * scanIntent, then open (which settles), then screen, and call settle again after each newIntent.
 */
package scanner;

// The start: stands in for the device's part of a scan. It reads the scan from the system
// property "scan", as LABEL:DATA items separated by ';' (for LABEL-TYPE-SIGNATURE, DATA is WxH
// and a WxH frame is captured), serves it from ScannerProvider, sends it to MainActivity as
// the scanner service's Intent Output would, and prints the screen. Without a scan it opens
// the app as the launcher would. Run it with: mvn -q test -Dtest=ScanStart -Dscan='...'

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zebra.jamesswinton.anchorbarcodesample.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class ScanStart {

    private static final String EXTRA = "com.symbol.datawedge.";

    @Test
    public void start() throws Exception {
        String scan = System.getProperty("scan");
        Intent intent = scan == null ? new Intent(Intent.ACTION_MAIN) : scanIntent(scan);
        System.out.println(screen(open(intent).get()));
    }

    /**
     * The Intent that the scanner service sends for this scan, its data served by ScannerProvider.
     */
    public static Intent scanIntent(String scan) {
        Intent intent = new Intent("com.zebra.jamesswinton.anchorbarcodesample.SCAN");
        String[] items = scan.split(";");
        if (items.length == 1) {
            String[] item = items[0].split(":", 2);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", "0");
            row.put("label_type", item[0]);
            row.put("data_string", item[1]);
            intent.putExtra(EXTRA + "decoded_mode", "single_decode");
            intent.putExtra(EXTRA + "decode_data", ScannerProvider.serve(row, "decode_data", item[1].getBytes(StandardCharsets.UTF_8)));
            intent.putExtra(EXTRA + "label_type", item[0]);
            intent.putExtra(EXTRA + "data_string", item[1]);
            return intent;
        }
        ArrayList<Bundle> fields = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            String[] item = items[i].split(":", 2);
            boolean signature = item[0].equals("LABEL-TYPE-SIGNATURE");
            String[] size = signature ? item[1].split("x") : new String[]{"0", "0"};
            int width = Integer.parseInt(size[0]);
            int height = Integer.parseInt(size[1]);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("field_id", String.valueOf(i));
            row.put("field_type", signature ? "image" : "barcode");
            row.put("field_label_type", item[0]);
            row.put("field_string_data", item[1]);
            row.put("field_image_width", width);
            row.put("field_image_height", height);
            row.put("field_signature_status", signature ? 1 : 0);
            byte[] rawData = signature ? frame(width, height) : item[1].getBytes(StandardCharsets.UTF_8);
            Bundle field = new Bundle();
            field.putString(EXTRA + "field_data_uri", ScannerProvider.serve(row, "field_raw_data", rawData));
            fields.add(field);
        }
        intent.putExtra(EXTRA + "decoded_mode", "multiple_decode");
        intent.putParcelableArrayListExtra(EXTRA + "data", fields);
        return intent;
    }

    // An NV21 frame without colour, its brightness rising row by row
    private static byte[] frame(int width, int height) {
        byte[] nv21 = new byte[width * height * 3 / 2];
        for (int i = 0; i < nv21.length; i++) {
            nv21[i] = (byte) (i < width * height ? i / width * 255 / height : 128);
        }
        return nv21;
    }

    /**
     * Registers the provider, starts MainActivity with the Intent and lets the scan's work run.
     */
    public static ActivityController<MainActivity> open(Intent intent) throws Exception {
        Robolectric.setupContentProvider(ScannerProvider.class, ScannerProvider.AUTHORITY);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return controller;
    }

    /**
     * Waits for the background work queued so far, then runs its posts to the main looper.
     */
    public static void settle() throws Exception {
        FutureTask<Void> done = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(done);
        done.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String screen(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }
}
