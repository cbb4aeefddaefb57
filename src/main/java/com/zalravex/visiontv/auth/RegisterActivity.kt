/*
 * Runs the account-creation screen, with an email form that checks the fields locally before
 * calling ApiService.register on a background thread. On success it only closes itself and returns
 * to the previous screen, where the user then signs in. It also offers Google sign-up through the
 * same sign-out, picker and callback sequence as the login screen. That path calls googleLogin and
 * goes straight to MainActivity on success. Any exception in either network call is folded into a
 * false result by runCatching.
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

class RegisterActivity : AppCompatActivity() {

  /**
   * Passed to requestIdToken, so the Google account handed back includes an ID token for this web
   * client.
   */
  private val webClientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com"

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_register)

    val fullName = findViewById<EditText>(R.id.full_name)
    val email = findViewById<EditText>(R.id.email)
    val password = findViewById<EditText>(R.id.password)
    val confirmPassword = findViewById<EditText>(R.id.confirm_password)
    val progress = findViewById<ProgressBar>(R.id.progress)

    findViewById<Button>(R.id.register).setOnClickListener {
      // The confirmation field is not blank-checked here: an empty confirmation still fails the
      // equality test below, because a blank password was already rejected.
      if (fullName.text.isBlank() || email.text.isBlank() || password.text.isBlank()) {
        toast("يرجى ملء جميع الحقول المطلوبة")
        return@setOnClickListener
      }
      // Compares the raw strings, so spacing counts; for example "abc " against "abc" is rejected
      // as a mismatch.
      if (password.text.toString() != confirmPassword.text.toString()) {
        toast("كلمتا المرور غير متطابقتين")
        return@setOnClickListener
      }
      progress.visibility = View.VISIBLE
      thread {
        val ok = runCatching {
          // Name and email are trimmed and the password is sent as typed; register returning false
          // and any thrown exception both end as ok = false.
          ApiService(SessionStore(this))
            .register(fullName.text.toString().trim(), email.text.toString().trim(), password.text.toString())
        }.getOrDefault(false)
        runOnUiThread {
          progress.visibility = View.GONE
          // A successful registration does not sign the user in; the activity just closes,
          // revealing the screen beneath it in the back stack.
          if (ok) {
            toast("تم إنشاء الحساب. يمكنك تسجيل الدخول الآن.")
            finish()
          } else {
            // This message appears for every failure, including network errors, since runCatching
            // hides the cause.
            toast("تعذر إنشاء الحساب. قد يكون البريد مستخدمًا بالفعل.")
          }
        }
      }
    }

    // The login link simply finishes this activity and relies on the screen that opened it.
    findViewById<TextView>(R.id.login).setOnClickListener { finish() }

    // === زر تسجيل الدخول / التسجيل عبر Google ===
    val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
      .requestEmail()
      .requestProfile()
      .requestIdToken(webClientId)
      .build()

    val googleClient = GoogleSignIn.getClient(this, gso)

    val googleLauncher = registerForActivityResult(
      ActivityResultContracts.StartActivityForResult()
    ) { result ->
      if (result.resultCode == Activity.RESULT_OK) {
        val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
        try {
          val account = task.getResult(ApiException::class.java)
          if (account != null) {
            // The fallback order is id, then ID token, then email, then an empty string when the
            // account has none of them.
            val googleId = account.id ?: account.idToken ?: account.email ?: ""
            val email = account.email ?: ""
            val displayName = account.displayName ?: "مستخدم Google"

            progress.visibility = View.VISIBLE
            thread {
              val ok = runCatching {
                // Google sign-up uses the same googleLogin call as the login screen; unlike email
                // registration, success opens MainActivity directly.
                ApiService(SessionStore(this@RegisterActivity)).googleLogin(googleId, email, displayName)
              }.getOrDefault(false)
              runOnUiThread {
                progress.visibility = View.GONE
                if (ok) goHome()
                else toast("تعذر التسجيل عبر Google. حاول مجدداً.")
              }
            }
          }
        } catch (e: Exception) {
          toast("فشل الاتصال بحساب Google: ${e.message}")
        }
      }
    }

    findViewById<Button>(R.id.google_register).setOnClickListener {
      // Signing out first forces the account chooser to appear instead of reusing the last
      // signed-in account.
      googleClient.signOut().addOnCompleteListener {
        val signInIntent = googleClient.signInIntent
        googleLauncher.launch(signInIntent)
      }
    }
  }

  private fun goHome() {
    startActivity(Intent(this, MainActivity::class.java))
    // Only this activity is finished; when it was opened from LoginActivity, that screen stays in
    // the back stack beneath MainActivity.
    finish()
  }

  private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()
}
