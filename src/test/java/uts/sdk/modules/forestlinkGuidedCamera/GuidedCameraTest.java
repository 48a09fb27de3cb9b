/*
 * Robolectric tests that drive the guided camera opening through HostCase's run commands and read
 * the results back from its out and printed records. ProcessCameraProvider's static flags set what
 * the camera device offers. The checks cover four things: the dialog's visible views, the order
 * and payloads of the success, fail, cancel and complete callbacks, the torch state of the bound
 * camera, and the error codes.
 */
package uts.sdk.modules.forestlinkGuidedCamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.alibaba.fastjson.JSONObject;
import com.plugin.example.HostCase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import io.dcloud.uts.UTSAndroid;

public class GuidedCameraTest extends HostCase {
    static final String OPEN = "forestlinkGuidedCamera.openForestlinkGuidedCameraByJs [{}]";
    static final String CALL = "forestlinkGuidedCamera.openForestlinkGuidedCameraByJs";

    /**
     * The flags are static companion fields, so they outlive a test; two tests clear them, and
     * resetting them here keeps that from reaching the next test.
     */
    @Before
    public void cameraWithFlash() {
        ProcessCameraProvider.hasBackCamera = true;
        ProcessCameraProvider.hasFlashUnit = true;
    }

    /** The visible views of the open dialog: a text for each TextView, the class name for the others. */
    private static List<String> visible(View view, List<String> found) {
        // A hidden view is skipped with its whole subtree, because its children are never visited;
        // visible views are listed depth first, parent before children.
        if (view.getVisibility() == View.VISIBLE) {
            found.add(view instanceof TextView ? ((TextView) view).getText().toString() : view.getClass().getSimpleName());
            // The instanceof check sits in the loop condition, so a plain view runs zero
            // iterations.
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                visible(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }

    private List<String> dialogViews() {
        return visible(ShadowDialog.getLatestDialog().getWindow().getDecorView(), new ArrayList<>());
    }

    /** What the callbacks were called with, by name, in order. */
    private List<String> outcomes() {
        // Each record is a map; its outcome is the first key other than "call", and get() throws
        // if a record holds only "call".
        return out.stream().map(line -> line.keySet().stream().filter(k -> !k.equals("call")).findFirst().get())
                .collect(Collectors.toList());
    }

    private boolean torchOn() throws Exception {
        // Reads the camera bound now to the single provider instance; getCamera() is null once
        // everything is unbound, so this only works while the dialog is open.
        return ProcessCameraProvider.getInstance(host).get().getCamera().getCameraControl().getTorchOn();
    }

    @Test
    public void shutterSavesAJpegAndCompletesWithItsPath() throws Exception {
        run(OPEN, "grant");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialogViews().containsAll(Arrays.asList("PreviewView", "GuideOverlayView", "Put photo in the dashed box",
                "Back", "View", "Album", "Flash Auto")));

        run("tap shutter");
        assertEquals(List.of("success", "complete"), outcomes());
        String path = ((JSONObject) printed(CALL, "success").get(0)).getString("tempFilePath");
        assertEquals(path, ((JSONObject) printed(CALL, "complete").get(0)).getString("tempFilePath"));
        // The reported path is parsed as a URI, so the opening must report a file: URI, not a bare
        // path.
        File photo = new File(URI.create(path));
        assertEquals(new File(host.getFilesDir(), "forestlink-guided-camera"), photo.getParentFile());
        byte[] jpeg = Files.readAllBytes(photo.toPath());
        // Every JPEG starts with the bytes FF D8, so this checks the saved file is a JPEG.
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void albumBackAndTheBackKeyEachEndTheOpeningOnce() throws Exception {
        // Three openings, ended by Album, by the Back button and by the back key; each gives its
        // own outcome and then one complete, whose action is album or cancel.
        run(OPEN, "grant", "tap Album", OPEN, "tap Back", OPEN, "back");
        assertEquals(List.of("album", "complete", "cancel", "complete", "cancel", "complete"), outcomes());
        assertEquals(List.of("album", "cancel", "cancel"), printed(CALL, "complete").stream()
                .map(c -> ((JSONObject) c).get("action")).collect(Collectors.toList()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void flashCyclesAutoOffOnWithTheTorchAndNeedsAFlashUnit() throws Exception {
        // The label cycles Flash Auto, Flash Off, Flash On, then Flash Auto again, and the torch
        // is on only after tapping Flash Off, as the asserts trace.
        run(OPEN, "grant", "tap Flash Auto");
        assertTrue(dialogViews().contains("Flash Off"));
        assertFalse(torchOn());
        run("tap Flash Off");
        assertTrue(torchOn());
        run("tap Flash On");
        assertTrue(dialogViews().contains("Flash Auto"));
        assertFalse(torchOn());
        run("back");

        // Without a flash unit, no visible text starts with "Flash".
        ProcessCameraProvider.hasFlashUnit = false;
        run(OPEN);
        assertFalse(dialogViews().stream().anyMatch(text -> text.startsWith("Flash")));
        run("back");
    }

    @Test
    public void failuresReportTheirCodeAndTheCameraOpensAgain() throws Exception {
        // Expected fail codes in order: denial gives 7101001; a null activity, a second opening
        // while one is showing, and a missing back camera each give 7101002. Five completes follow
        // from those four fails plus the back key ending the open dialog.
        run(OPEN, "deny");
        UTSAndroid.INSTANCE.setUniActivity(null);
        run(OPEN);
        UTSAndroid.INSTANCE.setUniActivity(host);
        run(OPEN, "grant", OPEN, "back");
        // The bindToLifecycle of ProcessCameraProvider throws when hasBackCamera is false, and the
        // dialog must not stay showing.
        ProcessCameraProvider.hasBackCamera = false;
        run(OPEN);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(List.of(7101001, 7101002, 7101002, 7101002), printed(CALL, "fail").stream()
                .map(f -> ((JSONObject) f).get("errCode")).collect(Collectors.toList()));
        assertEquals(5, printed(CALL, "complete").size());

        // With the camera back, a new opening shows again, so the failures left no opening
        // pending.
        ProcessCameraProvider.hasBackCamera = true;
        run(OPEN);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        run("back");
    }
}
