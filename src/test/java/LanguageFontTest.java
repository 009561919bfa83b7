import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 4: the language menu, and the bitmap font from the root's font/ folder. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageFontTest {
    static final String ENG = Emulator.ROOT_URL + "lang/eng.lng";

    @BeforeClass
    public static void start() throws Exception {
        Emulator.home("langfont");
        // Each line is index=text into Strings.items, for example 54, the Menu label that b_
        // checks.
        Emulator.write("lang/eng.lng", "2=Select\r\n3=Cancel\r\n54=Menu\r\n106=Exit\r\n".getBytes("UTF-8"));
        // one glyph, a solid 6x10 block, under a GB code; the map sends every char up to U+04FF to it
        ByteArrayOutputStream font = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(font);
        // The font file is the height 10, the glyph count 1, the GB code, the width 6, then the
        // bits. 6 x 10 = 60 bits fill 8 bytes.
        out.writeByte(10);
        out.writeShort(1);
        out.writeShort(0xB0A1);
        out.writeByte(6);
        for (int i = 0; i < 8; i++)
            out.writeByte(0xFF);
        Emulator.write("font/myfont.bin", font.toByteArray());
        ByteArrayOutputStream map = new ByteArrayOutputStream();
        out = new DataOutputStream(map);
        // The map is pairs of shorts: a char, then its GB code. 0x20 to 0x4FF covers Latin and
        // Cyrillic.
        for (int c = 0x20; c < 0x500; c++) {
            out.writeShort(c);
            out.writeShort(0xB0A1);
        }
        Emulator.write("font/uc2gb.map", map.toByteArray());
        Emulator.start();
        Emulator.waitFor("the first-run scan prompt", new Emulator.Check() {
            public boolean ok() {
                return AppController.getInstance().getCurrentPanel().getOverlay() != null;
            }
        }, 5000);
        // The prompt is answered with the right soft key, not the left one that starts the scan.
        Emulator.key(-7);
    }

    @Test
    public void b_languageFromMenuReplacesTextsAndIsKept() throws Exception {
        // Before any pick, the built-in Russian texts are in use.
        assertEquals("Меню", Menus.getMenu("MAIN").getLabel());
        PopupMenu languages = Menus.presets[6].getLastItem();
        assertEquals(2, languages.size()); // the built-in rus and eng.lng
        assertEquals(ENG, languages.getItem(1).getName());
        Emulator.pick(languages.getItem(1));
        assertEquals("Menu", Strings.items[54]);
        assertEquals("Menu", Menus.getMenu("MAIN").getLabel());
        assertTrue(languages.getItem(1).isChecked());
        assertFalse(languages.getItem(0).isChecked());
        assertEquals(ENG, AppState.languagePath);
        // Saved, cleared, then loaded, which shows the path comes from the saved state and not
        // from memory.
        new AppState().save();
        AppState.languagePath = null;
        new AppState().load();
        assertEquals(ENG, AppState.languagePath);
    }

    /** Back to rus: the soft keys keep the skin's look; then a language file that is gone keeps the tick on rus. */
    @Test
    public void c_failedLanguageChangeKeepsTheTickAndSoftKeysKeepTheirLook() throws Exception {
        PopupMenu languages = Menus.presets[6].getLastItem();
        Emulator.pick(languages.getItem(0));
        assertEquals("Меню", Strings.items[54]);
        assertEquals(0xFFFFFF, AppController.getInstance().getCurrentPanel().getSoftKeys().getForegroundColor() & 0xFFFFFF);
        // With the file gone, the next pick of eng.lng cannot load.
        new File(Emulator.root, "lang/eng.lng").delete();
        Emulator.pick(languages.getItem(1));
        assertEquals("Меню", Strings.items[54]);
        assertTrue(languages.getItem(0).isChecked());
        assertFalse(languages.getItem(1).isChecked());
    }

    @Test
    public void a_textIsDrawnWithTheBitmapFont() throws Exception {
        // a_ runs first by name, before any language change.
        assertTrue(TextFont.isBitmapFont());
        Widget title = (Widget) AppController.getInstance().getCurrentPanel().findChild("Title");
        Emulator.shot("target/langfont.png");
        BufferedImage shot = ImageIO.read(new File("target/langfont.png"));
        int ink = title.getForegroundColor() & 0xFFFFFF, longest = 0;
        for (int y = title.getScreenY(); y < title.getScreenY() + title.getHeight(); y++)
            for (int x = title.getScreenX(), run = 0; x < title.getScreenX() + title.getWidth(); x++) {
                // The longest horizontal run of pixels in the text colour, inside the title's
                // bounds.
                run = (shot.getRGB(x, y) & 0xFFFFFF) == ink ? run + 1 : 0;
                longest = Math.max(longest, run);
            }
        // native glyphs never join; the block glyphs of a word do
        assertTrue("longest run of text colour " + longest, longest >= 30);
    }
}
