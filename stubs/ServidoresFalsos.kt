// Stand-in for the app's two outside servers (store-assets.example and updates.example): serves on
// 127.0.0.1 the files that its caller puts under a host and path, 404 for the rest, and points the
// app's https URLs at itself (https://HOST/PATH is fetched as http://127.0.0.1:PORT/HOST/PATH).
package com.valrator.store

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object ServidoresFalsos {
    private val arquivos = ConcurrentHashMap<String, ByteArray>()
    val pedidos = CopyOnWriteArrayList<String>()

    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { troca ->
            pedidos.add(troca.requestURI.path)
            val corpo = arquivos[troca.requestURI.path]
            troca.sendResponseHeaders(if (corpo == null) 404 else 200, corpo?.size?.toLong() ?: -1)
            corpo?.let { troca.responseBody.write(it) }
            troca.close()
        }
        start()
    }

    init {
        URL.setURLStreamHandlerFactory { protocolo ->
            if (protocolo != "https") null else object : URLStreamHandler() {
                override fun openConnection(u: URL) =
                    URL("http", "127.0.0.1", servidor.address.port, "/" + u.host + u.file).openConnection()
            }
        }
    }

    fun colocar(url: String, corpo: ByteArray) {
        arquivos[URL(url).let { "/" + it.host + it.path }] = corpo
    }

    fun limpar() {
        arquivos.clear()
        pedidos.clear()
    }
}
