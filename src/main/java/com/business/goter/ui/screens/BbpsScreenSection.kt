/*
 * Shows the biller-selection and bill-input part of a BBPS payment form in Jetpack Compose.
 * BbpsScreenSection takes display flags and a set of MutableState holders owned by its caller. Its
 * invoke composable reads those states to choose what to show and writes them back on edits,
 * clicks and fetch results. Input flows from the biller picker to the number field, then to either
 * three cascading LPG pickers or one extra field, then to an optional bill fetch, and finally to
 * the bill rows and amount field.
 */
package com.business.goter.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.business.goter.data.BbpsBillersResponse
import com.business.goter.data.BbpsCategory
import com.business.goter.data.Biller

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The class keeps no state of its own, since every MutableState belongs to the caller. The plain
 * values (inputsReady, useFetch, showAmount, isHpGas, hasExtra) are fixed when the instance is
 * built, so they only change when the caller builds a new instance.
 */
internal class BbpsScreenSection(
    private val numLabel: String,
    private val primary: Color,
    private val isHpGas: Boolean,
    private val hasExtra: Boolean,
    private val extraLabel: String,
    private val useFetch: Boolean,
    private val inputsReady: Boolean,
    private val scope: CoroutineScope,
    private val showAmount: Boolean,
    private val cat: MutableState<BbpsCategory?>,
    private val data: MutableState<BbpsBillersResponse?>,
    private val billerQuery: MutableState<String>,
    private val billerOpen: MutableState<Boolean>,
    private val ink: Color,
    private val muted: Color,
    private val biller: MutableState<Biller?>,
    private val number: MutableState<String>,
    private val fetched: MutableState<Boolean>,
    private val amount: MutableState<String>,
    private val billRows: MutableState<List<List<String>>>,
    private val fetchErr: MutableState<String?>,
    private val lpgState: MutableState<String>,
    private val lpgPick: MutableState<String?>,
    private val lpgDistrict: MutableState<String>,
    private val extra: MutableState<String>,
    private val lpgDealerName: MutableState<String?>,
    private val fetching: MutableState<Boolean>,
    private val billRefid: MutableState<String?>,
    private val amountLocked: MutableState<Boolean>,
    private val fetchPopup: MutableState<String?>
) {
  /**
   * This composable is called like a function on an instance, as section(), and draws the whole
   * section.
   */
  @Composable
  operator fun invoke() {
    Column(Modifier.padding(18.dp)) {
      // A null category and a category with no billers both give an empty list, and data then
      // decides which message appears.
      val billers = cat.value?.billers ?: emptyList()
      if (billers.isEmpty()) {
        // While data is still null the billers are taken as loading and a spinner shows; once data
        // is set, an empty list gets the "none available" text instead.
        if (data.value == null) Row(verticalAlignment = Alignment.CenterVertically) {
          CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
          Spacer(Modifier.width(10.dp))
          Text("Loading billers…", color = Color(0xFF8A94A6), fontSize = 13.sp)
        } else Text("No billers available for this category.", color = Color(0xFF8A94A6), fontSize = 13.sp)
      } else {
        Label("Biller")
        // A tap clears billerQuery before setting billerOpen, so each opening starts with an empty
        // search.
        Row(
          Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFFF7F9FC))
              .border(1.dp, Color(0xFFE9EDF3), RoundedCornerShape(12.dp))
              .clickable { billerQuery.value = ""; billerOpen.value = true }.padding(14.dp),
          verticalAlignment = Alignment.CenterVertically
        ) {
          Text(biller.value?.name ?: "Select biller", Modifier.weight(1f),
              color = if (biller.value != null) ink else Color(0xFF94A3B8), fontSize = 15.sp, maxLines = 1)
          Icon(Icons.Default.ArrowDropDown, null, tint = muted)
        }

        // Nothing below the picker renders until a biller is chosen, and b is the biller read in
        // this composition.
        biller.value?.let { b ->
          Spacer(Modifier.height(12.dp))
          Label(numLabel)
          OutlinedTextField(number.value, { s: String ->
            number.value = if (b.opt_input_type == "number") s.filter(Char::isDigit) else s.trim()
            fetched.value = false; amount.value = ""; billRows.value = emptyList(); fetchErr.value = null }, Modifier.fillMaxWidth(),
            placeholder = { Text("Enter your ${numLabel.lowercase()}") },
            leadingIcon = { Icon(Icons.Default.Edit, null, tint = primary) },
            singleLine = true, shape = RoundedCornerShape(12.dp), colors = bbpsFieldColors(primary),
            keyboardOptions = KeyboardOptions(keyboardType = if (b.opt_input_type == "number")
                KeyboardType.Number else KeyboardType.Text))

          // The HP gas pickers take precedence over the generic extra field, so hasExtra is
          // ignored when isHpGas is true.
          if (isHpGas) {
            // Cascading Select Pickers
            Spacer(Modifier.height(12.dp))
            Label("State")
            // Each picker field only records which list to open by setting lpgPick to "state",
            // "district" or "dealer".
            LpgPickField(lpgState.value.ifBlank { "Select state" },
                lpgState.value.isNotBlank(), primary) { lpgPick.value = "state" }

            // The district field appears only after a state is set, and the dealer field only
            // after a district is set.
            if (lpgState.value.isNotBlank()) {
              Spacer(Modifier.height(12.dp))
              Label("District")
              LpgPickField(lpgDistrict.value.ifBlank { "Select district" },
                  lpgDistrict.value.isNotBlank(), primary) { lpgPick.value = "district" }
            }
            if (lpgDistrict.value.isNotBlank()) {
              Spacer(Modifier.height(12.dp))
              Label("Gas Agency Code (Dealer)")
              // A chosen dealer is detected through extra, which holds the dealer code, and the
              // field shows the dealer name next to it.
              LpgPickField(if (extra.value.isNotBlank()) "${lpgDealerName.value}  ·  ${extra.value}"
              else "Select dealer", extra.value.isNotBlank(), primary) { lpgPick.value = "dealer" }
            }
          } else if (hasExtra) {
            Spacer(Modifier.height(12.dp))
            Label(extraLabel)
            OutlinedTextField(extra.value, { s: String ->
              extra.value = if (b.opt_input2_type == "number") s.filter(Char::isDigit) else s.trim()
              fetched.value = false; amount.value = ""; billRows.value = emptyList(); fetchErr.value = null }, Modifier.fillMaxWidth(),
              placeholder = { Text(extraLabel) }, shape = RoundedCornerShape(12.dp), colors = bbpsFieldColors(primary),
              keyboardOptions = KeyboardOptions(keyboardType = if (b.opt_input2_type == "number")
                  KeyboardType.Number else KeyboardType.Text), singleLine = true)
          }

          // Fetch bill button
          if (useFetch && !fetched.value) {
            Spacer(Modifier.height(16.dp))
            // fetchBillDetails runs in the caller's scope and receives the states it updates. The
            // button stays disabled while fetching or until inputsReady, which stops a second
            // fetch from being launched during the first. Once fetched becomes true the button is
            // hidden, and any input edit brings it back.
            Button(onClick = { scope.launch {
                  fetchBillDetails(fetching, fetchErr, biller, number, extra, billRows,
                      billRefid, amountLocked, fetched, amount, fetchPopup) } },
              modifier = Modifier.fillMaxWidth().height(50.dp), enabled = !fetching.value && inputsReady,
              shape = RoundedCornerShape(13.dp)) {
              if (fetching.value) CircularProgressIndicator(modifier = Modifier.size(20.dp),
                  strokeWidth = 2.dp, color = Color.White)
              else Text("Fetch Bill", fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
            // The fetch error is only visible in this block, so it disappears together with the
            // button after a successful fetch.
            fetchErr.value?.let { Spacer(Modifier.height(10.dp))
              Text(it, color = Color(0xFFDC2626), fontSize = 12.sp) }
          }

          if (showAmount) {
            // Fetched bill details
            if (billRows.value.isNotEmpty()) {
              Spacer(Modifier.height(14.dp))
              Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                  .background(Color(0xFFF0FDF4)).padding(12.dp)) {
                // Each row is shown as a label from index 0 and a value from index 1, and a row
                // too short for either shows an empty string there.
                billRows.value.forEach { row -> Row(Modifier.fillMaxWidth().padding(vertical = 3.dp),
                    verticalAlignment = Alignment.Top) { Text(row.getOrNull(0) ?: "", Modifier.weight(1f),
                    color = Color(0xFF15803D), fontSize = 12.sp)
                  Text(row.getOrNull(1) ?: "", color = ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) } }
              }
            }
            // Amount — read-only while locked.
            Spacer(Modifier.height(14.dp))
            // The label tells the user when the amount is fixed by the fetched bill.
            Label(if (amountLocked.value) "Bill amount (fixed)" else "Amount")
            // Only digits are kept, up to seven, so "1,00,000" becomes "100000". readOnly blocks
            // typing while amountLocked is true.
            OutlinedTextField(amount.value, { s: String ->
              amount.value = s.filter(Char::isDigit).take(7) },
              Modifier.fillMaxWidth(), readOnly = amountLocked.value,
              placeholder = { Text("0") }, prefix = { Text("₹ ") },
              keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
              shape = RoundedCornerShape(12.dp), colors = bbpsFieldColors(primary), singleLine = true)
          }
        }
      }
    }
  }
}
