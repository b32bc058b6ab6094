/*
 * Shows one page full screen in a WebView built in code, with JavaScript on; subclasses choose the
 * page by passing another URL.
 */
package com.valrator.store

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity

// Página da loja em tela cheia
open class WebViewActivity(private val urlPagina: String = "https://store.example/lole/") : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient() // mantém os links dentro do app
        setContentView(webView)
        webView.loadUrl(urlPagina)
    }
}

/**
 * The same screen on the codigo page; it has no arguments, so Android can create it from an
 * intent.
 */
class WebViewActivitycodigo : WebViewActivity("https://store.example/lole/codigo/")
