/*
 * Hosts the Compose MainScreen with an activity-scoped MainViewModel and a callback that opens
 * URLs in a browser. Intents flagged by the notification extra are forwarded to the view model,
 * whether they arrive at launch or through onNewIntent.
 */
package com.jalnono.laoxueng

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.core.net.toUri
import com.jalnono.laoxueng.ui.theme.MyApplicationTheme

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()

    private fun openBrowserToUpdate(url: String) {
        try {
            val uri = url.toUri()
            val intent = Intent(Intent.ACTION_VIEW, uri)
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "无法打开浏览器: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MyApplicationTheme {
                MainScreen(viewModel, this::openBrowserToUpdate)
            }
        }
        // Skipped after recreation, so the restored launch intent isn't handled twice.
        if (savedInstanceState == null) openFromNotification(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents delivered to an existing instance never reach onCreate.
        openFromNotification(intent)
    }

    // The media notification's session activity (PlaybackService) reopens the last played video.
    private fun openFromNotification(intent: Intent?) {
        // The == true check makes a null intent count as not coming from the notification.
        if (intent?.getBooleanExtra(PlaybackService.EXTRA_FROM_NOTIFICATION, false) == true) {
            viewModel.openLastPlayedFromNotification()
        }
    }
}
