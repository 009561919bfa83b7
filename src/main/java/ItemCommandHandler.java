import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;

/**
 * Обработчик команд для Item. Nothing creates it, and the selectable menu Item it served is not
 * in the program, so it handles no command.
 */
final class ItemCommandHandler implements ItemCommandListener
{
    // Ссылка на KeyNames, владелец
    private KeyNames owner;

    ItemCommandHandler(KeyNames owner) {
        this.owner = owner;
    }

    public final void commandAction(Command cmd, Item item) {
    }
}
