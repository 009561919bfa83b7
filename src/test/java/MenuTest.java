/*
 * Drives the soft-key popup menu with key presses on a running emulator and checks its visibility,
 * focus, sub-menus and picked entries. The class setup starts the app in its own home, waits for
 * the first-run scan prompt overlay and dismisses it, so both tests begin with no overlay. The
 * tests share one running app and the static AppState, and they run in name order. panel() fetches
 * the shown panel from the controller on every call, so each check sees the current panel, and
 * focus() reads the menu's field named focus.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Issue 3: the soft-key menu from the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() throws Exception {
        Emulator.home("menu");
        Emulator.start();
        Emulator.waitFor("the first-run scan prompt", new Emulator.Check() {
            public boolean ok() {
                return panel().getOverlay() != null;
            }
        }, 5000);
        // Dismisses the prompt. The assert proves the overlay is gone before any test presses
        // keys.
        Emulator.key(-7);
        assertNull(panel().getOverlay());
    }

    static RootScreen panel() {
        return AppController.getInstance().getCurrentPanel();
    }

    static int focus(PopupMenu menu) throws Exception {
        return ((Integer) Emulator.field(menu, "focus")).intValue();
    }

    @Test
    public void menuOpensMovesOpensSubMenusGoesBackAndPicks() throws Exception {
        PopupMenu main = Menus.getMenu("MAIN");
        // Opening the main menu also makes the soft-key bar active.
        Emulator.key(-6);
        assertTrue(panel().getSoftKeys().isActive());
        assertTrue(main.isVisible());
        Emulator.key(-2);
        assertEquals(1, focus(main));
        Emulator.key(-4);
        PopupMenu play = Menus.presets[1].getSubMenu();
        assertTrue("the sub-menu opens", play.isVisible());
        // the last three entries are disabled: the focus wraps from the first entry past them
        Emulator.key(-1);
        assertFalse(Menus.presets[108].isEnabled());
        assertSame(Menus.presets[34], play.getItem(focus(play)));
        Emulator.shot("target/menu-sub.png");
        Emulator.key(-3);
        assertFalse("back closes the sub-menu", play.isVisible());
        assertTrue(main.isVisible());
        Emulator.key(-7);
        assertFalse(panel().getSoftKeys().isActive());
        // Picking the entry flips AppState.showRemaining and its check mark from whatever value
        // they had, and it leaves the menu closed.
        boolean remaining = AppState.showRemaining;
        Emulator.pick(Menus.presets[35]);
        assertEquals(!remaining, AppState.showRemaining);
        assertEquals(!remaining, Menus.presets[35].isChecked());
        assertFalse(panel().getSoftKeys().isActive());
        Emulator.key(-6);
        // Steps down until presets[4] has focus, so the test does not depend on where that entry
        // sits in the main menu.
        while (main.getItem(focus(main)) != Menus.presets[4])
            Emulator.key(-2);
        Emulator.key(-4);
        Emulator.shot("target/menu-checks.png");
        // Two presses are needed: one closes the open sub-menu and one closes the main menu.
        Emulator.key(-7);
        Emulator.key(-7);
        assertFalse(panel().getSoftKeys().isActive());
    }

    /** The Lyric panel puts its own menu into the main one, under its label. */
    @Test
    public void panelMenuEntryShowsThePanelsLabel() throws Exception {
        // KEY_NUM8 switches to the Lyric panel, whose own menu then becomes entry 1 of the main
        // menu.
        Emulator.key(javax.microedition.lcdui.Canvas.KEY_NUM8);
        assertEquals("Lyric", panel().getName());
        MenuItem own = Menus.getMenu("MAIN").getItem(1);
        assertSame(Menus.getMenu("LYRC"), own.getSubMenu());
        assertEquals(Strings.items[7], own.getLabel());
        Emulator.key(javax.microedition.lcdui.Canvas.KEY_NUM1);
    }
}
