/*
 * Renders the mobile and DTH recharge form and turns it into a pending payment for checkout.
 * RechargeScreen keeps its form in remembered MutableState holders. LaunchedEffect blocks keyed on
 * that state run the network lookups: operators and circles on entry, number auto-detection,
 * plans, offers, operator status and a debounced commission. The screen unlocks step by step. A
 * valid number shows the details card, and a chosen operator shows the amount card, the Pay button
 * and the plan browser. Pay stores a PendingPayment on the AppViewModel before calling onCheckout,
 * and the private composables at the end draw the cards, tabs, field colours and plan rows.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.data.ApiClient
import com.business.goter.data.Circle
import com.business.goter.data.DthInfoItem
import com.business.goter.data.Operator
import com.business.goter.data.PlanCat
import com.business.goter.ui.AppViewModel
import com.business.goter.ui.PendingPayment
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Surface
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material.icons.filled.AddCircleOutline
import com.business.goter.data.Plan

/**
 * These colours and the field shape are internal, so they are visible across the module; Line is
 * private to this file and used for unselected borders.
 */
internal val Ink = Color(0xFF141A2E)
internal val Muted = Color(0xFF64748B)
internal val Faint = Color(0xFF94A3B8)
private val Line = Color(0xFFE9EDF3)
internal val Field = Color(0xFFF7F9FC)
internal val InputShape = RoundedCornerShape(13.dp)


/**
 * Only the exact string "DTH" for type switches to subscriber-ID mode, with no circles and no
 * offers. Any other value is handled as mobile and also names the title, e.g. "Prepaid" gives
 * "Prepaid Recharge". onCheckout is called only after vm.pending has been set.
 */
