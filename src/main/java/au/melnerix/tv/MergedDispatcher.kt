/*
 * Gives one class several roles, chosen by the integer classId, with the four untyped slots
 * holding different data in each role. In role 2 it is a vectorized tween that runs one
 * FloatAnimationSpec over every vector component and reuses its result vectors. In role 1 it
 * adapts framework action-mode callbacks to support wrappers that it caches. In role 19 it decides
 * whether a group is shown and why. In role 20 it holds the Compose state of the sign-in form,
 * where onTvKey moves keyCursor, edits code through type and deleteLast, and reports when the code
 * should be sent. Every method casts the slots to the types its own role stores, so calling it on
 * an object built for another role throws ClassCastException.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package au.melnerix.tv

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.appcompat.view.SupportActionModeWrapper
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuItemWrapperICS
import androidx.appcompat.view.menu.MenuWrapperICS
import androidx.collection.SimpleArrayMap
import androidx.compose.animation.AndroidFlingSpline
import androidx.compose.animation.FlingCalculator
import androidx.compose.animation.core.AnimationVector
import androidx.compose.animation.core.FloatAnimationSpec
import androidx.compose.animation.core.VectorizedAnimationSpec
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.draw.DrawResult
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.text.TextMeasurer
import androidx.core.internal.view.SupportMenuItem
import androidx.media3.exoplayer.source.TrackGroupArray
import au.melnerix.tv.GemsFx
import au.melnerix.tv.GemsHand
import au.melnerix.tv.IptvPane
import au.melnerix.tv.IptvReason
import au.melnerix.tv.IptvReason.ByYou
import au.melnerix.tv.IptvReason.Language
import au.melnerix.tv.IptvReason.Special

/** The sign-in form state: [MergedDispatcher] role 20 (`MelnerixSignInState(20)`). */
typealias MelnerixSignInState = MergedDispatcher

/**
 * The VectorizedAnimationSpec methods only work for role 2; in other roles the first slot is not a
 * FloatAnimationSpec and the cast fails.
 */
class MergedDispatcher : VectorizedAnimationSpec<AnimationVector> {
    @JvmField
    var classId: Int = 0
    @JvmField
    var executorServiceOrNull: Any? = null
    @JvmField
    var readyAsyncCalls: Any? = null
    @JvmField
    var runningAsyncCalls: Any? = null
    @JvmField
    var runningSyncCalls: Any? = null

    /**
     * Only the role and the first slot are set here, so the other three stay null. The animation
     * methods rely on that to create their result vectors on first use.
     */
    constructor(classId: Int, executorServiceOrNull: Any?) {
        this.classId = classId
        this.executorServiceOrNull = executorServiceOrNull
    }

    /**
     * Role 19: the languages to keep, the groups forced shown or hidden, and langOf, which maps a
     * group name to its language.
     */
    constructor(languages: Set<String>, show: Set<String>, hide: Set<String>, langOf: (String) -> String) {
        this.classId = 19
        this.executorServiceOrNull = languages
        this.readyAsyncCalls = show
        this.runningAsyncCalls = hide
        this.runningSyncCalls = langOf
    }

    /**
     * Fills the slots for the role given by classId.
     */
    constructor(classId: Int) {
        this.classId = classId
        // Any classId other than 20 leaves every slot null.
        when (classId) {
            20 -> {
                // The sign-in form (MelnerixSignInState): typed code, key cursor, submitting flag
                // and the error shown under the code.
                this.executorServiceOrNull = mutableStateOf("")
                // The cursor starts at 0, the top-left key, A.
                this.readyAsyncCalls = mutableIntStateOf(0)
                this.runningAsyncCalls = mutableStateOf(false)
                this.runningSyncCalls = mutableStateOf<String?>(null)
            }
        }
    }

    constructor(group: String, groupKey: String, detail: String?, pane: IptvPane) {
        this.classId = 18
        this.executorServiceOrNull = group
        this.readyAsyncCalls = groupKey
        this.runningAsyncCalls = detail
        this.runningSyncCalls = pane
    }

    constructor(hand: GemsHand, fx: GemsFx, pair: Pair<*, *>?, text: TextMeasurer) {
        this.classId = 17
        this.executorServiceOrNull = hand
        this.readyAsyncCalls = fx
        this.runningAsyncCalls = pair
        this.runningSyncCalls = text
    }

