/*
 * Coil transform step: draws the input onto a new ARGB_8888 bitmap of the same size, dims it when
 * hasMenu is set, then cuts it with the mask asset; cacheKey includes both options that change the
 * output.
 */
package app.ext

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import coil.size.Size
import coil.transform.Transformation

/**
 * Keeps the image only where the mask asset is opaque, and darkens it while a menu is shown.
 */
class MaskTransformation(
    private val context: Context,
    private val assetName: String,
    private val hasMenu: Boolean
) : Transformation {

    override val cacheKey = "${javaClass.name}-$assetName-$hasMenu"

    override suspend fun transform(input: Bitmap, size: Size): Bitmap {
        val output = Bitmap.createBitmap(input.width, input.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawBitmap(input, 0f, 0f, null)
        // The image is dimmed before masking, so the dark layer gets the same cut; alpha 128 of
        // 255 darkens by about half.
        if (hasMenu) canvas.drawColor(Color.argb(128, 0, 0, 0))
        // If the asset does not decode, masking is skipped and the image returns uncut.
        context.assets.open(assetName).use { BitmapFactory.decodeStream(it) }?.let { mask ->
            val paint = Paint().apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN) }
            // DST_IN keeps each image pixel scaled by the mask's alpha, and the mask is stretched
            // to the input's bounds.
            canvas.drawBitmap(mask, null, Rect(0, 0, input.width, input.height), paint)
        }
        return output
    }
}
