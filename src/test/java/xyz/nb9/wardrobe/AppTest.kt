/*
 * Checks the application object under Robolectric: locale tags read from LocaleManager, the
 * restart dialog on locale changes, table-based translation with source-text fallback, and lazy
 * creation of the image disk cache.
 */
package xyz.nb9.wardrobe

import android.app.LocaleManager
import android.content.res.Configuration
import android.os.LocaleList
import android.os.Looper

import androidx.test.core.app.ApplicationProvider

import common.AppGlobals
import common.StorageConfig

import java.io.File

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Start, language change, translation and the image loader (jobs 1, 2, 9, 10). */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = ApplicationProvider.getApplicationContext<WardrobeApplication>()

    private fun setAppLocales(tags: String) =
        app.getSystemService(LocaleManager::class.java)!!.setApplicationLocales(LocaleList.forLanguageTags(tags))

    @Test
    fun localeTagsFollowTheLocaleServiceAndFallBackToTheConfiguration() {
        // Before any app locales are set, localeTags holds the configuration's first locale; after
        // setting two tags, onCreate picks them up in order.
        assertEquals(listOf(app.resources.configuration.locales[0].toLanguageTag()), app.localeTags)
        setAppLocales("fr-FR,de")
        app.onCreate()
        assertEquals(listOf("fr-FR", "de"), app.localeTags)
    }

    @Test
    fun newLocalesShowTheRestartDialogAndTheSameOnesDoNot() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Re-sending the unchanged configuration must not open a dialog; idling the main looper
        // runs any posted work before the check.
        app.onConfigurationChanged(Configuration(app.resources.configuration))
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(ShadowDialog.getLatestDialog())
        setAppLocales("fr")
        app.onConfigurationChanged(Configuration(app.resources.configuration))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        activity.close()
    }

    @Test
    fun translateGivesTheTableTextOrTheSourceText() {
        // With en-GB the source text is found in the table and replaced; with fr it comes back
        // unchanged.
        app.localeTags = listOf("en-GB")
        assertEquals("WeChat authorization could not be verified. Please try again.", AppGlobals.translate("微信授权校验失败，请重试"))
        app.localeTags = listOf("fr")
        assertEquals("微信授权校验失败，请重试", AppGlobals.translate("微信授权校验失败，请重试"))
    }

    @Test
    fun imageLoaderMakesItsDiskCacheOnFirstUse() {
        val loader = app.createImageLoader(StorageConfig("test_images")).loader
        val directory = File(app.cacheDir, "test_images")
        // The cache directory is created only when the first entry is committed, not when the
        // loader is built.
        assertFalse(directory.exists())
        loader.diskCache!!.openEditor("key")!!.commit()
        assertTrue(directory.exists())
    }
}
