package com.valrator.store

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

// O início do app no seu hospedeiro (Robolectric): LauncherActivity abre MainActivity, com os dois
// servidores de fora servidos por ServidoresFalsos; mostra no terminal o que a tela exibe.
@RunWith(RobolectricTestRunner::class)
class IniciarApp {

    @Test
    fun iniciar() {
        ServidoresFalsos.colocar(LOGO_JSON, """{"version":"1","url":"$LOGO_PNG"}""".toByteArray())
        ServidoresFalsos.colocar(LOGO_PNG, png(64, 48))
        ServidoresFalsos.colocar(VERSAO_JSON, """{"versao":"1.1","mensagem":"Nova versão 1.1 disponível","url_apk":"$APK"}""".toByteArray())
        ServidoresFalsos.colocar(APK, File("target/classes/resources.ap_").readBytes())

        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val tela = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        val logo = tela.findViewById<ImageView>(R.id.imgLogo)
        esperar { logo.drawable is BitmapDrawable && ShadowDialog.getLatestDialog() != null }

        val bitmap = (logo.drawable as BitmapDrawable).bitmap
        println("Tela: ${tela.javaClass.simpleName} (LauncherActivity encerrada: ${launcher.isFinishing})")
        println("Logo: ${bitmap.width}x${bitmap.height} de " + tela.getSharedPreferences("app_prefs", 0).getString("logo_url", null))
        println("Diálogo: " + ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.txtMensagem).text)
    }
}

const val LOGO_JSON = "https://store-assets.example/lole/logo/logo_version.json"
const val LOGO_PNG = "https://store-assets.example/lole/logo/logo.png"
const val VERSAO_JSON = "https://updates.example/update/versao.json"
const val APK = "https://updates.example/update/app.apk"

fun esperar(condicao: () -> Boolean) {
    val limite = System.currentTimeMillis() + 20_000
    while (!condicao()) {
        check(System.currentTimeMillis() < limite) { "tempo esgotado" }
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

fun png(largura: Int, altura: Int): ByteArray = ByteArrayOutputStream().also {
    ImageIO.write(BufferedImage(largura, altura, BufferedImage.TYPE_INT_RGB), "png", it)
}.toByteArray()
