/*
 * Emits one top-to-bottom gradient drawable whose top colour is taken from the cover and whose
 * bottom colour comes from a resource, working on the IO dispatcher.
 */
package playerservice

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import es.velvitro.odiloapp.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn

/** The player's background: a gradient from the cover's average colour down to the player colour. */
class BackgroundHelper(private val context: Context) {

    fun getGradientBackground(coverUrl: String): Flow<Drawable> = flow {
        // submit().get() blocks until Glide has the bitmap, which is why the flow runs on IO; a
        // failed load throws out of the flow.
        val cover = Glide.with(context).asBitmap().load(coverUrl).submit().get()
        // Filtered scaling to 1×1 blends every pixel into one, which gives the cover's average
        // colour.
        val average = Bitmap.createScaledBitmap(cover, 1, 1, true).getPixel(0, 0)
        val bottom = ContextCompat.getColor(context, R.color.background_player_force)
        emit(GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(average, bottom)))
    }.flowOn(Dispatchers.IO)
}