    /**
     * Role 1 swaps the usual slot order, putting the callback first and the context second. The
     * wrapper list and the menu map both start empty and only grow.
     */
    constructor(context: Context, callback: android.view.ActionMode.Callback) {
        this.classId = 1
        this.readyAsyncCalls = context
        this.executorServiceOrNull = callback
        this.runningAsyncCalls = ArrayList<SupportActionModeWrapper?>()
        this.runningSyncCalls = SimpleArrayMap<Menu, Menu>(0)
    }

    /** The Burrow tween (BurrowPebble variant 1): one float spec animates every dimension. */
    constructor(spec: FloatAnimationSpec) : this(2, spec)

    /**
     * Both working arrays have one entry per track group and start all false.
     */
    constructor(trackGroups: TrackGroupArray, flags: BooleanArray) {
        this.classId = 14
        this.executorServiceOrNull = trackGroups
        this.readyAsyncCalls = flags
        val length = trackGroups.length
        this.runningAsyncCalls = BooleanArray(length)
        this.runningSyncCalls = BooleanArray(length)
    }

    /**
     * langOf is carried over unchanged, so replacing any of the sets gives a new filter and leaves
     * this one as it was.
     */
    fun copy(
        languages: Set<String> = executorServiceOrNull as Set<String>,
        show: Set<String> = readyAsyncCalls as Set<String>,
        hide: Set<String> = runningAsyncCalls as Set<String>
    ): MergedDispatcher = MergedDispatcher(languages, show, hide, runningSyncCalls as (String) -> String)

    /**
     * The two special groups always pass. Any other group passes only when langOf(group) is in the
     * languages set.
     */
    public fun byLanguage(group: String): Boolean {
        return group == "Live Sports" || group == "Live TV" ||
            (executorServiceOrNull as Set<*>).contains((runningSyncCalls as (String) -> Any?)(group))
    }

    /**
     * Has the same effect as deleteLast, because dropLast on an empty string returns it unchanged.
     * The error is cleared even when nothing was removed.
     */
    public fun delete() {
        if (code.length > 0) {
            code = code.dropLast(1)
        }
        setError(null)
    }

    /**
     * Matches on identity, so the callback gets the same wrapper object for the same mode on every
     * call. Unmatched modes get a new wrapper, which is appended and never removed here.
     */
    public fun getActionModeWrapper(mode: ActionMode): SupportActionModeWrapper {
        val wrappers = runningAsyncCalls as ArrayList<SupportActionModeWrapper?>
        val size = wrappers.size
        for (i in 0 until size) {
            val wrapper = wrappers.get(i)
            if (wrapper != null && wrapper.mWrappedObject === mode) {
                return wrapper
            }
        }

        val wrapper = SupportActionModeWrapper(readyAsyncCalls as Context, mode)
        wrappers.add(wrapper)
        return wrapper
    }

    /**
     * Backed by MutableState, so Compose readers of code recompose when it changes.
     */
    public var code: String
        get() = (executorServiceOrNull as MutableState<String>).value
        set(value) {
            (executorServiceOrNull as MutableState<String>).value = value
        }

    public override fun getDurationNanos(
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector
    ): Long {
        // The vector lasts as long as its slowest component: components taking 200 ms and 300 ms
        // give 300 ms. A zero-length vector gives 0.
        var maxDuration: Long = 0
        var i = 0
        val vectorSize = initialValue.size
        while (i < vectorSize) {
            val spec = executorServiceOrNull as FloatAnimationSpec
            val start = initialValue.get(i)
            val end = targetValue.get(i)
            val velocity = initialVelocity.get(i)
            val duration = spec.getDurationNanos(start, end, velocity)
            maxDuration = Math.max(maxDuration, duration)
            i++
        }
        return maxDuration
    }

    public override fun getEndVelocity(
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector
    ): AnimationVector {
        // Created on the first call and reused, so each call overwrites and returns the same
        // instance that earlier callers received.
        if (runningSyncCalls == null) {
            runningSyncCalls = initialVelocity.newVector()
        }
        val endVel = runningSyncCalls as AnimationVector
        var i = 0
        val endVelocitySize = endVel.size
        while (i < endVelocitySize) {
            val spec = executorServiceOrNull as FloatAnimationSpec
            val start = initialValue.get(i)
            val end = targetValue.get(i)
            val vel = initialVelocity.get(i)
            endVel.set(i, spec.getEndVelocity(start, end, vel))
            i++
        }
        return endVel
    }

