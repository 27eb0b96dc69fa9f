/*
 * Draws a square connect button as stacked circles and arcs, and switches it between idle,
 * connecting, disconnecting and connected looks. startConnecting, setDisConnecting, setConnected
 * and reset each set a group of draw flags and pick the icon and background bitmap. onDraw reads
 * only those flags and fields, so every look is a mix of the same layers. While connecting, a
 * looping ValueAnimator feeds updateListener, which moves startAngle and calls invalidate so the
 * blue arc spins. setConnected and reset cancel that animator.
 */
package com.dornero.vpn.free.view

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

import com.dornero.vpn.free.R

class ConnectView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    View(context, attrs, defStyleAttr) {
    /**
     * Start of the spinning arc in degrees; drawArc counts 0 at three o'clock, so -90 is the top.
     */
    var startAngle = 0f
    /**
     * Passed to drawArc as the sweep, not as an end angle, so the arc spans endAngle degrees from
     * startAngle.
     */
    var endAngle = 0f

    var isDrawBg = false

    var isDrawCenterIcon = false
    /**
     * Drawn centred when isDrawCenterIcon is set; each state method reloads it from resources.
     */
    var centerIcon: Bitmap
    var isDrawConnectingArc = false

    var isDrawCenterText = false
    /**
     * Rewritten at the start of every onDraw from isConnecting, so a value set from outside is
     * never shown.
     */
    var centerText: String
    var isConnecting = false
    var isConnected = false

    // Renamed JVM getter so it does not clash with View.getAnimation()
    @get:JvmName("getAnimation_2")
    val animation: ValueAnimator
    /**
     * Background image drawn at the view's top-left; its height also fixes size in init.
     */
    var bitmap: Bitmap
    var connectingColor = Color.parseColor("#248ED4")
    /**
     * Side length in pixels of the square view, set once in init from the bitmap height.
     */
    var size : Float

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Ignores the parent's measure specs and always takes a size by size square.
        setMeasuredDimension(size.toInt(), size.toInt())
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    override fun onDraw(canvas: Canvas) {
        // Any state that is not connecting, idle and connected included, gets the disconnecting
        // text, but it is drawn only when isDrawCenterText is set.
        centerText = if (isConnecting) {
            "Connecting…"
        } else {
            "Disconnecting…"
        }
        if (isDrawBg) {
            canvas.drawBitmap(bitmap, 0f, 0f, null)
        }
        paint.style = Paint.Style.STROKE
        paint.isAntiAlias = true
        paint.color = Color.parseColor("#34373d")
        paint.strokeWidth = bigCircleWidth.toFloat()
        // Outer ring of radius 110dp with a 12dp stroke, so it covers 104dp to 116dp from the
        // centre.
        canvas.drawCircle(size / 2, size / 2, getPx(110f), paint)
        // Inner disc of radius 80dp, shaded from a lighter centre to a darker edge.
        val gradient = RadialGradient(
            size / 2,
            size / 2,
            getPx(80f),
            Color.parseColor("#3e4147"),
            Color.parseColor("#1a1a1e"),
            Shader.TileMode.CLAMP
        )
        paint.setShader(gradient)
        paint.color = Color.parseColor("#17171B")
        paint.style = Paint.Style.FILL_AND_STROKE
        canvas.drawCircle(size / 2, size / 2, getPx(80f), paint)
        // Clears the shader so the text and arcs below use their plain colours.
        paint.setShader(null)
        if (isDrawCenterText) {
            paint.color = Color.WHITE
            paint.textSize = getPx(16f)
            paint.style = Paint.Style.FILL
            paint.getFontMetrics(fontMetrics)
            paint.getTextBounds(centerText, 0, centerText.length, bounds)
            // Centres the text: x moves left by half its measured width, and the baseline drops by
            // half of ascent plus descent; with ascent -15 and descent 4 it sits 5.5px below the
            // centre.
            canvas.drawText(
                centerText,
                size / 2 - bounds.width() / 2,
                height / 2f - (fontMetrics.ascent + fontMetrics.descent) / 2,
                paint
            )
        }
        if (isDrawCenterIcon) {
            canvas.drawBitmap(
                centerIcon,
                size / 2 - centerIcon.width / 2,
                size / 2 - centerIcon.height / 2,
                null
            )
        }
        paint.color = connectingColor
        paint.style = Paint.Style.STROKE
        // 110dp - 80dp - 12dp gives an 18dp stroke, which fills the gap between the inner disc and
        // the outer ring.
        paint.strokeWidth = getPx(220f) / 2 - getPx(160f) / 2f - bigCircleWidth
        paint.strokeCap = Paint.Cap.ROUND
        if (isDrawConnectingArc) {
            // Bounds are inset by (size - 214dp)/2 + 12dp on each side, giving a 190dp circle
            // whose 18dp stroke runs from 86dp to 104dp from the centre.
            canvas.drawArc(
                (size - getPx(214f)) / 2 + bigCircleWidth,
                (size - getPx(214f)) / 2 + bigCircleWidth,
                size - (size - getPx(214f)) / 2 - bigCircleWidth,
                size - (size - getPx(214f)) / 2 - bigCircleWidth,
                startAngle, endAngle, false, paint
            )
        }
        // The connected state shows a full green ring on the same circle and width as the blue
        // arc.
        if (isConnected) {
            paint.style = Paint.Style.STROKE
            paint.color = Color.parseColor("#47E580")
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = getPx(220f) / 2 - getPx(160f) / 2f - bigCircleWidth
            canvas.drawArc(
                (size - getPx(214f)) / 2 + bigCircleWidth,
                (size - getPx(214f)) / 2 + bigCircleWidth,
                size - (size - getPx(214f)) / 2 - bigCircleWidth,
                size - (size - getPx(214f)) / 2 - bigCircleWidth,
                0f, 360f, false, paint
            )
        }
    }

