package pl.soltevia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import pl.soltevia.domain.Bed
import pl.soltevia.domain.Permission

private class BoardShellContent(
    private val ui: ScreenState,
    private val queryState: MutableState<String>,
    private val selectedState: MutableState<String>,
    private val admissionBedState: MutableState<Bed?>,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Below 600dp of width the grid always uses one column, ignoring the ward's configured
        // count.
        val columns = if (scope.maxWidth < 600.dp) 1 else ui.ward.columns
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // A room matches by its name or by the name/number of a patient in one of its beds.
            val rooms = ui.ward.rooms.sortedBy { it.order }.filter { room ->
                queryState.value.isBlank() ||
                    room.name.contains(queryState.value, ignoreCase = true) ||
                    ui.ward.beds.filter { it.roomId == room.id }.any { bed ->
                        val patient = ui.ward.occupant(bed.id)
                        // Empty beds never match a non-blank query. Joining names with spaces lets
                        // a query spanning first and last name match.
                        patient != null &&
                            "${patient.firstName} ${patient.lastName} ${patient.patientNumber}"
                                .contains(queryState.value, ignoreCase = true)
                    }
            }
            // Room ids must be unique, because the lazy grid rejects duplicate keys.
            items(
                items = rooms,
                key = { it.id },
            ) { room ->
                RoomCard(
                    room,
                    ui.ward,
                    queryState.value,
                    ui.can(Permission.ADMIT),
                ) { bed ->
                    if (ui.ward.occupant(bed.id) != null) {
                        // Tapping an occupied bed selects it by id.
                        selectedState.value = bed.id
                    } else {
                        // Tapping an empty bed stores the bed itself as the admission target.
                        admissionBedState.value = bed
                    }
                }
            }
        }
    }
}
