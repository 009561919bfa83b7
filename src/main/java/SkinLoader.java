/*
 * Reads a skin theme and turns it into screens, component styles and images; the theme is either a
 * plain XML file or a .tsk archive holding XML entries per resolution. loadTheme must succeed
 * first. It stores the bitmap ID-to-path table, the archive and the source path in static fields,
 * and the instance method loadPanels and its parse helpers read them back. loadPanels opens the
 * same XML again, keeps only the View matching the screen orientation, and builds one RootScreen
 * per Panel; the helpers decode each attribute into LayoutData arrays. applyStyle later copies a
 * LayoutData onto a Widget, creating a gradient or tinted fill image when no bitmap is set.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Image;

/**
 * Theme state is static and shared by the whole program, while the parse helpers are instance
 * methods because they read the instance separator. loadPanels therefore needs an instance, yet it
 * still depends on the static state that loadTheme left.
 */
public class SkinLoader {

    /** 
     * Table of bitmap URL paths. 
     */
    private static Hashtable bitmapPaths = new Hashtable();

    /** 
     * Theme switch.
     */
    private static boolean themeLoaded = false;
    /** 
     * Theme name.
     */
    public static String themeName = null;
    /** 
     * Theme author.
     */
    public static String themeAuthor = null;
    /** 
     * Theme version.
     */
    public static String themeVersion = null;
    /** 
     * Theme email.
     */
    public static String themeEmail = null;
    /** 
     * Theme web page.
     */
    public static String themeWebPage = null;
    /** 
     * Temporary theme archive.
     */
    public static SkinArchive themeArchive = null;

    /**
     * Separator of the skin attribute parameters.
     */
    private String separator = "|";

    /**
     * Loads theme from the specified path.
     * @param xmlPath Path to the theme XML or archive
     * @return True if theme was loaded
     */
    public static boolean loadTheme(String xmlPath) {

        // A null path fails before anything is opened, and all theme state stays as it was.
        if (xmlPath == null) {
            return false;
        }

        StreamAdapter stream = null;
        try {
            InputStream input = null;
            boolean relative = false;
            SkinArchive archive = null;
            // The suffix test ignores case and checks only the last three letters, so a path
            // ending in "TSK" or "Tsk" is also read as an archive; every other path goes through
            // openResource.
            if (xmlPath.toLowerCase().endsWith("tsk")) {
                archive = new SkinArchive(xmlPath);

                // try resolution
                try {
                    // Entries are tried from most to least specific: /skin<resolution>.xml, then
                    // /skin<size class>.xml, then /skin.xml. loadPanels repeats this order, so
                    // both read the same entry. If the last lookup also fails, the exception
                    // reaches the outer catch and the load reports false.
                    input = new ByteArrayInputStream(archive.readEntry(new StringBuffer("/skin").append(TTPod.screenResolution).append(".xml").toString()));
                } catch (Exception err) {
                    // try size class
                    try {
                        input = new ByteArrayInputStream(archive.readEntry(new StringBuffer("/skin").append(TTPod.screenSizeClass).append(".xml").toString()));
                    } catch (Exception err1) {
                        // default 
                        input = new ByteArrayInputStream(archive.readEntry("/skin.xml"));
                    }
                }

                // Marks that bitmap File paths are resolved inside the archive rather than against
                // a directory.
                relative = true;
            } else {
                input = openResource(xmlPath);
            }

            stream = new StreamAdapter(input);
            XmlParser parser;

            (parser = new XmlParser()).setInput(stream);
            parser.next();
            parser.seekTag(XmlParser.START_TAG, null, "Theme");
            // Filled apart and swapped in only on success, so a failed load leaves the previous
            // table and archive in place.
            Hashtable paths = new Hashtable();

            // An absent attribute leaves the matching public field null after a successful load.
            String[] about = { parser.getAttribute(null, "Name"), parser.getAttribute(null, "Author"),
                    parser.getAttribute(null, "Ver"), parser.getAttribute(null, "EMail"), parser.getAttribute(null, "WebPage") };

            String base;
            if (!relative) {
                // For a plain file the base is the directory part without its trailing slash. For
                // example, "resource:/themes/skin.xml" gives "resource:/themes", so a File of
                // "/bg.png" becomes "resource:/themes/bg.png".
                base = xmlPath.substring(0, xmlPath.lastIndexOf('/'));
            } else {
                // For an archive the base is the archive path plus '|'. For example, "blue.tsk"
                // and "/bg.png" give "blue.tsk|/bg.png", and that string is the path parseBitmap
                // later hands to ImageRef.
                base = new StringBuffer().append(xmlPath).append('|').toString();
            }
            String basePath;
            String tmpPath;

            // collect bitmap paths up to the end tag of the theme
            while (!(parser.next() == XmlParser.END_TAG && "Theme".equals(parser.getName()))) {
                if ("Bitmap".equals(parser.getName())) {
                    // add bitmap to collection
                    tmpPath = parser.getAttribute(null, "ID");
                    basePath = parser.getAttribute(null, "File");

                    // A Bitmap missing either ID or File is ignored. A repeated ID keeps the last
                    // File seen, because put replaces the entry. File values that don't start with
                    // '/' are stored unchanged.
                    if (tmpPath != null && basePath != null) {
                        if (basePath.startsWith("/")) {
                            basePath = new StringBuffer().append(base).append(basePath).toString();
                        }
                        paths.put(tmpPath, basePath);
                    }
                } else {
                    parser.skipElement();
                }
            }

            // Results are published only after the loop has reached the Theme end tag.
            // themeArchive becomes null for a plain XML theme, and loadPanels uses that to choose
            // where it reads from.
            themeLoaded = true;
            bitmapPaths = paths;
            themeArchive = archive;
            themeName = about[0];
            themeAuthor = about[1];
            themeVersion = about[2];
            themeEmail = about[3];
            themeWebPage = about[4];

            // AppState.path is the source that loadPanels reopens when no archive is loaded.
            AppState.path = xmlPath;
            Logger.log(xmlPath, true);

        } catch (Exception err) {
            Logger.log(err.getMessage(), true);
            // Any parse or read failure reports false; the theme attributes, bitmap table and
            // archive of the current theme are kept.
            themeLoaded = false;
        }
        // Runs after both success and failure. If opening failed before stream was assigned, the
        // null dereference is caught here and ignored.
        try {
            stream.close();
        } catch (Exception err) {
        }
        return themeLoaded;
    }

