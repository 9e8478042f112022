package pl.soltevia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import pl.soltevia.domain.Bed
import pl.soltevia.domain.Permission

/**
 * Board screen with three tabs. The tab, search text, selected bed and bed being managed are kept
 * with remember, so they survive recomposition but reset when this composable leaves the
 * composition.
 */
@Composable
internal fun BoardShell(
    ui: ScreenState,
    vm: MainViewModel,
) {
    // The tab is keyed by its label string. The when below matches these same strings, and any
    // other value falls through to the board.
    var page by remember { mutableStateOf("Tablica") }
    var query by remember { mutableStateOf("") }
    // Holds a bed id, not a Bed, so the selection survives a refreshed ward snapshot.
    var selected by remember { mutableStateOf<String?>(null) }
    // Bed chosen for admission or discharge. It is set from row actions, the summary card and the
    // dialog.
    var admissionBed by remember { mutableStateOf<Bed?>(null) }

    Scaffold(
        topBar = {
            EstokTopBar(
                title = boardTopBarTitle(page, ui),
                subtitle = if (page == "Tablica") "Oddział Chirurgii" else "",
                ui = ui,
                vm = vm,
            )
        },
        bottomBar = {
            NavigationBar {
                // Each label is the page key, the icon's content description and the visible text.
                // Renaming one means changing the when branches too.
                listOf("Tablica", "Historia", "Ustawienia").forEach { item ->
                    NavigationBarItem(
                        selected = page == item,
                        onClick = { page = item },
                        icon = {
                            Icon(
                                imageVector = when (item) {
                                    "Tablica" -> Icons.Default.Dashboard
                                    "Historia" -> Icons.Default.History
                                    else -> Icons.Default.Settings
                                },
                                contentDescription = item,
                            )
                        },
                        label = { Text(item) },
                    )
                }
            }
        },
    ) { padding ->
        when (page) {
            "Historia" -> {
                // A null user or a user without HISTORY both see the no-access text.
                if (ui.user?.can(Permission.HISTORY) != true) {
                    Text(
                        "Brak dostępu",
                        modifier = Modifier.padding(padding),
                    )
                } else {
                    HistoryScreen(
                        vm = vm,
                        ui = ui,
                        modifier = Modifier.padding(padding),
                    )
                }
            }
            "Ustawienia" -> {
                SettingsScreen(
                    vm = vm,
                    ui = ui,
                    modifier = Modifier.padding(padding),
                )
            }
            else -> {
                Column(
                    modifier = Modifier
                        .padding(padding)
                        .fillMaxSize()
                        .background(MaterialTheme.colorScheme.background),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Row(
                        modifier = Modifier
                            .padding(20.dp)
                            .fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Free beds come from ward.freeBeds(), not from the other two counts.
                        StatCard(
                            "Wolne łóżka",
                            ui.ward.freeBeds().size.toString(),
                            Modifier.weight(1f),
                            true,
                        )
                        // Occupied is counted from patients with no discharge time, not from beds.
                        // It need not equal active beds minus free beds.
                        StatCard(
                            "Zajęte łóżka",
                            ui.ward.patients.count { it.dischargedAt == null }.toString(),
                            Modifier.weight(1f),
                        )
                        StatCard(
                            "Wszystkie",
                            ui.ward.beds.count { it.active }.toString(),
                            Modifier.weight(1f),
                        )
                    }

                    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(horizontal = 20.dp).fillMaxWidth()) {
                        Text(
                            "Tablica oddziału",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold,
                        )
                        // Counts every room in the ward, not only the rooms left after searching.
                        Text("${ui.ward.rooms.size} sal", style = MaterialTheme.typography.labelLarge)
                    }

                    OutlinedTextField(
                        value = query,
                        onValueChange = { query = it },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 20.dp, vertical = 12.dp),
                        placeholder = { Text("Szukaj łóżka / NFZ / PESEL") },
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        shape = RoundedCornerShape(14.dp),
                        singleLine = true,
                    )

                    // weight(1f) gives the list the remaining height, so the read-only note below
                    // stays on screen.
                    BoxWithConstraints(
                        modifier = Modifier.weight(1f),
                    ) {
                        // At 1000dp or wider the selected bed opens in a side pane. Narrower
                        // screens show it in a dialog.
                        val wideLayout = maxWidth >= 1000.dp

                        // Blank or whitespace-only input shows everything. The match is a
                        // case-sensitive substring test on bed.searchable(patient), so only
                        // lowercase text there can match.
                        val q = query.trim().lowercase()
                        val filteredRooms = ui.ward.rooms.mapNotNull { room ->
                            val sourceBeds = if (room.beds.isEmpty()) {
                                // A room with an empty bed list is shown with
                                // Bed.demoBeds(room.id).
                                Bed.demoBeds(room.id)
                            } else {
                                room.beds
                            }

                            // Inactive beds are dropped before matching. A bed whose patientId has
                            // no matching patient still gets a row, with a null patient. Rows are
                            // sorted by position, then code.
                            val beds = sourceBeds
                                .filter { it.active }
                                .mapNotNull { bed ->
                                    val patient = bed.patientId?.let { id ->
                                        ui.ward.patients.firstOrNull { it.id == id }
                                    }
                                    val searchable = bed.searchable(patient)

                                    if (q.isBlank() || q in searchable) {
                                        BedRow(bed = bed, patient = patient)
                                    } else {
                                        null
                                    }
                                }.sortedWith(compareBy({ it.bed.position }, { it.bed.code }))

                            // With no query every room is kept, even one with no rows. With a
                            // query, rooms with no matching bed are dropped.
                            if (q.isBlank() || beds.isNotEmpty()) {
                                RoomRowsFilter(
                                    room = room,
                                    rows = beds,
                                )
                            } else {
                                null
                            }
                        }

                        // The selection holds a bed id; resolve it against the visible rows.
                        val selectedBed = selected?.let { id ->
                            filteredRooms.flatMap { it.rows }.firstOrNull { it.bed.id == id }?.bed
                        }

                        // If the search hides the selected bed, the pane and dialog close but
                        // selected is kept. Clearing the query brings the bed back.
                        if (wideLayout && selectedBed != null) {
                            Row(modifier = Modifier.fillMaxSize()) {
                                // Weights 1.55 and 0.9 give the list about 63% of the width (1.55
                                // / 2.45).
                                LazyColumn(
                                    modifier = Modifier.weight(1.55f),
                                    contentPadding = PaddingValues(bottom = 96.dp),
                                    verticalArrangement = Arrangement.spacedBy(10.dp),
                                ) {
                                    items(filteredRooms) { item ->
                                        RoomLogicalBlock(
                                            room = item.room,
                                            rows = item.rows,
                                            selectedBedId = selected,
                                            allowEdit = ui.user?.can(Permission.EDIT_BED) == true,
                                            onSelectBed = { bed -> selected = bed.id },
                                            onManageBed = { bed -> admissionBed = bed },
                                        )
                                    }
                                }
                                // Detail pane for the selected bed, indented 12dp from the list.
                                Column(
                                    modifier = Modifier
                                        .weight(0.9f)
                                        .fillMaxHeight()
                                        .padding(start = 12.dp),
                                ) {
                                    BedSummaryCard(
                                        bed = selectedBed,
                                        patient = selectedBed.patientId?.let { id -> ui.ward.patients.find { it.id == id } },
                                        labels = ui.diagnosisLabels,
                                        onOpen = { admissionBed = selectedBed },
                                    )
                                    // Clearing the selection returns to the single-column list.
                                    Button(
                                        onClick = { selected = null },
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(top = 8.dp),
                                    ) {
                                        Text("Cofnij")
                                    }
                                }
                            }
                        } else {
                            // Used on narrow screens, or on wide screens when no visible bed is
                            // selected.
                            LazyColumn(
                                Modifier.fillMaxSize(),
                                contentPadding = PaddingValues(bottom = 96.dp),
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                items(filteredRooms) { item ->
                                    RoomLogicalBlock(
                                        room = item.room,
                                        rows = item.rows,
                                        selectedBedId = selected,
                                        allowEdit = ui.user?.can(Permission.EDIT_BED) == true,
                                        onSelectBed = { bed -> selected = bed.id },
                                        onManageBed = { bed -> admissionBed = bed },
                                    )
                                }
                            }
                            // Narrow-screen detail. Any dismissal clears the selection, so the
                            // dialog does not reopen on the next recomposition.
                            selectedBed?.let { bed ->
                                AlertDialog(
                                    onDismissRequest = { selected = null },
                                    title = { Text("Łóżko ${bed.code}") },
                                    text = {
                                        BedSummaryCard(
                                            bed = bed,
                                            patient = bed.patientId?.let { id -> ui.ward.patients.find { it.id == id } },
                                            labels = ui.diagnosisLabels,
                                            onOpen = {
                                                selected = null
                                                admissionBed = bed
                                            },
                                        )
                                    },
                                    confirmButton = {
                                        if (ui.user?.can(Permission.EDIT_BED) == true) {
                                            // Only users with EDIT_BED get the action that hands
                                            // the bed to admission. Others get a plain close
                                            // button.
                                            TextButton(
                                                onClick = {
                                                    admissionBed = bed
                                                    selected = null
                                                },
                                            ) { Text("Przyjmij / Wypisz") }
                                        } else TextButton(onClick = { selected = null }) { Text("Zamknij") }
                                    },
                                    dismissButton = { TextButton(onClick = { selected = null }) { Text("Cofnij") } },
                                )
                            }
                        }
                    }

                    // A signed-in account without any permission (and not a superuser) can only view the board.
                    if (ui.user?.permissions?.isEmpty() == true && ui.user?.superuser != true) {
                        Text(
                            "Konto tylko do podglądu",
                            modifier = Modifier.padding(horizontal = 20.dp, vertical = 6.dp),
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }
    }
}
