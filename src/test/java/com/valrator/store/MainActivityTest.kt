package com.valrator.store

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.LinearLayout
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val prefs by lazy { RuntimeEnvironment.getApplication().getSharedPreferences("app_prefs", 0) }

    @Before
    fun limpar() = ServidoresFalsos.limpar()

    private fun abrir() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    @Test
    fun launcherAbreTelaPrincipal() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component?.className)
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun cartoesAbremAsPaginas() {
        val tela = abrir()
        val paginas = listOf(
            Triple(R.id.cardSemCodigo, WebViewActivity::class.java, "https://store.example/lole/"),
            Triple(R.id.cardComCodigo, WebViewActivitycodigo::class.java, "https://store.example/lole/codigo/"),
        )
        for ((card, classe, pagina) in paginas) {
            tela.findViewById<LinearLayout>(card).performClick()
            val intent = shadowOf(tela).nextStartedActivity
            assertEquals(classe.name, intent.component?.className)
            val web = Robolectric.buildActivity(classe, intent).setup().get()
            val webView = web.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            assertEquals(pagina, shadowOf(webView).lastLoadedUrl)
            assertTrue(webView.settings.javaScriptEnabled)
        }
    }

    @Test
    fun cartoesFocaveisSoNaTv() {
        val telefone = abrir()
        assertFalse(telefone.findViewById<LinearLayout>(R.id.cardSemCodigo).isFocusable)
        assertFalse(telefone.findViewById<LinearLayout>(R.id.cardComCodigo).isFocusable)

        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature("android.software.leanback", true)
        val tv = abrir()
        assertTrue(tv.findViewById<LinearLayout>(R.id.cardSemCodigo).isFocused)
        assertTrue(tv.findViewById<LinearLayout>(R.id.cardComCodigo).isFocusable)
    }

    @Test
    fun logoSalvaEAtualizadaACada5s() {
        ServidoresFalsos.colocar(LOGO_JSON, """{"version":"1","url":"$LOGO_PNG"}""".toByteArray())
        ServidoresFalsos.colocar(LOGO_PNG, png(8, 8))
        val logo = abrir().findViewById<ImageView>(R.id.imgLogo)
        esperar { logo.drawable is BitmapDrawable }
        assertEquals("1", prefs.getString("logo_version", null))
        assertEquals(LOGO_PNG, prefs.getString("logo_url", null))

        val novoLogo = "https://store-assets.example/lole/logo/logo2.png"
        ServidoresFalsos.colocar(LOGO_JSON, """{"version":"2","url":"$novoLogo"}""".toByteArray())
        ServidoresFalsos.colocar(novoLogo, png(8, 8))
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        esperar { "/store-assets.example/lole/logo/logo2.png" in ServidoresFalsos.pedidos }
        assertEquals("2", prefs.getString("logo_version", null))
        assertEquals(novoLogo, prefs.getString("logo_url", null))
    }

    @Test
    fun logoSalvaApareceLogoESemServidorNadaMuda() {
        ServidoresFalsos.colocar(LOGO_PNG, png(8, 8))
        prefs.edit().putString("logo_url", LOGO_PNG).commit()
        val tela = abrir()
        val logo = tela.findViewById<ImageView>(R.id.imgLogo)
        esperar { logo.drawable is BitmapDrawable && "/store-assets.example/lole/logo/logo_version.json" in ServidoresFalsos.pedidos }
        assertNull(prefs.getString("logo_version", null))
        assertEquals(LOGO_PNG, prefs.getString("logo_url", null))
        assertFalse(tela.isFinishing)
    }
}
