/*
 * Shows a splash with either a downloaded logo or the app name's initial, then moves on after a
 * fixed delay. The logo is fetched on the IO dispatcher once per logo value. Any failure leaves
 * image null, so the letter placeholder stays. The delay runs in its own effect, independent of
 * the download, so onLogin fires after 1.5 seconds whether or not the logo has arrived.
 */
package com.business.goter.ui.screens

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.net.URL

/** The app's name and logo (the branding URL, else a plain placeholder), then onLogin after a moment. */
@Composable
fun SplashScreen(appName: String, logo: String?, onLogin: () -> Unit) {
    val primary = MaterialTheme.colorScheme.primary
    // Keyed on logo, so a new URL resets the image to null before the effect fetches again.
    var image by remember(logo) { mutableStateOf<ImageBitmap?>(null) }
    LaunchedEffect(logo) {
        if (logo != null) image = withContext(Dispatchers.IO) {
            // decodeStream returns null for data it cannot decode, and the safe call turns that
            // into a null image, the same result as an exception.
            try { URL(logo).openStream().use { BitmapFactory.decodeStream(it) }?.asImageBitmap() } catch (_: Exception) { null }
        }
    }
    // Keyed on Unit, so a change of logo or appName does not restart the countdown.
    LaunchedEffect(Unit) { delay(1500); onLogin() }
    Column(
        Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(lerp(primary, Color.Black, 0.45f), primary))),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Copied to a local val so the non-null smart cast holds, since a delegated state property
        // cannot be smart-cast.
        val img = image
        if (img != null) {
            Image(img, "$appName logo", Modifier.size(96.dp).clip(RoundedCornerShape(24.dp)))
        } else {
            Box(Modifier.size(96.dp).clip(CircleShape).background(Color.White), contentAlignment = Alignment.Center) {
                // take(1) on an empty appName gives an empty string, which leaves the circle
                // blank.
                Text(appName.take(1).uppercase(), color = primary, fontSize = 44.sp, fontWeight = FontWeight.Black)
            }
        }
        Spacer(Modifier.height(18.dp))
        Text(appName, color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
    }
}
