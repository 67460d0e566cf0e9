/*
 * Stand-in for LibretroDroid's GLRetroView (com.swordfish.libretrodroid is not served by the registry here, and no
 * libretro core runs on this JVM; see GUIDE "Stand-ins"). Only what the app calls: it checks, as the real view's
 * load does, that the core and the game are files on disk (a failure comes out of getGLRetroErrors), shows a plain
 * surface in place of the core's picture, and takes the pad input: the buttons held light the surface up.
 */
package com.swordfish.libretrodroid

import android.content.Context
import android.graphics.Canvas
import android.view.KeyEvent
import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

class GLRetroView(context: Context, data: GLRetroViewData) : View(context), DefaultLifecycleObserver {
    private val errors = MutableSharedFlow<Int>(replay = 1)

    /** The pad's buttons held down, by key code. */
    private val held = mutableSetOf<Int>()

    init {
        when {
            data.coreFilePath?.let { File(it).length() > 0 } != true -> errors.tryEmit(ERROR_LOAD_LIBRARY)
            data.gameFilePath?.let { File(it).length() > 0 } != true -> errors.tryEmit(ERROR_LOAD_GAME)
        }
    }

    /** The load and run errors, ERROR_* codes. */
    fun getGLRetroErrors(): Flow<Int> = errors

    /** Pad input: [action] KeyEvent.ACTION_DOWN or ACTION_UP of the pad button [keyCode] (KEYCODE_BUTTON_*, D-pad). */
    fun sendKeyEvent(action: Int, keyCode: Int, port: Int = 0) {
        if (action == KeyEvent.ACTION_DOWN) held += keyCode else held -= keyCode
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(if (held.isEmpty()) 0xFF14161C.toInt() else 0xFF262A36.toInt())
    }

    companion object {
        const val ERROR_LOAD_LIBRARY = 0
        const val ERROR_LOAD_GAME = 1
    }
}
