/*
 * Fetches the user once and shows the name with mobile, email, city and KYC status, then a list of
 * links and a log out button. Fetch errors are ignored, so the card keeps its "…" placeholder and
 * hides the detail rows. The link routes go to onNavigate unchanged and match routes in the home
 * grid.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.data.ApiClient
import com.business.goter.data.UserDto

/** The account's own details from the server, links on, log out. */
@Composable
fun ProfileScreen(onBack: () -> Unit, onNavigate: (String) -> Unit, onLogout: () -> Unit) {
    // Null until the fetch succeeds; only the name line is drawn until then.
    var me by remember { mutableStateOf<UserDto?>(null) }
    LaunchedEffect(Unit) { try { me = ApiClient.service.me().user } catch (_: Exception) {} }
    val links = listOf("KYC" to "kyc", "Wallet" to "wallet", "Transaction history" to "history",
        "Refer & Earn" to "referral", "Contact us" to "contact")

    BrandScaffold("Profile", onBack) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Color.White, shadowElevation = 1.dp) {
                Column(Modifier.padding(16.dp)) {
                    Text(me?.name ?: "…", color = Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    me?.let { u ->
                        listOf("Mobile" to u.mobile, "Email" to (u.email ?: "—"), "City" to (u.city ?: "—"),
                            "KYC" to (u.kyc_status ?: "—").replaceFirstChar { it.uppercase() }).forEach { (k, v) ->
                            Row(Modifier.padding(top = 6.dp)) { Text(k, Modifier.weight(1f), color = Muted, fontSize = 13.sp); Text(v, color = Ink, fontSize = 13.sp) }
                        }
                    }
                }
            }
            Spacer(Modifier.height(14.dp))
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Color.White, shadowElevation = 1.dp) {
                Column {
                    // Each link row sends its route to onNavigate.
                    links.forEachIndexed { i, (label, route) ->
                        Row(Modifier.fillMaxWidth().clickable { onNavigate(route) }.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(label, Modifier.weight(1f), color = Ink, fontWeight = FontWeight.SemiBold)
                            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Faint)
                        }
                        // Divides the rows only between links, never after the last one.
                        if (i < links.lastIndex) HorizontalDivider(color = Color(0xFFF1F5F9))
                    }
                }
            }
            Spacer(Modifier.height(16.dp))
            OutlinedButton(onLogout, Modifier.fillMaxWidth().height(50.dp), shape = RoundedCornerShape(14.dp)) {
                Text("Log out", color = Color(0xFFDC2626), fontWeight = FontWeight.Bold)
            }
        }
    }
}
