/*
 * Finds every generated view-binding class in the databinding package on the test classpath and
 * calls each one's static inflate(LayoutInflater, ViewGroup, Boolean) by reflection, under the
 * app's theme. A binding that throws adds one message to a list instead of stopping the test. The
 * test then fails once, listing every broken binding.
 */
package com.example.danmaku

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.viewbinding.ViewBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Every binding that compiles inflates against its layout: each view it looks up is there, of its class. */
// A plain Application hosts the Activity
@Config(application = android.app.Application::class)
@RunWith(RobolectricTestRunner::class)
class BindingLayoutsTest {

    @Test
    fun everyCompiledBindingInflatesItsLayout() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // The theme is set before any inflation, so theme attributes in the layouts resolve
        // against the app's theme.
        activity.setTheme(R.style.Theme_Danmaku)
        val inflater = LayoutInflater.from(activity)
        val parent = FrameLayout(activity)
        // File(URI) needs a file: URI, so this only works while the generated classes sit in a
        // directory on disk, not inside a jar.
        val dir = File(ViewBinding::class.java.classLoader!!.getResource("com/example/danmaku/databinding")!!.toURI())
        val names = dir.list()!!.filter { it.endsWith("Binding.class") }.map { it.removeSuffix(".class") }
        // Guards against a wrong or empty directory letting the test pass with nothing checked: 50
        // or fewer bindings fails it.
        assertTrue(names.size > 50)
        val failures = names.sorted().mapNotNull { name ->
            val cls = Class.forName("com.example.danmaku.databinding.$name")
            // With attachToParent false, the parent only supplies layout params.
            val inflate = cls.getMethod("inflate", LayoutInflater::class.java, ViewGroup::class.java, Boolean::class.javaPrimitiveType)
            try {
                val binding = inflate.invoke(null, inflater, parent, false) as ViewBinding
                binding.root
                null
            } catch (e: Throwable) {
                "$name: ${(e.cause ?: e).let { it.cause ?: it }}"
            }
        }
        // The message lists each failing binding on its own line.
        assertEquals(failures.joinToString("\n"), 0, failures.size)
    }
}
