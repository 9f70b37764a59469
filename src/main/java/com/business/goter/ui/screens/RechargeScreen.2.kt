package com.business.goter.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.business.goter.data.Circle
import com.business.goter.data.DthInfoItem
import com.business.goter.data.Operator
import com.business.goter.data.PlanCat

// Recharge form state
internal var operators by mutableStateOf(listOf<Operator>())
/**
 * These values live at file level, so they outlive the screen's composition and every reader
 * shares them. Lists change only by assigning a new list, which is what triggers recomposition.
 */
internal var circles by mutableStateOf(listOf<Circle>())
/**
 * Null means no operator has been chosen yet.
 */
internal var operator by mutableStateOf<Operator?>(null)
internal var circle by mutableStateOf<Circle?>(null)
/**
 * Number and amount are held as the raw text typed.
 */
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
 * Built once and shared by every card instead of on each recomposition.
 */
private val CardShape = RoundedCornerShape(12.dp)

// Full-width white card that lays its content out in a padded column
@Composable
private fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier        = Modifier.fillMaxWidth(),
        shape           = CardShape,
        color           = Color.White,
        shadowElevation = 2.dp
    ) {
        // Padding sits inside the Surface, so the white rounded background reaches the card's
        // edge.
        Column(
            modifier            = Modifier.padding(16.dp),
            content             = content
        )
    }
}