@Composable
fun RechargeScreen(vm: AppViewModel, type: String, onBack: () -> Unit, onCheckout: () -> Unit) {

    // scope is not used by the effects here; it is only passed on to RechargeSectionContent.
    val scope = rememberCoroutineScope()
    val primary = MaterialTheme.colorScheme.primary
    val isDth = type == "DTH"
    // Each piece is kept as a MutableState holder as well as a delegated var, so the holder itself
    // can be handed to RechargeSectionContent. Writes made there then reach the same state these
    // effects are keyed on.
    val operatorsState = remember { mutableStateOf<List<Operator>>(emptyList()) }
    var operators by operatorsState
    val circlesState = remember { mutableStateOf<List<Circle>>(emptyList()) }
    var circles by circlesState
    val selOpState = remember { mutableStateOf<Operator?>(null) }
    var selOp by selOpState
    val circleState = remember { mutableStateOf<Circle?>(null) }
    var circle by circleState
    val numberState = remember { mutableStateOf("") }
    var number by numberState
    val amountState = remember { mutableStateOf("") }
    var amount by amountState
    // Earning (commission) auto-computed when amount + operator are set.
    var earning by remember { mutableStateOf(0.0) }
    // Whenever result is non-null, the dialog at the end of this function is shown with its text.
    var result by remember { mutableStateOf<String?>(null) }
    // Reason the selected operator is currently unavailable, if the backend reports one.
    var opDownReason by remember { mutableStateOf<String?>(null) }
    // Background auto-detect of the operator + circle from the entered number (mobile).
    val detectingState = remember { mutableStateOf(false) }
    var detecting by detectingState
    val detectedState = remember { mutableStateOf(false) }
    var detected by detectedState
    val opExpandedState = remember { mutableStateOf(false) }
    var opExpanded by opExpandedState
    val circleExpandedState = remember { mutableStateOf(false) }
    var circleExpanded by circleExpandedState
    val dthLoadingState = remember { mutableStateOf(false) }
    // The dth* holders are not read in this function; they are only passed to
    // RechargeSectionContent.
    var dthLoading by dthLoadingState
    val dthInfoState = remember { mutableStateOf<List<DthInfoItem>>(emptyList()) }
    var dthInfo by dthInfoState
    val dthMsgState = remember { mutableStateOf<String?>(null) }
    var dthMsg by dthMsgState
    var browseTab by remember { mutableStateOf(0) }          // 0 = Plans, 1 = Offers
    // selectedCat indexes whichever category list the open tab shows. It is reset to 0 on each tab
    // switch and each reload, and it is read with getOrNull, so an out-of-range index simply shows
    // no plans.
    var selectedCat by remember { mutableStateOf(0) }
    var plansCats by remember { mutableStateOf<List<PlanCat>>(emptyList()) }
    var plansLoading by remember { mutableStateOf(false) }
    var plansMsg by remember { mutableStateOf<String?>(null) }
    var offerCats by remember { mutableStateOf<List<PlanCat>>(emptyList()) }
    var offerLoading by remember { mutableStateOf(false) }
    var offerMsg by remember { mutableStateOf<String?>(null) }

    // Load the operators for this service and, for mobile, the circles.
    LaunchedEffect(type) {
        // The needle is matched case-insensitively as a substring of each operator's type, e.g. a
        // type of "Mobile Prepaid" passes for mobile.
        val needle = if (isDth) "dth" else "mobile"
        // Keep only operators whose type matches the service; fall back to all of them.
        try {
            // Any failure is swallowed, and operators keeps its current list, which is empty on
            // first entry.
            val data = ApiClient.service.operators().data
            val filtered = data.filter { it.type?.contains(needle, true) == true }
            operators = filtered.ifEmpty { data }
        } catch (e: Exception) {
        }
        // Circles only apply to mobile.
        if (isDth) return@LaunchedEffect
        try {
            circles = ApiClient.service.circles().data
        } catch (e: Exception) {
        }
    }

    // Load the user profile if it isn't loaded yet.
    LaunchedEffect(Unit) {
        if (vm.me == null) vm.loadMe()
    }

    // Background auto-detect (mobile only): once exactly 10 digits are typed, look up the
    // number and silently auto-select its operator + circle.
    LaunchedEffect(number, operators) {
        // Operators is a key too, so a number typed before the operator list arrives is looked up
        // again once the list loads and can match real entries. Any key change cancels an
        // in-flight lookup. Lengths other than 10, e.g. 9 or 11 digits, do nothing.
        if (!isDth && number.length == 10) {
            detecting = true
            try {
                val r = ApiClient.service.numberInfo(number)
                if (r.ok) {
                    // Codes are compared case-insensitively. A null or blank detected code yields
                    // no operator and leaves selOp as it was, while an unknown code builds an
                    // Operator whose name falls back to the code.
                    val opMatch = operators.firstOrNull { it.code.equals(r.operator_code, true) }
                        // Fallback: the detected code/name even if it isn't in our operator list.
                        ?: r.operator_code?.ifBlank { null }?.let { code ->
                            Operator(code, r.operator ?: code, null, null)
                        }
                    if (opMatch != null) {
                        // Setting detected marks the operator as auto-picked, so the number
                        // field's onValueChange clears it when the number is edited.
                        selOp = opMatch; detected = true
                    }
                    // The circle uses the same match-then-fallback rule, but finding one does not
                    // set detected.
                    val cir = circles.firstOrNull { it.code.equals(r.circle_code, true) }
                        ?: r.circle_code?.ifBlank { null }?.let { code ->
                            Circle(code, r.circle ?: code)
                        }
                    if (cir != null) circle = cir
                }
            } catch (e: Exception) {
            } finally {
                // The spinner flag is cleared on success, on a swallowed error and on cancellation
                // alike.
                detecting = false
            }
        }
    }

    // Load plans (categories -> plans) whenever the operator/circle changes.
    LaunchedEffect(selOp?.code, circle?.code) {
        // The keys are codes rather than objects, so replacing the operator with one of the same
        // code does not refetch. With no operator, the effect returns at once and leaves the
        // current plan state untouched.
        val op = selOp?.code ?: return@LaunchedEffect
        // Old results are cleared before the request so the loading row replaces stale plans. For
        // DTH, circle is null and is passed on as null.
        plansLoading = true; plansMsg = null; plansCats = emptyList(); selectedCat = 0
        try {
            val r = ApiClient.service.plans(op, circle?.code)
            // A not-ok reply puts its message in the empty-state text. A thrown error leaves
            // plansMsg null, so the generic fallback text shows.
            if (r.ok) plansCats = r.categories else plansMsg = r.message
        } catch (e: Exception) {
        } finally {
            plansLoading = false
        }
    }

    // Op Offers (customer-specific) — load when that tab is open and mobile+op+number are set.
    LaunchedEffect(browseTab, selOp?.code, number) {
        // The effect only does work on the Offers tab in mobile mode. Switching tab, operator or
        // number cancels the current run and starts a new one, and each run with all inputs
        // present fetches the offers again.
        if (browseTab == 1 && !isDth) {
            val op = selOp?.code ?: return@LaunchedEffect
            if (number.length != 10) return@LaunchedEffect
            offerLoading = true; offerMsg = null; offerCats = emptyList(); selectedCat = 0
            try {
                val r = ApiClient.service.offers(op, number)
                if (r.ok) offerCats = r.categories else offerMsg = r.message
            } catch (e: Exception) {
            } finally {
                offerLoading = false
            }
        }
    }

    // Check whether the selected operator is currently available.
    LaunchedEffect(selOp?.code) {
        // The reason is null when no operator is chosen, when the operator is available, or when
        // the check throws. Only an explicit unavailable reply sets a reason.
        opDownReason = selOp?.code?.let {
            try {
                val s = ApiClient.service.operatorStatus(it); if (!s.available) s.reason else null
            } catch (e: Exception) {
                null
            }
        }
    }

    // Commission for the typed amount; amounts below 1 (or no operator) show no earning.
    // Debounced so it doesn't fire (and flicker) on every keystroke.
    LaunchedEffect(selOp?.code, amount) {
        // Each keystroke restarts this effect and cancels the pending delay. Typing 1, 15, 150
        // quickly therefore sends only 150. "0.5", or an unparsable "1.2.3" (which becomes 0.0),
        // takes the else branch and clears earning immediately.
        val a = amount.toDoubleOrNull() ?: 0.0
        val op = selOp?.code
        if (op != null && a >= 1) {
            delay(450)   // only query once the user pauses typing
            earning = try {
                // A failed commission call shows no earning rather than keeping the previous
                // value.
                ApiClient.service.commission(op, a).earning
            } catch (e: Exception) {
                0.0
            }
        } else {
            earning = 0.0
        }
    }

    // Active category list depends on tab; explicit nullable types keep inference simple.
    val activeCats: List<PlanCat> = if (browseTab == 0) plansCats else offerCats
    val activeLoading: Boolean = if (browseTab == 0) plansLoading else offerLoading
    val activeMsg: String? = if (browseTab == 0) plansMsg else offerMsg

    // Details unlock only once the number is valid (mobile = 10 digits, DTH = non-empty).
    val numberOk: Boolean = if (isDth) number.isNotEmpty() else number.length == 10
    // Empty or unparsable amount text counts as 0.0, which keeps Pay disabled through the amt >= 1
    // check.
    val amt: Double = amount.toDoubleOrNull() ?: 0.0
    val title = if (isDth) "DTH Recharge" else "$type Recharge"

    // BrandScaffold takes the title and the back action; pad is the inner padding it hands its
    // content, and it is applied before the grey background and scrolling.
    BrandScaffold(title, onBack) { pad ->
        Column(
            Modifier
                .padding(pad)
                .fillMaxSize()
                .background(Color(0xFFF4F6FA))
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // ── Card 1: Enter Number ──
            SectionCard {
                StepHead(1, if (isDth) "Subscriber ID" else "Mobile Number", primary)
                Spacer(Modifier.height(12.dp))
                // Only digits are kept, with no length cap; the same field holds the mobile number
                // or the DTH subscriber ID.
                OutlinedTextField(
                    value = number,
                    onValueChange = { v ->
                        number = v.filter { it.isDigit() }
                        // An auto-detected operator belongs to the previous number; drop it and its plans.
                        if (detected) {
                            selOp = null; circle = null; detected = false; opExpanded = false
                            plansCats = emptyList(); offerCats = emptyList()
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = InputShape,
                    colors = fieldColors(primary),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    trailingIcon = if (detecting) {
                        { CircularProgressIndicator(Modifier.size(18.dp), color = primary, strokeWidth = 2.dp) }
                    } else null,
                )
            }

            // ── Card 2: Recharge Details (operator + circle) — unlocks on valid number ──
            if (numberOk) {
                Spacer(Modifier.height(14.dp))
                SectionCard {
                    // RechargeSectionContent returns content that is invoked right away with this
                    // card's ColumnScope.
                    RechargeSectionContent(
                        isDth, scope, primary, detectedState, detectingState, opExpandedState, selOpState,
                        operatorsState, circleExpandedState, circleState, circlesState, numberState,
                        dthLoadingState, dthMsgState, dthInfoState, amountState,
                    )(this)
                }
            }

            // ── Card 3: Amount + earning ──
            if (selOp != null) {
                Spacer(Modifier.height(14.dp))
                SectionCard {
                    StepHead(3, "Amount", primary)
                    Spacer(Modifier.height(12.dp))
                    OutlinedTextField(
                        value = amount,
                        onValueChange = { v -> amount = v.filter { it.isDigit() || it == '.' } },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        shape = InputShape,
                        colors = fieldColors(primary),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    )
                    // The earning line appears only once the debounced query returns a positive
                    // value, shown to two decimals, e.g. 3.5 shows "You earn ₹3.50".
                    if (earning > 0) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            "You earn ₹" + "%.2f".format(earning), color = primary, fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
            }

            // ── Operator unavailable notice ──
            opDownReason?.let {
                Spacer(Modifier.height(14.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(InputShape)
                        .background(Color(0xFFFEECEC))
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(Icons.Default.ErrorOutline, null, Modifier.size(18.dp), tint = Color(0xFFDC2626))
                    Spacer(Modifier.width(8.dp))
                    Text(it, color = Color(0xFFB91C1C), fontSize = 12.5.sp)
                }
            }

            // ── Pay ──
            if (selOp != null) {
                Spacer(Modifier.height(18.dp))
                // DTH needs at least 4 digits here, although the details card opens at one digit;
                // mobile needs at least 10. The amount must parse to 1 or more, and the button
                // stays disabled while vm.loading is true.
                val canPay = !vm.loading && number.length >= (if (isDth) 4 else 10) && amt >= 1
                Button(
                    onClick = {
                        val label = if (isDth) "DTH Recharge" else "Mobile Recharge"
                        vm.pending = PendingPayment(
                            "recharge", label, selOp!!.name,
                            listOfNotNull(
                                "Operator" to selOp!!.name,
                                (if (isDth) "Subscriber" else "Number") to number,
                                circle?.name?.let { "Circle" to it },
                            ),
                            selOp!!.code, number, amt, circle?.code,
                            downMessage = opDownReason,
                            requirePin = vm.me?.has_pin == true,
                        )
                        onCheckout()
                    },
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    enabled = canPay,
                    shape = RoundedCornerShape(14.dp),
                ) {
                    // The label shows the parsed amount, e.g. "99" shows "Pay ₹99.00", and
                    // unparsable text shows ₹0.00.
                    Text("Pay ₹" + "%.2f".format(amt), fontWeight = FontWeight.SemiBold)
                }
            }

            // ── Browse: plans / op offers ──
            if (selOp != null) {
                Spacer(Modifier.height(22.dp))
                // Mobile gets a Plans/Offers switch; DTH has plans only, so it shows a plain
                // header instead.
                if (!isDth) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color(0xFFEDEFF4))
                            .padding(4.dp)
                    ) {
                        // Each tab resets selectedCat, because the two lists have different
                        // categories.
                        SegTab("Plans", browseTab == 0, primary, Modifier.weight(1f)) {
                            browseTab = 0; selectedCat = 0
                        }
                        SegTab("Offers", browseTab == 1, primary, Modifier.weight(1f)) {
                            browseTab = 1; selectedCat = 0
                        }
                    }
                } else {
                    Text(
                        "DTH PLANS", color = Faint, fontSize = 11.sp, fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.6.sp
                    )
                }
                Spacer(Modifier.height(12.dp))
                // The loading flag, the category list and the message all follow browseTab, so
                // this block draws whichever tab is open.
                if (activeLoading) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
                        CircularProgressIndicator(Modifier.size(18.dp), color = primary, strokeWidth = 2.dp)
                        Spacer(Modifier.width(8.dp))
                        Text("Loading…", color = Faint, fontSize = 12.sp)
                    }
                } else if (activeCats.isNotEmpty()) {
                    // Category chips only when there is more than one category.
                    if (activeCats.size > 1) {
                        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                            activeCats.forEachIndexed { i, cat ->
                                val sel = i == selectedCat
                                // The selected chip is filled with primary and has white text; the
                                // others are white with a Line border and Muted text.
                                Box(
                                    Modifier
                                        .padding(end = 8.dp)
                                        .clip(RoundedCornerShape(20.dp))
                                        .background(if (sel) primary else Color.White)
                                        .border(1.dp, if (sel) primary else Line, RoundedCornerShape(20.dp))
                                        .clickable { selectedCat = i }
                                        .padding(horizontal = 14.dp, vertical = 7.dp)
                                ) {
                                    // A category with no name is labelled "Plans".
                                    Text(
                                        cat.name ?: "Plans", color = if (sel) Color.White else Muted,
                                        fontSize = 12.sp, fontWeight = FontWeight.SemiBold
                                    )
                                }
                            }
                        }
                        Spacer(Modifier.height(10.dp))
                    }
                    // Tapping a plan fills in its amount (digits only).
                    activeCats.getOrNull(selectedCat)?.plans?.forEach { p ->
                        PlanRow(p, primary) {
                            // The plan amount is reduced to digits, e.g. "₹199" becomes "199", and
                            // a null amount leaves the field unchanged. Setting amount also
                            // restarts the commission effect.
                            p.amount?.filter { it.isDigit() }?.let { amount = it }
                        }
                    }
                } else {
                    // This line is reached when nothing is loading and the list is empty. It shows
                    // the server message if one exists, otherwise the generic line.
                    Text(activeMsg ?: "Not available for this operator.", color = Faint, fontSize = 12.sp)
                }
                Spacer(Modifier.height(8.dp))
            }
        }
    }

    // Dismissing the dialog only clears result; OK also calls onBack to leave the screen.
    result?.let {
        AlertDialog(
            onDismissRequest = { result = null },
            confirmButton = {
                TextButton(onClick = { result = null; onBack() }) { Text("OK") }
            },
            title = { Text("Recharge") },
            text = { Text(it) },
            shape = RoundedCornerShape(18.dp),
        )
    }
}

