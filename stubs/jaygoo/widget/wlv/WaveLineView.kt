// Stand-in for Jay-Goo's WaveLineView (not served here): a wave line that moves between startAnim() and stopAnim().
package jaygoo.widget.wlv

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import kotlin.math.sin

class WaveLineView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Colour and width are fixed in this stub, unlike the library's WaveLineView, which reads them
     * from XML attributes.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0x21, 0x96, 0xF3)
        style = Paint.Style.STROKE
        strokeWidth = 4f
    }
    private val path = Path()
    private var phase = 0f
    private var running = false

    fun startAnim() {
        running = true
        invalidate()
    }

    fun stopAnim() {
        running = false
    }

    override fun onDraw(canvas: Canvas) {
        val middle = height / 2f
        path.reset()
        path.moveTo(0f, middle)
        for (x in 0..width step 4) path.lineTo(x.toFloat(), middle + middle / 2 * sin(x / 40f + phase))
        canvas.drawPath(path, paint)
        if (running) {
            phase += 0.2f
            postInvalidateOnAnimation()
        }
    }
}
