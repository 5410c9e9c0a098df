/* Stand-in for the Readium Kotlin toolkit 2.x (readium-navigator): the navigator interfaces a reader
 * screen implements, with only the members the reader calls. */
package org.readium.r2.navigator

import android.graphics.PointF
import android.graphics.RectF
import kotlinx.coroutines.flow.StateFlow
import org.readium.r2.shared.publication.Locator

/** Renders a publication and moves through it. */
interface Navigator {
    /** Where the reader is now. */
    val currentLocator: StateFlow<Locator>

    fun go(locator: Locator, animated: Boolean = false, completion: () -> Unit = {}): Boolean
    fun goForward(animated: Boolean = false, completion: () -> Unit = {}): Boolean
    fun goBackward(animated: Boolean = false, completion: () -> Unit = {}): Boolean
}

/** A navigator that shows the publication on screen. */
interface VisualNavigator : Navigator {
    /** The first element of the publication shown on screen, if any. */
    suspend fun firstVisibleElementLocator(): Locator?

    interface Listener {
        /** A tap on the content; true when handled. */
        fun onTap(point: PointF): Boolean = false
    }
}

/** A navigator that draws decorations (highlights) over the content. */
interface DecorableNavigator {
    /** Replaces the decorations of [group] with [decorations]. */
    suspend fun applyDecorations(decorations: List<Decoration>, group: String)
    fun addDecorationListener(group: String, listener: Listener)

    interface Listener {
        /** A decoration was tapped; true when handled. */
        fun onDecorationActivated(event: OnActivatedEvent): Boolean
    }

    data class OnActivatedEvent(
        val decoration: Decoration,
        val group: String,
        val rect: RectF?,
        val point: PointF?,
    )
}

/** A navigator where the user can select text. */
interface SelectableNavigator {
    suspend fun currentSelection(): Selection?
    fun clearSelection()
}

/** The selected text and where it shows. */
data class Selection(val locator: Locator, val rect: RectF?)

/** A mark drawn over a place of the publication, in a style, with the caller's extras. */
data class Decoration(
    val id: String,
    val locator: Locator,
    val style: Style,
    val extras: Map<String, Any> = emptyMap(),
) {
    interface Style
}