// Recharge form state
internal var operators by mutableStateOf(listOf<Operator>())
/**
 * These file-level holders live for the whole process rather than for one composition. Inside
 * RechargeScreen, the locals with the same names shadow them.
 */
internal var circles by mutableStateOf(listOf<Circle>())
internal var operator by mutableStateOf<Operator?>(null)
internal var circle by mutableStateOf<Circle?>(null)
internal var number by mutableStateOf("")
internal var amount by mutableStateOf("")
internal var earning by mutableStateOf(0.0)
private var result by mutableStateOf<String?>(null)
private var opDownReason by mutableStateOf<String?>(null)
internal var detecting by mutableStateOf(false)
internal var detected by mutableStateOf(false)
internal var opExpanded by mutableStateOf(false)
internal var circleExpanded by mutableStateOf(false)

// DTH state
internal var dthLoading         by mutableStateOf(false)
internal var dthInfo            by mutableStateOf<List<DthInfoItem>>(emptyList())
internal var dthMsg             by mutableStateOf<String?>(null)

// Plans tab state
private var browseTab          by mutableStateOf(0)
private var selectedCat        by mutableStateOf(0)
internal var plansCats         by mutableStateOf<List<PlanCat>>(emptyList())
private var plansLoading       by mutableStateOf(false)
private var plansMsg           by mutableStateOf<String?>(null)

