import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Коллекция записей с сортировкой, навигацией и хэш-доступом.
 * Обёртка над Vector с дополнительной индексацией по первой колонке.
 */
public final class ListModel
{
    /**
     * Shown to the user as the list heading and sent to LyricsSaver.loadList by the titled
     * constructor.
     */
    private String      title;          // Заголовок списка
    private boolean     modified;       // Флаг изменения
    private Vector      items;          // Записи (RecordItem)
    /**
     * Valid cursor values run from 0 to size()-1; getCurrentItem returns null for any other value,
     * including -1.
     */
    private int         index;          // Текущий курсорный индекс (-1 = нет)
    private int         order;
    private int         sortMode;       // Режим сортировки (>= 255 = перемешать)
    /**
     * Stays null until rebuildKeys runs, so addItem and removeItem skip the index and getByKey
     * returns null.
     */
    private Hashtable   keyMap;         // Индекс: columns[0] → RecordItem (для быстрого поиска)

    public ListModel() {
        this.modified = false;
        this.items = new Vector();
        this.index = -1;
        this.order = -1;
        this.sortMode = 0;
        this.keyMap = null;
    }

    /**
     * @param title Заголовок списка
     */
    public ListModel(String title) {
        this.modified = false;
        this.items = new Vector();
        this.index = -1;
        this.order = -1;
        this.sortMode = 0;
        this.keyMap = null;
        this.title = title;
        // Only the titled constructor loads the list through LyricsSaver; the no-argument one
        // does not.
        LyricsSaver.loadList(this);
    }

    public final int getIndex() {
        return this.index;
    }

    public final void setIndex(int i) {
        this.index = i;
    }

    public final RecordItem getCurrentItem() {
        if (this.index >= 0 && this.index < this.items.size())
            return (RecordItem)this.items.elementAt(this.index);
        return null;
    }

    /** Удалить запись и обновить keyMap */
    public final boolean removeItem(RecordItem item) {
        if (this.items.removeElement(item)) {
            // The index is keyed by columns[0], so a removed record must also leave the map, or
            // getByKey would still return it.
            if (this.keyMap != null) this.keyMap.remove(item.columns[0]);
            return true;
        }
        return false;
    }

    /** Удалить первую запись, у которой columns[1] равна name */
    public final boolean removeByName(String name) {
        if (name != null) {
            Enumeration e = this.items.elements();
            while (e.hasMoreElements()) {
                RecordItem item = (RecordItem)e.nextElement();
                // Only the first match by columns[1] is removed; later records with the same name
                // stay.
                if (item != null && name.equals(item.columns[1]))
                    return removeItem(item);
            }
        }
        return false;
    }

    public final void clear() {
        this.items.removeAllElements();
        // the key index goes with the records, or getByKey would still find them
        if (this.keyMap != null) this.keyMap.clear();
    }
    /**
     * elementAt throws ArrayIndexOutOfBoundsException when i is out of range, unlike getItem,
     * which returns null.
     */
    public final boolean removeAt(int i) { return removeItem((RecordItem)this.items.elementAt(i)); }
    public final int size() { return this.items.size(); }
    public final int indexOf(RecordItem item) { return this.items.indexOf(item); }
    public final Enumeration elements() { return this.items.elements(); }
    public final String getTitle() { return this.title; }

    public final RecordItem getItem(int i) {
        if (i >= 0 && i < this.items.size()) return (RecordItem)this.items.elementAt(i);
        return null;
    }

    public final int getNextIndex() { return this.order; }
    public final void setNextIndex(int order) { this.order = order; }

    /** Добавить запись в конец + обновить индекс keyMap */
    public final void addItem(RecordItem item) {
        this.items.addElement(item);
        if (this.keyMap != null) this.keyMap.put(item.columns[0], item);
    }

    public final void insertItem(RecordItem item, int pos) {
        // The record always goes to the front; pos is ignored.
        this.items.insertElementAt(item, 0);
        if (this.keyMap != null) this.keyMap.put(item.columns[0], item);
    }

    /** Перестроить индекс keyMap с нуля */
    public final void rebuildKeys() {
        // A new map replaces the old one, so keys of records removed without updating the index
        // are dropped too.
        if (this.keyMap != null) { this.keyMap.clear(); this.keyMap = null; }
        this.keyMap = new Hashtable();
        Enumeration e = this.items.elements();
        while (e.hasMoreElements()) {
            RecordItem item = (RecordItem)e.nextElement();
            // When two records share columns[0], the later one in list order wins the key.
            this.keyMap.put(item.columns[0], item);
        }
    }

    public final boolean isModified() { return this.modified; }
    public final void setModified(boolean v) { this.modified = v; }
    public final void setSortMode(int mode) { this.sortMode = mode; }
    public final void setTitle(String title) { this.title = title; }

    /** Поменять местами две записи по индексам */
    public final boolean swap(int i, int j) {
        try {
            Object a = this.items.elementAt(i);
            Object b = this.items.elementAt(j);
            // Indices out of range make elementAt throw, and swap returns false; setElementAt runs
            // only after both reads succeed.
            this.items.setElementAt(b, i);
            this.items.setElementAt(a, j);
            // Корректируем текущий индекс при перемещении элементов
            if (this.index == i) this.index = j;
            else if (this.index == j) this.index = i;
            return true;
        } catch (Exception e) { return false; }
    }

    /** Сортировка: sortMode >= 255 = перемешать, иначе QuickSort по колонке */
    public final void sort() {
        // Modes of 255 and above shuffle the list instead of sorting it.
        if (this.sortMode >= 255) {
            // Перемешивание через случайные обмены
            int n = this.items.size();
            for (int i = 0; i < n; i++) {
                // Each position is swapped with a random one, so the cursor index follows any
                // record that moves.
                int j = AppController.random.nextInt(n);
                swap(i, j);
            }
        } else {
            // An empty list gives quickSort(0, -1), whose loop does not run.
            quickSort(0, this.items.size() - 1);
        }
    }

    /** QuickSort по режиму сортировки */
    private void quickSort(int lo, int hi) {
        // Recursion goes into the left part and a loop handles the right part.
        while (lo < hi) {
            // Partition
            RecordItem pivot = (RecordItem)this.items.elementAt(lo);
            int i = lo, j = hi;
            while (i < j) {
                while (i < j && RecordItem.compareByColumn(pivot, (RecordItem)this.items.elementAt(j), this.sortMode) <= 0) j--;
                swap(i, j);
                while (i < j && RecordItem.compareByColumn(pivot, (RecordItem)this.items.elementAt(i), this.sortMode) >= 0) i++;
                swap(i, j);
            }
            quickSort(lo, i - 1);
            // Once i == j, the pivot is in its final place at i, so both sides leave it out.
            lo = i + 1;
        }
    }

    /** Быстрый поиск по первой колонке */
    public final RecordItem getByKey(String key) {
        if (this.keyMap != null && key != null) return (RecordItem)this.keyMap.get(key);
        return null;
    }

    /** Переименовать запись в индексе: убрать старый ключ, добавить новый */
    public final void renameKey(String oldKey, String newKey) {
        if (oldKey != null) {
            // Calls keyMap directly, so rebuildKeys must have run first, or this throws
            // NullPointerException.
            Object item = this.keyMap.get(oldKey);
            if (item != null) {
                this.keyMap.remove(oldKey);
                // A null newKey removes the record from the list as well as dropping its key.
                if (newKey != null) this.keyMap.put(newKey, item);
                else this.items.removeElement(item);
            }
        }
    }
}
