/*
 * Fetches the notifications once on entry and lists them. While the fetch is in flight, the list
 * is null, so neither rows nor the empty message are shown. A failed fetch sets an empty list,
 * which shows "No notifications". A successful fetch reports the count to vm.markNotifSeen, which
 * HomeScreen subtracts from the dashboard total to size its badge.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.data.ApiClient
import com.business.goter.data.Notice
import com.business.goter.ui.AppViewModel

/** The account's notifications; once shown they count as seen. */
@Composable
fun NotificationsScreen(vm: AppViewModel, onBack: () -> Unit) {
    var list by remember { mutableStateOf<List<Notice>?>(null) }
    LaunchedEffect(Unit) {
        // Marks as seen exactly as many notifications as were fetched; the count is recorded only
        // when the fetch succeeds.
        try { list = ApiClient.service.notifications().data.also { vm.markNotifSeen(it.size) } } catch (_: Exception) { list = emptyList() }
    }
    BrandScaffold("Notifications", onBack) { pad ->
        LazyColumn(Modifier.padding(pad).fillMaxSize()) {
            // Compares with true because null, meaning still loading, must not show the empty
            // message.
            if (list?.isEmpty() == true) item { Text("No notifications", Modifier.padding(24.dp), color = Faint) }
            // orEmpty lets the loading state draw no rows.
            items(list.orEmpty()) { n ->
                Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text(n.title, color = Ink, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                    // The body and the time are optional and are skipped when absent.
                    n.body?.let { Text(it, color = Muted, fontSize = 12.5.sp) }
                    n.created_at?.let { Text(fmt(it, "MMM d, h:mm a"), color = Faint, fontSize = 11.sp) }
                }
                HorizontalDivider(color = Color(0x11000000))
            }
        }
    }
}
