import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Обработчик команд для Item.
 * Перехватывает команды, назначенные Item, и обрабатывает Select → selectItem(0).
 */
final class ItemCommandHandler implements ItemCommandListener
{
    // Ссылка на MenuScreen, владелец
    private MenuScreen menu;

    ItemCommandHandler(MenuScreen menu) {
        this.menu = menu;
    }

    /**
     * Commands are ignored while the menu is disabled; only Select is handled, through entry 0,
     * and the state change is announced only when that selection succeeds.
     */
    public final void commandAction(Command cmd, Item item) {
        if (!MenuScreen.isEnabled(this.menu)) return;
        if (cmd == MenuScreen.getSelectCommand(this.menu)) {
            if (MenuScreen.selectItem(this.menu, 0)) {
                MenuScreen.confirmSelection(this.menu);
                this.menu.notifyStateChanged();
            }
        }
    }
}