    /**
     * Loads a map of panels for the specified resolution class.
     */
    public final RootScreen[] loadPanels(int resClass) {

        // Returns null when no panel was completed or when parsing throws. Panels are gathered in
        // the vector and copied into the array only after the loop ends, so a failure midway
        // discards any panels already built.
        RootScreen panels[] = null;
        Vector pnl = new Vector(4);

        StreamAdapter stream;
        // The source mirrors loadTheme: with an archive loaded, the entry is chosen by resolution,
        // then size class, then the default; otherwise the stored path is used. These opens sit
        // outside the try, so their exceptions leave this method instead of being logged.
        if (themeArchive != null) {
            // try resolution
            try {
                stream = new StreamAdapter(new ByteArrayInputStream(themeArchive.readEntry(new StringBuffer("/skin").append(TTPod.screenResolution).append(".xml").toString())));
            } catch (Exception err) {
                // try size class
                try {
                    stream = new StreamAdapter(new ByteArrayInputStream(themeArchive.readEntry(new StringBuffer("/skin").append(TTPod.screenSizeClass).append(".xml").toString())));
                } catch (Exception err1) {
                    // default 
                    stream = new StreamAdapter(new ByteArrayInputStream(themeArchive.readEntry("/skin.xml")));
                }
            }

        } else {
            stream = new StreamAdapter(openResource(AppState.path));
        }

        try {
            XmlParser xml;
            (xml = new XmlParser()).setInput(stream);

            xml.next();
            xml.seekTag(XmlParser.START_TAG, null, "Theme");

            RootScreen item = null;
            String name;
            // Resolution classes below 4 count as portrait, and this flag decides which View is
            // kept.
            boolean portrait = resClass < 4;
            int event;
            parsing:
            do {
                switch (event = xml.next()) {
                    case XmlParser.START_TAG:
                        // A View acts as a filter, not a component: a matching View is entered and
                        // its children are parsed as panels, while a non-matching one is skipped.
                        // The IDs "Portait" and "Landscape" select by orientation. Any other ID
                        // compares its Transform number (default 0) with 0 for portrait and 1 for
                        // landscape, so Transform="1" is kept only in landscape.
                        if ("View".equals((name = xml.getName()))) {
                            // skip non-matching view
                            name = xml.getAttribute(null, "ID");
                            if ("Portait".equals(name)) {
                                if (!portrait) {
                                    xml.skipElement();
                                }
                            } else if ("Landscape".equals(name)) {
                                if (portrait) {
                                    xml.skipElement();
                                }
                            } else if ((portrait ? 0 : 1) != parseNumber(xml.getAttribute(null, "Transform"), 0)) {
                                xml.skipElement();
                            }
                            break;
                        }

                        // Every other start tag gets a fresh LayoutData filled from the common
                        // attributes below; only then does the tag name decide what the style is
                        // attached to.
                        LayoutData style = new LayoutData();
                        ImageRef pr[];
                        String[] parts;
                        String itemId;
                        String tmpStr;
                        Component vi;
                        int localColors[][] = null;

                        style.text = xml.getAttribute(null, "Name");
                        style.parts[0] = parseRect(xml.getAttribute(null, "Rect"), null);
                        style.parts[1] = parseRect(xml.getAttribute(null, "Padding"), null);

                        parts = StringUtil.split(xml.getAttribute(null, "Background"), separator);
                        style.slots[0] = parseBitmap(parts, null);

                        // The Background value is used twice: its first '|' part is a bitmap ID
                        // for parseBitmap and also a color list for parseColors. Without a bitmap,
                        // the alpha entry defaults to 0x100, which lies outside 0..255 and so
                        // means none was given. With a bitmap it starts at 0 and is then replaced
                        // by the bitmap's offset.
                        if (style.slots[0] == null) {
                            style.spans[1] = parseColors(parts, 0x000000, 0x000000, 0, 0x100);
                        } else {
                            style.spans[1] = parseColors(parts, 0x000000, 0x000000, 0, 0);
                        }

                        style.sizes[0] = parseNumber(xml.getAttribute(null, "BackgroundLayout"), 0);

                        if (style.slots[0] != null) {
                            style.spans[1][3] = style.slots[0].getOffset();
                        }

                        tmpStr = xml.getAttribute(null, "Foreground");
                        // Each color set is a four-entry array of front color, back color,
                        // direction and alpha. Foreground defaults to 0x0000FF. Border defaults to
                        // top byte 0xFF on the front color and 0 on the back. Shadow defaults to
                        // 0xFF000000 for both.
                        style.spans[0] = parseColors(StringUtil.split(tmpStr, separator), 0x0000FF, 0x0000FF, 0, 0x100);

                        tmpStr = xml.getAttribute(null, "Border");
                        style.spans[2] = parseColors(StringUtil.split(tmpStr, separator), 0xFF000000, 0x00000000, 0, 0x000);

                        tmpStr = xml.getAttribute(null, "Shadow");
                        style.spans[3] = parseColors(StringUtil.split(tmpStr, separator), 0xFF000000, 0xFF000000, 0, 0x100);

                        // Enable and Visible keep the LayoutData starting values unless given as
                        // 0, 1, true or false.
                        style.flags[0] = parseBoolean(xml.getAttribute(null, "Enable"), style.flags[0]);
                        style.flags[1] = parseBoolean(xml.getAttribute(null, "Visible"), style.flags[1]);

                        // Font is a packed key that createFont decodes later; when absent it is 0.
                        style.type = parseNumber(xml.getAttribute(null, "Font"), 0x00000000);

                        // name still holds the tag name here. It is reused for the View ID only
                        // inside the View branch, which breaks before reaching this point.
                        if ("Panel".equals(name)) {
                            itemId = xml.getAttribute(null, "ID");
                            // A panel is built unless it is the Equalizer panel while no
                            // equalizer is available. A skipped panel leaves item null, so its
                            // children are ignored.
                            if (!(!AppController.equalizerSupported && AppController.PANEL_NAMES[3].equals(itemId))) {
                                // TransRect is stored as a one-entry altParts. BackgroundFill,
                                // when present, becomes one color set whose front defaults to 0
                                // and whose back defaults to 0xFF000000.
                                style.altParts = new LayoutPart[]{parseRect(xml.getAttribute(null, "TransRect"), null)};

                                // background fill
                                parts = StringUtil.split(xml.getAttribute(null, "BackgroundFill"), separator);
                                if (parts != null) {
                                    style.gridSpans = new int[][]{
                                            parseColors(parts, 0x000, 0xFF000000, 0, 0)
                                        };
                                }

                                Logger.log(itemId, true);

                                (item = new RootScreen(itemId)).setStyle(style);
                                // The Visible flag also serves as the panel's menu mode, and Name
                                // becomes its title.
                                item.setMenuMode(style.flags[1]);
                                item.setTitle(style.text);
                            } else {
                                xml.skipElement();
                            }
                        } else if (item != null) {
                            // Children are handled only while a panel is open. vi stays null for
                            // Menu, MenuBar, Dialog and Event, which configure the panel itself,
                            // so only components reach the registration step.
                            vi = null;
                            if ("Button".equals(name)) {
                                vi = new ButtonWidget(xml.getAttribute(null, "ID"), null);

                                // margins hold the state count (default 1) and the current state
                                // (default 0); visibility holds Pressed, default true.
                                style.margins = new int[]{parseNumber(xml.getAttribute(null, "StateNum"), 1), parseNumber(xml.getAttribute(null, "CurrentState"), 0)};
                                style.visibility = new boolean[]{parseBoolean(xml.getAttribute(null, "Pressed"), true)};
                                style.altSlots = new ImageRef[]{parseBitmap(StringUtil.split(xml.getAttribute(null, "Bitmap"), separator), null)};
                            } else if ("Text".equals(name)) {
                                vi = new TextWidget(xml.getAttribute(null, "ID"), null);

                                // Text margins, by index: scroll mode 0, scroll delay 30, scroll
                                // step 1, align 0 and start delay 2000.
                                style.margins = new int[]{parseNumber(xml.getAttribute(null, "ScrollMode"), 0), parseNumber(xml.getAttribute(null, "ScrollDelay"), 30), parseNumber(xml.getAttribute(null, "ScrollStep"), 1), parseNumber(xml.getAttribute(null, "Align"), 0), parseNumber(xml.getAttribute(null, "ScrollStartDelay"), 2000)};

                                style.altSlots = new ImageRef[]{parseBitmap(StringUtil.split(xml.getAttribute(null, "DigitalBitmap"), separator), null)};

                                parts = StringUtil.split(xml.getAttribute(null, "FontShadow"), separator);
                                style.gridSpans = new int[][]{
                                        parseColors(parts, 0xFF000000, 0xFF000000, 0, 0x100)
                                    };
                            } else if ("Icon".equals(name)) {
                                vi = new FrameItem(xml.getAttribute(null, "ID"));
                                // skip the hidden menu icon
                                if (vi.getId() == null || !vi.getId().equals(AppController.PANEL_NAMES[3]) || AppController.equalizerSupported) {
                                    // An icon named like the equalizer panel while no equalizer is
                                    // available still becomes a component, but without the frame
                                    // numbers and bitmap set here.
                                    style.margins = new int[]{parseNumber(xml.getAttribute(null, "CurrentIcon"), 0), parseNumber(xml.getAttribute(null, "IconNum"), 1)};

                                    style.altSlots = new ImageRef[]{parseBitmap(StringUtil.split(xml.getAttribute(null, "Bitmap"), separator), null)};
                                }
                            } else if ("Slide".equals(name)) {
                                vi = new SlideWidget(xml.getAttribute(null, "ID"));

                                style.margins = new int[]{parseNumber(xml.getAttribute(null, "Style"), 0), parseNumber(xml.getAttribute(null, "HandlePix"), 0)};
                                style.altSlots = new ImageRef[]{parseBitmap(StringUtil.split(xml.getAttribute(null, "Slide"), separator), null), parseBitmap(StringUtil.split(xml.getAttribute(null, "Handle"), separator), null)};

                                // Slide and Handle are each read twice, once as a bitmap reference
                                // and once as colors. With a bitmap, the color defaults are 0;
                                // without one they are 0xFF000000. For example, Slide="knob" finds
                                // the bitmap knob, while the color parse of "knob" fails and keeps
                                // the default.
                                localColors = new int[2][];
                                localColors[0] = parseColors(StringUtil.split(xml.getAttribute(null, "Slide"), separator), style.altSlots[0] != null ? 0x000000 : 0xFF000000, style.altSlots[0] != null ? 0x000000 : 0xFF000000, 0, 0);
                                localColors[1] = parseColors(StringUtil.split(xml.getAttribute(null, "Handle"), separator), style.altSlots[1] != null ? 0x000000 : 0xFF000000, style.altSlots[1] != null ? 0x000000 : 0xFF000000, 0, 0);
                                style.gridSpans = localColors;
                            } else if ("Menu".equals(name)) {
                                // A Menu style goes to the panel as its main layer instead of
                                // becoming a component.
                                applyMenuBarStyle(style, xml);
                                item.setMainLayer(style);
                                style.parts[0] = null;

                            } else if ("MenuBar".equals(name)) {
                                // MenuBar keeps only the common attributes, as the panel's start
                                // layer.
                                item.setStartLayer(style);
                            } else if ("ListBox".equals(name)) {
                                vi = new ListBoxWidget(xml.getAttribute(null, "ID"));
                                applyMenuBarStyle(style, xml);
                                // ListBox extends the menu-bar layout. The five menu bitmaps keep
                                // indexes 0 to 4 and IconBitmap takes index 5. The five menu
                                // numbers are followed by scroll mode, delay 30, step 2 and start
                                // delay 2000, nine values in all.
                                pr = style.altSlots;
                                // +Icon
                                style.altSlots = new ImageRef[6];
                                if (pr != null) {
                                    System.arraycopy(pr, 0, style.altSlots, 0, Math.min(pr.length, 5));
                                }
                                style.altSlots[5] = parseBitmap(StringUtil.split(xml.getAttribute(null, "IconBitmap"), separator), null);
                                // +scrolling mode
                                if (style.margins != null) {
                                    int k = style.margins.length;
                                    int tmpInt[] = new int[k + 4];
                                    System.arraycopy(style.margins, 0, tmpInt, 0, k);
                                    style.margins = tmpInt;
                                    style.margins[k++] = parseNumber(xml.getAttribute(null, "ScrollMode"), 0);
                                    style.margins[k++] = parseNumber(xml.getAttribute(null, "ScrollDelay"), 30);
                                    style.margins[k++] = parseNumber(xml.getAttribute(null, "ScrollStep"), 2);
                                    style.margins[k++] = parseNumber(xml.getAttribute(null, "ScrollStartDelay"), 2000);
                                }

                            } else if ("Animation".equals(name)) {
                                vi = new AnimationWidget(xml.getAttribute(null, "ID"));

                                // Frames are current 0, count 1 and rate 5; Repeat defaults to
                                // true.
                                style.margins = new int[]{parseNumber(xml.getAttribute(null, "CurrentFrame"), 0), parseNumber(xml.getAttribute(null, "FrameNum"), 1), parseNumber(xml.getAttribute(null, "FrameRate"), 5)};
                                style.visibility = new boolean[]{parseBoolean(xml.getAttribute(null, "Repeat"), true)};
                                style.altSlots = new ImageRef[]{parseBitmap(StringUtil.split(xml.getAttribute(null, "Bitmap"), separator), null)};
                            } else if ("Dialog".equals(name)) {

                                // Dialog values fill the panel's popup layer: six numbers, four
                                // bitmaps and eight color sets, in the order given.
                                style.margins = new int[]{parseNumber(xml.getAttribute(null, "TitleFont"), 0), parseNumber(xml.getAttribute(null, "CommandFont"), 0), parseNumber(xml.getAttribute(null, "ButtonSize1"), 0), parseNumber(xml.getAttribute(null, "ButtonSize2"), 0), parseNumber(xml.getAttribute(null, "ScrollStyle"), 0), parseNumber(xml.getAttribute(null, "SlidePix"), 10)};

                                style.altSlots = new ImageRef[]{parseBitmap(StringUtil.split(xml.getAttribute(null, "SelectBackground"), separator), null), parseBitmap(StringUtil.split(xml.getAttribute(null, "ScrollHandle"), separator), null), parseBitmap(StringUtil.split(xml.getAttribute(null, "ScrollButton1"), separator), null), parseBitmap(StringUtil.split(xml.getAttribute(null, "ScrollButton2"), separator), null)};

                                style.gridSpans = new int[][]{
                                        parseColors(StringUtil.split(xml.getAttribute(null, "Title"), separator), 0x000000, 0x000000, 0, 0x100), parseColors(StringUtil.split(xml.getAttribute(null, "Command"), separator), 0x000000, 0x000000, 0, 0x100), parseColors(StringUtil.split(xml.getAttribute(null, "ScrollForeground"), separator), 0xFFFFFF, 0xFFFFFF, 0, 0x100), parseColors(StringUtil.split(xml.getAttribute(null, "ScrollBackground"), separator), 0xFF000000, 0xFF000000, 0, 0x100), parseColors(StringUtil.split(xml.getAttribute(null, "ScrollBorder"), separator), 0xFF000000, 0x00000000, 0, 0x100), parseColors(StringUtil.split(xml.getAttribute(null, "ScrollShadow"), separator), 0xFF000000, 0x00000000, 0, 0x100), parseColors(StringUtil.split(xml.getAttribute(null, "ScrollButton"), separator), 0x0000FF, 0x0000FF, 0, 0x100), parseColors(StringUtil.split(xml.getAttribute(null, "ScrollHandle"), separator), 0x00FF00, 0x00FF00, 0, 0x100)
                                    };
                                item.setPopupLayer(style);
                            } else if ("Equalizer".equals(name)) {
                                // Equalizer elements create a component only while an equalizer
                                // is available; otherwise nothing is added.
                                if (AppController.equalizerSupported) {
                                    vi = new EqualizerWidget(xml.getAttribute(null, "ID"));

                                    style.margins = new int[]{parseNumber(xml.getAttribute(null, "SlideWidth"), 10)};
                                    style.altSlots = new ImageRef[]{parseBitmap(StringUtil.split(xml.getAttribute(null, "SlideSelectBackground"), separator), null), parseBitmap(StringUtil.split(xml.getAttribute(null, "SlideBackground"), separator), null), parseBitmap(StringUtil.split(xml.getAttribute(null, "Slide"), separator), null), parseBitmap(StringUtil.split(xml.getAttribute(null, "SlideHandle"), separator), null)};

                                    // The defaults of color sets 2 and 3 depend on whether the
                                    // matching bitmap in altSlots was found, the same way as for
                                    // the Slide element.
                                    localColors = new int[5][];
                                    localColors[0] = parseColors(StringUtil.split(xml.getAttribute(null, "SlideBackground"), separator), 0xFFFFFF, 0xFFFFFF, 0, 0x100);
                                    localColors[1] = parseColors(StringUtil.split(xml.getAttribute(null, "SlideBorder"), separator), 0xFFFFFFFF, 0xFFFFFFFF, 0, 0x100);
                                    localColors[2] = parseColors(StringUtil.split(xml.getAttribute(null, "Slide"), separator), style.altSlots[2] != null ? 0x000000 : 0xFF000000, style.altSlots[2] != null ? 0x000000 : 0xFF000000, 0, 0);
                                    localColors[3] = parseColors(StringUtil.split(xml.getAttribute(null, "SlideHandle"), separator), style.altSlots[3] != null ? 0x000000 : 0xFF000000, style.altSlots[3] != null ? 0x000000 : 0xFF000000, 0, 0);
                                    localColors[4] = parseColors(StringUtil.split(xml.getAttribute(null, "SlideSelectBackground"), separator), 0xFFFFFF, 0xFFFFFF, 0, 0x100);
                                    style.gridSpans = localColors;
                                }
                            } else if ("LyricShow".equals(name)) {
                                vi = new LyricsScreen(xml.getAttribute(null, "ID"));

                                style.gridSpans = new int[][]{
                                        parseColors(StringUtil.split(xml.getAttribute(null, "FontColorSelected"), separator), 0xFFFFFF, 0xFFFFFF, 0, 0x100)
                                    };
                                style.margins = new int[]{parseNumber(xml.getAttribute(null, "Style"), 0), parseNumber(xml.getAttribute(null, "ItemSpace"), 0)};
                            } else if ("Analyzer".equals(name)) {
                                vi = new AnalyzerWidget(xml.getAttribute(null, "ID"));

                                // The defaults are 18 bars of width 5. SlideBackground passes 0xFF
                                // as alpha, so its default colors become 0xFF000000; the other two
                                // sets default to direction 1.
                                style.margins = new int[]{parseNumber(xml.getAttribute(null, "SlideNum"), 18), parseNumber(xml.getAttribute(null, "SlideWidth"), 5), parseNumber(xml.getAttribute(null, "Style"), 0), parseNumber(xml.getAttribute(null, "FadeSize"), 0)};

                                style.gridSpans = new int[][]{
                                        parseColors(StringUtil.split(xml.getAttribute(null, "SlideBackground"), separator), 0x000000, 0x000000, 0, 0xFF), parseColors(StringUtil.split(xml.getAttribute(null, "SlideForeground"), separator), 0xFFFFFF, 0xFFFFFF, 1, 0x100), parseColors(StringUtil.split(xml.getAttribute(null, "SlideFade"), separator), 0xFFFFFF, 0xFFFFFF, 1, 0x100)
                                    };

                                // The same three attributes also name bitmaps, which are parsed
                                // separately from their colors.
                                style.altSlots = new ImageRef[]{parseBitmap(StringUtil.split(xml.getAttribute(null, "SlideBackground"), separator), null), parseBitmap(StringUtil.split(xml.getAttribute(null, "SlideForeground"), separator), null), parseBitmap(StringUtil.split(xml.getAttribute(null, "SlideFade"), separator), null)};
                            } else if ("Event".equals(name)) {
                                // event bindings
                                String[] codes = StringUtil.split(xml.getAttribute(null, "ID"), separator);
                                // ID lists event codes separated by '|'. Every other attribute
                                // becomes an action list via parseActions, and the one table is
                                // registered under "Event_<code>" for each code. For example,
                                // ID="3|7" registers the same table as Event_3 and as Event_7.
                                if (codes != null && codes.length > 0) {
                                    int count = xml.getAttributeCount();
                                    Hashtable tmpTable = new Hashtable();
                                    for (int m = 0; m < count; m++) {
                                        if ((itemId = xml.getAttributeName(m)) != null && !"ID".equals(itemId)) {
                                            tmpTable.put(itemId, parseActions(xml.getAttributeValue(m)));
                                        }
                                    }
                                    for (int m = 0; m < codes.length; m++) {
                                        item.onEvent(new StringBuffer().append(name).append('_').append(codes[m]).toString(), tmpTable);
                                    }
                                }
                            } else {
                                // An unrecognized tag name creates nothing.
                                xml.skipElement();
                            }

                            // apply style and register the component
                            if (vi instanceof Themed) {
                                ((Themed) vi).setStyle(style);

                                // Only Themed components receive the style and are added. A
                                // component without an ID is added but cannot be looked up by ID.
                                item.addItem(vi);
                                if (vi.getId() != null) {
                                    item.registerItem(vi.getId(), vi);
                                }
                            }

                        } // end common item
                        break;
                    case XmlParser.END_TAG:
                        // Closing a Panel commits it; a skipped Equalizer panel left item null and
                        // is dropped here. The first View end tag stops the whole parse, so panels
                        // after it are not read.
                        if ("Panel".equals(name = xml.getName())) {
                            // add panel
                            if (item != null) {
                                pnl.addElement(item);
                            }
                            item = null;

                        } else if ("View".equals(name)) {
                            // cancel parsing
                            break parsing;
                        }
                        break;
                }
            } while (event != XmlParser.END_DOCUMENT);

            // make final array
            if (pnl.size() > 0) {
                panels = new RootScreen[pnl.size()];
                pnl.copyInto(panels);
            }
        } catch (Exception err) {
            Logger.log(err.getMessage(), true);
        } finally {
            // The stream is closed on every path through the try.
            stream.close();
        }

        return panels;
    }

