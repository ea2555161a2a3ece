import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up path, key table, art readers and pause/resume. */
public class EngineTest {

    @BeforeClass
    public static void boot() throws Exception {
        // Boots once per JVM; every test here shares that one running MIDlet.
        MidletRunner.start();
    }

    @Test
    public void startReachesTheMenu() {
        assertTrue(VservManager.startMainApp);
        assertTrue(GameCanvas.exitRequested);
        assertEquals(MidletRunner.MENU, GameScreen2.getState());
        assertNotNull(GameScreen2.mainMap);
    }

    @Test
    public void kTxtMapsMicroEmulatorKeys() {
        int[] keys = {MidletRunner.UP, MidletRunner.DOWN, MidletRunner.LEFT, MidletRunner.RIGHT,
            MidletRunner.FIRE, MidletRunner.SOFT_LEFT, MidletRunner.SOFT_RIGHT, '5', '#'};
        // Entry i is the mask expected for keys[i]: FIRE and '5' both give 16, so either one
        // fires.
        int[] masks = {1, 2, 4, 8, 16, 64, 128, 16, 1024};
        for (int i = 0; i < keys.length; i++) {
            assertEquals("key " + keys[i], masks[i], GameCanvas.keyToMask(keys[i]));
        }
    }

    @Test
    public void sgsGivesPalettesOfFlatTiles() throws Exception {
        // The directory holding MidletRunner.class is the classpath root, so a file written there
        // loads as the resource "/engine-test.sgs".
        File dir = new File(MidletRunner.class.getResource("/MidletRunner.class").toURI()).getParentFile();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "engine-test.sgs")));
        out.writeByte(2);
        out.writeShort(3);
        int[] colours = {0xFF0000, 0x00FF00, 0x0000FF, 0x123456, 0x654321, 0xABCDEF};
        // Two palettes of three tiles: entry i becomes images[i / 3][i % 3]. For example, i = 4 is
        // palette 1, tile 1, of width 2 + 4 % 3 = 3, and i = 3 gives images[1][0] the colour
        // 0x123456.
        for (int i = 0; i < 6; i++) {
            out.writeShort(2 + i % 3);
            out.writeShort(5);
            out.writeInt(colours[i]);
        }
        out.close();
        boolean[] used = new boolean[256];
        // Only tiles 0 and 1 are flagged, so tile 2 is never built and images[0][2] stays null.
        used[0] = used[1] = true;
        ImageSet set = new ImageSet(Midlet.getMidlet(), "/engine-test.sgs", 1, used, false);
        assertEquals(1, set.getCurrentFrame());
        assertEquals(3, set.images[1][1].getWidth());
        assertEquals(5, set.images[1][1].getHeight());
        assertNull(set.images[0][2]);
        int[] rgb = new int[1];
        set.images[1][0].getRGB(rgb, 0, 1, 1, 1, 1, 1);
        // Only the RGB bits are compared; the alpha byte is masked off.
        assertEquals(0x123456, rgb[0] & 0xFFFFFF);
        // Frame 2 is past the two palettes, so setFrame leaves the frame at 1.
        set.setFrame(2);
        assertEquals(1, set.getCurrentFrame());
        set.setFrame(0);
        assertEquals(0, set.getCurrentFrame());
    }

    @Test
    public void saiArtHasTheRowsTheGameIndexes() {
        String[] names = {"logo", "lg", "f", "s", "m", "background", "stones", "hud", "bonus", "extras"};
        int[] minRows = {1, 1, 1, 10, 8, 1, 4 * 5, 15, 41, 4};
        for (int i = 0; i < names.length; i++) {
            TileMap map = new TileMap(Midlet.getMidlet(), "/" + names[i] + ".sai", "/" + names[i] + ".sgs",
                    640, 360, 0, null, false);
            // Each art file must hold at least as many cell rows as the game indexes into it.
            assertTrue(names[i], map.cellFrames.length >= minRows[i]);
        }
        TileMap views = new TileMap(Midlet.getMidlet(), "/tequillaViews.sai", "/tequillaViews.sgs", 640, 360,
                null, new boolean[2 * GameScreen2.getInstance().textBundle.getCount()], false);
        assertEquals(2 * GameScreen2.getInstance().textBundle.getCount(), views.cellFrames.length);
        // soft key icons: one 40x30 rectangle at (4, -34) for the left corner, one at (-44, -34) for the right
        assertEquals(30, GameScreen2.overlayImage.getHeight2(0, 0));
        assertEquals(-44, GameScreen2.overlayImage.getCellLeft(0, 0));
        assertEquals(44, GameScreen2.overlayImage.getCellRight(0, 0));
    }

    @Test
    public void saiPackedOffsetsAreTwelveBitSigned() throws Exception {
        File dir = new File(MidletRunner.class.getResource("/MidletRunner.class").toURI()).getParentFile();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, "engine-test.sai")));
        out.write(new byte[7]);
        out.writeShort(1);
        out.writeByte(4); // offsets packed in 3 bytes: x in the high nibble and the second byte, y in the rest
        out.write(new byte[] {1, 0, 0x08, (byte) 0xC8, 0x00}); // one tile at (200, -2048)
        out.write(new byte[3]);
        out.writeShort(1);
        out.writeByte(0);
        out.write(new byte[] {1, 0, 0, 0x17, (byte) 0xC8, (byte) 0xFF}); // cell 0 at (456, 2047)
        out.write(new byte[6]);
        out.close();
        TileMap map = new TileMap(Midlet.getMidlet(), "/engine-test.sai", 640, 360, null, false);
        // High nibble 0 and 0xC8 make x = 0x0C8 = 200. Low nibble 8 and 0x00 make y = 0x800, which
        // is -2048 as a 12-bit signed value.
        assertEquals(200, ((short[][]) MidletRunner.field(map, "offsetX"))[0][0]);
        assertEquals(-2048, ((short[][]) MidletRunner.field(map, "offsetY"))[0][0]);
        // Here x = 0x1C8 = 456 and y = 0x7FF = 2047, the largest positive 12-bit value.
        assertEquals(456, map.cellOffsetX[0][0]);
        assertEquals(2047, ((short[][]) MidletRunner.field(map, "cellOffsetY"))[0][0]);
    }

    @Test
    public void hidingPausesAndShowingResumes() {
        Display display = Display.getDisplay(Midlet.getMidlet());
        // Covering the canvas with another screen hides it. Visibility changes arrive
        // asynchronously, hence the waits.
        display.setCurrent(new Form("covered"));
        MidletRunner.waitFor(() -> !GameCanvas.visible);
        display.setCurrent(GameCanvas.getCanvas());
        // Showing the canvas again must both make it visible and end the suspension.
        MidletRunner.waitFor(() -> GameCanvas.visible && !GameCanvas.isSuspended());
    }
}
