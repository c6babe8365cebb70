// Stand-in for its maker's UI library list layout (not served here): lays its children out left
// to right, breaking to a new row when the width runs out, and springs them into their slots with
// the framework's animators.
package com.dratadex.uiutils.breakablelist

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.TimeInterpolator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Point
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sin
import kotlin.math.sqrt

class BreakableListLayout(context: Context, attrs: AttributeSet?) :
    ViewGroup(context, attrs) {

    private var dampingRatio = 1f
    private var stiffness = 1500f
    private var childrenPositionFixed = false
    private val slots = HashMap<View, Point>()

    fun setSpringDampingRatio(dampingRatio: Float) {
        this.dampingRatio = dampingRatio
    }

    fun setSpringStiffness(stiffness: Float) {
        this.stiffness = stiffness
    }

    fun setChildrenPositionFixed(fixed: Boolean) {
        childrenPositionFixed = fixed
    }

    // Measures the children and places them in rows of the given width; returns the total height.
    private fun placeChildren(width: Int, widthMeasureSpec: Int, heightMeasureSpec: Int): Int {
        slots.clear()
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            if (x > paddingLeft && x + child.measuredWidth > width - paddingRight) {
                x = paddingLeft
                y += rowHeight
                rowHeight = 0
            }
            slots[child] = Point(x, y)
            x += child.measuredWidth
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        return y + rowHeight + paddingBottom
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) Int.MAX_VALUE
        else MeasureSpec.getSize(widthMeasureSpec)
        val height = placeChildren(width, widthMeasureSpec, heightMeasureSpec)
        val measuredWidth = if (width == Int.MAX_VALUE) slots.keys.sumOf { it.measuredWidth } + paddingLeft + paddingRight
        else width
        setMeasuredDimension(measuredWidth, resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        for ((child, slot) in slots) {
            if (child.parent != this) continue
            val shownX = child.x
            val shownY = child.y
            child.layout(slot.x, slot.y, slot.x + child.measuredWidth, slot.y + child.measuredHeight)
            // While fixed, a child stays where it shows, whatever slot it got.
            if (childrenPositionFixed) {
                child.x = shownX
                child.y = shownY
            }
        }
    }

    fun animateToOrder(callback: (() -> Unit)?) {
        childrenPositionFixed = false
        if (width == 0) {
            requestLayout()
            callback?.invoke()
            return
        }
        val specWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY)
        placeChildren(width, specWidth, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        // Every child moves from where it shows now to its slot.
        val offsets = slots.map { (child, slot) ->
            val offset = Point((child.x - slot.x).toInt(), (child.y - slot.y).toInt())
            child.layout(slot.x, slot.y, slot.x + child.measuredWidth, slot.y + child.measuredHeight)
            child to offset
        }
        requestLayout()
        val spring = SpringInterpolator(dampingRatio, stiffness)
        ValueAnimator.ofFloat(1f, 0f).apply {
            duration = spring.durationMillis
            interpolator = spring
            addUpdateListener { animator ->
                val left = animator.animatedValue as Float
                for ((child, offset) in offsets) {
                    child.translationX = offset.x * left
                    child.translationY = offset.y * left
                }
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    callback?.invoke()
                }
            })
        }.start()
    }

    /**
     * Position of a unit mass on a spring of this stiffness and damping ratio, released at 0 and
     * at rest at 1, over the time it takes to settle.
     */
    private class SpringInterpolator(private val dampingRatio: Float, stiffness: Float) : TimeInterpolator {
        private val naturalFrequency = sqrt(stiffness.toDouble())
        // The slowest decay rate of the motion sets how long it takes to come within 1/1000.
        private val decayRate = if (dampingRatio <= 1f) dampingRatio * naturalFrequency
        else naturalFrequency * (dampingRatio - sqrt(dampingRatio.toDouble() * dampingRatio - 1))
        private val settleSeconds = ln(1000.0) / decayRate
        val durationMillis = (settleSeconds * 1000).toLong()

        override fun getInterpolation(input: Float): Float {
            if (input >= 1f) return 1f
            val t = input * settleSeconds
            val w = naturalFrequency
            val z = dampingRatio.toDouble()
            val position = when {
                z < 1 -> {
                    val wd = w * sqrt(1 - z * z)
                    1 - exp(-z * w * t) * (cos(wd * t) + z * w / wd * sin(wd * t))
                }
                z == 1.0 -> 1 - exp(-w * t) * (1 + w * t)
                else -> {
                    val root = w * sqrt(z * z - 1)
                    val r1 = -z * w + root
                    val r2 = -z * w - root
                    1 - (r2 * exp(r1 * t) - r1 * exp(r2 * t)) / (r2 - r1)
                }
            }
            return position.toFloat()
        }
    }
}