    /**
     * Fills layout parameters using specified menu bar parameters.
     */
    private void applyMenuBarStyle(LayoutData style, XmlParser xml) {
        String tmpStr;

        // Sets the layout shared by menus and list boxes, by index. The bitmaps are bar selection,
        // scroll background, scroll handle and the two scroll buttons. The colors are the selected
        // font, the selected bar, and then six scroll-bar sets.
        style.altSlots = new ImageRef[]{parseBitmap(StringUtil.split(xml.getAttribute(null, "BarSelected"), separator), null), parseBitmap(StringUtil.split(xml.getAttribute(null, "ScrollBackground"), separator), null), parseBitmap(StringUtil.split(xml.getAttribute(null, "ScrollHandle"), separator), null), parseBitmap(StringUtil.split(xml.getAttribute(null, "ScrollButton1"), separator), null), parseBitmap(StringUtil.split(xml.getAttribute(null, "ScrollButton2"), separator), null)};

        style.gridSpans = new int[][]{
                parseColors(StringUtil.split(xml.getAttribute(null, "FontColorSelected"), separator), 0xFFFFFF, 0xFFFFFF, 0, 0x100), parseColors(StringUtil.split(xml.getAttribute(null, "BarSelected"), separator), 0xFFFFFF, 0xFFFFFF, 0, 0x100), parseColors(StringUtil.split(xml.getAttribute(null, "ScrollForeground"), separator), 0xFFFFFF, 0xFFFFFF, 0, 0x100), parseColors(StringUtil.split(xml.getAttribute(null, "ScrollBackground"), separator), 0x000000, 0x000000, 0, 0x100), parseColors(StringUtil.split(xml.getAttribute(null, "ScrollBorder"), separator), 0xFF000000, 0x00000000, 0, 0x100), parseColors(StringUtil.split(xml.getAttribute(null, "ScrollShadow"), separator), 0xFF000000, 0x00000000, 0, 0x100), parseColors(StringUtil.split(xml.getAttribute(null, "ScrollButton"), separator), 0x0000FF, 0x0000FF, 0, 0x100), parseColors(StringUtil.split(xml.getAttribute(null, "ScrollHandle"), separator), 0x00FF00, 0x00FF00, 0, 0x100)
            };

        // The selection bar's alpha entry takes its bitmap's offset, the same way the panel
        // background does.
        if (style.altSlots[0] != null) {
            // selection bar alpha from its bitmap
            style.gridSpans[1][3] = style.altSlots[0].getOffset();
        }

        tmpStr = xml.getAttribute(null, "DrawScrollBar");
        style.visibility = new boolean[]{parseBoolean(tmpStr, true)};

        // Numbers are item space 2, the two button sizes, scroll style and slide step 10; ListBox
        // appends its values after these five.
        style.margins = new int[]{parseNumber(xml.getAttribute(null, "ItemSpace"), 2), parseNumber(xml.getAttribute(null, "ButtonSize1"), 0), parseNumber(xml.getAttribute(null, "ButtonSize2"), 0), parseNumber(xml.getAttribute(null, "ScrollStyle"), 0), parseNumber(xml.getAttribute(null, "SlidePix"), 10)};

    }

