// The start: the Android host's part, under Robolectric, and no more. It starts the HUB stand-in
// on 127.0.0.1 (which points the setting hub.api.url at it), registers the AndroidKeyStore
// stand-in, launches the real MainActivity and saves a PNG of the screen to target/.
// Run: mvn test -Dtest=HubStart
package com.norretec.bingwaspeedstarhub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HubStart {
    @Test
    fun start() {
        HubServerStandIn.start()
        AndroidKeyStoreStandIn.register()
        Robolectric.buildActivity(MainActivity::class.java).setup().use { controller ->
            shadowOf(Looper.getMainLooper()).idle()
            val view = controller.get().window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            val file = File("target/hub-start.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen saved to ${file.absolutePath}")
        }
    }
}
