/*
 * Renders the operator step of a recharge form as a composable section that a parent column can
 * call with its own scope. Every piece of state is a MutableState owned by the caller and passed
 * in, so reads here recompose when the caller changes them, and writes here are visible to the
 * caller. While detection runs, a spinner replaces the operator picker. Otherwise an operator
 * dropdown always shows, and a circle dropdown shows only for non-DTH. For DTH, a fetch button
 * launches a coroutine on the caller's scope. The coroutine calls ApiClient.getDthInfo, fills the
 * info rows and message, and may prefill the amount.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.business.goter.data.ApiClient
import com.business.goter.data.Circle
import com.business.goter.data.DthInfoItem
import com.business.goter.data.Operator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Implements the composable function type with ColumnScope, so an instance can be passed wherever
 * a section body lambda is expected. isDth picks between the circle picker and the DTH info flow.
 * scope runs the fetch coroutine, so its lifetime bounds the network call.
 */
internal class RechargeSectionContent(
    private val isDth: Boolean,
    private val scope: CoroutineScope,
    private val primary: Color,
    private val detected: MutableState<Boolean>,
    private val detecting: MutableState<Boolean>,
    private val opExpanded: MutableState<Boolean>,
    private val operator: MutableState<Operator?>,
    private val operators: MutableState<List<Operator>>,
    private val circleExpanded: MutableState<Boolean>,
    private val circle: MutableState<Circle?>,
    private val circles: MutableState<List<Circle>>,
    private val number: MutableState<String>,
    private val dthLoading: MutableState<Boolean>,
    private val dthMsg: MutableState<String?>,
    private val dthInfo: MutableState<List<DthInfoItem>>,
    private val amount: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {

    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override fun invoke(sectionCard: ColumnScope) {
        with(sectionCard) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        StepHead(2, "Operator", primary = primary)
                        // The badge follows the detected flag. Picking an operator by hand in the
                        // menu sets it to false, which hides the badge again.
                        if (detected.value) {
                            Spacer(Modifier.width(8.dp))
                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(Color(0xFFEAF7EF))
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    imageVector = Icons.Default.CheckCircle,
                                    contentDescription = null,
                                    modifier = Modifier.size(12.dp),
                                    tint = Color(0xFF16A34A),
                                )
                                Spacer(Modifier.width(4.dp))
                                Text(
                                    "auto-detected",
                                    color = Color(0xFF15803D),
                                    fontSize = 10.5.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }

                    Spacer(Modifier.height(12.dp))

                    // While detection is in progress, the spinner takes the place of both
                    // dropdowns and the DTH button, so none of them can be used until detecting
                    // turns false.
                    if (detecting.value) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                color = primary,
                                strokeWidth = 2.dp,
                            )
                            Spacer(Modifier.width(10.dp))
                            Text("Detecting operator…", color = Muted, fontSize = 13.sp)
                        }
                    } else {
                        // The box reports taps on its anchor through onExpandedChange. The menu's
                        // dismiss handler closes it separately, so both paths write the same
                        // opExpanded state.
                        ExposedDropdownMenuBox(expanded = opExpanded.value, onExpandedChange = { opExpanded.value = it }) {
                            RechargeOperatorMenuContent(primary, operator, opExpanded, operators, detected)
                        }

                        // The circle picker is only for non-DTH recharges. In DTH mode the circle
                        // state is neither shown nor changed here.
                        if (!isDth) {
                            Spacer(Modifier.height(12.dp))
                            FieldLabel("Circle / State")
                            ExposedDropdownMenuBox(expanded = circleExpanded.value, onExpandedChange = { circleExpanded.value = it }) {
                                RechargeCircleMenuContent(primary, circle, circleExpanded, circles)
                            }
                        }

                        // The fetch button needs a DTH operator and at least 4 characters of
                        // number. The length is measured before trimming, so "123 " passes, but
                        // the call sends "123".
                        if (isDth && operator.value != null && number.value.length >= 4) {
                            Spacer(Modifier.height(12.dp))
                            OutlinedButton(
                                onClick = {
                                    scope.launch {
                                        // Old rows and the old message are cleared before the
                                        // call, so stale info never shows beside the spinner.
                                        // Setting dthLoading also disables the button, which
                                        // blocks a second launch.
                                        dthLoading.value = true
                                        dthMsg.value = null
                                        dthInfo.value = emptyList()
                                        // The operator id and the trimmed number are read when the
                                        // coroutine runs, not when the button was composed.
                                        val res = ApiClient.getDthInfo(operator.value!!.id, number.value.trim())
                                        // dthLoading is reset before the result is checked, so the
                                        // null, failed and successful branches all end with the
                                        // button enabled again.
                                        dthLoading.value = false
                                        // There are three outcomes. A null response counts as a
                                        // network error. A response with a false status shows the
                                        // server's error text, or "Failed" when it has none.
                                        // Anything else is treated as success, and its data is
                                        // read with a non-null assertion.
                                        when {
                                            res == null -> dthMsg.value = "Network error"
                                            !res.status -> dthMsg.value = res.error ?: "Failed"
                                            else -> {
                                                val rows = res.data!!
                                                dthInfo.value = rows
                                                // Prefill the amount from a balance or due row.
                                                val ba = rows.firstOrNull {
                                                    // A null label becomes an empty string, so an
                                                    // unlabelled row never matches. Matching ignores
                                                    // case, so "Pending Amount" and "BALANCE" both
                                                    // match, and the first match in row order wins.
                                                    val lbl = it.label?.lowercase() ?: ""
                                                    lbl.contains("balance") ||
                                                        lbl.contains("amount") ||
                                                        lbl.contains("pending")
                                                }
                                                // When no row matches, or the row has no value, the
                                                // amount the user already typed is left unchanged.
                                                if (ba?.value !=
                                                    null
                                                ) {
                                                    // Every character except digits and dots is removed.
                                                    // For example, "₹1,299.00" becomes "1299.00" and "Rs
                                                    // 450" becomes "450".
                                                    amount.value = ba.value.replace(Regex("[^0-9.]"), "")
                                                }
                                                // The success message goes into the same dthMsg slot
                                                // as the error messages. It shows below the info
                                                // rows.
                                                dthMsg.value = "✓ Connection info fetched successfully"
                                            }
                                        }
                                    }
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !dthLoading.value,
                                shape = InputShape,
                            ) {
                                // The button label follows dthLoading, so a spinner and "Fetching
                                // info…" show for as long as the call is in flight.
                                if (dthLoading.value) {
                                    CircularProgressIndicator(modifier = Modifier.size(14.dp), strokeWidth = 2.dp)
                                    Spacer(Modifier.width(6.dp))
                                    Text("Fetching info…", fontSize = 12.sp)
                                } else {
                                    Text("🔍 Fetch Connection Info", fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
                                }
                            }

                            // The panel shows only when rows exist. Each fetch clears the rows
                            // first, so a failed fetch leaves the panel hidden.
                            if (dthInfo.value.isNotEmpty()) {
                                Spacer(Modifier.height(10.dp))
                                Column(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clip(InputShape)
                                        .background(Field)
                                        .padding(12.dp),
                                ) {
                                    // Each label takes the remaining width through weight(1f),
                                    // which pushes its value to the right edge. A null label or
                                    // value shows as empty text rather than being skipped.
                                    dthInfo.value.forEach { row ->
                                        Row(
                                            Modifier
                                                .fillMaxWidth()
                                                .padding(vertical = 3.dp),
                                            verticalAlignment = Alignment.Top,
                                        ) {
                                            Text(
                                                row.label ?: "",
                                                Modifier.weight(1f),
                                                color = Muted,
                                                fontSize = 12.sp,
                                            )
                                            Text(
                                                row.value ?: "",
                                                color = Ink,
                                                fontSize = 12.sp,
                                                fontWeight = FontWeight.SemiBold,
                                            )
                                        }
                                    }
                                }
                            }

                            // A message is shown whenever dthMsg is set, and the same faint style
                            // is used for both errors and success.
                            dthMsg.value?.let { msg ->
                                Spacer(Modifier.height(8.dp))
                                Text(msg, color = Faint, fontSize = 12.sp)
                            }
                        }
                    }
        }
    }

    /** Operator anchor field and menu; choosing one clears the auto-detected mark and the amount. */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun ExposedDropdownMenuBoxScope.RechargeOperatorMenuContent(
        primary: Color,
        operator: MutableState<Operator?>,
        opExpanded: MutableState<Boolean>,
        operators: MutableState<List<Operator>>,
        detected: MutableState<Boolean>,
    ) {
        // The anchor shows the chosen operator's name, or the "Select operator" placeholder while
        // operator is null.
        MenuAnchorField(operator.value?.name, "Select operator", opExpanded.value, primary)
        ExposedDropdownMenu(expanded = opExpanded.value, onDismissRequest = { opExpanded.value = false }) {
            // Choosing an operator stores it, marks it as not auto-detected, closes the menu and
            // empties the amount. This keeps an amount typed or prefilled for the previous
            // operator from carrying over. amount here is the class field, not a parameter.
            operators.value.forEach { op ->
                DropdownMenuItem(
                    text = { Text(op.name) },
                    onClick = { operator.value = op; detected.value = false; opExpanded.value = false; amount.value = "" },
                )
            }
        }
    }

    /** Circle anchor field and menu. */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun ExposedDropdownMenuBoxScope.RechargeCircleMenuContent(
        primary: Color,
        circle: MutableState<Circle?>,
        circleExpanded: MutableState<Boolean>,
        circles: MutableState<List<Circle>>,
    ) {
        // This works the same way as the operator anchor, showing "Select circle" until a circle
        // is picked.
        MenuAnchorField(circle.value?.name, "Select circle", circleExpanded.value, primary)
        ExposedDropdownMenu(expanded = circleExpanded.value, onDismissRequest = { circleExpanded.value = false }) {
            // Choosing a circle only stores it and closes the menu. It leaves the amount and the
            // detected flag unchanged.
            circles.value.forEach { c ->
                DropdownMenuItem(text = { Text(c.name) }, onClick = { circle.value = c; circleExpanded.value = false })
            }
        }
    }

    /**
     * Builds the shared anchor for both menus. The menuAnchor modifier ties the field to the
     * enclosing ExposedDropdownMenuBox, so tapping the field toggles that box's expanded state.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    private fun ExposedDropdownMenuBoxScope.MenuAnchorField(value: String?, hint: String, expanded: Boolean, primary: Color) {
        // The field is read-only and its onValueChange does nothing, so its text only changes when
        // the selected value passed in changes. The expanded flag drives the trailing arrow icon.
        OutlinedTextField(
            value = value ?: "",
            onValueChange = {},
            readOnly = true,
            placeholder = { Text(hint, color = Faint) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth(),
            singleLine = true,
            shape = InputShape,
            colors = fieldColors(primary),
        )
    }
}
