/*
 * Supplies an oval outline spanning the view's full bounds, so clipping to it makes the view
 * circular.
 */
package platform

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

class CircleOutlineProvider : ViewOutlineProvider() {
    override fun getOutline(view: View, outline: Outline) {
        outline.setOval(0, 0, view.width, view.height)
    }
}
