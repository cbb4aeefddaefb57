/*
 * Runs the sign-in screen, which offers email and password login, guest entry, a link to
 * registration and Google sign-in. Each backend call goes through ApiService on a plain background
 * thread inside runCatching, so any thrown error counts as a failed login. The result is then
 * posted back to the UI thread, which hides the progress bar and either opens MainActivity or
 * shows a toast. For Google sign-in, the client is signed out first, then the account picker is
 * launched through an activity-result launcher whose callback sends the account's id, email and
 * name to the backend.
 */
package com.zalravex.visiontv.auth

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import com.zalravex.visiontv.MainActivity
import com.zalravex.visiontv.R
import com.zalravex.visiontv.api.ApiService
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import kotlin.concurrent.thread

class LoginActivity : AppCompatActivity() {
  // 🔴 ضع هنا الـ Web Client ID من Google Cloud Console
  private val webClientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_login)

    val email = findViewById<EditText>(R.id.email)
    val password = findViewById<EditText>(R.id.password)
    val progress = findViewById<ProgressBar>(R.id.progress)

    // === تسجيل الدخول بالإيميل ===
    findViewById<Button>(R.id.login).setOnClickListener {
      // isBlank also rejects whitespace-only input, so no request is sent and no thread is
      // started.
      if (email.text.isBlank() || password.text.isBlank()) {
        toast("يرجى إدخال البريد الإلكتروني وكلمة المرور")
        return@setOnClickListener
      }
      progress.visibility = View.VISIBLE
      thread {
        // Email is trimmed but the password is sent exactly as typed; runCatching turns any
        // exception into false, so the spinner is still hidden afterwards.
        val ok = runCatching { ApiService(SessionStore(this)).login(email.text.toString().trim(), password.text.toString()) }.getOrDefault(false)
        // Changing views and starting activities must happen on the main thread, hence the hop
        // back through runOnUiThread.
        runOnUiThread {
          progress.visibility = View.GONE
          if (ok) goHome() else toast("تعذر تسجيل الدخول. تحقق من بياناتك واتصال الإنترنت.")
        }
      }
    }

    // === زر الضيف (بدون حساب) ===
    findViewById<Button>(R.id.guest).setOnClickListener {
      // Guest mode only marks the session in SessionStore; nothing is sent to the server before
      // going home.
      SessionStore(this).setGuest()
      goHome()
    }

    // === إنشاء حساب جديد ===
    findViewById<TextView>(R.id.register).setOnClickListener {
      startActivity(Intent(this, RegisterActivity::class.java))
    }

    // === تسجيل الدخول بـ Google ===
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
      .requestEmail()
      .requestProfile()
      .requestIdToken(webClientId)
      .build()

    val googleClient = GoogleSignIn.getClient(this, gso)

    // مستقبل نتيجة تسجيل الدخول عبر Google
    val googleLauncher = registerForActivityResult(
      ActivityResultContracts.StartActivityForResult()
    ) { result ->
      if (result.resultCode == Activity.RESULT_OK) {
        // Reached only on RESULT_OK, so a cancelled picker does nothing; getResult throws
        // ApiException when sign-in failed, which the catch below turns into a toast.
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        try {
          val account = task.getResult(ApiException::class.java)
          if (account != null) {
            // الحصول على معرّف فريد وبريد واسم
            val googleId = account.id ?: account.idToken ?: account.email ?: ""
            val email = account.email ?: ""
            val displayName = account.displayName ?: "مستخدم Google"

            progress.visibility = View.VISIBLE
            thread {
              val ok = runCatching {
                ApiService(SessionStore(this@LoginActivity)).googleLogin(googleId, email, displayName)
              }.getOrDefault(false)
              runOnUiThread {
                progress.visibility = View.GONE
                if (ok) goHome() else toast("تعذر تسجيل الدخول عبر Google. حاول مجدداً.")
              }
            }
          }
        } catch (e: Exception) {
          toast("فشل الاتصال بحساب Google: ${e.message}")
        }
      }
    }

    // Signing out first clears the cached account, so the chooser appears again instead of
    // silently reusing the previously picked account.
    findViewById<Button>(R.id.google_login).setOnClickListener {
      // تسجيل خروج أولاً ثم بدء تسجيل الدخول
      googleClient.signOut().addOnCompleteListener {
        val signInIntent = googleClient.signInIntent
        googleLauncher.launch(signInIntent)
      }
    }
  }

  private fun goHome() {
    startActivity(Intent(this, MainActivity::class.java))
    // finish drops the login screen from the back stack, so Back from MainActivity does not return
    // here.
    finish()
  }

  private fun toast(message: String) {
    Toast.makeText(this, message, Toast.LENGTH_LONG).show()
  }
}