// Offers tab state
internal var offerCats         by mutableStateOf<List<PlanCat>>(emptyList())
private var offerLoading       by mutableStateOf(false)
private var offerMsg           by mutableStateOf<String?>(null)

/**
 * CardShape is the corner shape used by SectionCard.
 */
private val CardShape = RoundedCornerShape(12.dp)

// Full-width white card that lays its content out in a padded column
@Composable
private fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    // The card is a white surface with a small shadow and the 12dp CardShape. Its content runs in
    // a Column padded 16dp, so callers get ColumnScope modifiers such as weight.
    Surface(
        modifier        = Modifier.fillMaxWidth(),
        shape           = CardShape,
        color           = Color.White,
        shadowElevation = 2.dp
    ) {
        Column(
            modifier            = Modifier.padding(16.dp),
            content             = content
        )
    }
}

// step and primary are part of the signature but not drawn
@Composable internal fun StepHead(step: Int, title: String, primary: Color) {
    Text(title, color = Ink, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
}

/**
 * The container is white whether or not the field is focused, and the border changes from Line to
 * primary on focus, so every field in the form looks the same.
 */
@Composable internal fun fieldColors(primary: Color) = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = Color.White, unfocusedContainerColor = Color.White,
    focusedBorderColor = primary, unfocusedBorderColor = Line,
)

