package app.image.cache

import android.graphics.Bitmap
import android.util.LruCache
import kotlin.math.min

interface BitmapCache {
    fun getBitmap(key: String): Bitmap?

    fun putBitmap(key: String, bitmap: Bitmap)

    fun clear()

    object LruBitmapCache : BitmapCache {
        // Use 1/8th of the available memory for this memory cache.
        @JvmField
        val maxCacheSizeKb: Int =
            min((Runtime.getRuntime().maxMemory() / 1024 / 8).toInt(), 10 * 1024) // 最大缓存不能超过10M

        // A 256 MB heap gives 262144 / 8 = 32768 KB, so the 10240 KB cap applies.
        @JvmField
        val bitmapCache: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(maxCacheSizeKb) {
            // Sizes must be in KB to match the capacity. A bitmap under 1 KB counts as 0.
            override fun sizeOf(key: String, bitmap: Bitmap): Int {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024
            }
        }

        override fun getBitmap(key: String): Bitmap? {
            return bitmapCache.get(key)
        }

        override fun putBitmap(key: String, bitmap: Bitmap) {
            bitmapCache.put(key, bitmap)
        }

        override fun clear() {
            bitmapCache.evictAll()
        }
    }
}
