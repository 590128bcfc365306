/*
 * Shows the installed version name on a splash screen, then fetches the latest version from a
 * server before moving on. checkVersion downloads JSON on an OkHttp background thread, parses it
 * into AppVersion and compares its versionCode with the installed one. A higher server code shows
 * a dialog that cannot be cancelled, on the UI thread. Every other outcome, including network,
 * HTTP and parse errors, goes through proceedToMain, which opens MainActivity after 1.5 seconds
 * and closes the splash.
 */
package com.example.itbgac

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class SplashActivity : AppCompatActivity() {

    private val client = OkHttpClient()
    /**
     * Read only when checkVersion builds its request, so any new value must be set before onCreate
     * reaches that call.
     */
    internal var versionUrl = "https://updates.example/app%20check%20version/version.json"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        // Set version name dynamically
        try {
            // A failure reading the package info is only printed, and the label keeps the text the
            // layout gives it.
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            val version = pInfo.versionName
            val versionTextView = findViewById<TextView>(R.id.version_text)
            versionTextView.text = "Version $version"
        } catch (e: Exception) {
            e.printStackTrace()
        }

        checkVersion()
    }

    private fun checkVersion() {
        Log.i("SplashActivity", "Starting version check at $versionUrl")
        val request = Request.Builder()
            .url(versionUrl)
            .build()

        // These callbacks run on an OkHttp worker thread, so any UI work below is posted back to
        // the main thread.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e("SplashActivity", "Network error while checking version: ${e.message}", e)
                // Proceed to MainActivity
                proceedToMain()
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on every exit, including the early return for a status
                // that is not successful.
                response.use {
                    Log.i("SplashActivity", "Received response from server: ${response.code}")
                    if (!response.isSuccessful) {
                        Log.e("SplashActivity", "Server returned error: ${response.code} ${response.message}")
                        proceedToMain()
                        return
                    }

                    // The body can be read only once, so it is kept in a local string for both
                    // logging and parsing.
                    val body = response.body?.string()
                    if (body != null) {
                        try {
                            Log.d("SplashActivity", "Response body: $body")
                            val gson = Gson()
                            val appVersion = gson.fromJson(body, AppVersion::class.java)
                            val pInfo = packageManager.getPackageInfo(packageName, 0)
                            // On API 28 and later the long version code is narrowed to Int, to
                            // match the Int versionCode from the server.
                            val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                pInfo.longVersionCode.toInt()
                            } else {
                                @Suppress("DEPRECATION")
                                pInfo.versionCode
                            }

                            Log.i("SplashActivity", "Current version: $currentVersionCode, Server version: ${appVersion.versionCode}")

                            // For example, server code 5 against installed 4 shows the dialog. 4
                            // against 4, or 3 against 4, goes on to MainActivity.
                            if (appVersion.versionCode > currentVersionCode) {
                                Log.i("SplashActivity", "New version found: ${appVersion.versionName}")
                                runOnUiThread {
                                    showUpdateDialog(appVersion)
                                }
                            } else {
                                Log.i("SplashActivity", "App is up to date.")
                                proceedToMain()
                            }
                        } catch (e: Exception) {
                            Log.e("SplashActivity", "Error parsing version info: ${e.message}", e)
                            proceedToMain()
                        }
                    } else {
                        Log.w("SplashActivity", "Response body is empty")
                        proceedToMain()
                    }
                }
            }
        })
    }

    /**
     * Runs on the UI thread. Back and outside taps do not dismiss the dialog, so the user must
     * press one of its two buttons.
     */
    private fun showUpdateDialog(appVersion: AppVersion) {
        val pInfo = packageManager.getPackageInfo(packageName, 0)
        val currentVersionName = pInfo.versionName

        AlertDialog.Builder(this)
            .setTitle("พบเวอร์ชันใหม่ (${appVersion.versionName})")
            .setMessage("เวอร์ชันปัจจุบันของคุณ: $currentVersionName\n\n${appVersion.updateMessage}")
            .setCancelable(false)
            .setPositiveButton("อัพเดท") { _, _ ->
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(appVersion.updateUrl))
                // Opening the update link closes the splash without starting MainActivity.
                startActivity(browserIntent)
                finish()
            }
            .setNegativeButton("ภายหลัง") { _, _ ->
                proceedToMainNow()
            }
            .show()
    }

    private fun proceedToMain() {
        // Posting to the main looper lets the network thread call this method. The 1500 ms delay
        // keeps the splash visible.
        Handler(Looper.getMainLooper()).postDelayed({
            proceedToMainNow()
        }, 1500)
    }

    private fun proceedToMainNow() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // Finishing the splash keeps it out of the back stack, so pressing Back in MainActivity
        // does not return here.
        finish()
    }
}
