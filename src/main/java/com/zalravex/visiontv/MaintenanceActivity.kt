/*
 * Shows the fixed maintenance layout, with no listeners, state or other logic.
 */
package com.zalravex.visiontv

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class MaintenanceActivity : AppCompatActivity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        setContentView(R.layout.activity_maintenance)
    }
}