    /**
     * Parses bitmap parameters.
     */
    private ImageRef parseBitmap(String[] params, ImageRef current) {
        // A missing attribute gives no bitmap. params[0] must be an ID declared by a Bitmap
        // element of the current theme; an unknown ID also yields null, so the caller sees no
        // bitmap.
        if (params == null)
        {
            return null;
        }

        ImageRef res;

        (res = new ImageRef()).setPath(params[0] != null ? (String) bitmapPaths.get(params[0]) : null);
        if (res.getPath() == null) {
            res = null;

        } else if (params.length > 1) {
            // The second part is tried first as a rect "x,y,w,h", then as an offset number, then
            // as a scale flag. For example, "bg|1" sets offset 1 without scaling, while "bg|true"
            // fails the number test, sets offset 0 and turns scaling on.
            res.setRect(parseRect(params[1], null));
            if (res.getRect() == null) {
                res.setOffset(parseNumber(params[1], -1));
                if (res.getOffset() < 0) {
                    res.setOffset(0);
                    res.setScaled(parseBoolean(params[1], false));
                }
            }

            // transparent color parsing
            if (params.length > 2) {
                // A third part overrides the offset the same way, and a fourth part sets only the
                // scale flag. For example, "bg|0,0,16,16|0xFF00FF|1" gives that rect, offset
                // 0xFF00FF and scaling on.
                res.setOffset(parseNumber(params[2], -1));
                if (res.getOffset() < 0) {
                    res.setOffset(0);
                    res.setScaled(parseBoolean(params[2], false));
                }
            }

            if (params.length > 3) {
                res.setScaled(parseBoolean(params[3], false));
            }
        }

        return res;
    }

