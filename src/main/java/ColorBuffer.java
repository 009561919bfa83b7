/*
 * Static helpers build int pixel arrays for solid fills, a copied image, horizontal or vertical
 * gradients and nearest-neighbour scaling, and turn them into MIDP images through
 * Image.createRGBImage with alpha processing on. Colour arguments carry an inverted alpha in the
 * top byte, where 0 means opaque, and the helpers flip it into the real alpha that createRGBImage
 * reads. blendColor and its alias blend interpolate RGB only. Instances hold an owner, two ints
 * and an int array, which the getters expose either as width, height and pixels or as an event's
 * type, key and data.
 */
import javax.microedition.lcdui.Image;

/**
 * Буфер пикселей ARGB.
 * Формат пикселей: 0xAARRGGBB, где AA = инвертированный альфа-канал (0xFF - alpha).
 */
public class ColorBuffer {

    // Генераторы пикселей с фиксированным цветом
    public static final int[] solidPixels(int width, int height, int color) {
        int[] pixels = new int[width * height];
        // The top byte is flipped as 0xFF000000 minus the input's top byte, so 0x00FF0000 becomes
        // opaque 0xFFFF0000 and a top byte of 0x80 becomes 0x7F.
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = (color & 0xFFFFFF) | (0xFF000000 - (color & 0xFF000000));
        return pixels;
    }

    // Извлечение пикселей из изображения с заданной альфой (0–255)
    public static final int[] imagePixels(Image img, int alpha) {
        int w = img.getWidth(), h = img.getHeight();
        int[] pixels = new int[w * h];
        img.getRGB(pixels, 0, w, 0, 0, w, h);
        // Each pixel's own alpha is discarded and replaced by 255 - alpha, so alpha 0 yields fully
        // opaque pixels and 255 fully transparent ones.
        for (int i = 0; i < pixels.length; i++)
            pixels[i] = (pixels[i] & 0xFFFFFF) | ((255 - alpha) << 24);
        return pixels;
    }

    public static final Image createSolidImage(int width, int height, int color) {
        int[] pixels = solidPixels(width, height, color);
        return Image.createRGBImage(pixels, width, height, true);
    }

    // Масштабирование ближайшим соседом: две индексные таблицы (rowMap, colMap)
    public static final Image scaleImage(final int[] src, int srcW, int srcH, int dstW, int dstH) {
        // Both tables are filled by stepping two error accumulators over the larger of the two
        // sizes; the last write to each destination index wins.
        int[] rowMap = new int[dstH];
        int[] colMap = new int[dstW];
        int srcRow = 0, dstRow = 0, srcRowAcc = 0, dstRowAcc = 0;
        // For srcH 1 and dstH 2 the step is 2 and rowMap ends as {0, 0}, so the second destination
        // row repeats source row 0.
        int rowStep = srcH > dstH ? srcH : dstH;
        int i, j;

        // Таблица соответствия строк (DDA-алгоритм)
        for (i = 0; i <= rowStep; ++i) {
            rowMap[dstRow] = srcRow;
            srcRowAcc += srcH;
            dstRowAcc += dstH;
            if (srcRowAcc > rowStep) { srcRowAcc -= rowStep; ++srcRow; }
            if (dstRowAcc > rowStep) { dstRowAcc -= rowStep; ++dstRow; }
        }
        // Таблица соответствия столбцов (аналогично строкам, но по ширине)
        int srcCol = 0, dstCol = 0, srcColAcc = 0, dstColAcc = 0;
        // For srcW 4 and dstW 2 the step is 4 and colMap ends as {1, 3}, keeping source columns 1
        // and 3.
        int colStep = srcW > dstW ? srcW : dstW;
        for (j = 0; j <= colStep; ++j) {
            colMap[dstCol] = (short)srcCol;
            srcColAcc += srcW;
            dstColAcc += dstW;
            if (srcColAcc > colStep) { srcColAcc -= colStep; ++srcCol; }
            if (dstColAcc > colStep) { dstColAcc -= colStep; ++dstCol; }
        }
        // Построение результируемого массива пикселей
        int[] result = new int[dstW * dstH];
        int dstPtr = 0, srcPtr = 0, prevSrcRow = -1;
        for (int y = 0; y < dstH; ++y) {
            // prevSrcRow starts at -1, so row 0 is always sampled; a later row with the same
            // source row as the one before is copied from the row just written, which works
            // because rowMap never decreases.
            if (prevSrcRow != rowMap[y]) {
                int x = 0;
                srcPtr = rowMap[y] * srcW;
                for (int col = 0; col < dstW; ++col)
                    result[dstPtr + x++] = src[srcPtr + colMap[col]];
            } else {
                // Строка дублируется — копируем предыдущую
                System.arraycopy(result, dstPtr - dstW, result, dstPtr, dstW);
            }
            prevSrcRow = rowMap[y];
            dstPtr += dstW;
        }
        return Image.createRGBImage(result, dstW, dstH, true);
    }

    // Отрисовка текста с тенью (сначала тень, потом цветной текст)
    public static void drawShadowedText(GraphicsPainter g, String text, int x, int y,
                                        int fgColor, int shadowColor, int anchor) {
        // The shadow is drawn first, one pixel right and down, so the foreground text lands on top
        // of it.
        g.setColor(shadowColor);
        g.drawText(text, x + 1, y + 1, anchor);
        g.setColor(fgColor);
        g.drawText(text, x, y, anchor);
    }

