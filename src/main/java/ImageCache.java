import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Кэш изображений с двумя уровнями: основной (cache) и постоянный (permanentCache).
 * Автоматически освобождает основной кэш при нехватке памяти (< 4*ширина*высота байт свободно).
 */
public final class ImageCache
{
    // Основной кэш, сбрасывается при нехватке памяти
    private static Hashtable cache = null;
    // Постоянный кэш: сюда попадают изображения из loadCached
    private static Hashtable permanentCache = new Hashtable();

    /**
     * Загружает изображение и кладёт его в постоянный кэш.
     */
    public static Image loadCached(String path, boolean fromArchive) {
        // A failed load returns null and leaves permanentCache unchanged.
        Image img;
        if ((img = loadImage(path, fromArchive)) != null)
            permanentCache.put(path, img);
        return img;
    }

    /**
     * Загружает изображение с поддержкой двух уровней кэша.
     * При нехватке памяти основной кэш очищается.
     */
    public static Image loadImage(String path, boolean fromArchive) {
        if (path == null) return null;

        // Ищем в основном кэше
        Image result = null;
        if (cache != null)
            result = (Image)cache.get(path);

        // Не нашли — ищем в постоянном кэше
        if (result == null)
            result = (Image)permanentCache.get(path);

        // Нет в кэше — загружаем из архива темы или ресурса
        if (result == null) {
            // Free memory is compared with width*height*4, four bytes per pixel; for example, a
            // 240x320 screen needs 307200 bytes.
            int neededBytes = App.getCanvas().getWidth() * App.getCanvas().getHeight() << 2;
            // Only the main cache is dropped here; permanentCache is kept.
            if (Runtime.getRuntime().freeMemory() < neededBytes)
                cache = null;  // Освобождаем основной кэш

            InputStream in = null;
            try {
                // Ресурс в архиве темы или в JAR
                if (fromArchive && SkinLoader.themeArchive != null)
                    in = new ByteArrayInputStream(
                        SkinLoader.themeArchive.readEntry(path.substring(path.lastIndexOf('|') + 1)));
                else
                    in = SkinLoader.openResource(path);

                result = Image.createImage(in);
            } catch (Throwable e) {
                result = null;
            }
            // Закрываем поток при любом исходе
            try { in.close(); } catch (Exception x) {}
        }
        return result;
    }

    /**
     * Управление кэшем.
     * mode==1: постоянный кэш становится основным, постоянный начинается заново.
     * mode==2: оставить только постоянный кэш (убить основной).
     * иначе: сбросить всё.
     */
    public static void releaseCache(int mode) {
        switch (mode) {
            case 1:
                // Переключаем: основной кэш = текущий постоянный
                cache = permanentCache;
                permanentCache = new Hashtable();
                break;
            case 2:
                cache = null;
                break;
            default:
                cache = null;
                permanentCache.clear();
                break;
        }
    }

    /** Удаляет запись из обоих кэшей */
    public static void evict(Object key) {
        if (key != null) {
            if (cache != null) cache.remove(key);
            if (permanentCache != null) permanentCache.remove(key);
        }
    }
}