    /**
     * Parses boolean value.
     * @param forms Formatted source string
     * @param value Default value if not parsed
     * @return Value or default
     */
    private static boolean parseBoolean(String forms, boolean value) {
        // Only "0", "1", "false" and "true" are recognized, in any letter case; anything else,
        // null included, returns the default.
        boolean b = value;
        if (forms != null) {
            if (forms.equals("0")||forms.toLowerCase().equals("false")) {
                b = false;
            } else if (forms.equals("1") || forms.toLowerCase().equals("true")) {
                b = true;
            }
        }
        return b;
    }

    /**
     * Parses single color from formatted string.
     * @param forms Formatted source string
     * @param value Default value if not parsed
     * @return Color or default
     */
    private static int parseNumber(String forms, int value) {
        // Accepts "#hex", "0x" or "0X" hex, or decimal, after trimming. Parsing as a long and then
        // casting keeps the low 32 bits, so "#FF000000" yields 0xFF000000, a negative int, instead
        // of failing. A null input throws inside the try and, like any unparsable text, returns
        // the default.
        try {
            if ((forms = forms.trim()).startsWith("#")) {
                value = (int) Long.parseLong(forms.substring(1), 16);
            } else if (forms.startsWith("0x") || forms.startsWith("0X")) {
                value = (int) Long.parseLong(forms.substring(2), 16);
            } else {
                value = (int) Long.parseLong(forms);
            }
        } catch (Exception err) {
        }
        return value;
    }

