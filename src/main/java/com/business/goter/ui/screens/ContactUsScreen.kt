/*
 * Shows the support phone, email and address from the view model's branding, each row only when
 * its field is non-null, and a button that passes the route "complaints" to onNavigate. The phone
 * and email rows open other apps through an ACTION_VIEW intent with tel: and mailto: URIs; the
 * address row is tappable but does nothing. While branding is null none of the rows appear, and a
 * loading line takes their place.
 */
package com.business.goter.ui.screens

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Place
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.ui.AppViewModel

/** The support contacts the branding carries, and the way on to complaints. */
@Composable
fun ContactUsScreen(vm: AppViewModel, onBack: () -> Unit, onNavigate: (String) -> Unit) {
    val ctx = LocalContext.current
    // Read on each composition; which rows appear is decided again from it every time the screen
    // recomposes.
    val b = vm.branding
    // The try/catch means a device with no app for the URI, or any other start failure, is
    // silently ignored rather than crashing, and the user gets no feedback.
    fun open(uri: String) { try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri))) } catch (_: Exception) {} }

    BrandScaffold("Contact Us", onBack) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().padding(16.dp)) {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Color.White, shadowElevation = 1.dp) {
                Column(Modifier.padding(vertical = 6.dp)) {
                    // The raw value is appended to the tel: and mailto: schemes without encoding.
                    b?.support_phone?.let { ContactRow(Icons.Default.Phone, "Call support", it) { open("tel:$it") } }
                    b?.support_email?.let { ContactRow(Icons.Default.Email, "Email", it) { open("mailto:$it") } }
                    // The empty lambda still makes the row clickable with a ripple, but tapping
                    // the address does nothing.
                    b?.address?.let { ContactRow(Icons.Default.Place, "Address", it) {} }
                    // When branding is loaded but all three fields are null, the card renders
                    // empty.
                    if (b == null) Text("Support details are loading…", Modifier.padding(16.dp), color = Faint)
                }
            }
            Spacer(Modifier.height(16.dp))
            Button({ onNavigate("complaints") }, Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(14.dp)) {
                Text("Raise a complaint", fontWeight = FontWeight.Bold)
            }
        }
    }
}

@Composable
private fun ContactRow(icon: ImageVector, label: String, value: String, onClick: () -> Unit) {
    // clickable comes before padding, so the touch and ripple area covers the padded space too.
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(14.dp))
        Column {
            Text(label, color = Muted, fontSize = 11.sp)
            Text(value, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}