/**
 * FieldLabel draws a small semibold Muted caption with 6dp of space below it.
 */
@Composable fun FieldLabel(t: String) {
    Text(t, Modifier.padding(bottom = 6.dp), color = Muted, fontSize = 11.5.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * The active tab gets a white pill on the grey track and bold primary text; an inactive tab is
 * transparent with medium Faint text. The caller passes a weight through modifier, so the tabs
 * split the row evenly.
 */
@Composable internal fun SegTab(text: String, active: Boolean, primary: Color, modifier: Modifier, onClick: () -> Unit) {
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(9.dp))
            .background(if (active) Color.White else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (active) primary else Faint, fontSize = 13.sp, fontWeight = if (active) FontWeight.Bold else FontWeight.Medium)
    }
}

/**
 * The whole card is clickable, so the trailing add icon only decorates; its "Select" description
 * is what accessibility services read. The amount is drawn as given, e.g. "199" shows "₹199".
 */
@Composable
private fun PlanRow(plan: Plan, primary: Color, onClick: () -> Unit,) {
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .clickable(onClick = onClick),
        shape    = RoundedCornerShape(13.dp),
        color    = Color.White,
        shadowElevation = 1.dp,
    ) {
        Row(
            modifier = Modifier.padding(13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment     = Alignment.Top,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // amount + validity badge
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text(
                        text  = "₹${plan.amount}",
                        color = primary,
                        fontSize   = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The validity badge and the description are drawn only when non-blank, so a
                    // plan without them collapses to its price line.
                    if (!plan.validity.isNullOrBlank()) {
                        Spacer(Modifier.width(8.dp))
                        Box(
                            modifier = Modifier
                                .clip(RoundedCornerShape(6.dp))
                                .background(Color(0xFFEEF0F4))
                                .padding(horizontal = 7.dp, vertical = 2.dp),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // This !! is reached only after the non-blank check above.
                            Text(plan.validity!!, color = Muted, fontSize = 10.sp)
                        }
                    }
                }
                if (!plan.desc.isNullOrBlank()) {
                    Text(
                        text     = plan.desc!!,
                        color    = Muted,
                        fontSize = 11.5.sp,
                        modifier = Modifier.padding(top = 3.dp),
                    )
                }
            }
            Icon(
                imageVector        = Icons.Default.AddCircleOutline,
                contentDescription = "Select",
                tint               = primary,
                modifier           = Modifier.size(20.dp),
            )
        }
    }
}
