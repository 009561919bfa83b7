import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Полноэкранный Canvas для отображения сообщений пользователю.
 * Поддерживает: сенсорные события, длительное удержание и кнопка выхода.
 */
public final class MessageCanvas extends Canvas
{
    private boolean hintVisible;     // Показывать подсказку во время нажатия
    private String  hintText;        // Текст подсказки
    private String  softLabel;       // Текст второй строки
    private boolean closeRequested;        // Флаг автоматического закрытия
    private int     hintTicks;       // Таймер для скрытия подсказки
    private int     repeatKey;       // Код клавиши для автоповтора/закрытия
    private boolean keyHeld;         // Флаг удержания клавиши
    private long    pointerTime;     // Таймштамп последнего касания (для сенсора)

    public MessageCanvas() {
        this.hintVisible = false;
        this.closeRequested = false;
        this.hintTicks = 0;
        // 35 is the key code of '#'; paint names repeatKey in the exit hint.
        this.repeatKey = 35;         // По умолчанию — '#'
        this.keyHeld = false;
        this.pointerTime = 0;
        this.setFullScreenMode(true);
        // Назначаем код клавиши из AppState.keyMap[8], если он задан
        if (AppState.keyMap[8] != 0) this.repeatKey = AppState.keyMap[8] & 0xFFFF;
    }

    // Автоповторение нужной клавиши — сигнал на автозакрытие
    public final void keyRepeated(int keyCode) {
        // Closing needs a press first, so an autorepeat without keyPressed is ignored.
        if (this.keyHeld && (keyCode & 0xFFFF) == this.repeatKey)
            this.closeRequested = true;
    }

    // Нажатие — показываем подсказку на 50 тиков
    public final void keyPressed(int keyCode) {
        this.hintVisible = true;
        this.keyHeld = true;
        this.hintTicks = 50;
        this.repaint();
    }

    // Обновление подсказки
    public final void tick() {
        // When the countdown reaches 0, the hint text set by setHintText is also cleared.
        if (this.hintTicks > 0 && --this.hintTicks == 0) {
            this.hintVisible = false;
            this.hintText = null;
        }
        // Сенсорный таймаут: если палец не двигается > 2 сек → автозакрытие
        if (this.pointerTime > 0L && System.currentTimeMillis() - this.pointerTime > 2000L)
            this.closeRequested = true;
    }

    public final void keyReleased(int keyCode) {
        this.hintVisible = false;
    }

    public final String getHintText() { return this.hintText; }
    public final void setHintText(String text) { this.hintText = text; }
    public final void setSoftLabel(String text) { this.softLabel = text; }
    public final boolean isCloseRequested() { return this.closeRequested; }

    public final void paint(Graphics g) {
        GraphicsPainter gfx = new GraphicsPainter(g);
        gfx.setColor(0);
        int w = this.getWidth(), h = this.getHeight();
        gfx.fillRect(0, 0, w, h);

        // Шрифт основного текста
        TextFont font = TextFont.get(0, TextFont.STYLE, TextFont.SIZE);
        gfx.setFont(font);
        gfx.setColor(0xFFFFFF);

        String mainText = this.hintVisible || this.hintText == null ?
            Strings.items[150] : this.hintText;

        // Centres a block two lines tall: (h - 2*fontHeight)/2.
        int lineY = h - (font.getHeight() << 1) >> 1;
        gfx.drawText(mainText, w >> 1, lineY, GraphicsPainter.HCENTER | GraphicsPainter.TOP);

        // Вторая строка: подсказка о кнопке выхода
        String subText = this.hintVisible || this.softLabel == null ?
            (this.hasPointerEvents() ?
                Strings.items[148] + " Экран " + Strings.items[151] :
                Strings.items[148] + ' ' + KeyNames.getKeyName(this.repeatKey, true) + ' ' + Strings.items[151]) :
            this.softLabel;
        gfx.setFont(TextFont.get(0, TextFont.STYLE, 0));
        gfx.drawText(subText, w >> 1, lineY + (font.getHeight() << 1), GraphicsPainter.HCENTER | GraphicsPainter.TOP);
    }

    protected final void pointerPressed(int x, int y) {
        super.pointerPressed(x, y);
        this.pointerTime = System.currentTimeMillis();
        this.hintVisible = true;
        this.keyHeld = true;
        // A touch keeps the hint visible far longer than a key press, 2000 ticks against 50.
        this.hintTicks = 2000;
        this.repaint();
    }

    protected final void pointerDragged(int x, int y) {
        super.pointerDragged(x, y);
        this.pointerTime = System.currentTimeMillis();  // Сброс таймаута
    }

    protected final void pointerReleased(int x, int y) {
        super.pointerReleased(x, y);
        this.pointerTime = -1L;
        this.hintTicks = 50;  // Подсказка скрывается через 50 тиков
    }
}
