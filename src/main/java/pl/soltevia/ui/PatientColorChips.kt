/*
 * Draws one filter chip per tile color and lets a tap set that color on the shared patient state.
 * Each chip reads patient.value during composition, so a write to the state moves the selected
 * mark to the tapped chip.
 */
package pl.soltevia.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import pl.soltevia.domain.Patient
import pl.soltevia.domain.TileColor

private class PatientColorChips(private val patient: MutableState<Patient>) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke(scope: FlowRowScope) {
        // Chips appear in TileColor declaration order.
        for (color in TileColor.entries) {
            val selected = patient.value.color == color
            // Assigning a copied Patient gives the MutableState a new value, which triggers
            // recomposition.
            FilterChip(
                selected = selected,
                onClick = { patient.value = patient.value.copy(color = color) },
                label = { Text(color.title()) },
                leadingIcon = { Icon(Icons.Outlined.Bed, null, tint = color.tint()) },
            )
        }
    }
}