    // Градиентная заливка (align&15 == 0 — горизонтальный, иначе вертикальный)
    public static final int[] gradientPixels(int width, int height, int colorStart, int colorEnd, int align) {
        int[] pixels = new int[width * height];

        // Исходные компоненты RGB
        int rStart = (colorStart >> 16) & 0xFF, gStart = (colorStart >>  8) & 0xFF, bStart = colorStart & 0xFF;
        int rEnd = (colorEnd >> 16) & 0xFF, gEnd = (colorEnd >>  8) & 0xFF, bEnd = colorEnd & 0xFF;
        // Инвертированные альфа-каналы (0xAA = 255 - alpha)
        int aStart = 255 - (colorStart >>> 24);
        int aEnd = 255 - (colorEnd >>> 24);

        // Zero in the low four bits makes colour vary along x and stay constant down each column;
        // any other value makes it vary along y.
        if ((align & 15) == 0) {
            // Горизонтальный градиент — меняются цвета по ширине
            float step = 1.0f / width;
            for (int x = 0; x < width; ++x) {
                // t runs from 0 to (width-1)/width and stays below 1, so frac equals t and the
                // last column stops short of colorEnd: with width 4 the factors are 0, 0.25, 0.5
                // and 0.75.
                float t = x * step;
                float frac = t - (int)t;
                int blended = (int)(rStart * (1.0f - frac) + rEnd * frac) << 16
                            | (int)(gStart * (1.0f - frac) + gEnd * frac) <<  8
                            | (int)(bStart * (1.0f - frac) + bEnd * frac)
                            | (int)(aStart * (1.0f - frac) + aEnd * frac) << 24;
                for (int y = 0; y < height; ++y)
                    pixels[x + y * width] = blended;
            }
        } else {
            // Вертикальный градиент — меняются по высоте
            float step = 1.0f / height;
            for (int y = 0; y < height; ++y) {
                float t = y * step;
                float frac = t - (int)t;
                int blended = (int)(rStart * (1.0f - frac) + rEnd * frac) << 16
                            | (int)(gStart * (1.0f - frac) + gEnd * frac) <<  8
                            | (int)(bStart * (1.0f - frac) + bEnd * frac)
                            | (int)(aStart * (1.0f - frac) + aEnd * frac) << 24;
                int row = y * width;
                for (int x = 0; x < width; ++x)
                    pixels[x + row] = blended;
            }
        }
        return pixels;
    }

    public static final Image createGradientImage(int width, int height, int colorStart, int colorEnd, int align) {
        int[] pixels = gradientPixels(width, height, colorStart, colorEnd, align);
        return Image.createRGBImage(pixels, width, height, true);
    }

    // Линейная интерполяция между двумя цветами
    public static int blendColor(int colorStart, int colorEnd, int totalSteps, int currentStep) {
        int rStart = (colorStart >> 16) & 0xFF, gStart = (colorStart >>  8) & 0xFF, bStart = colorStart & 0xFF;
        int rEnd = (colorEnd >> 16) & 0xFF, gEnd = (colorEnd >>  8) & 0xFF, bEnd = colorEnd & 0xFF;
        // currentStep == totalSteps gives colorEnd; alpha is always 0 here.
        float t = currentStep * (1.0f / totalSteps);
        // Only values above 1 are clamped: step 1 of 4 from 0x000000 to 0xFF0000 gives frac 0.25
        // and red 63, so 0x3F0000.
        float frac = t >= 1 ? 1 : t;
        return (int)(rStart * (1.0f - frac) + rEnd * frac) << 16
             | (int)(gStart * (1.0f - frac) + gEnd * frac) <<  8
             | (int)(bStart * (1.0f - frac) + bEnd * frac);
    }

    // Конструкторы — создание пустого/с владельцем/с размером/с пикселями
    private Object owner;
    private int    width;
    private int    height;
    private int[]  pixels;

    /**
     * Leaves Java defaults, so height reads 0 here while the other constructors start it at -1.
     */
    public ColorBuffer() {}

    public ColorBuffer(Object owner) {
        // Read as an event, this gives type -1 with key 0 and no data.
        this.width = 0; this.height = -1; this.pixels = null;
        this.owner = owner;
    }

    public ColorBuffer(Object owner, int width, int height) {
        this.width = 0; this.height = -1; this.pixels = null;
        this.owner = owner;
        this.width = width;
        this.height = height;
    }

    public ColorBuffer(Object owner, int[] pixelData, int h) {
        this.width = 0; this.height = -1; this.pixels = null;
        this.owner = owner;
        // Width stays 0, so getKey and getWidth return 0 for this form.
        this.pixels = pixelData;
        this.height = h;
    }

    public Object getOwner()  { return this.owner; }
    public int getWidth()     { return this.width; }
    public int getHeight()    { return this.height; }
    public int[] getPixels()  { return this.pixels; }

    // As an event: type (-1 action, 0..2 key, 3..5 pointer), key code, pointer {x, y}
    public int getType()      { return this.height; }
    public int getKey()       { return this.width; }
    public int[] getData()    { return this.pixels; }

    public static int blend(int colorStart, int colorEnd, int totalSteps, int currentStep) {
        // Delegates unchanged to blendColor.
        return blendColor(colorStart, colorEnd, totalSteps, currentStep);
    }
}
