/*
 * Reads a whole asset file into one string, returning null when the path is null or when opening
 * or reading throws an IOException.
 */
package app.auth

import android.content.Context

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

object AssetReader {
    fun readAsset(assetPath: String?, context: Context): String? {
        val returnString = StringBuilder()
        val input: InputStream?
        val buffer: BufferedReader?
        var line: String?
        try {
            if (assetPath == null) {
                return null
            }
            input = context.assets.open(assetPath)
            buffer = BufferedReader(InputStreamReader(input))
            // use closes the reader, and the asset stream under it, even when reading throws.
            buffer.use {
                // readLine strips line endings, so lines are joined with no separator; an empty
                // asset gives an empty string.
                while (buffer.readLine().also { line = it } != null) {
                    returnString.append(line)
                }
            }
        } catch (e: IOException) {
            e.printStackTrace()
            return null
        }
        return returnString.toString()
    }
}
