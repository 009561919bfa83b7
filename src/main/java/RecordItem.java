import javax.microedition.lcdui.Image;

/**
 * Row of a record list: up to ten text columns plus an icon and check state.
 */
public final class RecordItem {

	public int			order;
	public int			count	= 0;
	public int			first	= -2;
	public int			index;
	public String[]		columns		= new String[10];
	public String[]		fields = columns, names = columns, paths = columns;
	/** Whole seconds; bit rate in kbit/s (0 VBR, -1 bad, -2 or less unknown); sample rate in Hz. */
	public int			duration;
	public int			bitRate	= -2;
	public int			sampleRate;
	/** Embedded cover picture: its offset and length in the file, as the tag read found it. */
	public int[]		picture;
	public Image	 	icon;
	public boolean		checked;
	public int			last	= -2;
	public int[]		ranges 	= null;

	/**
	 * Orders by column text, nulls first; an out-of-range index falls back to the insertion order.
	 */
	public static int compareByColumn(RecordItem item, RecordItem item2, int index) {
		if (item == item2) return 0;
		if (item == null) return -1;
		if (item2 == null) return 1;
		if (index < 0 || index > 9) return item.order - item2.order;
		String itemStr = item.columns[index];
		String itemStr2 = item2.columns[index];
		// column 2 falls back to column 1 when empty
		if (index == 2) {
			if (itemStr == null || itemStr.trim().length() == 0) itemStr = item.columns[1];
			if (itemStr2 == null || itemStr2.trim().length() == 0) itemStr2 = item2.columns[1];
		}
		if (itemStr == null) return -1;
		if (itemStr2 == null) return 1;
		if (itemStr.equals(itemStr2)) return 0;
		// Plain String.compareTo, so ordering is by UTF-16 code units and case-sensitive.
		return itemStr.compareTo(itemStr2);
	}

}
