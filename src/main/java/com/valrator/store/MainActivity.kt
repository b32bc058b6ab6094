/*
 * Shows a remote logo and two cards that open WebViewActivity or WebViewActivitycodigo. The logo
 * URL and version come from a JSON file and are stored in SharedPreferences. On start the stored
 * logo appears at once, then a main-thread loop re-checks every five seconds until onDestroy. The
 * image reloads only when the fetched pair differs from the stored one.
 */
package com.valrator.store

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Created on first use, in onCreate, after the activity context is ready.
     */
    private val prefs by lazy { getSharedPreferences("app_prefs", MODE_PRIVATE) }
    private lateinit var imgLogo: ImageView
    /**
     * Holds the polling loop so it can be replaced or cancelled.
     */
    private var jobVerificacaoLogo: Job? = null

    private fun isAndroidTV(): Boolean {
        return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        imgLogo = findViewById(R.id.imgLogo)

// 1) Se já existe uma URL salva, atualiza imediatamente (rápido)
val urlLogoSalva = prefs.getString("logo_url", null)
if (!urlLogoSalva.isNullOrEmpty()) {
    atualizarLogo(urlLogoSalva)
}

// 2) Faz a primeira checagem e inicia a verificação periódica (5s)
verificarLogoAtualizada()
iniciarVerificacaoContinua()
        val cardSemCodigo = findViewById<LinearLayout>(R.id.cardSemCodigo)
        val cardComCodigo = findViewById<LinearLayout>(R.id.cardComCodigo)

        cardSemCodigo.requestFocus()

        // On TV the cards stay focusable so the remote can move between them; on other devices
        // focus is turned off.
        if (isAndroidTV()) {
            cardSemCodigo.setOnClickListener {
                startActivity(Intent(this, WebViewActivity::class.java))
            }
            cardComCodigo.setOnClickListener {
                startActivity(Intent(this, WebViewActivitycodigo::class.java))
            }
        } else {
            cardSemCodigo.isFocusable = false
            cardSemCodigo.setOnClickListener {
                startActivity(Intent(this, WebViewActivity::class.java))
            }

            cardComCodigo.isFocusable = false
            cardComCodigo.setOnClickListener {
                startActivity(Intent(this, WebViewActivitycodigo::class.java))
            }
        }

        UpdateManager.verificarAtualizacao(this)
    }

    private fun verificarLogoAtualizada() {
        // Each call starts a coroutine in its own new scope, so cancelling jobVerificacaoLogo
        // stops future checks but not a request already in progress.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = URL("https://store-assets.example/lole/logo/logo_version.json")
                val conn = url.openConnection()
                val resposta = conn.inputStream.bufferedReader().use { it.readText() }

                val json = JSONObject(resposta)
                // getString throws if url or version is missing; the catch then leaves the stored
                // values and the logo unchanged.
                val urlLogo = json.getString("url")
                val versaoLogo = json.getString("version")

                val versaoSalva = prefs.getString("logo_version", "")
                val urlLogoSalva = prefs.getString("logo_url", "")

                // A change in either field triggers an update: a stored version of 2 with a
                // fetched version of 3 and the same URL still saves and reloads.
                if (versaoLogo != versaoSalva || urlLogo != urlLogoSalva) {
                    prefs.edit()
                        .putString("logo_version", versaoLogo)
                        .putString("logo_url", urlLogo)
                        .apply()

                    // Glide must load into the view on the main thread.
                    withContext(Dispatchers.Main) {
                        atualizarLogo(urlLogo)
                    }
                }
            } catch (e: Exception) {
                // Failures are only printed; the next poll retries five seconds later.
                e.printStackTrace()
            }
        }
    }

    //atualiza logo na tela
    fun atualizarLogo(urlLogo: String) {
        // With both caches off, a new image served at an unchanged URL is downloaded again instead
        // of reused.
        Glide.with(this)
            .load(urlLogo)
            .placeholder(R.drawable.placeholder_logo)
            .error(R.drawable.error_logo)
			.diskCacheStrategy(DiskCacheStrategy.NONE) // evita cache de disco
			.skipMemoryCache(true)                     // evita cache em memória
            .into(imgLogo)
    }
	
	private fun iniciarVerificacaoContinua() {
    // Cancelling first keeps a single loop running if this is called again.
    jobVerificacaoLogo?.cancel()
    jobVerificacaoLogo = CoroutineScope(Dispatchers.Main).launch {
        while (isActive) {
            // roda a verificação em IO (o método já cuida da UI ao final)
            verificarLogoAtualizada()
            // aguarda 5s e repete
            delay(5_000)
        }
		}
	}

	override fun onDestroy() {
		super.onDestroy()
		// Ends the loop so no new checks start after the activity is gone.
		jobVerificacaoLogo?.cancel()
	}
}
