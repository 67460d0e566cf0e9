/*
 * Implements many small callbacks behind one Function1: each constructor fixes classId and two
 * captured values, first and second, and invoke switches on classId, casting those values and its
 * single argument to the types that body expects. The bodies draw things (logo brightness checks,
 * mahjong paths, game boards, avatar crops, animated frames), update on-demand and list state,
 * create a player view, and edit home-screen and player settings through AdvancedSettingsState.
 * Instances share no state with each other. A body works only if the caller built it with the
 * right classId and put each value in the expected slot; a mismatch surfaces as a
 * ClassCastException only when invoke runs.
 */
package au.melnerix.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.view.TextureView
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.InfiniteTransition
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer
import au.melnerix.tv.tv2.AdvancedSettingsState
import au.melnerix.tv.tv2.AvatarChoice
import au.melnerix.tv.tv2.AvatarPickerState
import au.melnerix.tv.tv2.AvatarSection
import au.melnerix.tv.tv2.SettingsRowView
import au.melnerix.tv.tv2.SettingsScreenState
import au.melnerix.tv.tv2.Tv2
import au.melnerix.tv.tv2.Tv2PlayerSettings
import au.melnerix.tv.tv2.Tv2AdvRow
import au.melnerix.tv.tv2.Tv2SettingDef
import au.melnerix.tv.tv2.Tv2Skin
import coil.compose.AsyncImagePainter
import coil.compose.AsyncImagePainter.State.Success
import au.melnerix.tv.tv2.Tv2PlayerStore
import kotlinx.coroutines.Job

// Several lambda bodies in one class; classId picks the body that invoke runs.
class IptvBrowserLambda : Function1<Any?, Any?> {
    /**
     * Fixed at construction and never changed; values 0 to 28 select a body, and any other value
     * falls through to the lazy-list body in the else branch.
     */
    val classId: Int
    /**
     * Captured value whose type depends on classId; each branch casts it without checking, so the
     * caller must match it to the body.
     */
    val first: Any?
    val second: Any?

    constructor(unusedA: Int, unusedB: Int, game: SnakeGame, state: State<Float>) {
        classId = 11
        first = game
        second = state
    }

    /**
     * Always builds the paper-round drawing body (classId 6); the Int parameter is ignored.
     */
    constructor(unusedA: Int, game: PaperRoundGame, measurer: TextMeasurer) {
        classId = 6
        first = game
        second = measurer
    }

    /**
     * Stores its arguments crossed: the parameter named first goes into second and the parameter
     * named second into first. Callers using this overload must pass values in the opposite order
     * to the casts in the chosen branch. The Boolean is ignored.
     */
    constructor(classId: Int, first: Any?, second: Any?, unusedB: Boolean) {
        this.classId = classId
        this.second = first
        this.first = second
    }

    /**
     * Stores first and second as given, with classId between them; most bodies are built this way.
     */
    constructor(first: Any?, classId: Int, second: Any?) {
        this.classId = classId
        this.first = first
        this.second = second
    }

