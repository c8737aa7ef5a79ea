package com.elvarex.cloudstream3.ui.onboarding

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.elvarex.cloudstream3.R
import kotlin.math.min

/**
 * A lightweight, dependency-free "spotlight tour" overlay.
 *
 *  - It never auto-interacts with the app: it only draws a highlight + info card.
 *  - Every step can be left with one tap (skip, next, back button, or a tap anywhere on
 *    the overlay).
 *  - Elements are only added to the view hierarchy while the tour is active, and removed
 *    when it ends.
 *  - All views are resolved lazily through the `target` lambda, right before each step is
 *    shown. If a target is missing or not on screen, its step is skipped gracefully.
 *
 * Usage:
 *   val steps = listOf(
 *       CoachMarkTour.Step(
 *           target = { binding.homeMainPoster },
 *           title = "Ver um conteúdo",
 *           body = "Toque no destaque para abrir."
 *       ),
 *       /* ... */
 *   )
 *   CoachMarkTour.start(activity, steps) { completed -> markAsSeen(completed) }
 */
class CoachMarkTour private constructor(
	private val activity: Activity,
	private val steps: List<Step>,
	private val onFinish: (Boolean) -> Unit,
) {
	/**
	 * A single highlighted element.
	 * @param target View to highlight. Resolved lazily right before the step is shown.
	 * @param title Short headline.
	 * @param body Short explanation (keep it to 1-3 lines).
	 * @param primaryText Override the primary button label (default is the coach_done /
	 * coach_next string).
	 * @param onTargetTap Called when the user taps INSIDE the highlighted area, or the primary
	 * button on the LAST step. Either one ends the tour before the action runs.
	 * @param circle Highlight a circular area instead of a rounded rectangle (icons/logos).
	 */
	class Step(
		val target: (() -> View?)?,
		val title: String,
		val body: String,
		val primaryText: String? = null,
		val onTargetTap: (() -> Unit)? = null,
		val circle: Boolean = false,
	)

	private val root: ViewGroup = activity.findViewById(android.R.id.content)
	/**
	 * Read once. When animators are disabled, every duration drops to 0 and the pulse never
	 * starts.
	 */
	private val animate = ValueAnimator.areAnimatorsEnabled()
	private val overlay = Overlay(activity)
	/**
	 * Stays -1 until the first step is shown. Taps before then are ignored, because getOrNull(-1)
	 * returns null.
	 */
	private var index = -1
	private var finished = false
	/** The delayed show of a step that waits for its scroll; dropped when the tour moves on. */
	private var pendingShow: Runnable? = null
	private fun dp(v: Float) = v * activity.resources.displayMetrics.density

	private val backCallback = object : OnBackPressedCallback(true) {
		override fun handleOnBackPressed() = finish(completed = false)
	}

	private fun show() {
		root.addView(overlay, FrameLayout.LayoutParams(-1, -1))
		(activity as? ComponentActivity)?.onBackPressedDispatcher
			?.addCallback(backCallback)
		overlay.alpha = 0f
		// Deferred until after layout, so the overlay has a size and a window position for
		// targetRect and moveHole.
		overlay.post {
			guarded {
				overlay.animate().alpha(1f)
					.setDuration(if (animate) 260L else 0).start()
				goTo(0)
			}
		}
	}

	/**
	 * When the allowed range is empty (max < min), returns the midpoint instead of calling
	 * coerceIn, which would throw. For example, min 16 and max 10 gives 13.
	 */
	private fun clampSafe(value: Float, min: Float, max: Float): Float =
		if (max < min) (min + max) / 2f else value.coerceIn(min, max)

	private fun targetRect(step: Step): RectF? {
		val t = step.target?.invoke() ?: return null
		if (!t.isShown || t.width == 0 || t.height == 0) return null
		val a = IntArray(2)
		val b = IntArray(2)
		t.getLocationInWindow(a)
		overlay.getLocationInWindow(b)
		// Converts the target's window coordinates into overlay-local coordinates.
		val cx = a[0] - b[0] + t.width / 2f
		val cy = a[1] - b[1] + t.height / 2f
		return if (step.circle) {
			// For example, a 48x40 view at density 2 gives a radius of 20 * 0.85 + 12 = 29 px.
			val r = min(t.width, t.height) / 2f * 0.85f + dp(6f)
			RectF(cx - r, cy - r, cx + r, cy + r)
		} else {
			val p = dp(8f)
			RectF(
				cx - t.width / 2f - p, cy - t.height / 2f - p,
				cx + t.width / 2f + p, cy + t.height / 2f + p
			)
		}
	}

	private fun isFullyOnScreen(v: View): Boolean {
		val r = Rect()
		return v.getGlobalVisibleRect(r) && r.width() == v.width && r.height() == v.height
	}

	private fun goTo(i: Int) {
		if (finished) return
		pendingShow?.let { overlay.removeCallbacks(it) }
		if (i >= steps.size) {
			finish(completed = true)
			return
		}
		val step = steps[i]
		val t = step.target?.invoke()?.takeIf { it.isShown && it.width > 0 }
		if (t != null && !isFullyOnScreen(t)) {
			// Scroll just enough to reveal the target, then highlight it.
			t.requestRectangleOnScreen(Rect(0, 0, t.width, t.height), false)
			// Gives the scroll time to settle. The rect is then resolved again inside show.
			pendingShow = Runnable { guarded { show(i, step) } }
			overlay.postDelayed(pendingShow, if (animate) 380L else 60L)
			return
		}
		show(i, step)
	}

	private fun show(i: Int, step: Step) {
		if (finished) return
		val rect = targetRect(step)
		// A step that has a target but no usable rect is skipped. A step with a null target shows
		// a centred card with no hole. If every remaining step is skipped, goTo reaches the end
		// and finishes with completed = true.
		if (step.target != null && rect == null) {
			goTo(i + 1) // target missing → skip it
			return
		}
		index = i
		// A circle uses half its width, which gives a full circle. A rounded rect caps the corner
		// radius at half the height, so it is at most a pill.
		overlay.moveHole(
			rect,
			if (step.circle && rect != null) rect.width() / 2f
			else if (rect != null) min(dp(20f), rect.height() / 2f) else 0f,
		)
		overlay.showCard(step, i)
	}

	private fun next() = guarded {
		overlay.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
		goTo(index + 1)
	}

	/**
	 * Any exception closes the tour as not completed. The finish call is wrapped in runCatching so
	 * a second failure cannot escape.
	 */
	private inline fun guarded(block: () -> Unit) {
		try {
			block()
		} catch (e: Exception) {
			Log.e("CoachMarkTour", "tour failed, closing it", e)
			runCatching { finish(completed = false) }
		}
	}

	/**
	 * Only the first call has any effect. onFinish runs right away, while the overlay stays
	 * attached until its fade-out ends.
	 */
	private fun finish(completed: Boolean) {
		if (finished) return
		finished = true
		backCallback.remove()
		overlay.stopPulse()
		overlay.animate().alpha(0f)
			.setDuration(if (animate) 200L else 0)
			.withEndAction {
				root.removeView(overlay)
			}
			.start()
		onFinish(completed)
	}

	/** Dim backdrop with a rounded "hole" over the target + an anchored card. */
	@SuppressLint("ViewConstructor")
	private inner class Overlay(ctx: Context) : FrameLayout(ctx) {
		private var hole: RectF? = null
		private var holeRadius = 0f
		private val dimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
			color = Color.argb(225, 0, 0, 0)
		}
		private val clearPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
			xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
		}
		// Stroke paint for the rings drawn around the hole.
		private val ringPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
		private val caretPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = CARD_COLOR }
		private val caretPath = Path()
		private var caretUp = false
		private var caretX = 0f
		private var showCaret = false
		private var pulse = 0f
		private val pulseAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
			duration = 1600
			repeatCount = ValueAnimator.INFINITE
			addUpdateListener { pulse = it.animatedValue as Float; invalidate() }
		}

		fun stopPulse() = pulseAnimator.cancel()

		private var cardTop = 0f
		private var cardHeight = 0f

		private val card: LinearLayout
		private val stepLabel: TextView
		private val title: TextView
		private val body: TextView
		private val progress: LinearLayout
		private val skip: TextView
		private val primary: TextView

		init {
			// FrameLayout skips onDraw unless this is cleared.
			setWillNotDraw(false)
			// The hole is drawn with a CLEAR transfer mode, which erases pixels only within this
			// view's own offscreen layer. That lets the app show through the hole instead of the
			// erased area turning black.
			setLayerType(LAYER_TYPE_HARDWARE, null)
			// Clickable so that touches landing on the overlay are consumed.
			isClickable = true
			isFocusable = false
			elevation = dp(40f)

			val bold = ResourcesCompat.getFont(ctx, R.font.productsans_bold) ?: Typeface.DEFAULT_BOLD
			val regular = ResourcesCompat.getFont(ctx, R.font.productsans_regular) ?: Typeface.DEFAULT

			// Card
			card = LinearLayout(ctx).apply {
				orientation = LinearLayout.VERTICAL
				val padH = dp(20f).toInt()
				setPadding(padH, dp(18f).toInt(), padH, dp(14f).toInt())
				background = GradientDrawable().apply {
					cornerRadius = dp(18f)
					setColor(CARD_COLOR)
					setStroke(dp(1f).toInt(), Color.argb(38, 255, 255, 255))
				}
				elevation = dp(16f)
				alpha = 0f
			}

			stepLabel = TextView(ctx).apply {
				typeface = bold
				textSize = 12f
				letterSpacing = 0.08f
				setTextColor(MUTED)
			}
			title = TextView(ctx).apply {
				typeface = bold
				textSize = 22f
				letterSpacing = -0.01f
				setTextColor(INK)
				setPadding(0, dp(10f).toInt(), 0, 0)
			}
			body = TextView(ctx).apply {
				typeface = regular
				textSize = 14.5f
				setLineSpacing(dp(3f), 1f)
				setTextColor(MUTED)
				setPadding(0, dp(6f).toInt(), 0, 0)
			}
			progress = LinearLayout(ctx).apply {
				orientation = LinearLayout.HORIZONTAL
				setPadding(0, dp(16f).toInt(), 0, 0)
			}

			// Buttons row
			skip = TextView(ctx).apply {
				typeface = bold
				textSize = 14f
				text = ctx.getString(R.string.coach_skip)
				setTextColor(MUTED)
				val p = dp(12f).toInt()
				setPadding(p, p, p, p)
				isFocusable = true
				setOnClickListener { finish(completed = false) }
			}
			primary = TextView(ctx).apply {
				typeface = bold
				textSize = 14.5f
				setTextColor(Color.BLACK)
				gravity = Gravity.CENTER
				setPadding(dp(20f).toInt(), dp(11f).toInt(), dp(20f).toInt(), dp(11f).toInt())
				background = GradientDrawable().apply {
					cornerRadius = dp(99f)
					setColor(INK)
				}
				isFocusable = true
				setOnClickListener {
					val last = steps.getOrNull(index)
					// On the last step with an action, the tour finishes before the action runs.
					// Otherwise next() is called, and on the last step that finishes with
					// completed = true.
					if (index == steps.lastIndex && last?.onTargetTap != null) {
						// Last step with an action: finish the tour and trigger the action.
						finish(completed = true)
						last.onTargetTap?.invoke()
					} else {
						next()
					}
				}
			}
			val buttons = LinearLayout(ctx).apply {
				orientation = LinearLayout.HORIZONTAL
				gravity = Gravity.CENTER_VERTICAL
				setPadding(0, dp(14f).toInt(), 0, 0)
			}
			buttons.addView(skip, LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT
			).apply { marginStart = -dp(12f).toInt() }) // visually align with the card edge
			buttons.addView(
				View(ctx),
				LinearLayout.LayoutParams(0, 1, 1f)
			)
			buttons.addView(primary)

			card.addView(stepLabel)
			card.addView(title)
			card.addView(body)
			card.addView(progress)
			card.addView(buttons)
			addView(card, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))

			if (animate) {
				pulseAnimator.start()
			}
		}

		/**
		 * Glides the hole between targets so it is always obvious what is being explained.
		 * About half a second with an emphasized-decelerate curve: quick but never jumpy.
		 */
		fun moveHole(target: RectF?, radius: Float) {
			// Cancelled first so two animators never write to hole at the same time.
			holeAnimator?.cancel()
			// The first hole shrinks in from the full overlay bounds, with its radius growing from
			// 0. When there is no target, or no previous hole, it jumps without animating.
			val from = hole ?: if (target != null)
				RectF(0f, 0f, width.toFloat(), height.toFloat()) else null
			if ((!animate) || from == null || target == null) {
				hole = target
				holeRadius = radius
				invalidate()
				return
			}
			val fromR = if (hole != null) holeRadius else 0f
			holeAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
				duration = 520
				interpolator = EMPHASIZED
				addUpdateListener {
					val t = it.animatedValue as Float
					hole = RectF(
						lerp(from.left, target.left, t), lerp(from.top, target.top, t),
						lerp(from.right, target.right, t), lerp(from.bottom, target.bottom, t),
					)
					holeRadius = lerp(fromR, radius, t)
					invalidate()
				}
				start()
			}
		}

		private var holeAnimator: ValueAnimator? = null

		fun showCard(step: Step, i: Int) {
			val reveal = {
				guarded {
					// For example, the third of seven steps reads "03 / 07".
					stepLabel.text = String.format("%02d / %02d", i + 1, steps.size)
					stepLabel.isVisible = steps.size > 1
					title.text = step.title
					body.text = step.body
					primary.text = step.primaryText
						?: context.getString(if (i == steps.lastIndex) R.string.coach_done else R.string.coach_next)
					// Uses invisible rather than gone, so the primary button keeps its position on
					// the last step.
					skip.isInvisible = i == steps.lastIndex
					buildProgress(i)
					positionCard(targetRect(step))

					card.announceForAccessibility("${step.title}. ${step.body}")
					// The card starts 14dp off its final spot, on the side away from the target,
					// then slides in.
					card.translationY = if (caretUp) -dp(14f) else dp(14f)
					card.scaleX = 0.96f
					card.scaleY = 0.96f
					card.animate().alpha(1f).translationY(0f).scaleX(1f).scaleY(1f)
						.setDuration(if (animate) 380L else 0)
						.setStartDelay(if (animate) 140L else 0)
						.setInterpolator(EMPHASIZED)
						.setListener(null)
						.start()
					primary.requestFocus()
				}
			}
			if (card.alpha > 0f && animate) {
				// Collapse the current card FIRST, then re-measure and place the new one.
				card.animate().alpha(0f).setDuration(120).setStartDelay(0)
					.setListener(object : AnimatorListenerAdapter() {
						override fun onAnimationEnd(animation: Animator) {
							// ViewPropertyAnimator keeps its listener for later animations, so it
							// is cleared here to stop reveal from firing again.
							card.animate().setListener(null)
							reveal()
						}
					})
					.start()
			} else {
				reveal()
			}
		}

		private fun buildProgress(current: Int) {
			progress.removeAllViews()
			progress.isVisible = steps.size > 1
			for (s in steps.indices) {
				val bar = View(context).apply {
					background = GradientDrawable().apply {
						cornerRadius = dp(99f)
						setColor(if (s <= current) INK else Color.argb(45, 255, 255, 255))
					}
				}
				// The current step's bar gets weight 2.2 and the others 1. With 4 steps, the
				// current bar takes 2.2/5.2 of the row width.
				val lp = LinearLayout.LayoutParams(0, dp(2f).toInt(), if (s == current) 2.2f else 1f)
				lp.marginEnd = if (s == steps.lastIndex) 0 else dp(5f).toInt()
				progress.addView(bar, lp)
			}
		}

		private fun positionCard(target: RectF?) {
			val margin = dp(16f)
			// Overlay width minus 16dp on each side, capped at 380dp.
			val width = (width - 2 * margin).coerceAtMost(dp(380f))
			val lp = card.layoutParams as LayoutParams
			lp.width = width.toInt()
			card.layoutParams = lp
			card.measure(
				MeasureSpec.makeMeasureSpec(width.toInt(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
			)
			val h = card.measuredHeight.toFloat()
			val gap = dp(14f)
			// Resolve position BEFORE invalidating, so the caret is drawn once, in place.
			if (target == null) {
				showCaret = false
				lp.leftMargin = ((this.width - width) / 2).toInt()
				card.layoutParams = lp
				cardTop = (height - h) / 2
			} else {
				showCaret = true
				val left = clampSafe(target.centerX() - width / 2, margin, this.width - width - margin)
				lp.leftMargin = left.toInt()
				card.layoutParams = lp
				// If the target is in the top half, the card goes below it and the caret points
				// up.
				caretUp = target.centerY() < height / 2f
				cardTop = if (caretUp) {
					clampSafe(target.bottom + gap, margin, this.height - h - margin)
				} else {
					clampSafe(target.top - gap - h, margin, this.height - h - margin)
				}
				// Keeps the caret at least 26dp from the card edges, so it stays on the flat part
				// of the rounded card.
				caretX = clampSafe(target.centerX(), left + dp(26f), left + width - dp(26f))
			}
			cardHeight = h
			lp.topMargin = cardTop.toInt()
			card.layoutParams = lp
			invalidate()
		}

		override fun onDraw(canvas: Canvas) {
			canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), dimPaint)
			val h = hole ?: return

			// Punch the hole through the dim.
			canvas.drawRoundRect(h, holeRadius, holeRadius, clearPaint)

			// Steady edge glow: always present, the hole is never anonymous.
			ringPaint.color = INK
			for (gap in 1..8) {
				val spread = dp(2f) * gap
				ringPaint.strokeWidth = dp(2.5f)
				// The glow fades outward: gap 1 gives alpha 30, and gap 8 gives alpha 3.
				ringPaint.alpha = (34 * (1f - gap / 9f)).toInt()
				canvas.drawRoundRect(
					h.left - spread, h.top - spread, h.right + spread, h.bottom + spread,
					holeRadius + spread, holeRadius + spread, ringPaint,
				)
			}
			// Radar sweep: two staggered expanding rings, fading out as they grow.
			for (offset in floatArrayOf(0f, 0.5f)) {
				// Two rings half a cycle apart. Each wraps from 1 back to 0, growing up to 14dp
				// outside the hole.
				val t = (pulse + offset) % 1f
				val spread = dp(14f) * t
				// The stroke thins from 2dp at the start to 0.5dp as the ring expands.
				ringPaint.strokeWidth = dp(1.5f) * (1f - t) + dp(0.5f)
				ringPaint.color = INK
				ringPaint.alpha = (150 * (1f - t)).toInt()
				canvas.drawRoundRect(
					RectF(h.left - spread, h.top - spread, h.right + spread, h.bottom + spread),
					holeRadius + spread, holeRadius + spread, ringPaint,
				)
			}
			ringPaint.strokeWidth = dp(1.5f)
			ringPaint.color = INK
			ringPaint.alpha = 255
			canvas.drawRoundRect(h, holeRadius, holeRadius, ringPaint)

			// Caret drawn here, so it is part of the overlay and never ghosts behind the dim.
			if (showCaret && card.alpha > 0.05f) {
				val s = dp(9f)
				caretPath.reset()
				if (caretUp) {
					val y = cardTop + card.translationY
					// The base overlaps the card edge by 1px so no seam shows between caret and
					// card.
					caretPath.moveTo(caretX - s, y + 1)
					caretPath.lineTo(caretX, y - s)
					caretPath.lineTo(caretX + s, y + 1)
				} else {
					val y = cardTop + card.translationY + cardHeight
					caretPath.moveTo(caretX - s, y - 1)
					caretPath.lineTo(caretX, y + s)
					caretPath.lineTo(caretX + s, y - 1)
				}
				caretPath.close()
				caretPaint.alpha = (card.alpha * 255).toInt()
				canvas.drawPath(caretPath, caretPaint)
			}
		}

		override fun dispatchDraw(canvas: Canvas) {
			super.dispatchDraw(canvas)
			// While the card fades, keep redrawing so the caret alpha in onDraw follows card.alpha
			// frame by frame.
			if (card.alpha in 0.01f..0.99f) invalidate()
		}

		override fun onTouchEvent(event: MotionEvent): Boolean {
			// Every event is consumed so nothing behind the overlay receives touches. Only
			// ACTION_UP acts.
			if (event.action != MotionEvent.ACTION_UP) return true
			// Taps advance the tour. The target itself is covered by the overlay, so no stray
			// navigation can happen behind it; a tap inside the hole of a step with an action
			// ends the tour and triggers that action (e.g. open a trailer).
			val step = steps.getOrNull(index) ?: return true
			val h = hole
			// Only a tap inside the hole on a step with an action triggers that action. Every
			// other tap advances the tour.
			if (h != null && h.contains(event.x, event.y) && step.onTargetTap != null) {
				finish(completed = true)
				step.onTargetTap?.invoke()
			} else {
				next()
			}
			return true
		}

		override fun onDetachedFromWindow() {
			super.onDetachedFromWindow()
			// Stops the animators from invalidating a view that has been removed.
			pulseAnimator.cancel()
			holeAnimator?.cancel()
		}
	}

	companion object {
		/**
		 * Deceleration ease: things arrive with a soft landing instead of snapping into place.
		 */
		private val EMPHASIZED = PathInterpolator(0.2f, 0f, 0f, 1f)

		/** Dark card, light ink and grey muted text. */
		private val CARD_COLOR = Color.rgb(0x1C, 0x1C, 0x22)
		private const val INK = Color.WHITE
		private val MUTED = Color.rgb(0xA8, 0xA8, 0xB3)

		private fun lerp(a: Float, b: Float, t: Float) = a + (b - a) * t

		/** Steps whose target is not currently found (or not visible) are dropped. */
		fun start(
			activity: Activity,
			steps: List<Step>,
			onFinish: (Boolean) -> Unit = {},
		): CoachMarkTour? {
			// Steps without a target are always kept. When nothing remains or the activity is
			// finishing, null is returned and onFinish is never called.
			val resolved = steps.filter { it.target == null || it.target.invoke()?.isShown == true }
			if (activity.isFinishing || resolved.isEmpty()) return null
			val tour = CoachMarkTour(activity, resolved, onFinish)
			tour.show()
			return tour
		}
	}
}
