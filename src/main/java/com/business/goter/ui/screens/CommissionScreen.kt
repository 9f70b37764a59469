/*
 * Shows the account's commission chart, fetched once from ApiClient.service.commissionChart() when
 * the screen enters composition. The response's plan, mobile, dth and bbps values are copied into
 * remembered state, and loading is switched off whether the call returns or throws, so a failed
 * request looks the same as an empty chart. The LazyColumn always starts with the plan row and
 * then shows a spinner, an empty message or the rate sections. Mobile and DTH get one flat card
 * each, and every BBPS category gets its own collapsible CategoryCard. Each CommRate row is
 * formatted by rateText and trimNum and coloured by its mode.
 */
package com.business.goter.ui.screens

import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.material3.Icon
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.business.goter.data.ApiClient
import com.business.goter.data.CommCategory
import com.business.goter.data.CommRate

// Palette
private val Green = Color(0xFF16A34A)   // retailer earns
/**
 * Rows whose mode is "charge" use Red and every other row uses Green, both for the text and for
 * the pill behind the amount.
 */
private val Red = Color(0xFFDC2626)     // charge

/**
 * Commission structure screen: a flat rate list for Mobile and DTH,
 * plus every BBPS category and its per-operator list. Read-only.
 */
@Composable
fun CommissionScreen(onBack: () -> Unit) {
    // Starts true so the spinner shows on the first frame, before the request has had a chance to
    // finish.
    var loading by remember { mutableStateOf(true) }
    var plan by remember { mutableStateOf<String?>(null) }
    var mobile by remember { mutableStateOf<List<CommRate>>(emptyList()) }
    var dth by remember { mutableStateOf<List<CommRate>>(emptyList()) }
    var bbps by remember { mutableStateOf<List<CommCategory>>(emptyList()) }

    // Keyed on Unit, so the request runs once per entry into composition and is not repeated on
    // recomposition.
    LaunchedEffect(Unit) {
        try {
            val r = ApiClient.service.commissionChart()
            // All four values are assigned only after the call returns, so on an exception none
            // are touched and they keep their empty defaults.
            plan = r.plan; mobile = r.mobile; dth = r.dth; bbps = r.bbps
        } catch (_: Exception) {
            // leave empty → empty state shown
        } finally {
            // Runs on success, failure and cancellation alike, so the spinner cannot outlive the
            // request.
            loading = false
        }
    }

    // Ignores plan, and BBPS categories count only if they have items. For example, no mobile or
    // DTH rates plus two BBPS categories with empty item lists gives the empty message, and the
    // BBPS section stays hidden.
    val hasAny = mobile.isNotEmpty() || dth.isNotEmpty() || bbps.any { it.items.isNotEmpty() }

    BrandScaffold("Commission", onBack) { pad ->
        LazyColumn(
            modifier = Modifier
                .padding(pad)
                .fillMaxSize()
                .background(Color(0xFFF4F6F9)),
        ) {
            // Added unconditionally, so it shows a dash while loading, after a failure or when the
            // API returns no plan.
            item { PlanItem(plan) }

            // These three conditions are mutually exclusive: spinner while loading, then either
            // the empty message or the sections.
            if (loading) item { LoadingItem() }
            if (!loading && !hasAny) item { EmptyItem() }

            if (!loading && hasAny) {
                // ── top group: Mobile · DTH ──
                if (mobile.isNotEmpty()) {
                    item { SectionHead(Icons.Default.PhoneAndroid, "Mobile Recharge", "Prepaid & Postpaid", Color(0xFF16A34A)) }
                    item { FlatRatesCard(mobile) }
                }
                if (dth.isNotEmpty()) {
                    item { SectionHead(Icons.Default.Album, "DTH Recharge", "TV subscription", Color(0xFF7C3AED)) }
                    item { FlatRatesCard(dth) }
                }

                // ── every other category: collapsible, even ones with nothing set ──
                if (bbps.isNotEmpty()) {
                    item { SectionHead(Icons.Default.HourglassEmpty, "Other BBPS Category", "every provider", Color(0xFF2563EB)) }
                    // Once hasAny is true, categories with no items are listed here too and show a
                    // dash for their count.
                    items(bbps) { c -> CategoryCard(c) }
                    item {
                        Text(
                            "All categories and providers — tap for details. Categories with no rate set are marked — until then, scheme = ₹1 per operator.",
                            color = Muted, fontSize = 11.sp, lineHeight = 16.sp,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                        )
                    }
                }
            }
        }
    }
}

/** A single flat rate list per service — no expand. */
@Composable
private fun FlatRatesCard(list: List<CommRate>) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 12.dp, top = 4.dp, end = 12.dp, bottom = 8.dp),
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        shadowElevation = 1.dp,
    ) {
        Column(modifier = Modifier.padding(vertical = 4.dp)) {
            // Dividers go only between rows. With 3 rows lastIndex is 2, so dividers follow rows 0
            // and 1 but not the last one.
            list.forEachIndexed { i, r ->
                RateRow(r)
                if (i < list.lastIndex) {
                    HorizontalDivider(
                        modifier = Modifier.padding(horizontal = 14.dp),
                        color = Color(0xFFF1F5F9),
                    )
                }
            }
        }
    }
}

/** Small section heading — icon + title + sub. */
@Composable
private fun SectionHead(icon: ImageVector, title: String, sub: String, tint: Color) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, modifier = Modifier.size(18.dp), tint = tint)
        Spacer(Modifier.width(8.dp))
        Text(title, color = Ink, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        // The weighted spacer takes all spare width, pushing the sub label to the right edge.
        Spacer(Modifier.weight(1f))
        Text(sub, color = Faint, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
    }
}

