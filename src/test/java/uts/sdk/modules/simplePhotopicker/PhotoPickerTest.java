/*
 * Robolectric tests of the media picker plug-in. They start requests through HostCase's run,
 * answer them with its "picker" command or with shadowed activity results, and check the intent
 * launched, the cached copies, and the fail and complete callbacks. IndexKt's helpers for
 * extensions and display names are called directly.
 */
package uts.sdk.modules.simplePhotopicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.plugin.example.HostCase;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import io.dcloud.uts.UTSAndroid;

public class PhotoPickerTest extends HostCase {
    static final String MEDIA = "simplePhotopicker.chooseSystemMediaByJs";
    static final String IMAGE = "simplePhotopicker.chooseSystemImageByJs";
    static final ComponentName PHOTO_PICKER = new ComponentName("com.android.providers.media", "PhotoPickerActivity");
    static final ComponentName DOCUMENTS = new ComponentName("com.android.documentsui", "DocumentsActivity");

    /**
     * The failure test shows that a request still waiting makes a new one fail, so pending state
     * is cleared before each test.
     */
    @Before
    public void noRequestRunning() {
        IndexKt.clearPendingState();
    }

    private Intent launched() {
        // peekNextStartedActivityForResult does not remove the intent, so repeated calls see the
        // same launch.
        return shadowOf(host).peekNextStartedActivityForResult().intent;
    }

    private List<Object> failCodes(String call) {
        return printed(call, "fail").stream().map(f -> ((JSONObject) f).get("errCode")).collect(Collectors.toList());
    }

    @Test
    public void photoPickerCopiesEachChosenImageOnceIntoTheCache() throws Exception {
        // A count of 35 is capped at 20 in EXTRA_PICK_IMAGES_MAX.
        run(IMAGE + " [{\"count\": 35}]");
        assertEquals(MediaStore.ACTION_PICK_IMAGES, launched().getAction());
        assertEquals(20, launched().getIntExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, 0));

        // leaf.jpg is chosen twice but copied once, giving two files, each named
        // pick_<digits>_<index> with the source's extension.
        run("picker example/scripts/leaf.jpg src/main/res/drawable/ic_launcher.png example/scripts/leaf.jpg");
        // Each record is counted as success if it has that key, else as complete.
        assertEquals(List.of("success", "complete"), out.stream().map(l -> l.containsKey("success") ? "success" : "complete")
                .collect(Collectors.toList()));
        JSONObject result = (JSONObject) printed(IMAGE, "success").get(0);
        assertEquals("image", result.get("type"));
        JSONArray files = result.getJSONArray("tempFiles");
        assertEquals(2, files.size());
        for (int i = 0; i < 2; i++) {
            JSONObject temp = files.getJSONObject(i);
            File copy = new File(temp.getString("tempFilePath"));
            assertEquals("simple-photopicker", copy.getParentFile().getName());
            assertTrue(copy.getName().matches("pick_\\d+_" + i + (i == 0 ? "\\.jpg" : "\\.png")));
            // A copy has the source's exact length, and the reported size matches it.
            assertEquals(new File(i == 0 ? "example/scripts/leaf.jpg" : "src/main/res/drawable/ic_launcher.png").length(), copy.length());
            assertEquals(copy.length(), temp.getLongValue("size"));
            assertEquals("image", temp.get("fileType"));
            assertEquals(i == 0 ? "leaf.jpg" : "ic_launcher.png", temp.get("name"));
            // filePaths holds the same paths as tempFiles, in the same order.
            assertEquals(copy.getPath(), result.getJSONArray("filePaths").get(i));
        }
    }

    @Test
    public void withoutThePhotoPickerTheDocumentPickerIsUsedAndReadAccessKept() throws Exception {
        // Without the photo picker activity the request falls back to ACTION_OPEN_DOCUMENT; a
        // count of 1 turns multiple selection off.
        shadowOf(host.getPackageManager()).removeActivity(PHOTO_PICKER);
        run(MEDIA + " [{\"count\": 1}]");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, launched().getAction());
        assertFalse(launched().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        run("picker example/scripts/leaf.jpg");
        assertEquals(1, printed(MEDIA, "success").size());
        // The chosen document's read permission is persisted for its content URI.
        assertEquals(Uri.parse("content://com.android.providers.media.photopicker/picker/leaf.jpg"),
                host.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    @Test
    public void copiesTakeTheExtensionFromTheNameElseFromTheMimeType() {
        // Extensions are trimmed and lowercased and come from the last dot; a trailing dot gives
        // none. MIME types are matched without case, and an empty type falls back to .jpg.
        assertEquals(".jpg", IndexKt.extractExtension(" photo.JPG "));
        assertEquals(".gz", IndexKt.extractExtension("a.tar.gz"));
        assertEquals("", IndexKt.extractExtension("trailing."));
        assertEquals(".png", IndexKt.extensionFromMimeType("image/PNG"));
        assertEquals(".heic", IndexKt.extensionFromMimeType("image/heic"));
        assertEquals(".jpg", IndexKt.extensionFromMimeType(""));
        // "primary%3APictures%2Fcat.png" decodes to "primary:Pictures/cat.png", giving "cat.png";
        // "image%3A42" gives "42".
        assertEquals("cat.png", IndexKt.queryDisplayName(Uri.parse("content://docs/document/primary%3APictures%2Fcat.png")));
        assertEquals("42", IndexKt.queryDisplayName(Uri.parse("content://docs/document/image%3A42")));
    }

    @Test
    public void failuresCallFailThenCompleteAndANewRequestCanStart() throws Exception {
        // A picker answer with no files fails with 1101001.
        run(MEDIA + " [{}]", "picker");
        run(MEDIA + " [{}]");
        // A result with no data also fails with 1101001.
        shadowOf(host).receiveResult(launched(), Activity.RESULT_OK, new Intent());
        run(MEDIA + " [{}]");
        // A URI that cannot be read fails with 1101006.
        shadowOf(host).receiveResult(launched(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gone/missing.jpg")));
        // A camera source, a null activity, a second request while one is waiting, and having
        // neither picker activity each fail with 2101010. The waiting request then fails with
        // 1101001 when the picker returns nothing.
        run(MEDIA + " [{\"sourceType\": [\"camera\"]}]");
        UTSAndroid.INSTANCE.setUniActivity(null);
        run(MEDIA + " [{}]");
        UTSAndroid.INSTANCE.setUniActivity(host);
        run(MEDIA + " [{}]", MEDIA + " [{}]", "picker");
        shadowOf(host.getPackageManager()).removeActivity(PHOTO_PICKER);
        shadowOf(host.getPackageManager()).removeActivity(DOCUMENTS);
        run(MEDIA + " [{}]");
        assertEquals(List.of(1101001, 1101001, 1101006, 2101010, 2101010, 2101010, 1101001, 2101010), failCodes(MEDIA));
        // Every one of the eight failures is followed by one complete.
        assertEquals(8, printed(MEDIA, "complete").size());
    }
}
