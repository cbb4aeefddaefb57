/*
 * Shows one news item whose fields arrive as intent extras: a title, an optional date, an optional
 * image that is downloaded on a worker thread, and a body taken from HTML or plain text. A body
 * longer than 250 characters is split near its middle into two text views, so the banner container
 * loaded at the end of onCreate sits between the two parts. The activity starts HeartbeatTracker
 * in onResume and stops it in onPause, so tracking runs only while the screen is in the
 * foreground.
 */
package com.zalravex.visiontv.news

import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Html
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import com.zalravex.visiontv.R
import com.zalravex.visiontv.ads.AdManager
import com.zalravex.visiontv.common.BottomNavHelper
import com.zalravex.visiontv.common.HeartbeatTracker
import java.net.URL
import kotlin.concurrent.thread

class NewsDetailActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_news_detail)

        // Load Font Awesome for back button
        val fa = ResourcesCompat.getFont(this, R.font.fontawesome)
        findViewById<TextView>(R.id.news_detail_back).apply {
            typeface = fa
            setOnClickListener { finish() }
        }

        BottomNavHelper.setup(this, "")

        // Retrieve news payload from intent
        val title = intent.getStringExtra("title") ?: "تفاصيل الخبر"
        // Every extra below may be missing, and each is checked for null or blank before it is
        // used.
        val date = intent.getStringExtra("date")
        val image = intent.getStringExtra("image")
        val htmlContent = intent.getStringExtra("html_content")
        val message = intent.getStringExtra("message")

        val tvTitle = findViewById<TextView>(R.id.news_detail_title)
        val tvDate = findViewById<TextView>(R.id.news_detail_date)
        val ivImage = findViewById<ImageView>(R.id.news_detail_image)
        val tvContentTop = findViewById<TextView>(R.id.news_detail_content_top)
        val tvContentBottom = findViewById<TextView>(R.id.news_detail_content_bottom)
        val adMiddleContainer = findViewById<FrameLayout>(R.id.banner_article_middle)

        // Set texts
        tvTitle.text = title
        if (!date.isNullOrBlank()) {
            // An ISO-style "yyyy-MM-ddTHH:mm:ss" value becomes "yyyy-MM-dd HH:mm", because the T
            // is replaced and only the first 16 characters are kept.
            tvDate.text = "🕒  " + date.replace("T", " ").take(16)
        } else {
            tvDate.visibility = View.GONE
        }

        // Load details Image asynchronously
        if (!image.isNullOrBlank()) {
            ivImage.visibility = View.VISIBLE
            // Absolute URLs are used as given, and relative paths are joined to the fixed media
            // host. A path that already starts with "uploads/" gets no second "uploads/", and that
            // check here is case-sensitive.
            val fullImageUrl = if (image.startsWith("http", ignoreCase = true)) {
                image
            } else {
                if (image.startsWith("uploads/")) {
                    "https://www.media-host.example/live/$image"
                } else {
                    "https://www.media-host.example/live/uploads/$image"
                }
            }
            // The download runs off the main thread, and the bitmap is posted back because views
            // may only be changed on the UI thread.
            thread {
                val loadedBitmap = try {
                    URL(fullImageUrl).openStream().use { BitmapFactory.decodeStream(it) }
                } catch (_: Throwable) {
                    // Any failure, or data that cannot be decoded, leaves the image view visible
                    // but empty.
                    null
                }
                if (loadedBitmap != null) {
                    ivImage.post { ivImage.setImageBitmap(loadedBitmap) }
                }
            }
        }

        // Parse HTML content or plain text
        val rawContent = if (!htmlContent.isNullOrBlank()) {
            htmlContent
        } else {
            message ?: ""
        }

        // Text is treated as HTML only when it contains both '<' and '>'. Html.fromHtml then
        // strips the tags and decodes entities.
        val plainText = if (rawContent.contains("<") && rawContent.contains(">")) {
            Html.fromHtml(rawContent, Html.FROM_HTML_MODE_LEGACY).toString().trim()
        } else {
            rawContent.trim()
        }

        // Smart Split to support Ad-in-the-middle layout
        if (plainText.length > 250) {
            // For example, with 300 characters the search starts at 150. A "\n\n" at 180 splits
            // there, and a ". " at 170 splits at 171, which keeps the period in the top part.
            var splitIndex = plainText.length / 2
            // Find nearest split after the middle: "\n\n", then ". ", then "\n"; else split at the middle
            var nearestBreak = plainText.indexOf("\n\n", splitIndex)
            if (nearestBreak == -1) {
                // The split falls after the period, so it ends the top part.
                nearestBreak = plainText.indexOf(". ", splitIndex).let { if (it == -1) it else it + 1 }
            }
            if (nearestBreak == -1) {
                nearestBreak = plainText.indexOf("\n", splitIndex)
            }
            // When no break is found after the middle, the split stays at the exact midpoint,
            // which can fall inside a word.
            if (nearestBreak != -1) {
                splitIndex = nearestBreak
            }

            val topText = plainText.substring(0, splitIndex).trim()
            val bottomText = plainText.substring(splitIndex).trim()

            tvContentTop.text = topText
            // When the bottom part is blank, its visibility is not changed here and stays as the
            // layout sets it.
            if (bottomText.isNotBlank()) {
                tvContentBottom.text = bottomText
                tvContentBottom.visibility = View.VISIBLE
            }
        } else {
            tvContentTop.text = plainText
            tvContentBottom.visibility = View.GONE
        }

        // Load the promotional banner in the middle of the article
        AdManager.loadBanner(this, adMiddleContainer, "Free", "news_article")
    }

    override fun onResume() {
        super.onResume()
        HeartbeatTracker.start(this, "قراءة خبر")
    }

    override fun onPause() {
        super.onPause()
        HeartbeatTracker.stop()
    }
}
