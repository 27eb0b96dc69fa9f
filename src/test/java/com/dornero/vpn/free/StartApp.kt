package com.dornero.vpn.free

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.dornero.vpn.free.ui.fragment.MainFragment
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: the back-end stand-in, then the app as a phone starts it, until the
 * splash hands over to the main screen; prints what that shows and saves it as target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val backend = startBackend()
        val host = Host()
        val main = host.startApp()
        host.run(1000)
        println("Main screen: country ${MainFragment.currentSSCity.value?.name}, state ${MainFragment.state.value}")
        val root: View = main.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/main-screen.png")
        host.close()
        backend.stop()
    }
}
