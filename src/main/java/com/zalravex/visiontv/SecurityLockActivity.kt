/*
 * Holds the app on a lock screen while AntiSniffer.isSnifferOrVpnActive returns true. The close
 * button ends the task with finishAffinity. The retry button repeats the check and shows a toast
 * while the check still reports true.
 */
package com.zalravex.visiontv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.zalravex.visiontv.common.AntiSniffer

class SecurityLockActivity : AppCompatActivity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.activity_security_lock)
        
        findViewById<View>(R.id.close_app).setOnClickListener {
            finishAffinity()
        }
        
        findViewById<View>(R.id.retry_security).setOnClickListener {
            if (AntiSniffer.isSnifferOrVpnActive(this)) {
                Toast.makeText(this, "ما زال تطبيق الفحص أو الـ VPN يعمل! يرجى إيقافه أولاً.", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, "تم التحقق بنجاح، جاري الدخول...", Toast.LENGTH_SHORT).show()
                // On success, CLEAR_TOP with NEW_TASK restarts from SplashActivity, so the app
                // goes through its startup path again instead of returning to the finished home
                // screen.
                val intent = Intent(this, SplashActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
                finish()
            }
        }
    }
}
