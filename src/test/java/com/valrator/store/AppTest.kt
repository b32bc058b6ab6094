/*
 * Robolectric tests that open the app's screens against ServidoresFalsos, a local HTTP server.
 * Each test first registers response bodies with colocar, then opens an activity, then waits with
 * esperar for the result: a loaded logo, a dialog, a toast or a started intent. Requested paths
 * are read from ServidoresFalsos.pedidos. The server object is shared by all tests, so limpar runs
 * before each one.
 */
package com.valrator.store

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppTest {

    private val app by lazy { RuntimeEnvironment.getApplication() }
    /**
     * The app writes logo_url and logo_version to this preferences file, so tests can seed it or
     * read what the app saved.
     */
    private val prefs by lazy { app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE) }

    @Before
    fun limpar() = ServidoresFalsos.limpar()

    /**
     * setup() takes the activity through create, start and resume before returning.
     */
    private fun abrir() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Waits until the app has asked for this server path, which is host plus path, as in
     * /updates.example/update/versao.json. It then allows 500 ms for the response and runs
     * whatever was posted to the main looper.
     */
    private fun aguardarPedido(caminho: String) {
        esperar { caminho in ServidoresFalsos.pedidos }
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Serves versao 2.0, which differs from the app's version, with the given bytes as the APK,
     * and returns the update dialog once it shows.
     */
    private fun dialogo(apk: ByteArray): android.app.Dialog {
        ServidoresFalsos.colocar(VERSAO_JSON, """{"versao":"2.0","mensagem":"Nova versão","url_apk":"$APK"}""".toByteArray())
        ServidoresFalsos.colocar(APK, apk)
        abrir()
        esperar { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog()
    }

    // Também é o início do app (README): mostra no terminal o que a tela exibe
    @Test
    fun launcherAbreTelaPrincipal() {
        ServidoresFalsos.colocar(LOGO_JSON, """{"version":"1","url":"$LOGO_PNG"}""".toByteArray())
        ServidoresFalsos.colocar(LOGO_PNG, png(64, 48))
        ServidoresFalsos.colocar(VERSAO_JSON, """{"versao":"1.1","mensagem":"Nova versão 1.1 disponível","url_apk":"$APK"}""".toByteArray())
        // The launcher must start MainActivity and finish itself during its own setup.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val intent = shadowOf(launcher).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component?.className)
        assertTrue(launcher.isFinishing)

        val logo = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().findViewById<ImageView>(R.id.imgLogo)
        // The logo and the dialog come from separate requests, so the test waits for both.
        esperar { logo.drawable is BitmapDrawable && ShadowDialog.getLatestDialog() != null }
        println("Tela: MainActivity; logo: ${prefs.getString("logo_url", null)}; diálogo: " +
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txtMensagem).text)
    }

    @Test
    fun cartoesAbremAsPaginas() {
        val tela = abrir()
        for ((card, pagina) in listOf(R.id.cardSemCodigo to "https://store.example/lole/", R.id.cardComCodigo to "https://store.example/lole/codigo/")) {
            tela.findViewById<ViewGroup>(card).performClick()
            val intent = shadowOf(tela).nextStartedActivity
            // Builds the class named in the intent, so each card is checked with the activity it
            // really starts.
            val web = Robolectric.buildActivity(Class.forName(intent.component!!.className).asSubclass(WebViewActivity::class.java), intent).setup().get()
            // The WebView is the only child of the content view because WebViewActivity passes it
            // straight to setContentView.
            val webView = web.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
            assertEquals(pagina, shadowOf(webView).lastLoadedUrl)
        }
    }

    @Test
    fun cartoesFocaveisSoNaTv() {
        assertFalse(abrir().findViewById<ViewGroup>(R.id.cardComCodigo).isFocusable)
        // Leanback marks the device as a TV; only the second screen, opened after this, sees the
        // feature.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        val tv = abrir()
        assertTrue(tv.findViewById<ViewGroup>(R.id.cardSemCodigo).isFocused)
        assertTrue(tv.findViewById<ViewGroup>(R.id.cardComCodigo).isFocusable)
    }

    @Test
    fun logoSalvaEAtualizadaACada5s() {
        ServidoresFalsos.colocar(LOGO_JSON, """{"version":"1","url":"$LOGO_PNG"}""".toByteArray())
        ServidoresFalsos.colocar(LOGO_PNG, png(8, 6))
        val logo = abrir().findViewById<ImageView>(R.id.imgLogo)
        esperar { logo.drawable is BitmapDrawable }
        assertEquals(LOGO_PNG, prefs.getString("logo_url", null))

        val novoLogo = "https://store-assets.example/lole/logo/logo2.png"
        ServidoresFalsos.colocar(LOGO_JSON, """{"version":"2","url":"$novoLogo"}""".toByteArray())
        // Advancing the looper clock by 5 s triggers the next logo check without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS)
        // A request for logo2.png shows that the app followed the URL from version 2.
        aguardarPedido("/store-assets.example/lole/logo/logo2.png")
        assertEquals("2", prefs.getString("logo_version", null))
    }

    @Test
    fun logoSalvaApareceLogoESem404NadaMuda() {
        // Only the image is served, so the version JSON answers 404 and the logo must come from
        // the URL saved in prefs.
        ServidoresFalsos.colocar(LOGO_PNG, png(8, 6))
        prefs.edit().putString("logo_url", LOGO_PNG).commit()
        val tela = abrir()
        aguardarPedido("/store-assets.example/lole/logo/logo_version.json")
        esperar { tela.findViewById<ImageView>(R.id.imgLogo).drawable is BitmapDrawable }
        // After the 404 no version is saved and the screen stays open.
        assertNull(prefs.getString("logo_version", null))
        assertFalse(tela.isFinishing)
    }

    @Test
    fun dialogoSoQuandoAVersaoDifere() {
        // Versao 1.0 must not open a dialog; the empty message and url_apk are never used.
        ServidoresFalsos.colocar(VERSAO_JSON, """{"versao":"1.0","mensagem":"","url_apk":""}""".toByteArray())
        abrir()
        aguardarPedido("/updates.example/update/versao.json")
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals("Nova versão", dialogo(byteArrayOf()).findViewById<TextView>(R.id.txtMensagem).text)
    }

    @Test
    fun atualizarInstalaSoUmPacoteDoApp() {
        // Bytes that are not a package must end in an error toast, with no update.apk left behind.
        dialogo("nada".toByteArray()).findViewById<Button>(R.id.btnAtualizar).performClick()
        esperar { ShadowToast.getTextOfLatestToast() == "Erro ao instalar APK: Arquivo de atualização inválido" }
        assertFalse(File(app.getExternalFilesDir(null), "update.apk").exists())

        // A real resources package from the build output passes the check and leads to an install
        // intent.
        dialogo(File("target/classes/resources.ap_").readBytes()).findViewById<Button>(R.id.btnAtualizar).performClick()
        esperar { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The APK is handed over as a content URI under the app's provider, not as a file path.
        assertEquals("com.valrator.store.provider", intent.data?.authority)
        assertEquals("application/vnd.android.package-archive", intent.type)
    }

    @Test
    fun cancelarFechaSemBaixar() {
        val dialogo = dialogo(byteArrayOf())
        dialogo.findViewById<Button>(R.id.btnCancelar).performClick()
        assertFalse(dialogo.isShowing)
        // Gives a download time to start, so its absence from pedidos means none was made.
        Thread.sleep(500)
        assertFalse("/updates.example/update/app.apk" in ServidoresFalsos.pedidos)
    }
}

/**
 * URLs the app requests; colocar stores each one under /host/path.
 */
const val LOGO_JSON = "https://store-assets.example/lole/logo/logo_version.json"
const val LOGO_PNG = "https://store-assets.example/lole/logo/logo.png"
const val VERSAO_JSON = "https://updates.example/update/versao.json"
const val APK = "https://updates.example/update/app.apk"

fun esperar(condicao: () -> Boolean) {
    // The limit is 20 s, checked every 20 ms; once it passes, check throws IllegalStateException
    // with tempo esgotado.
    val limite = System.currentTimeMillis() + 20_000
    while (!condicao()) {
        check(System.currentTimeMillis() < limite) { "tempo esgotado" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Encodes a blank RGB image of the given size as PNG bytes that the app can decode as a logo.
 */
fun png(largura: Int, altura: Int): ByteArray = ByteArrayOutputStream().also {
    ImageIO.write(BufferedImage(largura, altura, BufferedImage.TYPE_INT_RGB), "png", it)
}.toByteArray()
