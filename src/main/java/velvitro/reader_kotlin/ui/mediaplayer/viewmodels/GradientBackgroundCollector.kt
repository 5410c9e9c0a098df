/*
 * Turns each emitted drawable and color pair into the player background and the miniplayer color.
 * The background_player_force resource fills in for a null drawable or a color of -1.
 */
package velvitro.reader_kotlin.ui.mediaplayer.viewmodels

import aj.FlowCollector
import aj.update
import android.graphics.drawable.Drawable
import es.velvitro.odiloapp.R
import q1.ContextCompat

internal class GradientBackgroundCollector(
	private val model: MediaPlayerViewModel
) : FlowCollector<Pair<Drawable?, Int>> {

	override suspend fun emit(value: Pair<Drawable?, Int>) {
		applyGradientBackground(value)
	}

	private fun applyGradientBackground(pair: Pair<Drawable?, Int>) {
		val background = pair.first ?: ContextCompat.getDrawable(
			model.getContext(), R.color.background_player_force
		)
		// -1 means no color, so a pair of (null, -1) falls back to the resource for both values.
		val color = if (pair.second != -1) pair.second else ContextCompat.getColor(
			model.getContext(), R.color.background_player_force
		)

		// The miniplayer color blends the chosen color with the fallback color at weight 0.7.
		model._state.update {
			it.copy(
				background = background,
				miniplayerBackground = model.mixColors(
					color,
					ContextCompat.getColor(
						model.getContext(), R.color.background_player_force
					),
					0.7f
				)
			)
		}
	}
}
