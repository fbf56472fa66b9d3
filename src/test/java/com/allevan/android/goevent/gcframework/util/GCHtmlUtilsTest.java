package com.allevan.android.goevent.gcframework.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.allevan.android.goevent.goframework.util.GOFileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GCHtmlUtilsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private String prepare(String body) {
        return GCHtmlUtils.getPreparedWebContent(app, body, "application_general_background", "text", "text_link",
                "text_pressed", "button_text", "button_background", "button_text_pressed", "button_background_pressed",
                "list_cell_title", "list_cell_text");
    }

    @Test
    public void theTemplateGetsTheNamedColoursAsRgba() {
        String page = prepare("<p>100% fun</p>");
        assertTrue(page.contains("background-color:rgba(244, 245, 247, 1.0);"));
        assertTrue(page.contains("color:rgba(10, 102, 194, 1.0);"));
        // The body sits between the content div tags with three spaces on each side, so the check
        // matches that exact substring.
        assertTrue(page.contains("<div id=\"content\">   <p>100% fun</p>   </div>"));
        assertEquals("rgba(0, 0, 0, 0.0)", GCHtmlUtils.htmlColor(app, "transparent"));
    }

    @Test
    public void contentHoldingTheMarkerIsKeptAsItIs() {
        String page = "<html><body><p>Own page</p></body></html>";
        // A full page goes in, and the result must equal it character for character.
        assertEquals(page, prepare(page));
    }

    @Test
    public void imagesPointAtTheDownloadedFileElseAtTheBundledAsset() throws Exception {
        File downloaded = new File(GOFileUtils.getResourcesPath(app), "icons/map.png");
        // Both mkdirs and createNewFile must return true, so the test needs a resources folder
        // that has no icons directory yet.
        assertTrue(downloaded.getParentFile().mkdirs() && downloaded.createNewFile());

        String page = prepare("<img src=\"image://icons/map.png\"/><img src=\"image://icons/stage.png\"/>");

        assertTrue(page.contains("<img src=\"file://" + downloaded.getAbsolutePath() + "\"/>"));
        // stage.png was never created, so its source falls back to the asset path, with three
        // slashes after file:.
        assertTrue(page.contains("<img src=\"file:///android_asset/icons/stage.png\"/>"));
    }
}
