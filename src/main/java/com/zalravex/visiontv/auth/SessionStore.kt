/*
 * Keeps the signed-in state, a per-install session id, a cached subscription plan and a device
 * identifier in one private preferences file. The token and the guest flag are written together,
 * so saving a token clears guest mode and setGuest drops the token. deviceId tries a fixed chain
 * of sources and stops at the first usable value. It stores that value in preferences and in a
 * hidden file under the public Downloads folder, and later calls read that file before any
 * hardware source.
 */
package com.zalravex.visiontv.auth

import android.content.Context
import android.media.MediaDrm
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.media3.common.C
import java.io.File
import java.util.UUID

class SessionStore(private val context: Context) {

    /**
     * Every key below lives in this one file, so renaming the file or a key string makes values
     * stored earlier unreadable.
     */
    private val prefs = context.getSharedPreferences("tvplus_session", Context.MODE_PRIVATE)

    fun token(): String? = prefs.getString("auth_token", null)

    fun saveToken(v: String) {
        prefs.edit()
            .putString("auth_token", v)
            .putBoolean("is_guest", false)
            .apply()
    }

    fun isGuest(): Boolean = prefs.getBoolean("is_guest", false)

    /**
     * The id is created lazily on the first call and the stored value is returned afterwards, so
     * it stays fixed until app data is cleared; a blank stored string counts as absent and is
     * replaced.
     */
    fun sessionId(): String {
        val cur = prefs.getString("session_id", null)
        if (!cur.isNullOrBlank()) return cur
        val new = UUID.randomUUID().toString()
        prefs.edit().putString("session_id", new).apply()
        return new
    }

    /**
     * Cached and file values that contain a hyphen are rejected, so a stored id in UUID form makes
     * the lookup chain run again.
     */
    fun deviceId(): String {
        val cachedId = prefs.getString("device_hardware_id", null)
        if (!cachedId.isNullOrBlank() && !cachedId.contains("-")) return cachedId

        // 1. Try external storage file (Downloads folder)
        val downloadsDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS)
        val visionFile = File(downloadsDir, ".visiontv_hwid")
        
        // Any read failure, such as missing storage access, is swallowed and handled like an
        // absent file.
        val fileId = runCatching {
            if (visionFile.exists()) {
                val content = visionFile.readText().trim()
                if (content.isNotBlank() && !content.contains("-")) content else null
            } else null
        }.getOrNull()
        // A value recovered from the file is copied back into preferences, but the file itself is
        // not rewritten.
        if (!fileId.isNullOrBlank()) {
            prefs.edit().putString("device_hardware_id", fileId).apply()
            return fileId
        }

        // 2. Try IMEI / device id
        val imeiId = runCatching {
            // On O and later, imei is tried first, then slot 0, then deviceId, and each blank
            // result falls through to the next; any exception in the chain makes the whole step
            // yield null.
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            if (tm == null) null
            else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                tm.imei?.takeIf { it.isNotBlank() }
                    ?: runCatching { tm.getImei(0) }.getOrNull()?.takeIf { it.isNotBlank() }
                    ?: tm.deviceId
            } else {
                tm.deviceId
            }
        }.getOrNull()

        if (!imeiId.isNullOrBlank()) {
            persistId(imeiId, visionFile)
            return imeiId
        }

        // 3. Try SystemProperties for OEM IMEI
        val propertyId = runCatching {
            val systemProperties = Class.forName("android.os.SystemProperties")
            val get = systemProperties.getMethod("get", String::class.java)
            // Keys are tried in list order, and the first value that is non-blank and at least 10
            // characters long wins, so shorter values are ignored.
            val props = listOf("ro.ril.oem.imei", "ro.ril.oem.imei1", "ril.serialnumber", "gsm.baseband.imei")
            props.firstNotNullOfOrNull { key ->
                (get.invoke(null, key) as? String)?.takeIf { it.isNotBlank() && it.length >= 10 }
            }
        }.getOrNull()

        if (!propertyId.isNullOrBlank()) {
            persistId(propertyId, visionFile)
            return propertyId
        }

        // 4. Try the Widevine MediaDrm device unique id
        val drmId = runCatching {
            val mediaDrm = MediaDrm(C.WIDEVINE_UUID)
            // Release runs in finally, so the DRM object is freed even when the property read
            // throws.
            val bytes = try { mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID) } finally { mediaDrm.release() }
            // Each byte becomes two lowercase hex digits and only the first 16 characters are
            // kept; for example, bytes 0x0A and 0xFF give "0aff".
            bytes.joinToString("") { "%02x".format(it) }.take(16)
        }.getOrNull()

        if (!drmId.isNullOrBlank()) {
            persistId(drmId, visionFile)
            return drmId
        }

        // 5. Try ANDROID_ID
        val androidId = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()

        // Besides blank values, one specific constant value is rejected and falls through to the
        // random id.
        if (!androidId.isNullOrBlank() && androidId != "9774d56d682e549c") {
            persistId(androidId, visionFile)
            return androidId
        }

        // Last resort
        val newId = UUID.randomUUID().toString().replace("-", "").take(16)
        persistId(newId, visionFile)
        return newId
    }

    /**
     * Preferences are always updated, but the backup file is written only when none exists, so an
     * existing file keeps its earlier content; file errors are ignored.
     */
    private fun persistId(id: String, backupFile: File) {
        prefs.edit().putString("device_hardware_id", id).apply()
        runCatching {
            if (!backupFile.exists()) {
                backupFile.parentFile?.mkdirs()
                backupFile.writeText(id)
            }
        }
    }

    fun setGuest() {
        prefs.edit()
            .remove("auth_token")
            .putBoolean("is_guest", true)
            .apply()
    }

    /**
     * Only the login keys are removed; the session id, device id and cached plan remain.
     */
    fun clear() {
        prefs.edit()
            .remove("auth_token")
            .remove("is_guest")
            .apply()
    }

    /**
     * A null expiry is passed to putString, which removes the cached expiry value.
     */
    fun savePlan(planName: String, expiryDate: String?) {
        prefs.edit()
            .putString("cached_plan_name", planName)
            .putString("cached_expiry_date", expiryDate)
            .apply()
    }

    fun cachedPlanName(): String? = prefs.getString("cached_plan_name", null)
    fun cachedExpiryDate(): String? = prefs.getString("cached_expiry_date", null)
}
