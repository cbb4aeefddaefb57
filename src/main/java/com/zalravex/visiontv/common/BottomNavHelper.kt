/*
 * Sets up a shared bottom navigation bar in whichever activity calls setup. The current tab is
 * coloured red and the others grey, and each tab gets a click handler that opens its screen.
 * Callers pass one of the string constants as currentTab. Each handler does nothing for the tab
 * already shown; otherwise it starts the target activity with clear-top and single-top flags. The
 * calling screen is then finished unless it is MainActivity, so secondary screens do not pile up
 * while MainActivity is kept.
 */
package com.zalravex.visiontv.common

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.TextView
import com.zalravex.visiontv.MainActivity
import com.zalravex.visiontv.R
import com.zalravex.visiontv.channels.ChannelsActivity
import com.zalravex.visiontv.profile.ProfileActivity
import com.zalravex.visiontv.schedule.ScheduleActivity
import com.zalravex.visiontv.subscriptions.SubscriptionsActivity

object BottomNavHelper {

    const val TAB_HOME = "home"
    const val TAB_LIVE = "live"
    const val TAB_MATCHES = "matches"
    const val TAB_SUBSCRIPTIONS = "subscriptions"
    const val TAB_PROFILE = "profile"

    /**
     * If any of the five tab containers is missing from the layout, the method returns before
     * touching colours or listeners, so a screen without the bar is left unchanged; icon and label
     * views are optional and are skipped when absent.
     */
    fun setup(activity: Activity, currentTab: String) {
        val navHome = activity.findViewById<View>(R.id.nav_home) ?: return
        val navLive = activity.findViewById<View>(R.id.nav_live) ?: return
        val navMatches = activity.findViewById<View>(R.id.nav_matches) ?: return
        val navSubscriptions = activity.findViewById<View>(R.id.nav_subscriptions) ?: return
        val navProfile = activity.findViewById<View>(R.id.nav_profile) ?: return

        // Changing these two colours restyles every screen that uses the bar.
        val activeRed = Color.parseColor("#FF3B30")
        val mutedGray = Color.parseColor("#6B7280")

        // Apply colors to text and icons based on currentTab
        val homeIcon = activity.findViewById<TextView>(R.id.nav_home_icon)
        val homeText = activity.findViewById<TextView>(R.id.nav_home_text)
        val liveIcon = activity.findViewById<TextView>(R.id.nav_live_icon)
        val liveText = activity.findViewById<TextView>(R.id.nav_live_text)
        val subsIcon = activity.findViewById<TextView>(R.id.nav_subscriptions_icon)
        val subsText = activity.findViewById<TextView>(R.id.nav_subscriptions_text)
        val profileIcon = activity.findViewById<TextView>(R.id.nav_profile_icon)
        val profileText = activity.findViewById<TextView>(R.id.nav_profile_text)

        // Each pair compares currentTab with one constant, so an unknown tab string leaves all
        // four recoloured groups grey.
        homeIcon?.setTextColor(if (currentTab == TAB_HOME) activeRed else mutedGray)
        homeText?.setTextColor(if (currentTab == TAB_HOME) activeRed else mutedGray)
        
        liveIcon?.setTextColor(if (currentTab == TAB_LIVE) activeRed else mutedGray)
        liveText?.setTextColor(if (currentTab == TAB_LIVE) activeRed else mutedGray)
        
        subsIcon?.setTextColor(if (currentTab == TAB_SUBSCRIPTIONS) activeRed else mutedGray)
        subsText?.setTextColor(if (currentTab == TAB_SUBSCRIPTIONS) activeRed else mutedGray)
        
        profileIcon?.setTextColor(if (currentTab == TAB_PROFILE) activeRed else mutedGray)
        profileText?.setTextColor(if (currentTab == TAB_PROFILE) activeRed else mutedGray)

        navHome.setOnClickListener {
            if (currentTab != TAB_HOME) {
                val intent = Intent(activity, MainActivity::class.java).apply {
                    // CLEAR_TOP reuses an existing instance of the target in the task and removes
                    // the screens above it; SINGLE_TOP stops an instance already on top from being
                    // recreated.
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                activity.startActivity(intent)
                // MainActivity is never finished here, so leaving home keeps it in the back stack,
                // while any other screen closes itself after launching the next one.
                if (activity !is MainActivity) {
                    activity.finish()
                }
            }
        }

        navLive.setOnClickListener {
            if (currentTab != TAB_LIVE) {
                val intent = Intent(activity, ChannelsActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                activity.startActivity(intent)
                if (activity !is MainActivity) {
                    activity.finish()
                }
            }
        }

        // The matches tab opens the schedule screen and follows the same launch-and-finish rule as
        // the other tabs.
        navMatches.setOnClickListener {
            if (currentTab != TAB_MATCHES) {
                val intent = Intent(activity, ScheduleActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                activity.startActivity(intent)
                if (activity !is MainActivity) {
                    activity.finish()
                }
            }
        }

        navSubscriptions.setOnClickListener {
            if (currentTab != TAB_SUBSCRIPTIONS) {
                val intent = Intent(activity, SubscriptionsActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                activity.startActivity(intent)
                if (activity !is MainActivity) {
                    activity.finish()
                }
            }
        }

        // Each listener captures currentTab, so its comparison uses the tab that was passed when
        // setup ran.
        navProfile.setOnClickListener {
            if (currentTab != TAB_PROFILE) {
                val intent = Intent(activity, ProfileActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                activity.startActivity(intent)
                if (activity !is MainActivity) {
                    activity.finish()
                }
            }
        }
    }
}