    /**
     * Crops an async image around a focus point (classId 28). first is the painter, second the
     * AvatarChoice with focusX/focusY as fractions of the image and a zoom, and arg is the
     * DrawScope. Nothing is drawn while the painter's intrinsic size is unspecified, NaN or
     * non-positive, or while the canvas has a non-positive side, so loading or empty images leave
     * the area blank.
     */
    private fun drawAvatarFocus(arg: Any?): Any? {
        val painter = first as AsyncImagePainter
        val choice = second as AvatarChoice
        val scope = arg as DrawScope
        val focusX = choice.focusX
        val focusY = choice.focusY
        val zoom = choice.zoom
        val intrinsicSize = painter.intrinsicSize
        if (intrinsicSize != Size.Unspecified) {
            if (!intrinsicSize.width.isNaN()) {
                if (!intrinsicSize.height.isNaN() && !(intrinsicSize.width <= 0.0f) &&
                    !(intrinsicSize.height <= 0.0f) &&
                    !(scope.size.width <= 0.0f) &&
                    !(scope.size.height <= 0.0f)
                ) {
                    val imageWidth = intrinsicSize.width
                    val imageHeight = intrinsicSize.height
                    // The crop starts as a square side of the image's shorter edge divided by
                    // zoom; a zoom below 1 is treated as 1, so the crop never grows past the
                    // image. Example: a 400x300 image at zoom 2 gives 150.
                    var cropHeight = minOf(imageWidth, imageHeight) / (if (zoom < 1.0f) 1.0f else zoom)
                    val cropWidth: Float
                    // The crop takes the canvas's aspect ratio. On a landscape canvas the width is
                    // stretched: a 200x100 canvas turns height 150 into width 200*150/100 = 300.
                    // On a portrait canvas the width keeps the square side and the height is
                    // stretched by the block below instead.
                    if (scope.size.width >= scope.size.height) {
                        cropWidth = scope.size.width * cropHeight / scope.size.height
                    } else {
                        cropWidth = cropHeight
                    }
                    if (!(scope.size.width >= scope.size.height)) {
                        cropHeight = scope.size.height * cropHeight / scope.size.width
                    }
                    // Shrinks the crop uniformly if it is larger than the image in either
                    // direction, so visibleWidth never exceeds imageWidth and the coerceIn ranges
                    // below are never empty. In the 400x300 example, fit = min(1, 400/300,
                    // 300/150) = 1.
                    val fit = minOf(1.0f, minOf(imageWidth / cropWidth, imageHeight / cropHeight))
                    val visibleWidth = cropWidth * fit
                    val two = 2f
                    val halfWidth = visibleWidth / two
                    // Centres the crop on the focus point, clamped so the crop stays inside the
                    // image. With focusX 0.5 the centre is 200, which lies inside [150, 250] and
                    // is kept; focusX 0.9 would give 360, which clamps to 250.
                    val centerX = (focusX * imageWidth).coerceIn(halfWidth, imageWidth - halfWidth)
                    val halfHeight = cropHeight * fit / two
                    val centerY = (focusY * imageHeight).coerceIn(halfHeight, imageHeight - halfHeight)
                    // One scale serves both axes because the crop shares the canvas's aspect
                    // ratio: 200/300 = 0.667 maps the 300-wide crop onto the 200-wide canvas, and
                    // 150 * 0.667 = 100 fills the height.
                    val scale = scope.size.width / visibleWidth
                    // Shifts the crop's top-left corner to the canvas origin. In the example dx =
                    // -(200-150)*0.667 = -33.3 and dy = -(150-75)*0.667 = -50; the whole image is
                    // then drawn at 266.7x200 so that the cropped part lands on the canvas.
                    val dx = -(centerX - halfWidth) * scale
                    val dy = -(centerY - halfHeight) * scale
                    val drawWidth = imageWidth * scale
                    val drawHeight = imageHeight * scale
                    // translate puts the reverse translate in finally, so later drawing in the same
                    // scope is not left shifted even if the painter throws.
                    scope.translate(dx, dy) {
                        with(painter) { draw(Size(drawWidth, drawHeight)) }
                    }
                }
            }
        }
        return Unit
    }