    /**
     * Parses array of colors.
     * @param tmpDat Array of skin pre-parsed params
     * @return Array of color values
     */
    private int[] parseColors(String[] tmpDat, int cf, int cb, int af, int c2) {

        // Returns {front, back, direction, alpha}. The low byte of c2 goes into the top byte of
        // both defaults: c2=0xFF turns default black into 0xFF000000, while 0x100 adds nothing and
        // leaves an alpha outside 0..255, meaning none was given.
        int fore = (cf) | ((c2 & 0xFF) << 24);
        int back = (cb) | ((c2 & 0xFF) << 24);
        int res[] = new int[]{fore, back, af, c2};

        if (tmpDat == null) {
            // return default values
            return res;
        }

        String tmpDat2[];

        // tmpDat[0] has the form "front[,back[,direction]]", and each missing or unparsable value
        // keeps its default.
        if ((tmpDat2 = StringUtil.split(tmpDat[0], ",")) != null) {
            // base values
            res[0] = parseNumber(tmpDat2[0], res[0]);
            if (tmpDat2.length > 1) {
                res[1] = parseNumber(tmpDat2[1], res[1]);

                // direction
                if (tmpDat2.length > 2) {
                    res[2] = parseNumber(tmpDat2[2], res[2]);
                }

            } else if (fore == back) {
                // When both defaults were equal, a lone front color also becomes the back color,
                // giving a solid fill; when they differed, the default back color stays.
                res[1] = res[0];

            }

        } else if (fore == back) {
            res[1] = res[0];
        }

        // The second '|' part is an alpha from 0 to 255, ORed into the top byte of both colors.
        // For example, "#FF0000,#0000FF,1|128" yields {0x80FF0000, 0x800000FF, 1, 128}. A value
        // outside that range is stored but not applied, and OR cannot clear bits that a default
        // already set.
        if (tmpDat.length > 1) {
            // transparency
            res[3] = parseNumber(tmpDat[1], res[3]);
            if (res[3] >= 0 && res[3] < 256) {
                res[0] |= ((res[3] & 0xFF) << 24);
                res[1] |= ((res[3] & 0xFF) << 24);
            }
        }

        return res;
    }