    public override fun getValueFromNanos(
        playTimeNanos: Long,
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector
    ): AnimationVector {
        // The same reuse applies to the value vector: it is sized from the first initialValue and
        // filled in place.
        if (readyAsyncCalls == null) {
            readyAsyncCalls = initialValue.newVector()
        }
        val value = readyAsyncCalls as AnimationVector
        var i = 0
        val valueSize = value.size
        while (i < valueSize) {
            val spec = executorServiceOrNull as FloatAnimationSpec
            val initialVal = initialValue.get(i)
            val targetVal = targetValue.get(i)
            val velocity = initialVelocity.get(i)
            value.set(i, spec.getValueFromNanos(playTimeNanos, initialVal, targetVal, velocity))
            i++
        }
        return value
    }

    public override val isInfinite: Boolean
        get() = false

    public override fun getVelocityFromNanos(
        playTimeNanos: Long,
        initialValue: AnimationVector,
        targetValue: AnimationVector,
        initialVelocity: AnimationVector
    ): AnimationVector {
        // Reused across calls like the value vector.
        if (runningAsyncCalls == null) {
            runningAsyncCalls = initialVelocity.newVector()
        }
        val velocityVector = runningAsyncCalls as AnimationVector
        var i = 0
        val velocitySize = velocityVector.size
        while (i < velocitySize) {
            val spec = executorServiceOrNull as FloatAnimationSpec
            velocityVector.set(i, spec.getVelocityFromNanos(
                playTimeNanos, initialValue.get(i), targetValue.get(i), initialVelocity.get(i)))
            i++
        }
        return velocityVector
    }

    /**
     * Fling overload with no target. Each component gets its own FlingCalculator result, computed
     * from that component's initial velocity.
     */
    public fun getVelocityFromNanos(
        playTimeNanos: Long,
        initialValue: AnimationVector,
        initialVelocity: AnimationVector
    ): AnimationVector {
        // Shares the runningAsyncCalls cache with the four-argument overload, so both overloads
        // write into and return the same vector.
        if (runningAsyncCalls == null) {
            runningAsyncCalls = initialValue.newVector()
        }
        val velocityVector = runningAsyncCalls as AnimationVector
        var i = 0
        val velocitySize = velocityVector.size
        while (i < velocitySize) {
            val spec = executorServiceOrNull as DrawResult
            val initVel = initialVelocity.get(i)
            // Integer division drops sub-millisecond time: 150,400,000 ns gives 150 ms. With a
            // duration of 300 ms, the fraction is 0.5.
            val playTimeMillis = playTimeNanos / 1000000L
            val flingInfo = (spec.block as FlingCalculator).flingInfo(initVel)
            val duration = flingInfo.duration
            // A zero duration uses fraction 1, the end of the spline.
            val fraction = if (duration > 0L) {
                playTimeMillis.toFloat() / duration
            } else {
                1.0f
            }
            val velCoeff = AndroidFlingSpline.flingPosition(fraction).velocityCoefficient
            val sign = Math.signum(flingInfo.initialVelocity)
            // The distance per millisecond times 1000 gives a velocity per second, with its
            // direction taken from the sign of the fling's initial velocity.
            velocityVector.set(i, sign * velCoeff * flingInfo.distance / duration * 1000.0f)
            i++
        }
        return velocityVector
    }

