/*
 * Draws the ward board screen: a title with the ward and account names, a logout action, a
 * connection banner, a three-tab navigation bar and the page body for the chosen tab. The tab
 * label string is the page key throughout. BoardNavigation reports taps as labels, and
 * BoardContent switches on those same labels. On the board page, BoardContent shows bed counts and
 * a controlled search field, then hands the current query and tap callbacks to BoardShellContent.
 * BoardShellContent filters and sorts the rooms into a lazy grid and routes each bed tap to
 * onSelect or onAdmit, so the caller owns all page, query and selection state.
 */
package pl.soltevia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import pl.soltevia.domain.Bed
import pl.soltevia.domain.Patient
import pl.soltevia.domain.Permission

/** Ward name over the signed-in account's name. */
@Composable
internal fun BoardTitle(ui: ScreenState) {
    Column {
        Text(ui.ward.wardName, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // With no signed-in user the second line falls back to an empty string instead of showing
        // null.
        Text(ui.user?.name.orEmpty(), style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}

@Composable
internal fun BoardActions(vm: MainViewModel) {
    // The bound reference hands the tap straight to the view model's logout; the string is the
    // button's accessibility label.
    IconButton(onClick = vm::logout) { Icon(Icons.Outlined.Logout, "Wyloguj") }
}

@Composable
internal fun ConnectionBanner(ui: ScreenState) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Both the icon and its content description switch on ui.online, while the status text
        // beside it comes from ui.status unchanged.
        Icon(if (ui.online) Icons.Outlined.Wifi else Icons.Outlined.WifiOff, if (ui.online) "Połączono" else "Brak połączenia", Modifier.size(18.dp))
        Text(ui.status, Modifier.padding(start = 8.dp), style = MaterialTheme.typography.labelMedium)
    }
}

/** The three tabs of the board's navigation bar. */
@Composable
internal fun RowScope.BoardNavigation(
    ui: ScreenState,
    page: String,
    onPage: (String) -> Unit,
) {
    // Each label doubles as the page key: selection compares it with page, and onPage receives it.
    // BoardContent matches the same strings, so renaming a label here means renaming it there too.
    listOf("Tablica", "Historia", "Ustawienia").forEach { item ->
        NavigationBarItem(
            selected = page == item,
            onClick = { onPage(item) },
            icon = {
                Icon(
                    imageVector = when (item) {
                        "Tablica" -> Icons.Outlined.Dashboard
                        "Historia" -> Icons.Outlined.History
                        else -> Icons.Outlined.Settings
                    },
                    contentDescription = item,
                )
            },
            label = { Text(item) },
        )
    }
}

/**
 * Page switch of the board's three tabs. The tab, search text, selected patient and admission bed
 * live in BoardShell; taps are handed back through onSelect (a patient id) and onAdmit (a free bed).
 */
@Composable
internal fun BoardContent(
    ui: ScreenState,
    vm: MainViewModel,
    padding: PaddingValues,
    query: String,
    page: String,
    onQuery: (String) -> Unit,
    onSelect: (String) -> Unit,
    onAdmit: (Bed) -> Unit,
) {
    // Any page string other than the two named tabs falls through to the board, including an
    // unrecognised one.
    when (page) {
        "Historia" -> {
            // Comparing with true treats a missing user the same as a refused permission, so only
            // an explicit grant opens the history page.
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
                    // The three cards use different sources. Free comes from ward.freeBeds(),
                    // occupied counts patients whose dischargedAt is null, and the total counts
                    // active beds. For example, 10 active beds with 7 undischarged patients shows
                    // 7 occupied, and free shows whatever freeBeds() returns.
                    StatCard(
                        "Wolne łóżka",
                        ui.ward.freeBeds().size.toString(),
                        Modifier.weight(1f),
                        true,
                    )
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
                    // This counts every room in the ward, not only those left after the search
                    // filter.
                    Text("${ui.ward.rooms.size} sal", style = MaterialTheme.typography.labelLarge)
                }

                // The field is controlled, so typed text appears only once the caller feeds the
                // new value back in as query.
                OutlinedTextField(
                    value = query,
                    onValueChange = onQuery,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 12.dp),
                    placeholder = { Text("Szukaj sali / pacjenta / ID") },
                    leadingIcon = { Icon(Icons.Outlined.Search, contentDescription = null) },
                    shape = RoundedCornerShape(14.dp),
                    singleLine = true,
                )

                // Weight gives the grid the height left under the header rows, and
                // BoxWithConstraints supplies the maxWidth that the grid uses to pick its column
                // count.
                BoxWithConstraints(
                    modifier = Modifier.weight(1f),
                ) {
                    // A fresh BoardShellContent is built from the current state on each
                    // recomposition and invoked with this box's constraints scope.
                    BoardShellContent(ui, query, onSelect, onAdmit)(this)
                }

                // A signed-in account without any permission (and not a superuser) can only view the board.
                if (ui.user?.permissions?.isEmpty() == true && ui.user?.superuser != true) {
                    // With no user, permissions?.isEmpty() is null rather than true, so the
                    // read-only note stays hidden.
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

/** One bed inside a room card: its name, then the patient's name, number and diagnosis, or free. */
@Composable
fun BedContent(p: Patient?, bed: Bed) {
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.Bed, null)
        Column(Modifier.padding(start = 10.dp).weight(1f)) {
            Text(bed.name, style = MaterialTheme.typography.labelMedium)
            // A null patient means the bed is shown as free.
            if (p == null) {
                Text("Wolne", fontWeight = FontWeight.Bold)
            } else {
                Text("${p.firstName} ${p.lastName}", fontWeight = FontWeight.Bold)
                Text("ID: ${p.patientNumber}", style = MaterialTheme.typography.bodySmall)
                // A blank diagnosis adds no line; a long one is cut to two lines with an ellipsis.
                if (p.diagnosis.isNotBlank()) Text(p.diagnosis, style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * Holds one snapshot of the screen state, query and callbacks, and renders the room grid from it
 * when invoked.
 */
private class BoardShellContent(
    private val ui: ScreenState,
    private val query: String,
    private val select: (String) -> Unit,
    private val admit: (Bed) -> Unit,
) {
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Below 600dp the grid collapses to one column; otherwise it uses the ward's configured
        // count. For example, 480dp gives 1 column, and 800dp with ward.columns of 3 gives 3.
        val columns = if (scope.maxWidth < 600.dp) 1 else ui.ward.columns
        LazyVerticalGrid(
            columns = GridCells.Fixed(columns),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // A room matches by its name or by the name/number of a patient in one of its beds.
            val rooms = ui.ward.rooms.sortedBy { it.order }.filter { room ->
                query.isBlank() ||
                    room.name.contains(query, ignoreCase = true) ||
                    ui.ward.beds.filter { it.roomId == room.id }.any { bed ->
                        val patient = ui.ward.occupant(bed.id)
                        // The query is matched against first name, last name and number joined by
                        // spaces, so it can span a space. For example, a patient with names A and
                        // B and number 12 yields "A B 12", which matches the query "b 1". A blank
                        // query keeps every room, and sorting by order happens before filtering.
                        patient != null &&
                            "${patient.firstName} ${patient.lastName} ${patient.patientNumber}"
                                .contains(query, ignoreCase = true)
                    }
            }
            // Room ids serve as item keys, so they must be unique in the list because the lazy
            // grid rejects duplicate keys. Stable keys keep each card tied to its room as the
            // filter changes.
            items(
                items = rooms,
                key = { it.id },
            ) { room ->
                RoomCard(
                    room,
                    ui.ward,
                    query,
                    ui.can(Permission.ADMIT),
                ) { bed ->
                    val patient = ui.ward.occupant(bed.id)
                    // The occupant is looked up again at tap time from the current ward rather
                    // than captured when the card was built.
                    if (patient != null) {
                        // Tapping an occupied bed selects its occupant by patient id.
                        select(patient.id)
                    } else {
                        // An empty bed is passed whole, so the caller knows exactly which bed to
                        // admit into.
                        admit(bed)
                    }
                }
            }
        }
    }
}