    /**
     * Parses the string and produces layout area from it.
     */
    private LayoutPart parseRect(String forms, LayoutPart value) {
        // Expects four comma-separated numbers, x, y, width and height, such as "10, 20,100,30";
        // each is trimmed, and an unparsable one counts as 0. A null string or fewer than three
        // commas makes indexOf or substring throw, and the method returns null. A fifth field
        // stays joined to the height, whose parse then falls back to 0.
        try {
            LayoutPart res = new LayoutPart();
            int pos;

            res.setX(parseNumber(forms.substring(0, pos = forms.indexOf(',')).trim(), 0));
            res.setY(parseNumber((forms = forms.substring(pos + 1)).substring(0, pos = forms.indexOf(',')).trim(), 0));
            res.setWidth(parseNumber((forms = forms.substring(pos + 1)).substring(0, pos = forms.indexOf(',')).trim(), 0));
            res.setHeight(parseNumber(forms.substring(pos + 1).trim(), 0));

            return res;
        } catch (Exception err) {
        }
        return null;
    }

    /**
     * Parses the event actions.
     */
    private int[] parseActions(String expr) {
        // Encodes a '|'-separated list of calls into an int program. The first five slots are left
        // 0 and codes start at index 5. A null or blank expression gives null.
        if (expr == null || expr.trim().length() <= 0) {
            return null;
        }

        // count params
        int tmpInt = 0;
        for (int m = 0; m < expr.length(); m++) {
            if (expr.charAt(m) == '|') {
                tmpInt++;
            }
        }

        // allocate max params
        int tmp[] = new int[5 + (++tmpInt) + (tmpInt << 2)];

        // With n actions (the pipe count plus one) the array holds 5 + 5n ints, enough for n move
        // actions, the longest at five slots. The encodings are show 1 a b, hide 2, move 3 a b c
        // d, sleep 4 ms, wait 16 n, goto 256 n and end 65535.
        int res = 5;
        int pos = 0, pos1 = 0;
        String action;

        while (pos1 < expr.length()) {
            if ((pos = expr.indexOf('|', pos1)) < 0) {
                pos = expr.length();
            }

            // bracket positions
            action = expr.substring(pos1, pos).trim();
            pos1 = pos + 1;
            // An action needs '(' after its first character and ')' somewhere beyond it. pos then
            // points at the first argument character and tmpInt holds the index of ')'. Calls that
            // fail this test or have unknown names are dropped without writing slots.
            if ((pos = action.indexOf('(')) > 0 && (tmpInt = action.indexOf(')')) > pos++) {
                // parse method
                if (action.startsWith("show(")) {
                    int tmpInt1 = action.indexOf(',');
                    tmp[res++] = 1;
                    // Without a comma, show stores Integer.MAX_VALUE for both coordinates.
                    if (tmpInt1 > pos) {
                        tmp[res++] = parseNumber(action.substring(pos, tmpInt1++), 0);
                        tmp[res++] = parseNumber(action.substring(tmpInt1, tmpInt), 0);
                    } else {
                        tmp[res++] = Integer.MAX_VALUE;
                        tmp[res++] = Integer.MAX_VALUE;
                    }
                } else if (action.startsWith("hide(")) {
                    tmp[res++] = 2;

                } else if (action.startsWith("move(")) {
                    int tmpInt1 = action.indexOf(',');
                    tmp[res++] = 3;
                    // move always writes four arguments: a missing third is 5 and a missing fourth
                    // is 0. For example, move(7) gives 3,7,0,5,0 and move(1,2) gives 3,1,2,5,0.
                    if (tmpInt1 > pos) {
                        tmp[res++] = parseNumber(action.substring(pos, tmpInt1++), 0);
                        if ((pos = action.indexOf(',', tmpInt1)) > tmpInt1) {
                            tmp[res++] = parseNumber(action.substring(tmpInt1, pos++), 0);
                            if ((tmpInt1 = action.indexOf(',', pos)) > pos) {
                                tmp[res++] = parseNumber(action.substring(pos, tmpInt1++), 5);
                                tmp[res++] = parseNumber(action.substring(tmpInt1, tmpInt), 0);

                            } else {
                                tmp[res++] = parseNumber(action.substring(pos, tmpInt), 5);
                                res++;
                            }

                        } else {
                            tmp[res++] = parseNumber(action.substring(tmpInt1, tmpInt), 0);
                            tmp[res] = 5;
                            res += 2;
                        }
                    } else {
                        tmp[res++] = parseNumber(action.substring(pos, tmpInt), 0);
                        tmp[res + 1] = 5;
                        res += 3;
                    }

                } else if (action.startsWith("sleep(")) {
                    tmp[res++] = 4;
                    tmp[res++] = parseNumber(action.substring(pos, tmpInt), 100);

                } else if (action.startsWith("goto(")) {
                    tmp[res++] = 256;
                    tmp[res++] = parseNumber(action.substring(pos, tmpInt), 0);

                } else if (action.startsWith("wait(")) {
                    tmp[res++] = 16;
                    tmp[res++] = parseNumber(action.substring(pos, tmpInt), 0);

                } else if (action.startsWith("end(")) {
                    tmp[res++] = 65535;
                }
            }
        }

        // allocate result
        if (res > 5) {
            // An end marker is appended after the last action when the last value written is not
            // already 65535 and a slot remains. For example, "show(1,2)|end()" fills slots 5 to 8
            // with 1,1,2,65535 and returns all 15 ints, zeros after. A list made only of move
            // actions fills the array, so no marker fits.
            if (tmp[res - 1] != 65535 && res < tmp.length) {
                // add end marker
                tmp[res] = 65535;
            }
            return tmp;
        }
        // If no action was recognized, the result is null.
        return null;
    }