    /**
     * Casts arg and the captured values to the types of the branch chosen by classId. It returns
     * Unit except in classId 4 (an object holding the owner and observer), 9 (the created
     * TextureView) and 27 (a key string).
     */
    override fun invoke(arg: Any?): Any? {
        when (classId) {
            // Decides whether a channel logo loaded from url is dark enough to need a plate behind
            // it, and writes the answer into the Boolean state. Results are cached per url, and
            // the whole check runs while holding the cache's lock, so concurrent loads of one url
            // compute it once.
            0 -> {
                val url = first as String
                val state = second as MutableState<Boolean>
                val success = arg as Success
                val drawable: Drawable = success.result.drawable
                val cache = iptvLogoPlateCache
                val needsPlate: Boolean = synchronized(cache) {
                    val cached = cache.get(url)
                    if (cached != null) {
                        cached
                    } else {
                        // Samples the logo by drawing it into a 32x32 bitmap. The drawable's own
                        // bounds are saved and put back afterwards, because the same drawable may
                        // still be drawn elsewhere at its real size.
                        val bitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)
                        val rect = android.graphics.Rect(drawable.getBounds())
                        drawable.setBounds(0, 0, 32, 32)
                        drawable.draw(Canvas(bitmap))
                        drawable.setBounds(rect)
                        var opaqueCount = 0
                        var opaqueLuminance = 0.0
                        var alphaSum = 0.0
                        var opaqueMax = 0.0
                        var weightedLuminance = 0.0
                        var weightedMax = 0.0
                        for (y in 0 until 32) {
                            for (x in 0 until 32) {
                                val pixel = bitmap.getPixel(x, y)
                                val alpha = Color.alpha(pixel)
                                // Fully transparent pixels are skipped. Partly transparent ones
                                // count in proportion to their alpha, and pixels with alpha of at
                                // least 230 also count in the separate opaque tallies.
                                if (alpha != 0) {
                                    val red = Color.red(pixel) / 255.0
                                    val green = Color.green(pixel) / 255.0
                                    val blue = Color.blue(pixel) / 255.0
                                    // Relative luminance with the standard sRGB/Rec. 709 weights,
                                    // applied to channels passed through iptvNeedsLogoPlateLinear;
                                    // maxChannel tracks the brightest raw channel so that
                                    // saturated colours are not judged dark.
                                    val redPart = iptvNeedsLogoPlateLinear(red) * 0.2126
                                    val redGreenPart = iptvNeedsLogoPlateLinear(green) * 0.7152 + redPart
                                    val luminance = iptvNeedsLogoPlateLinear(blue) * 0.0722 + redGreenPart
                                    val maxChannel = maxOf(red, maxOf(green, blue))
                                    val weight = alpha / 255.0
                                    alphaSum += weight
                                    weightedLuminance = luminance * weight + weightedLuminance
                                    weightedMax = weight * maxChannel + weightedMax
                                    if (alpha >= 230) {
                                        opaqueLuminance += luminance
                                        opaqueMax += maxChannel
                                        opaqueCount++
                                    }
                                }
                            }
                        }
                        bitmap.recycle()
                        val opaque = opaqueCount.toDouble()
                        // Under 3% of the 1024 pixels opaque: judge by alpha-weighted averages instead
                        val result = if (opaque < 30.72) {
                            alphaSum > 0.0 && weightedLuminance / alphaSum < 0.1 && weightedMax / alphaSum < 0.45
                        } else {
                            opaqueLuminance / opaque < 0.1 && opaqueMax / opaque < 0.45
                        }
                        iptvLogoPlateCache.put(url, result)
                        result
                    }
                }
                // The state is set outside the lock, on both the cached and the freshly computed
                // path.
                state.value = needsPlate
                return Unit
            }
            1 -> {
                // Runs when a multiview coroutine completes, dropping it from the jobs collection
                // so the collection holds only jobs still tracked.
                val multiview = first as IptvMultiview
                val coroutine = second as Job
                multiview.jobs.remove(coroutine)
                return Unit
            }
            2 -> {
                // Draws a connecting line through the mahjong points in list order. Each point's
                // centre from metrics is multiplied by density, so metrics positions are in
                // density-independent units. The first point starts the path and every later one
                // extends it.
                val list = first as List<*>
                val metrics = second as MjMetrics
                val scope = arg as DrawScope
                val density = scope.density
                val path = Path()
                list.forEachIndexed { index, element ->
                    val centre = metrics.centre(element as MjPoint) * density
                    if (index == 0) {
                        path.moveTo(centre.x, centre.y)
                    } else {
                        path.lineTo(centre.x, centre.y)
                    }
                }
                // The line is drawn twice with the same path: first an 18-density-wide, 35% black
                // shadow, then a 10-density-wide line in MahjongColors.line on top.
                scope.drawPath(
                    path,
                    androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.35f),
                    style = Stroke(density * 18.0f, cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
                val line = MahjongColors.line
                scope.drawPath(path, line, style = Stroke(density * 10.0f, cap = StrokeCap.Round, join = StrokeJoin.Round))
                // Round 14-density dots mark both ends. A single-point list draws both dots at the
                // same spot, and an empty list draws neither.
                val start = list.firstOrNull() as MjPoint?
                if (start != null) {
                    scope.drawCircle(line, density * 14.0f, metrics.centre(start) * density)
                }
                val end = list.lastOrNull() as MjPoint?
                if (end != null) {
                    scope.drawCircle(line, density * 14.0f, metrics.centre(end) * density)
                }
                return Unit
            }
            3 -> {
                // Turns a reminder toggle into a snackbar-style message. When arg is true the
                // message names the release date from OdRelease, falling back to generic text when
                // no release exists.
                val item = first as OdItem
                val state = second as MutableState<Pair<String, Long>>
                val message: String
                if (arg as Boolean) {
                    val release = OdRelease.of(item)
                    message = if (release != null) {
                        "Reminder set: you'll get a notification on " + OdRelease.short(release)
                    } else {
                        "Reminder set: you'll get a notification when it's out"
                    }
                } else {
                    message = "Reminder removed"
                }
                val now = System.currentTimeMillis()
                // The timestamp makes each Pair distinct, so toggling to the same message twice
                // still stores a new value.
                state.value = Pair(message, now)
                return Unit
            }
            4 -> {
                // Registers a DashboardLifecycleObserver wrapping state on the owner's lifecycle
                // (true from ON_RESUME until ON_PAUSE), then returns the effect's dispose result,
                // which removes the same observer instance from the same owner.
                val owner = first as LifecycleOwner
                val state = second as MutableState<Boolean>
                val observer = DashboardLifecycleObserver(3, state)
                owner.lifecycle.addObserver(observer)
                return (arg as DisposableEffectScope).onDispose { owner.lifecycle.removeObserver(observer) }
            }
            5 -> {
                // When built with the crossed constructor these casts read the values in reverse
                // order. The list state takes the new collection only when the screen state's value
                // is not 2, the collection is non-empty and it differs from the current value, so an
                // empty emission never clears a shown list.
                val state = second as State<Int>
                val listState = first as MutableState<List<*>>
                val collection = arg as List<*>
                if (state.value != 2 && !collection.isEmpty() &&
                    collection != listState.value
                ) {
                    listState.value = collection
                }
                return Unit
            }
            6 -> {
                val game = first as PaperRoundGame
                val measurer = second as TextMeasurer
                val scope = arg as DrawScope
                scope.drawStreetFitted(game, measurer)
                return Unit
            }
            7 -> {
                // Sets a graphics layer's alpha: fully hidden once the first animatable reaches
                // 0.5, otherwise it follows the second animatable's value.
                val animatable = first as Animatable<Float, *>
                val alphaAnimatable = second as Animatable<Float, *>
                val scope = arg as GraphicsLayerScope
                scope.alpha = if ((animatable.value as Number).toFloat() >= 0.5f) 0.0f
                else (alphaAnimatable.value as Number).toFloat()
                return Unit
            }
            8 -> {
                // Updates the Boolean state before calling the callback, so the callback already
                // sees the new value when it reads the state.
                val function = first as (Boolean) -> Unit
                val state = second as MutableState<Boolean>
                val value = arg as Boolean
                state.value = value
                function.invoke(value)
                return Unit
            }
            9 -> {
                // Creates the video surface for a player preview. The view is stored in views[0]
                // so the caller can reach it later, is attached to the player as its video
                // texture, and gets a layout listener tied to the same player.
                val views = first as Array<TextureView?>
                val player = second as ExoPlayer
                val context = arg as android.content.Context
                val view = TextureView(context)
                views[0] = view
                player.setVideoTextureView(view)
                // As PreviewLayoutChangeListener's track kind: crop to fill as the view's size settles.
                view.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> cropToFill(view, player.videoSize) }
                return view
            }
            10 -> {
                // Draws one frame of a looping image sequence; the frame is the state's intValue
                // modulo the list size. The list must be non-empty and intValue non-negative,
                // otherwise the index fails.
                val list = first as List<ImageBitmap>
                val state = second as MutableIntState
                val scope = arg as DrawScope
                scope.drawImage(
                    list[state.intValue % list.size],
                    dstSize = IntSize(scope.size.width.toInt() + 1, scope.size.height.toInt() + 1),
                    filterQuality = FilterQuality.None,
                )
                return Unit
            }
            11 -> {
                val game = first as SnakeGame
                @Suppress("UNCHECKED_CAST")
                val state = second as State<Number>
                val scope = arg as DrawScope
                // Cells are square, with their side taken from the canvas width over the grid
                // width; the board height follows from that side. Cells where column plus row is
                // even get the grid colour, which makes a checkerboard.
                val cellSize = scope.size.width / game.width
                val height = game.height
                for (row in 0 until height) {
                    val width = game.width
                    for (column in 0 until width) {
                        if ((column + row) % 2 == 0) {
                            scope.drawRect(
                                SnakeColors.grid,
                                topLeft = Offset(column * cellSize, row * cellSize),
                                size = Size(cellSize, cellSize),
                            )
                        }
                    }
                }
                val apple = game.apple
                val appleColor = SnakeColors.apple
                // The apple is a circle of 0.38 of a cell, centred horizontally and slightly below
                // the cell's middle (0.55), with a small oval near the top of the cell (0.08)
                // drawn over it.
                val appleRadius = cellSize * 0.38f
                val x = apple.x
                val y = apple.y
                val two = 2f
                val halfCell = cellSize / two
                val appleTop = y * cellSize
                scope.drawCircle(appleColor, appleRadius, center = Offset(x * cellSize + halfCell, 0.55f * cellSize + appleTop))
                scope.drawOval(
                    androidx.compose.ui.graphics.Color(4284072539L),
                    topLeft = Offset(cellSize * 0.5f + apple.x * cellSize, 0.08f * cellSize + appleTop),
                    size = Size(0.26f * cellSize, cellSize * 0.16f),
                )
                val golden = game.golden
                if (golden != null) {
                    val goldenY = golden.y
                    val goldenX = golden.x
                    val gold = SnakeColors.gold
                    val glow = gold.copy(alpha = 0.25f)
                    // The numeric state scales both the golden item's glow radius (0.6 cell) and
                    // its core radius (apple size), so animating it makes the item pulse. The glow
                    // is drawn first so the core covers its centre.
                    val glowRadius = state.value.toFloat() * (0.6f * cellSize)
                    val goldenCenterX = goldenX * cellSize + halfCell
                    val goldenCenterY = goldenY * cellSize + halfCell
                    scope.drawCircle(glow, glowRadius, center = Offset(goldenCenterX, goldenCenterY))
                    scope.drawCircle(gold, state.value.toFloat() * appleRadius, center = Offset(goldenCenterX, goldenCenterY))
                }
                val bodySize = game.body.size
                val body = game.body
                // Walks the body from the tail to the head
                val iterator = body.listIterator(body.size)
                // Index 0 is the tail because iteration starts at the end of the list. progress
                // runs from 0 at the tail to 1 at the head and stays 1 for a one-cell snake.
                var index = 0
                while (iterator.hasPrevious()) {
                    var progress = 1.0f
                    val segment = iterator.previous()
                    if (bodySize > 1) {
                        progress = index / (bodySize - 1.0f)
                    }
                    // Segments grow and shift colour toward the head. With a 5-cell body the tail
                    // has inset 0.12 of a cell and tail colour, and the head has 0.06 and head
                    // colour. Drawing tail first leaves the head on top.
                    val inset = (0.12f - 0.06f * progress) * cellSize
                    val segmentColor = lerp(SnakeColors.snakeTail, SnakeColors.snakeHead, progress)
                    val left = segment.x * cellSize + inset
                    val top = segment.y * cellSize + inset
                    val side = cellSize - inset * two
                    val corner = cellSize * 0.3f
                    scope.drawRoundRect(segmentColor, Offset(left, top), Size(side, side), CornerRadius(corner, corner))
                    index++
                }
                // The head is the first element of body, the last segment drawn.
                val head = game.body.firstOrNull()
                if (head != null) {
                    val headX = head.x * cellSize + halfCell
                    val headY = head.y * cellSize + halfCell
                    val dir = game.dir
                    // (dy, -dx) is perpendicular to the travel direction, so the two eyes sit 0.18
                    // of a cell on either side. Example: moving right (1, 0) gives side (0, -1),
                    // which places the eyes above and below the centre line.
                    val sideX = dir.dy.toFloat()
                    val sideY = -dir.dx.toFloat()
                    for (sideSign in listOf(-1.0f, 1.0f)) {
                        val eyeDir = game.dir
                        // The eye positions start at the head centre, shifted along the direction
                        // by 0.16 of a cell. The pupils are then placed from the eye centre using
                        // 0.03 of a cell, so they stay inside the 0.11-cell eyes.
                        val eyeX = headX + eyeDir.dx * cellSize * 0.16f + sideX * sideSign * cellSize * 0.18f
                        val eyeY = sideSign * sideY * cellSize * 0.18f + (headY + eyeDir.dy * cellSize * 0.16f)
                        scope.drawCircle(androidx.compose.ui.graphics.Color.White, cellSize * 0.11f, center = Offset(eyeX, eyeY))
                        val pupilColor = androidx.compose.ui.graphics.Color.Black
                        val pupilDir = game.dir
                        val pupilX = eyeX + pupilDir.dx * cellSize * 0.03f
                        val pupilY = eyeY + pupilDir.dy * cellSize * 0.03f
                        scope.drawCircle(pupilColor, cellSize * 0.055f, center = Offset(pupilX, pupilY))
                    }
                }
                // A lost game (not alive and not won) covers the whole board with a radial
                // gradient from transparent in the middle to a red tint at the edges; a won game
                // draws none.
                if (!game.alive && !game.won) {
                    val transparent = androidx.compose.ui.graphics.Color.Transparent
                    val redTint = androidx.compose.ui.graphics.Color(1727995936)
                    scope.drawRect(Brush.radialGradient(listOf(transparent, redTint)), size = scope.size)
                }
                return Unit
            }
            12 -> {
                // Cases 12 to 24 map a picker index to an option from the captured array or list
                // and store it in the home prefs with HomePrefs.copy. An index outside the array
                // throws. The second updateHome argument is true only for the style and list
                // changes and when case 23 switches the style.
                val state = first as AdvancedSettingsState
                val styles = second as Array<HeaderStyle>
                val index = arg as Int
                state.updateHome(state.home.copy(header = styles[index]), false)
                return Unit
            }
            13 -> {
                val state = first as AdvancedSettingsState
                val styles = second as Array<GreetingStyle>
                val index = arg as Int
                state.updateHome(state.home.copy(greeting = styles[index]), false)
                return Unit
            }
            14 -> {
                val state = first as AdvancedSettingsState
                val styles = second as Array<HomeStyle>
                val index = arg as Int
                state.updateHome(state.home.copy(style = styles[index]), true)
                return Unit
            }
            15 -> {
                val state = first as AdvancedSettingsState
                val units = second as Array<TempUnit>
                val index = arg as Int
                state.updateHome(state.home.copy(tempUnit = units[index]), false)
                return Unit
            }
            16 -> {
                val state = first as AdvancedSettingsState
                val def = second as Tv2SettingDef<*, Tv2PlayerSettings>
                val value = arg as Int
                // The setting's apply function builds new player settings from the current ones
                // and the chosen value. The order is: store the result in state.player, pass it
                // with the context and userId to Tv2PlayerStore.save, then notify
                // onPlayerSettingsChanged.
                val apply = def.apply
                val settings = apply.invoke(state.player, value)
                state.player = settings
                Tv2PlayerStore.save(state.context, state.userId, settings)
                state.onPlayerSettingsChanged.invoke(settings)
                return Unit
            }
            17 -> {
                val state = first as AdvancedSettingsState
                val list = second as List<Int>
                val index = arg as Int
                state.updateHome(state.home.copy(ambientMinutes = list[index]), false)
                return Unit
            }
            18 -> {
                val state = first as AdvancedSettingsState
                val styles = second as Array<AppTileStyle>
                val index = arg as Int
                state.updateHome(state.home.copy(appTiles = styles[index]), false)
                return Unit
            }
            19 -> {
                val state = first as AdvancedSettingsState
                val heights = second as Array<ShowcaseHeight>
                val index = arg as Int
                state.updateHome(state.home.copy(showcaseHeight = heights[index]), false)
                return Unit
            }
            20 -> {
                val state = first as AdvancedSettingsState
                val skins = second as Array<Tv2Skin>
                val index = arg as Int
                // Skins bypass updateHome and go straight to Tv2.setSkin with the state's context.
                Tv2.setSkin(state.context, skins[index])
                return Unit
            }
            21 -> {
                // Moves a channel row: every copy of row is removed, then it is re-inserted
                // according to position. Example: rows [A, B, C], moving B to position 3 gives
                // target 2 in the two-item list [A, C] and yields [A, C, B]; position 9 clamps to
                // the end the same way.
                val state = second as AdvancedSettingsState
                val row = first as String
                val position = arg as Int
                val channelRows = state.home.channelRows
                val remaining = ArrayList<String>()
                for (channelRow in channelRows) {
                    if (channelRow != row) {
                        remaining.add(channelRow)
                    }
                }
                val rows = remaining.toMutableList()
                // Position 0 leaves the row out; otherwise insert at position - 1, clamped to the end
                if (position > 0) {
                    val target = position - 1
                    val size = rows.size
                    rows.add(if (target > size) size else target, row)
                }
                state.updateHome(state.home.copy(channelRows = rows), false)
                return Unit
            }
            22 -> {
                val state = first as AdvancedSettingsState
                val sizes = second as Array<TileSize>
                val index = arg as Int
                state.updateHome(state.home.copy(tileSize = sizes[index]), false)
                return Unit
            }
            23 -> {
                // Picking any place other than MIXED also forces the MOSAIC home style. The flag
                // is computed from the home read before updateHome runs, so it is true only when
                // that switch actually changes the style.
                val places = first as Array<WidgetPlace>
                val state = second as AdvancedSettingsState
                val place = places[(arg as Int)]
                val mixed = WidgetPlace.MIXED
                val prefs: HomePrefs
                if (place == mixed) {
                    prefs = state.home.copy(widgetPlace = place)
                } else {
                    prefs = state.home.copy(style = HomeStyle.MOSAIC, widgetPlace = place)
                }
                state.updateHome(prefs, !(place == mixed || state.home.style == HomeStyle.MOSAIC))
                return Unit
            }
            24 -> {
                val state = first as AdvancedSettingsState
                val list = second as ArrayList<String>
                val index = arg as Int
                state.updateHome(state.home.copy(featured = list[index]), true)
                return Unit
            }
            25 -> {
                val state = first as AdvancedSettingsState
                val id = (second as HomeTileInfo).id
                val visible = arg as Boolean
                // arg true means visible, so the tile id is removed from the hidden set; false
                // adds it. Sets make repeated toggles harmless.
                state.updateHome(
                    state.home.copy(
                        hidden = if (visible) state.home.hidden - id
                        else state.home.hidden + id
                    ),
                    false
                )
                return Unit
            }
            26 -> {
                val state = first as AdvancedSettingsState
                val app = second as PinnedApp
                // Unpinning removes every pinned entry with the same package name. Pinning appends
                // app without checking whether it is already pinned. Either way "app:" plus the
                // package name is removed from hidden, so the app's tile is never left hidden.
                val packageName = app.packageName
                val pin = arg as Boolean
                val home = state.home
                val pinned: List<PinnedApp>
                if (!pin) {
                    val pinnedApps = state.home.pinnedApps
                    val kept = ArrayList<PinnedApp>()
                    for (pinnedApp in pinnedApps) {
                        if (pinnedApp.packageName != packageName) {
                            kept.add(pinnedApp)
                        }
                    }
                    pinned = kept
                } else {
                    pinned = state.home.pinnedApps + app
                }
                val hidden = state.home.hidden
                state.updateHome(
                    home.copy(
                        hidden = hidden - "app:".plus(packageName),
                        pinnedApps = pinned
                    ),
                    false
                )
                return Unit
            }
            27 -> {
                val state = first as AvatarPickerState
                val section = second as AvatarSection
                val index = arg as Int
                // Builds a stable item key of tab index, section title and choice id joined by
                // colons, for example "2:Animals:fox"; index must be a valid position in
                // section.items.
                return state.tabIndex.toString() + ":" + section.title + ":" +
                    section.items[index].id
            }
            28 -> return drawAvatarFocus(arg)
            else -> {
                // Fills a lazy list with one item per list element, as RowsPane does: keys are
                // section index, row index and row title over the settings state, and item content
                // is the row's SettingsRowView over the same list and state.
                val list = first as List<*>
                val state = second as SettingsScreenState
                val content = arg as LazyListScope
                content.items(
                    list.size,
                    key = { index -> "${state.sectionIndex}:$index:${(list[index] as Tv2AdvRow).title}" },
                    contentType = { null },
                ) { index -> SettingsRowView(list[index] as Tv2AdvRow, state.inRows && index == state.rowIndex) }
                return Unit
            }
        }
    }
}
