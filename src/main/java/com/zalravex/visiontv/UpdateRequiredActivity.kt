/*
 * Shows an update prompt built from the description, url and is_mandatory extras, downloads the
 * APK into the cache directory on a worker thread with percent progress, checks that the file has
 * this app's package name and signers, and hands it to the system installer through a FileProvider
 * URI. The action button's click listener is replaced as the flow advances: first it starts the
 * download, after success it reopens the installer, and after a failure it opens the link in a
 * browser. The later button gets a listener only when the update is not mandatory.
 */
package com.zalravex.visiontv

import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

class UpdateRequiredActivity : AppCompatActivity() {

    private lateinit var progressContainer: View
    private lateinit var progressBar: ProgressBar
    private lateinit var progressText: TextView
    private lateinit var actionButton: Button
    private lateinit var laterButton: Button
    
    /**
     * An empty value means no link was supplied, and a tap then shows a toast instead of
     * downloading.
     */
    private var downloadUrl: String = ""
    private var isMandatory: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_required)

        // Setup FontAwesome
        val fontAwesome = ResourcesCompat.getFont(this, R.font.fontawesome)
        findViewById<TextView>(R.id.update_icon)?.typeface = fontAwesome

        // A missing or blank description falls back to built-in default text.
        val description = intent.getStringExtra("description")?.takeIf { it.isNotBlank() }
            ?: "يتوفر إصدار جديد من تطبيق Vision TV يتضمن تحسينات ومميزات إضافية."
        
        downloadUrl = intent.getStringExtra("url") ?: ""
        isMandatory = intent.getBooleanExtra("is_mandatory", false)
        
        findViewById<TextView>(R.id.update_description).text = description
        
        progressContainer = findViewById(R.id.download_progress_container)
        progressBar = findViewById(R.id.update_progress_bar)
        progressText = findViewById(R.id.update_progress_text)
        
        actionButton = findViewById(R.id.update_action)
        laterButton = findViewById(R.id.update_later)

        // For mandatory updates the later button keeps its layout visibility and gets no listener.
        if (!isMandatory) {
            laterButton.visibility = View.VISIBLE
            laterButton.setOnClickListener {
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }

        actionButton.setOnClickListener {
            if (downloadUrl.isNotBlank()) {
                startInAppDownload(downloadUrl)
            } else {
                Toast.makeText(this, "رابط التحديث غير متوفر حالياً", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun startInAppDownload(apkUrl: String) {
        // This is a case-insensitive prefix check, so both http and https pass, and any other
        // scheme is rejected before the UI changes.
        if (!apkUrl.startsWith("http", true)) {
            Toast.makeText(this, "رابط التحديث غير صحيح", Toast.LENGTH_SHORT).show()
            return
        }

        // Disabling the button stops repeated taps from starting parallel downloads into the same
        // file.
        actionButton.isEnabled = false
        actionButton.text = "جاري التحميل..."
        progressContainer.visibility = View.VISIBLE
        progressBar.progress = 0
        progressText.text = "جاري الاتصال... 0%"

        thread {
            var connection: HttpURLConnection? = null
            try {
                val url = URL(apkUrl)
                val conn = url.openConnection() as HttpURLConnection
                connection = conn
                // HttpURLConnection follows redirects only within the same protocol, so an http to
                // https redirect ends with a non-200 status here.
                conn.instanceFollowRedirects = true
                conn.connectTimeout = 15000
                conn.readTimeout = 30000
                conn.connect()

                val status = conn.responseCode
                // Only 200 counts as success; any other status is thrown so it goes through the
                // same catch path as network errors.
                if (status == HttpURLConnection.HTTP_OK) {
                    // contentLength is -1 when the server sends no length, and then the bar is
                    // never advanced below.
                    val fileLength = conn.contentLength.toLong()
                    val apkFile = File(cacheDir, "visiontv_update.apk")
                    if (apkFile.exists()) apkFile.delete()

                    conn.inputStream.use { stream ->
                        FileOutputStream(apkFile).use { output ->
                            val data = ByteArray(8192)
                            var total: Long = 0
                            var count: Int

                            while (stream.read(data).also { count = it } != -1) {
                                total += count
                                output.write(data, 0, count)
                                if (fileLength > 0) {
                                    // Multiplying before dividing, in Long, keeps precision; for
                                    // example, 4,194,304 of 8,388,608 bytes gives 50. A UI update
                                    // is posted for every chunk read.
                                    val processedProgress = (total * 100 / fileLength).toInt()
                                    runOnUiThread {
                                        progressBar.progress = processedProgress
                                        progressText.text = "جاري تحميل التحديث... $processedProgress%"
                                    }
                                }
                            }
                        }
                    }

                    // A file that fails the signer check is deleted, and the thrown message
                    // reaches the user through the catch block's toast.
                    if (!matchesInstalledPackage(apkFile)) {
                        apkFile.delete()
                        throw Exception("ملف التحديث لا يطابق توقيع التطبيق")
                    }

                    runOnUiThread {
                        progressText.text = "اكتمل التحميل! جاري التثبيت..."
                        actionButton.text = "تثبيت التحديث"
                        actionButton.isEnabled = true
                        // The button is rebound so the user can reopen the installer, for example
                        // after granting the install permission.
                        actionButton.setOnClickListener {
                            installDownloadedApk(apkFile)
                        }
                        
                        // Automatically launch install dialog
                        installDownloadedApk(apkFile)
                    }
                } else {
                    throw Exception("استجابة الخادم: $status")
                }
            } catch (e: Exception) {
                // This catches network, status and signer-check failures and turns the button into
                // a browser fallback for the same URL.
                runOnUiThread {
                    progressContainer.visibility = View.GONE
                    actionButton.isEnabled = true
                    actionButton.text = "تحميل عبر المتصفح"
                    Toast.makeText(this, "تعذر التحميل الداخلي: ${e.message}", Toast.LENGTH_LONG).show()
                    // Fallback to browser link
                    actionButton.setOnClickListener {
                        runCatching {
                            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))
                            startActivity(browserIntent)
                        }
                    }
                }
            } finally {
                // The connection is disconnected on both the success and failure paths.
                connection?.disconnect()
            }
        }
    }

    /**
     * Returns true only when the archive declares this app's package name, the installed signer
     * set is non-empty, and every installed signer appears in the archive's set. On Android P and
     * later, the archive set also includes its signing certificate history, so an APK with a
     * rotated key whose history holds the installed certificate still passes. Any missing info or
     * exception gives false.
     */
    @Suppress("DEPRECATION")
    private fun matchesInstalledPackage(apkFile: File): Boolean {
        return try {
            val archiveSigners: Set<Signature>
            val installedSigners: Set<Signature>
            val archiveName: String?
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val flags = PackageManager.GET_SIGNING_CERTIFICATES
                val archive = packageManager.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return false
                val installed = packageManager.getPackageInfo(packageName, flags)
                val archiveInfo = archive.signingInfo ?: return false
                val installedInfo = installed.signingInfo ?: return false
                archiveName = archive.packageName
                archiveSigners = archiveInfo.apkContentsSigners.orEmpty().toSet() + archiveInfo.signingCertificateHistory.orEmpty()
                installedSigners = installedInfo.apkContentsSigners.orEmpty().toSet()
            } else {
                val flags = PackageManager.GET_SIGNATURES
                val archive = packageManager.getPackageArchiveInfo(apkFile.absolutePath, flags) ?: return false
                val installed = packageManager.getPackageInfo(packageName, flags)
                archiveName = archive.packageName
                archiveSigners = archive.signatures.orEmpty().toSet()
                installedSigners = installed.signatures.orEmpty().toSet()
            }
            // The non-empty check matters because containsAll on an empty set would always return
            // true.
            archiveName == packageName && installedSigners.isNotEmpty() && archiveSigners.containsAll(installedSigners)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Shows a toast and stops if the file is gone; any failure while building or starting the
     * install intent also ends in a toast.
     */
    private fun installDownloadedApk(apkFile: File) {
        try {
            if (!apkFile.exists()) {
                Toast.makeText(this, "ملف التحديث غير موجود", Toast.LENGTH_SHORT).show()
                return
            }

            // Check unknown sources permission on Android 8+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Without the install permission this opens the settings page and returns; the
                // user must tap the button again after granting it.
                if (!packageManager.canRequestPackageInstalls()) {
                    Toast.makeText(this, "يرجى تفعيل خيار تثبيت التطبيقات من مصادر غير معروفة للمتابعة", Toast.LENGTH_LONG).show()
                    val permissionIntent = Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
                    startActivity(permissionIntent)
                    return
                }
            }

            // The authority has to match a FileProvider declared for this package that exposes the
            // cache directory; otherwise getUriForFile throws and the catch below shows a toast.
            val apkUri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apkFile)
            val installIntent = Intent(Intent.ACTION_VIEW)
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive")
            // The read grant lets the installer open the content URI, which it cannot read
            // otherwise.
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(installIntent)
        } catch (e: Exception) {
            Toast.makeText(this, "تعذر فتح مثبت التطبيقات: ${e.message}", Toast.LENGTH_LONG).show()
        }
    }
}