    /**
     * Shared by every draw step in onDraw, so each step sets the style, colour and width it needs.
     */
    val paint = Paint()
    /**
     * Ring thickness, 12dp in pixels; also used to inset the arc bounds.
     */
    val bigCircleWidth = getPx(12f)
    /**
     * Filled by getFontMetrics and getTextBounds in onDraw and reused on every frame.
     */
    private val fontMetrics = Paint.FontMetrics()
    private val bounds = Rect()

    fun startConnecting() {
        // One cycle covers -90 to 630 degrees, 720 in all, so the arc makes two turns every 3
        // seconds at constant speed and repeats without end.
        animation.setDuration(3000)
        animation.repeatCount = ValueAnimator.INFINITE
        animation.interpolator = LinearInterpolator()
        isConnected = false
        isConnecting = true
        isDrawCenterIcon = false
        isDrawConnectingArc = true
        isDrawCenterText = true
        isDrawBg = true
        centerIcon = (context.resources.getDrawable(R.mipmap.idel_icon) as BitmapDrawable).bitmap
        // isConnected was set false just above, so this always picks connect_ing_bg.
        bitmap = if (isConnected) {
            (resources.getDrawable(R.mipmap.connecting_bg) as BitmapDrawable).bitmap
        } else {
            (resources.getDrawable(R.mipmap.connect_ing_bg) as BitmapDrawable).bitmap
        }
        // Removed first, so connecting again does not add the listener a second time.
        animation.removeUpdateListener(updateListener)
        animation.addUpdateListener(updateListener)
        animation.start()
    }

    fun setConnected() {
        // Cancelled first so no further update redraws the spinning arc over the green ring.
        animation.cancel()
        isConnecting = false
        isConnected = true
        isDrawBg = true
        isDrawCenterText = false
        isDrawCenterIcon = true
        isDrawConnectingArc = false
        centerIcon = (resources.getDrawable(R.mipmap.connected_icon) as BitmapDrawable).bitmap
        bitmap = if (isConnected) {
            (resources.getDrawable(R.mipmap.connecting_bg) as BitmapDrawable).bitmap
        } else {
            (resources.getDrawable(R.mipmap.connect_ing_bg) as BitmapDrawable).bitmap
        }
        // Needed because the cancelled animator no longer triggers redraws.
        invalidate()
    }

    fun setDisConnecting() {
        isConnecting = false
        isConnected = false
        isDrawBg = true
        // The text reads Disconnecting… because onDraw picks it from isConnecting, which is now
        // false.
        isDrawCenterText = true
        isDrawCenterIcon = false
        isConnected = false
        isDrawConnectingArc = true
        centerIcon = (context.resources.getDrawable(R.mipmap.idel_icon) as BitmapDrawable).bitmap
        bitmap = if (isConnected) {
            (resources.getDrawable(R.mipmap.connecting_bg) as BitmapDrawable).bitmap
        } else {
            (resources.getDrawable(R.mipmap.connect_ing_bg) as BitmapDrawable).bitmap
        }
        animation.start()
    }

    fun reset() {
        isConnecting = false
        isDrawCenterText = false
        isDrawCenterIcon = true
        isConnected = false
        isDrawBg = false
        isDrawConnectingArc = false
        animation.cancel()
        // isConnected was set false above, so the idle icon is always chosen.
        centerIcon =  if (isConnected) {
            (resources.getDrawable(R.mipmap.connected_icon) as BitmapDrawable).bitmap
        } else {
            (context.resources.getDrawable(R.mipmap.idel_icon) as BitmapDrawable).bitmap
        }
        bitmap =  if (isConnected) {
            (resources.getDrawable(R.mipmap.connecting_bg) as BitmapDrawable).bitmap
        } else {
            (resources.getDrawable(R.mipmap.connect_ing_bg) as BitmapDrawable).bitmap
        }
        // Redraws without the background, leaving the rings, inner disc and idle icon.
        invalidate()
    }

    // Rotates the start of the arc while its sweep stays fixed at 180 degrees
    private val updateListener =
        ValueAnimator.AnimatorUpdateListener { animation: ValueAnimator ->
            startAngle = animation.animatedValue as Float
            endAngle = 90f * 2
            invalidate()
        }

    init {
        setBackgroundColor(Color.parseColor("#212429"))
        // Animates a plain float from -90 to 630 with no target object; updateListener reads the
        // value.
        animation = ObjectAnimator.ofFloat(-90f, 630f)
        startAngle = -90f
        // -90 + 270 gives a first sweep of 270 degrees, replaced by 180 once the animator runs.
        endAngle = startAngle + 90f * 3
        centerText = ""
        isDrawCenterIcon = true
        centerIcon = if (isConnected) {
            (resources.getDrawable(R.mipmap.connected_icon) as BitmapDrawable).bitmap
        } else {
            (resources.getDrawable(R.mipmap.idel_icon) as BitmapDrawable).bitmap
        }
        // isConnecting is still false here, so the first background is connecting_bg.
        bitmap = if (isConnecting) {
            (resources.getDrawable(R.mipmap.connect_ing_bg) as BitmapDrawable).bitmap
        } else {
            (resources.getDrawable(R.mipmap.connecting_bg) as BitmapDrawable).bitmap
        }
        // Runs last because it needs bitmap loaded; onMeasure and onDraw rely on this value.
        size = bitmap.height.toFloat()
    }
}