    /**
     * The menu item is wrapped anew on each click, unlike menus, which are cached.
     */
    public fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        return (executorServiceOrNull as android.view.ActionMode.Callback).onActionItemClicked(
            getActionModeWrapper(mode), MenuItemWrapperICS(readyAsyncCalls as Context, item as SupportMenuItem))
    }

    /**
     * Menu wrappers are keyed by the framework menu, so creating the action mode again for the
     * same menu reuses its wrapper.
     */
    public fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        val callback = executorServiceOrNull as android.view.ActionMode.Callback
        val wrapper = getActionModeWrapper(mode)
        val menus = runningSyncCalls as SimpleArrayMap<Menu, Menu>
        var wrappedMenu = menus.get(menu)
        if (wrappedMenu == null) {
            wrappedMenu = MenuWrapperICS(readyAsyncCalls as Context, menu as MenuBuilder)
            menus.put(menu, wrappedMenu)
        }
        return callback.onCreateActionMode(wrapper, wrappedMenu)
    }

    public fun reason(group: String): IptvReason {
        // The hidden set is checked first, so a group in both sets gives ByYou(false).
        val byYou: Boolean? = if ((runningAsyncCalls as Set<*>).contains(group)) {
            false
        } else if ((readyAsyncCalls as Set<*>).contains(group)) {
            true
        } else {
            null
        }
        if (byYou != null) {
            return ByYou(byYou)
        }
        // A group in neither set gets a language reason, unless it is one of the two special
        // groups, which get Special.
        if (group != "Live Sports" && group != "Live TV") {
            return Language((runningSyncCalls as (String) -> String)(group), byLanguage(group))
        }
        return Special
    }

    /**
     * Setting null brings back the hint in place of an error.
     */
    public fun setError(error: String?) {
        (runningSyncCalls as MutableState<String?>).value = error
    }

    /** Sign-in form: the error under the code, or null for the hint. */
    public val status: String?
        get() = (runningSyncCalls as MutableState<String?>).value

    /** Sign-in form: true while a redeem is running. */
    public var submitting: Boolean
        get() = (runningAsyncCalls as MutableState<Boolean>).value
        set(value) {
            (runningAsyncCalls as MutableState<Boolean>).value = value
        }

    /**
     * Sign-in form: the on-screen key under the cursor, 0-31 the letter keys row by row, then
     * MelnerixSignIn.ACTION_KEYS 32 Delete, 33 Clear and 34 Sign in.
     */
    public var keyCursor: Int
        get() = (readyAsyncCalls as MutableIntState).intValue
        set(value) {
            (readyAsyncCalls as MutableIntState).intValue = value
        }

    /**
     * Sign-in form: one key press. The D-pad moves the cursor over the 4 x 8 letter keys and the
     * Delete / Clear / Sign in row (each of those sits under the letter columns it spans), OK or
     * Enter presses the key under the cursor, letters and digits typed on a keyboard go straight
     * into the code and Backspace deletes. Returns true only when the code should be sent: Sign in
     * pressed with all 8 characters entered and no sign-in running.
     */
    public fun onTvKey(ev: KeyEvent): Boolean {
        // Only key-down events act, so a single press is never handled twice.
        if (ev.type != KeyEventType.KeyDown) return false
        val cursor = keyCursor
        val onActions = cursor in MelnerixSignIn.ACTION_KEYS
        when (ev.key) {
            Key.DirectionUp -> keyCursor = when {
                // From the action row, Up goes to the bottom letter row: Delete 32 to 25, Clear 33
                // to 27 and Sign in 34 to 30. On the top row, Up stays put.
                onActions -> 24 + intArrayOf(1, 3, 6)[cursor - 32]
                cursor >= 8 -> cursor - 8
                else -> cursor
            }
            Key.DirectionDown -> keyCursor = when {
                onActions -> cursor
                // Down from the bottom letter row picks the action key under that column: 29 % 8 =
                // 5 gives 34, Sign in. On the action row, Down does nothing.
                cursor >= 24 -> when (cursor % 8) { 0, 1 -> 32; 2, 3, 4 -> 33; else -> 34 }
                else -> cursor + 8
            }
            // Left and Right stop at the row edges without wrapping: columns 0 and 7 on letter
            // rows, keys 32 and 34 on the action row.
            Key.DirectionLeft -> if (if (onActions) cursor > 32 else cursor % 8 > 0) keyCursor = cursor - 1
            Key.DirectionRight -> if (if (onActions) cursor < 34 else cursor % 8 < 7) keyCursor = cursor + 1
            Key.DirectionCenter, Key.Enter, Key.NumPadEnter -> when (cursor) {
                32 -> deleteLast()
                33 -> {
                    code = ""
                    setError(null)
                }
                // Sign in only signals the caller. It neither sets submitting nor clears the code,
                // so the caller must set submitting to block a second send.
                34 -> return code.length == 8 && !submitting
                else -> type("ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[cursor])
            }
            Key.Backspace, Key.Delete -> deleteLast()
            else -> if (ev.utf16CodePoint > 0) type(ev.utf16CodePoint.toChar())
        }
        // Every path except Sign in ends here, so a navigation or edit never triggers a send.
        return false
    }

    private fun deleteLast() {
        code = code.dropLast(1)
        setError(null)
    }

    public fun type(codePoint: Char) {
        // Upper-casing first lets a keyboard's lowercase 'a' count as A.
        val ch = java.lang.Character.toUpperCase(codePoint)
        // Allowed code characters leave out I, O, 0 and 1
        if ("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".indexOf(ch) != -1 && code.length < 8) {
            code += ch
            setError(null)
        }
    }
}
