/*
 * Renders the editing controls for one ward room: its name, buttons that move it up or down,
 * removal for rooms absent from the saved state, each bed's name and active switch, and a button
 * that adds a bed. Every edit builds a new list and assigns it to one of the two caller-owned
 * MutableState holders, rooms or beds. Beds belong to a room through roomId, so the bed list is
 * filtered per room here.
 */
package pl.soltevia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.util.Collections

import pl.soltevia.domain.Bed
import pl.soltevia.domain.WardRoom
import pl.soltevia.domain.WardState

@Composable
internal fun ColumnScope.RoomColumn(
    room: WardRoom,
    roomsState: MutableState<List<WardRoom>>,
    index: Int,
    initial: WardState,
    bedsState: MutableState<List<Bed>>,
) {
    // Delegated properties: each assignment below replaces the whole list in the caller's state
    // rather than mutating it.
    var rooms by roomsState
    var beds by bedsState
    Column(
        Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Field(room.name, "Nazwa sali", { text ->
            rooms = rooms.map { if (it.id == room.id) it.copy(name = text) else it }
        })
        Row {
            TextButton({
                val list = rooms.toMutableList()
                // The button is enabled only when index > 0, so index - 1 is valid. For rooms [A,
                // B, C] at index 2 the list becomes [A, C, B], and the renumbering below sets
                // their order to 0, 1, 2.
                Collections.swap(list, index, index - 1)
                // Renumber positions after reordering
                rooms = list.mapIndexed { position, it -> it.copy(order = position) }
            }, enabled = index > 0) {
                Icon(Icons.Outlined.ArrowUpward, "Wyżej")
            }
            TextButton({
                val list = rooms.toMutableList()
                // Mirror of the move-up step, enabled only while index < rooms.lastIndex, so index
                // + 1 stays in range.
                Collections.swap(list, index, index + 1)
                rooms = list.mapIndexed { position, it -> it.copy(order = position) }
            }, enabled = index < rooms.lastIndex) {
                Icon(Icons.Outlined.ArrowDownward, "Niżej")
            }
            // Only rooms that are not part of the saved state can be removed
            if (initial.rooms.none { it.id == room.id }) {
                // Removal also drops every bed whose roomId matches, so no bed is left pointing at
                // a room that no longer exists.
                TextButton(
                    onClick = {
                        rooms = rooms.filter { it.id != room.id }
                        beds = beds.filterNot { it.roomId == room.id }
                    },
                ) {
                    Icon(Icons.Outlined.Delete, "Usuń salę")
                }
            }
        }
        // Filters the shared bed list to this room and sorts by order. The edits below still map
        // over the full list and match by bed id.
        val roomBeds = beds.filter { it.roomId == room.id }.sortedBy { it.order }
        roomBeds.forEach { bed ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Field(bed.name, "Stała nazwa łóżka", { text ->
                    beds = beds.map { if (it.id == bed.id) it.copy(name = text) else it }
                }, modifier = Modifier.weight(1f))
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Stays disabled while initial.occupant returns non-null for this bed, so the
                    // switch can change only beds without an occupant in the initial state.
                    Switch(
                        checked = bed.active,
                        onCheckedChange = { active ->
                            beds = beds.map { if (it.id == bed.id) it.copy(active = active) else it }
                        },
                        enabled = initial.occupant(bed.id) == null,
                    )
                    Text(if (bed.active) "Aktywne" else "Wyłączone", style = MaterialTheme.typography.labelSmall)
                }
            }
        }
        // The new bed's order and name come from how many beds the room has. A room with 2 beds
        // gets order 2 and the name "Łóżko 3".
        TextButton(
            onClick = {
                val position = beds.count { it.roomId == room.id }
                beds = beds + Bed(
                    roomId = room.id,
                    name = "Łóżko ${position + 1}",
                    order = position,
                )
            },
        ) {
            Icon(Icons.Outlined.Add, "Dodaj łóżko")
        }
    }
}
