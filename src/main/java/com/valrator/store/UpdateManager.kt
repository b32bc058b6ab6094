/*
 * Checks a remote JSON file for a version string and, when it differs from the installed
 * versionName, shows a dialog offering an update. Accepting downloads the APK on an IO coroutine
 * and rejects it unless its package name matches this app. A valid file is then handed to the
 * system installer through a FileProvider URI. Network and file work stay off the main thread, and
 * dialog and toast calls switch back to Dispatchers.Main.
 */
package com.valrator.store

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.view.LayoutInflater
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.net.URL

object UpdateManager {

    /**
     * Runs in a new IO scope not tied to any lifecycle. A fetch or parse failure is only printed
     * and nothing is shown, including when the versao, mensagem or url_apk key is missing, since
     * getString throws.
     */
    fun verificarAtualizacao(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = URL("https://updates.example/update/versao.json")
                val conn = url.openConnection()
                val resposta = conn.inputStream.bufferedReader().use { it.readText() }

                val json = JSONObject(resposta)
                val versaoServidor = json.getString("versao")
                val mensagem = json.getString("mensagem")
                val apkUrl = json.getString("url_apk")

                val versaoAtual = context.packageManager.getPackageInfo(context.packageName, 0).versionName

                // This is plain string inequality, not an ordering. Server "1.2" against installed
                // "1.3" still prompts, and only an exact match skips the dialog.
                if (versaoServidor != versaoAtual) {
                    withContext(Dispatchers.Main) {
                        mostrarDialogAtualizacao(context, mensagem, apkUrl)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun mostrarDialogAtualizacao(context: Context, mensagem: String, apkUrl: String) {
        // The layout must contain txtMensagem, btnAtualizar and btnCancelar, or the first use of a
        // null view throws.
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_update, null)
        val txtMensagem = dialogView.findViewById<TextView>(R.id.txtMensagem)
        val btnAtualizar = dialogView.findViewById<Button>(R.id.btnAtualizar)
        val btnCancelar = dialogView.findViewById<Button>(R.id.btnCancelar)

        txtMensagem.text = mensagem

        // força o foco no botão Atualizar
        btnAtualizar.requestFocus()

        // Because the dialog is not cancelable, back presses and outside touches do nothing, and
        // only the two buttons close it.
        val dialog = AlertDialog.Builder(context, android.R.style.Theme_Material_Dialog_Alert)
            .setView(dialogView)
            .setCancelable(false)
            .create()

        btnAtualizar.setOnClickListener {
            dialog.dismiss()
            baixarEInstalarApk(context, apkUrl)
        }

        btnCancelar.setOnClickListener {
            dialog.dismiss()
        }

        dialog.show()

        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // The dialog takes 80% of the screen width, so a 1080 px screen gives 864 px, and the
        // height follows the content.
        val largura = (context.resources.displayMetrics.widthPixels * 0.8).toInt()
        dialog.window?.setLayout(largura, WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window?.setGravity(Gravity.CENTER)
    }

    private fun baixarEInstalarApk(context: Context, urlApk: String) {
        // Any exception in this block, including the package check, is shown as a toast with its
        // message on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val url = URL(urlApk)
                val connection = url.openConnection()
                connection.connect()

                val input = BufferedInputStream(url.openStream())
                // The file name is fixed, so each download overwrites the previous update.apk.
                val file = File(context.getExternalFilesDir(null), "update.apk")
                val output = FileOutputStream(file)

                val data = ByteArray(1024)
                var count: Int

                // read returns -1 at end of stream, and count is how many bytes of the buffer are
                // valid for this write.
                while (input.read(data).also { count = it } != -1) {
                    output.write(data, 0, count)
                }

                // The streams are closed before the check so the archive is complete on disk when
                // the package manager parses it.
                output.flush()
                output.close()
                input.close()

                if (!apkPertenceAoApp(context, file)) {
                    file.delete()
                    throw IllegalStateException("Arquivo de atualização inválido")
                }

                val apkUri: Uri = FileProvider.getUriForFile(
                    context,
                    "com.valrator.store.provider",
                    file
                )
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(apkUri, "application/vnd.android.package-archive")
                    // The read grant lets the installer open the content URI. NEW_TASK allows
                    // starting the activity from a non-Activity context.
                    flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK
                }

                context.startActivity(intent)

            } catch (e: Exception) {
                e.printStackTrace()
                withContext(Dispatchers.Main){
                    Toast.makeText(context, "Erro ao instalar APK: ${e.message}", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // O instalador do sistema só aceita a atualização de um pacote já instalado se a assinatura for a mesma,
    // por isso basta garantir que o arquivo baixado é uma atualização deste próprio aplicativo.
    private fun apkPertenceAoApp(context: Context, file: File): Boolean {
        // A null result means the file could not be parsed as a package, and it is treated as not
        // belonging to the app.
        val info = context.packageManager.getPackageArchiveInfo(file.path, 0) ?: return false
        return info.packageName == context.packageName
    }
}