// ── collapsible category card ────────────────────────────────────────────────
@Composable
private fun CategoryCard(cat: CommCategory) {
    // Each card starts collapsed. Plain remember state is dropped when the lazy item leaves
    // composition, for example when it is scrolled far off screen, so the card can come back
    // collapsed.
    var open by remember { mutableStateOf(false) }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp)
            .animateContentSize(),
        shape = RoundedCornerShape(14.dp),
        color = Color.White,
        shadowElevation = 1.dp,
    ) {
        Column {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { open = !open }
                    .padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // prettyCat lowercases the code before matching, so "FASTAG" becomes "FASTag". A
                // code that matches no branch only gets its first letter uppercased, so "cable tv"
                // becomes "Cable tv".
                Text(prettyCat(cat.category), modifier = Modifier.weight(1f),
                    color = Ink, fontSize = 13.5.sp, fontWeight = FontWeight.Bold)
                // An empty category shows a dash instead of "0", matching the note under the BBPS
                // list.
                Text(
                    if (cat.items.isEmpty()) "—" else cat.items.size.toString(),
                    color = Faint, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold,
                )
                Spacer(Modifier.width(8.dp))
                Icon(
                    if (open) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                    contentDescription = null, modifier = Modifier.size(20.dp), tint = Faint,
                )
            }

            if (open) {
                HorizontalDivider(color = Color(0xFFF1F5F9))
                // Only reachable once expanded, so an empty category still opens, but it shows
                // this message instead of rows.
                if (cat.items.isEmpty()) {
                    Text(
                        "No commission set for this category.",
                        modifier = Modifier.padding(14.dp),
                        color = Muted, fontSize = 12.sp,
                    )
                } else {
                    cat.items.forEachIndexed { i, it ->
                        RateRow(it)
                        if (i < cat.items.lastIndex) {
                            HorizontalDivider(
                                modifier = Modifier.padding(horizontal = 14.dp),
                                color = Color(0xFFF1F5F9),
                            )
                        }
                    }
                }
            }
        }
    }
}

/** One rate row: operator name (+ "Charge" tag) and the ₹/%, pill-styled. */
@Composable
private fun RateRow(r: CommRate) {
    // An exact, case-sensitive match. Any other mode, including null, is shown as earnings in
    // green.
    val charge = r.mode == "charge"
    val col = if (charge) Red else Green
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // A missing operator name shows as a dash.
            Text(r.operator ?: "—", color = Ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            if (charge) {
                Text("Charge", color = Red, fontSize = 10.5.sp, fontWeight = FontWeight.Bold)
            }
        }
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .background(col.copy(alpha = 0.1f))
                .padding(horizontal = 10.dp, vertical = 5.dp),
        ) {
            Text(
                rateText(r),
                color = col, fontSize = 12.5.sp, fontWeight = FontWeight.ExtraBold,
            )
        }
    }
}

/** ₹ rates as a rupee amount, % rates as e.g. 0.45%. */
private fun rateText(r: CommRate): String {
    // A null type shows a dash whatever value holds.
    if (r.type == null) return "—"
    val n = trimNum(r.value)
    // Only the exact type "percent" gets a % suffix, and any other non-null type is shown as a
    // rupee amount.
    return if (r.type == "percent") "$n%" else "₹$n"
}

/**
 * Whole numbers drop their decimals and everything else is rounded to two places: 5.0 gives "5",
 * 0.45 gives "0.45", 0.456 gives "0.46" and 1.5 gives "1.50". String.format uses the default
 * locale, so the separator can be a comma on some devices.
 */
private fun trimNum(v: Double): String =
    if (v == v.toLong().toDouble()) v.toLong().toString() else "%.2f".format(v)

/** Pretty category labels where the API code is oddly cased/spaced. */
private fun prettyCat(c: String): String = when (c.lowercase()) {
    "electricity" -> "Electricity"
    "electricity " -> "Electricity"
    "fastag" -> "FASTag"
    "lpg" -> "LPG"
    "loan" -> "Loan"
    "insurance" -> "Insurance"
    "gas" -> "Gas"
    "water" -> "Water"
    "broadband" -> "Broadband"
    "landline" -> "Landline"
    "postpaid" -> "Postpaid"
    "playcode" -> "Google Play"
    else -> c.replaceFirstChar { it.uppercase() }
}

/** The account's commission plan, or a dash before it loads. */
@Composable
private fun PlanItem(plan: String?) {
    // Padding is set on the top and sides only, so the next item sits directly below this row.
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 14.dp, end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("Your plan", color = Muted, fontSize = 12.sp)
        Spacer(Modifier.weight(1f))
        Text(plan ?: "—", color = Ink, fontSize = 13.sp, fontWeight = FontWeight.ExtraBold)
    }
}

/**
 * A small centred spinner, shown as a list item so the plan row above stays visible while loading.
 */
@Composable
private fun LoadingItem() {
    Row(Modifier.fillMaxWidth().padding(24.dp), horizontalArrangement = Arrangement.Center) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
    }
}

/**
 * Shown both when the chart has no rates and when the request failed, since a failure leaves the
 * lists empty.
 */
@Composable
private fun EmptyItem() {
    Text("No commission has been set for your account yet.", Modifier.fillMaxWidth().padding(24.dp),
        color = Faint, fontSize = 12.5.sp, textAlign = TextAlign.Center)
}
