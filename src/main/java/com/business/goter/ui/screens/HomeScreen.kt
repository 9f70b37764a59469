/*
 * Builds the home dashboard. On entry it asks the view model to load the dashboard and the user.
 * It then draws a header with the app name, a notification badge, log out, the balance and three
 * day or month figures. Below come a grid of service tiles whose route strings go unchanged to
 * onNavigate, and the fingerprint switch, which writes through model.setBiometric. Every figure is
 * read from the model on each composition, falling back to zero until the dashboard arrives. The
 * badge count comes from the dashboard's notification total minus model.notifSeen, a value that
 * NotificationsScreen raises through markNotifSeen.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.AddCard
import androidx.compose.material.icons.filled.Book
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.ReportProblem
import androidx.compose.material.icons.filled.Savings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.ui.AppViewModel

/**
 * Each entry holds a tile's label, its icon and the route passed to onNavigate. The order here is
 * the grid order, four per row, so the 17 entries fill four full rows and leave one tile alone in
 * a fifth.
 */
private val services: List<Triple<String, ImageVector, String>> = listOf(
    Triple("Mobile", Icons.Default.PhoneAndroid, "recharge/Mobile"),
    Triple("DTH", Icons.Default.Tv, "recharge/DTH"),
    Triple("Bill Pay", Icons.Default.ReceiptLong, "bbps"),
    Triple("Google Play", Icons.Default.PlayArrow, "googleplay"),
    Triple("Money Transfer", Icons.Default.AccountBalance, "dmt"),
    Triple("Add Money", Icons.Default.AddCard, "addmoney"),
    Triple("Wallet", Icons.Default.AccountBalanceWallet, "wallet"),
    Triple("History", Icons.Default.History, "history"),
    Triple("Earnings", Icons.Default.Savings, "earnings"),
    Triple("Commission", Icons.Default.Percent, "commission"),
    Triple("Day Book", Icons.Default.Book, "daybook"),
    Triple("Downline", Icons.Default.Groups, "downline"),
    Triple("Complaints", Icons.Default.ReportProblem, "complaints"),
    Triple("Contact Us", Icons.Default.SupportAgent, "contact"),
    Triple("KYC", Icons.Default.VerifiedUser, "kyc"),
    Triple("Refer & Earn", Icons.Default.Share, "referral"),
    Triple("Profile", Icons.Default.Person, "profile"),
)

/** Balance and the day's figures, every service, the notification badge, the fingerprint setting, log out. */
@Composable
fun HomeScreen(model: AppViewModel, onNavigate: (String) -> Unit, onLogout: () -> Unit) {
    val primary = MaterialTheme.colorScheme.primary
    // Both loads are started, one after the other, each time the screen enters composition, so
    // coming back to it refreshes the figures.
    LaunchedEffect(Unit) { model.loadDashboard(); model.loadMe() }
    val d = model.dashboard
    // For example, 7 notifications with 5 seen gives a badge of 2. coerceAtLeast keeps a total
    // below the seen count at 0 rather than negative, and the badge is hidden at 0.
    val unread = ((d?.notifications ?: 0) - model.notifSeen).coerceAtLeast(0)

    Column(Modifier.fillMaxSize().background(Color(0xFFF4F6FB)).verticalScroll(rememberScrollState())) {
        // The gradient runs from primary mixed 45% toward black at the top down to plain primary.
        Column(Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(lerp(primary, Color.Black, 0.45f), primary))).padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(model.appName, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    // The greeting appears only once the user has been loaded.
                    model.me?.let { Text("Hi, ${it.name}", color = Color.White.copy(alpha = 0.8f), fontSize = 12.sp) }
                }
                Box {
                    IconButton({ onNavigate("notifications") }) { Icon(Icons.Default.Notifications, "Notifications", tint = Color.White) }
                    if (unread > 0) Text(unread.toString(), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.align(Alignment.TopEnd).clip(CircleShape).background(Color(0xFFDC2626)).padding(horizontal = 5.dp))
                }
                IconButton(onLogout) { Icon(Icons.AutoMirrored.Filled.Logout, "Log out", tint = Color.White) }
            }
            Spacer(Modifier.height(14.dp))
            Text("Wallet balance", color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp)
            // "%,.2f" adds grouping separators and two decimals in the default locale; for
            // example, 12345.5 prints as "12,345.50" where commas group digits.
            Text("₹" + "%,.2f".format(d?.balance ?: 0.0), color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.height(12.dp))
            Row {
                // Sales are rounded to whole rupees (1234.56 prints as "1,235"), while the month's
                // commission keeps two decimals.
                MiniStat(Modifier.weight(1f), "₹" + "%,.0f".format(d?.today_sales ?: 0.0), "Today's sales")
                Spacer(Modifier.size(8.dp))
                MiniStat(Modifier.weight(1f), "${d?.today_txns ?: 0}", "Today's txns")
                Spacer(Modifier.size(8.dp))
                MiniStat(Modifier.weight(1f), "₹" + "%,.2f".format(d?.month_commission ?: 0.0), "Earned (month)")
            }
        }
        Surface(Modifier.fillMaxWidth().padding(12.dp), shape = RoundedCornerShape(18.dp), color = Color.White, shadowElevation = 1.dp) {
            Column(Modifier.padding(vertical = 8.dp)) {
                // Splits the tiles into rows of four; each tile takes an equal weight of the row.
                services.chunked(4).forEach { row ->
                    Row(Modifier.fillMaxWidth()) {
                        row.forEach { (label, icon, route) ->
                            Column(Modifier.weight(1f).clickable { onNavigate(route) }.padding(vertical = 10.dp),
                                horizontalAlignment = Alignment.CenterHorizontally) {
                                Box(Modifier.size(44.dp).clip(RoundedCornerShape(13.dp)).background(primary.copy(alpha = 0.1f)),
                                    contentAlignment = Alignment.Center) { Icon(icon, null, tint = primary) }
                                Text(label, color = Ink, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(top = 4.dp))
                            }
                        }
                        // Pads a short last row with weighted spacers, so the single last tile
                        // takes a quarter of the width instead of stretching across the row.
                        repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Fingerprint unlock", color = Ink, fontWeight = FontWeight.SemiBold)
                Text("Open the app with your fingerprint", color = Muted, fontSize = 11.sp)
            }
            // Shows the model's current setting; the switch moves only once setBiometric changes
            // model.biometricEnabled.
            Switch(model.biometricEnabled, { model.setBiometric(it) })
        }
        Spacer(Modifier.height(24.dp))
    }
}
