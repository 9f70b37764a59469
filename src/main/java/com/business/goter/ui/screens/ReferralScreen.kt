/*
 * Shows the referral code, which is model.me's mobile, and shares it through the system share
 * sheet. The user is loaded only when the model does not already hold one, so a user loaded
 * earlier, for example by the home screen, is reused. Until it arrives, the code shows "…" and the
 * Share button stays disabled.
 */
package com.business.goter.ui.screens

import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.ui.AppViewModel

/** The account's own referral code (its mobile, what the register form's referrer field takes), shared. */
@Composable
fun ReferralScreen(model: AppViewModel, appName: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Skips the network call when the model already holds the user.
    LaunchedEffect(Unit) { if (model.me == null) model.loadMe() }
    // Null while the user is not loaded; both the placeholder text and the disabled button depend
    // on this.
    val code = model.me?.mobile

    BrandScaffold("Refer & Earn", onBack) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(16.dp)) {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Color.White, shadowElevation = 1.dp) {
                Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Your referral code", color = Muted, fontSize = 12.sp)
                    Text(code ?: "…", color = MaterialTheme.colorScheme.primary, fontSize = 28.sp, fontWeight = FontWeight.Black)
                    Text("Retailers who register with this code join your downline.", color = Faint, fontSize = 12.sp)
                }
            }
            Spacer(Modifier.height(16.dp))
            Button({
                // The button is enabled only when code is non-null, so the message never carries
                // "null".
                val text = "Join $appName as a retailer: recharge, bill payment and money transfer from one wallet. " +
                    "Use my referral code $code when you register."
                // Plain-text ACTION_SEND carries the message in EXTRA_TEXT.
                val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                // createChooser makes the system ask which app should receive the text.
                ctx.startActivity(Intent.createChooser(send, "Share via"))
            }, Modifier.fillMaxWidth().height(50.dp), enabled = code != null, shape = RoundedCornerShape(14.dp)) {
                Text("Share", fontWeight = FontWeight.Bold)
            }
        }
    }
}