    /**
     * Creates the font.
     * @param key Packed style, size and face flags
     */
    public static TextFont createFont(int key) {
        // Decodes three 4-bit fields of key: bits 0 to 3 give the style, 4 to 7 the size and 8 to
        // 11 the face. For example, 0x132 gives bold, medium size and a proportional face, while 0
        // gives plain style, size 0 and the system face.
        int style, tmp, temp;

        // style flags
        switch (key & 0xF) {
            case 0:
            case 1:
                style = 0;
                break;
            case 2:
                style = TextFont.STYLE_BOLD;
                break;
            default:
                style = TextFont.STYLE_ITALIC;
                break;
        }

        // size flags
        tmp = (temp = (key >> 4)) & 0xF; // select size nibble from key
        switch (tmp) {
            case 1:
                tmp = TextFont.SIZE_SMALL;
                break;
            case 2:
                tmp = TextFont.SIZE_LARGE;
                break;
            case 3:
                tmp = TextFont.SIZE_MEDIUM;
                break;
            default:
                tmp = 0;
                break;
        }

        // face flags
        temp >>= 4;
        temp &= 0xF;
        switch (temp) {
            case 1:
                temp = TextFont.FACE_PROPORTIONAL;
                break;
            case 2:
                temp = 0;
                break;
            default:
                temp = TextFont.FACE_SYSTEM;
                break;
        }

        return TextFont.create(temp, tmp, style);
    }

    /**
     * Opens input stream for "file:" or "resource:" MIDP2.0 url
     */
    static public InputStream openResource(String forms) {
        InputStream res = null;
        try {
            if (forms.startsWith("file:")) {
                res = Connector.openInputStream(forms);
            } else if (forms.startsWith("resource:")) {
                res = SkinLoader.class.getResourceAsStream(forms.substring(forms.indexOf(':') + 2));
            }

        } catch (Exception err) {
            Logger.log(new StringBuffer().append(err.getMessage()).append(":").append(forms).toString(), true);
        }

        return res;
    }

    /**
     * Applies layout style parameters to UI component.
     */
    static public void applyStyle(LayoutData style, Widget drawItem) {
        // Nothing happens unless both arguments are non-null. The style arrays are read by fixed
        // index: spans 0 to 3 are the foreground, background, border and shadow color sets, parts
        // 0 and 1 are rect and padding, and slots[0] is the background bitmap.
        int width, height;
        TextFont fnt = null;
        if (style != null && drawItem != null) {
            // update all common parameters
            fnt = createFont(style.type);
            drawItem.setFont(fnt);

            if (style.text != null) {
                drawItem.setLabel(style.text);
            }

            drawItem.setEnabled(style.flags[0]);
            drawItem.setVisible(style.flags[1]);

            drawItem.setForegroundColor(style.spans[0][0]);
            drawItem.setBackgroundColor(style.spans[1][0]);

            // The border's back color, direction and alpha entries go to the three border
            // parameters.
            drawItem.setBorderColor(style.spans[2][0]);
            drawItem.setBorderParam1(style.spans[2][1]);
            drawItem.setBorderParam2(style.spans[2][2]);
            drawItem.setBorderParam3(style.spans[2][3]);

            drawItem.setShadowColor(style.spans[3][0]);

            drawItem.setRect(style.parts[0]);
            drawItem.setPadding(style.parts[1]);
            drawItem.setAlignment(style.sizes[0]);

            // A scaled bitmap takes the component's current size before its image is fetched, so
            // setRect has to run first.
            if (style.slots[0] != null) {
                // update image
                if (style.slots[0].isScaled()) {
                    // pass size to the area
                    style.slots[0].setWidth(drawItem.getWidth());
                    style.slots[0].setHeight(drawItem.getHeight());
                }
                drawItem.setImage(style.slots[0].getImage());
                drawItem.setImageRect(style.slots[0].getRect());

                // A bitmap with a positive offset sets bit 24 on the background color.
                if ((style.slots[0]).getOffset() > 0) {
                    drawItem.setBackgroundColor(0x1000000 | drawItem.getBackgroundColor());
                }

            } else {
                drawItem.setImage((Image) null);
                drawItem.setImageRect((LayoutPart) null);
            }

            // When no image is set, a background image is created, and only for a component with
            // positive width and height.
            if (drawItem.getImage() == null) {
                // create from gradient fill, if available
                if (drawItem.getWidth() > 0 && drawItem.getHeight() > 0) {
                    width = drawItem.getWidth();
                    height = drawItem.getHeight();
                    // Differing front and back colors produce a gradient. Equal top bytes give a
                    // full-size image with alignment 0. Differing top bytes shrink it to an eighth
                    // along the gradient direction with alignment 2; for example, 100x80 with
                    // direction 0 becomes 100x10.
                    if (style.spans[1][0] != style.spans[1][1]) {
                        if ((style.spans[1][0] & ~0xFFFFFF) == (style.spans[1][1] & ~0xFFFFFF)) {
                            drawItem.setAlignment(0);
                        } else if (style.spans[1][2] == 0) {
                            height >>= 3;
                            drawItem.setAlignment(2);
                        } else {
                            width >>= 3;
                            drawItem.setAlignment(2);
                        }
                        drawItem.setImage(ColorBuffer.createGradientImage(width, height, style.spans[1][0], style.spans[1][1], style.spans[1][2]));

                    } // test for alpha bkg fill from style
                    else if (drawItem.getBackgroundColor() >>> 24 > 0 && drawItem.getBackgroundColor() >>> 24 < 255) {
                        // create solid fill with small size
                        if (width > height) {
                            // A single color whose top byte lies strictly between 0 and 255 gets a
                            // small solid image with alignment 2: the longer side is divided by 8,
                            // so 100x80 becomes 12x80.
                            width >>= 3;
                        } else {
                            height >>= 3;
                        }
                        drawItem.setImage(ColorBuffer.createSolidImage(width, height, style.spans[1][0]));
                        drawItem.setAlignment(2);

                    }
                }
            }
        }
    }

}
