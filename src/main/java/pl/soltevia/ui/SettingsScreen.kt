/*
 * Builds the settings screen and three editing dialogs: one for ward structure, one for
 * dictionaries and one for user accounts. On the screen itself, ward data is shown read-only and
 * only theme and scale can be changed. SettingsScreen reads everything from ScreenState and
 * forwards its few actions to MainViewModel, and it wraps each section in SettingsCard. Each
 * dialog copies its initial data into remembered local state and edits only that copy. The
 * structure and account dialogs hand their copy to save only after a ConfirmDialog is accepted.
 * The dictionary dialog saves directly on the form's confirm and uses ConfirmDialog only for
 * removals. The dictionary and account dialogs also pass along the ward revision captured when
 * they opened.
 */
package pl.soltevia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.time.Instant
import java.util.Collections

import pl.soltevia.domain.Account
import pl.soltevia.domain.Bed
import pl.soltevia.domain.DictionaryItem
import pl.soltevia.domain.Permission
import pl.soltevia.domain.WardRoom
import pl.soltevia.domain.WardState

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun SettingsScreen(vm: MainViewModel, ui: ScreenState, modifier: Modifier) {
    // Read during composition, because a CompositionLocal cannot be read inside the onClick lambda
    // used further down.
    val uriHandler = LocalUriHandler.current
    // verticalScroll is applied before padding, so the 20dp padding scrolls together with the
    // content.
    Column(
        modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Text("Ustawienia — podgląd", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(
            "Fikcyjna konfiguracja Programu Tablica. Dane i ustawienia oddziału są nieedytowalne. Wygląd zmieniasz tylko na tym ekranie.",
        )
        SettingsCard("Wygląd tego urządzenia") {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf(
                    "system" to "Systemowy",
                    "jasny" to "Jasny",
                    "ciemny" to "Ciemny",
                    "kontrastowy" to "Wysoki kontrast",
                ).forEach { (id, label) ->
                    FilterChip(
                        selected = ui.theme == id,
                        onClick = { vm.appearance(id, ui.scale) },
                        label = { Text(label) },
                    )
                }
            }
            // toInt truncates, so any fraction of a percent is dropped rather than rounded.
            Text("Skala interfejsu: ${(ui.scale * 100).toInt()}%")
            // With 10 steps the range has 12 stops, 0.05 apart: 0.85, 0.90, up to 1.40. Each
            // change sends the new scale together with the current theme.
            Slider(
                value = ui.scale,
                onValueChange = { vm.appearance(ui.theme, it) },
                valueRange = 0.85f..1.4f,
                steps = 10,
            )
        }
        SettingsCard("Serwer i klienci LAN — przykład") {
            Text(
                "Pełny Program Tablica na Androidzie współdzieli stan przez serwer w sieci lokalnej. " +
                    "Ta demonstracja nie uruchamia serwera i nie łączy urządzeń.",
            )
            Text(
                "Po utracie połączenia pełna aplikacja blokuje zapis i pokazuje ostatni odebrany stan.",
            )
            // Hands the current online flag to the view model, which produces the new state. The
            // button label below flips with ui.online.
            OutlinedButton(onClick = { vm.demoConnection(ui.online) }) {
                Text(if (ui.online) "Symuluj utratę połączenia" else "Przywróć połączenie")
            }
            // Shows each device's own online flag, which is separate from ui.online.
            ui.ward.devices.forEach {
                Text("${it.name} • ${if (it.online) "Online" else "Offline"}")
            }
        }
        SettingsCard("Sale, łóżka i układ") {
            // Counts come straight from list sizes, so inactive beds are included in the bed
            // count.
            Text("${ui.ward.rooms.size} sale • ${ui.ward.beds.size} łóżek • ${ui.ward.columns} kolumny")
            ui.ward.rooms.forEach { room ->
                Text(room.name, fontWeight = FontWeight.Bold)
                // Beds are matched to rooms by roomId and shown in list order, not sorted by
                // order. A bed whose roomId matches no room is not listed.
                val beds = ui.ward.beds.filter { it.roomId == room.id }
                Text(beds.joinToString { it.name })
            }
        }
        SettingsCard("Słowniki diet i drenów") {
            // groupBy keeps the order in which each kind first appears, and items within a group
            // keep their list order.
            ui.ward.dictionaries.groupBy { it.kind }.forEach { (kind, items) ->
                Text(kind, fontWeight = FontWeight.Bold)
                Text(items.joinToString { it.name })
            }
        }
        SettingsCard("Użytkownicy i uprawnienia — przykłady") {
            ui.ward.accounts.forEach { account ->
                Text(account.name, fontWeight = FontWeight.Bold)
                Text(
                    when {
                        account.superuser -> "Główny administrator • pełny dostęp"
                        account.permissions.isEmpty() -> "Tylko podgląd"
                        else -> account.permissions.joinToString { permissionName(it) }
                    },
                )
            }
            Text("Konta są wyłącznie przykładami. Nie zawierają haseł i nie służą do logowania.")
        }
        SettingsCard("Kopie zapasowe — podgląd") {
            Text(
                "Pełna aplikacja Android: lokalna kopia co godzinę, retencja 30 automatycznych kopii, " +
                    "kopie ręczne i przywracanie z potwierdzeniem. Kopie służą tej samej instalacji; " +
                    "nie są migracją na inne urządzenie.",
            )
            ui.ward.backups.forEach { backup ->
                val kind = if (backup.automatic) "Automatyczna" else "Ręczna"
                // Instant.toString produces ISO-8601 text in UTC, and that text is what
                // displayInstant receives.
                val instant = Instant.ofEpochMilli(backup.created).toString()
                Text("$kind • ${displayInstant(instant)}")
            }
            Text("W demo tworzenie i przywracanie kopii jest wyłączone.")
        }
        SettingsCard("O aplikacji") {
            Text("Tablica oddziału • DEMO 4.0.0", fontWeight = FontWeight.Bold)
            Text("Na podstawie Program Tablica 1.0.0. Natywny interfejs Android. Dane fikcyjne, bez edycji.")
            Text("Przykładowa Firma")
            TextButton(onClick = { uriHandler.openUri("mailto:kontakt@przyklad.example") }) {
                Text("kontakt@przyklad.example")
            }
        }
    }
}

@Composable
fun SettingsCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/**
 * Edits name, column count, rooms and beds in two stages: the form, then a read-only grid preview.
 * The first confirm switches to the preview and the second opens ConfirmDialog. Only accepting
 * that dialog calls save; dismissing at any stage discards every edit.
 */
@Composable
fun StructureDialog(
    initial: WardState,
    isNew: Boolean,
    dismiss: () -> Unit,
    save: (String, List<WardRoom>, List<Bed>, Int) -> Unit,
) {
    // Because remember has no keys, state is seeded from initial only on first composition. Later
    // changes to initial are ignored while the dialog stays composed.
    var wardName by remember { mutableStateOf(initial.wardName) }
    var columns by remember { mutableStateOf(initial.columns) }
    // An empty ward gets one default room, so there is always a room for beds and the
    // rooms.isNotEmpty confirm rule can be met.
    var rooms by remember {
        mutableStateOf(
            if (initial.rooms.isEmpty()) {
                listOf(WardRoom(name = "Sala 1"))
            } else initial.rooms,
        )
    }
    // A new ward starts with two beds in its first room
    var beds by remember {
        // Reads rooms, set just above, so the generated beds point at the default room's id. An
        // existing ward with no beds starts with an empty bed list.
        mutableStateOf(
            if (initial.beds.isEmpty() && isNew) {
                (1..2).map { Bed(roomId = rooms.first().id, name = "Łóżko $it", order = it - 1) }
            } else if (initial.beds.isEmpty()) emptyList() else initial.beds,
        )
    }
    // preview switches the body between the edit form and the grid; showConfirm opens the final
    // confirmation.
    var preview by remember { mutableStateOf(false) }
    var showConfirm by remember { mutableStateOf(false) }
    // The confirm button needs a non-blank name, at least one room and at least one active bed, in
    // both the form and the preview stage.
    FormDialog(
        title = if (isNew) "Konfiguracja oddziału" else "Sale, łóżka i układ",
        dismiss = dismiss,
        confirmText = if (preview) "Zatwierdź" else "Podgląd",
        confirmEnabled = wardName.isNotBlank() && rooms.isNotEmpty() && beds.any { it.active },
        onConfirm = {
            if (!preview) preview = true else showConfirm = true
        },
    ) {
        if (preview) {
            Text("$wardName • ${columns} kolumn", style = MaterialTheme.typography.titleMedium)
            Text("Podgląd zawartości sal. Na tablicy sale będą rozmieszczone w wybranej liczbie kolumn, zgodnie z ich kolejnością.")
            BoxWithConstraints {
                // coerceAtLeast keeps the division below from dividing by zero; the slider already
                // holds columns in 1..8.
                val columnCount = columns.coerceAtLeast(1)
                // Cell width is the space left after the 8dp gaps, split evenly: with maxWidth
                // 400dp and 3 columns, (400 − 16) / 3 = 128dp. It is clamped at zero for very
                // narrow layouts.
                val cellWidth = ((maxWidth - 8.dp * (columnCount - 1)) / columnCount).coerceAtLeast(0.dp)
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // chunked splits rooms, in list order, into rows of columnCount. The last row
                    // may be shorter: 5 rooms in 3 columns give rows of 3 and 2.
                    rooms.chunked(columnCount).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            row.forEach { room ->
                                OutlinedCard(Modifier.width(cellWidth)) {
                                    Column(Modifier.padding(8.dp)) {
                                        Text(
                                            room.name,
                                            fontWeight = FontWeight.Bold,
                                            maxLines = 1,
                                            overflow = TextOverflow.Ellipsis,
                                        )
                                        // Beds are sorted by order within each room. Inactive beds
                                        // stay visible with a marker instead of being hidden.
                                        beds.filter { it.roomId == room.id }.sortedBy { it.order }.forEach { bed ->
                                            Text(
                                                if (bed.active) bed.name else "${bed.name} (wyłączone)",
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis,
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Returns to the form with all edits kept.
            TextButton(onClick = { preview = false }) { Text("Wróć do edycji") }
        } else {
            Field(wardName, "Nazwa oddziału", { wardName = it })
            Text("Liczba kolumn: $columns")
            // A range of 1..8 with 6 steps gives exactly the eight whole numbers. toInt plus
            // coerceIn maps any float the slider reports back to an integer in range.
            Slider(
                value = columns.toFloat(),
                onValueChange = { columns = it.toInt().coerceIn(1, 8) },
                valueRange = 1f..8f,
                steps = 6,
            )
            Text(
                "Kolejność sal określa ich rozmieszczenie na tablicy. Istniejące łóżka można wyłączać, " +
                    "jeśli są wolne.",
                style = MaterialTheme.typography.bodySmall,
            )
            // The list index drives both the room label and the move and delete buttons. The
            // rooms' order fields are rewritten only when saving.
            rooms.forEachIndexed { index, room ->
                OutlinedCard {
                    Column(Modifier.padding(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text("Sala ${index + 1}", modifier = Modifier.weight(1f))
                            // Swaps neighbours in a fresh copy of the list. Assigning a new list,
                            // rather than mutating the old one, is what triggers recomposition.
                            IconButton(onClick = {
                                if (index > 0) rooms = rooms.toMutableList().also {
                                    Collections.swap(it, index, index - 1)
                                }
                            }, enabled = index > 0) { Icon(Icons.Filled.KeyboardArrowUp, "W górę") }
                            IconButton(onClick = {
                                if (index < rooms.lastIndex) rooms = rooms.toMutableList().also {
                                    Collections.swap(it, index, index + 1)
                                }
                            }, enabled = index < rooms.lastIndex) { Icon(Icons.Filled.KeyboardArrowDown, "W dół") }
                            // Deleting a room also drops all of its beds, so no bed is left
                            // pointing at a removed room. The button is disabled while only one
                            // room remains.
                            IconButton(onClick = {
                                val id = rooms[index].id
                                rooms = rooms.filterIndexed { i, _ -> i != index }
                                beds = beds.filterNot { it.roomId == id }
                            }, enabled = rooms.size > 1) {
                                Icon(Icons.Filled.Delete, "Usuń salę", tint = MaterialTheme.colorScheme.error)
                            }
                        }
                        // A rename is matched by list index rather than by room id.
                        Field(room.name, "Nazwa sali", { value ->
                            rooms = rooms.mapIndexed { i, r -> if (i == index) r.copy(name = value) else r }
                        })
                        Text("Łóżka w sali", modifier = Modifier.padding(top = 12.dp), fontWeight = FontWeight.Bold)
                        // roomBeds is recomputed on every composition. The move buttons write its
                        // positions, not the previously stored order values, back into the beds.
                        val roomBeds = beds.filter { it.roomId == room.id }.sortedBy { it.order }
                        roomBeds.forEachIndexed { bedIndex, bed ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                OutlinedTextField(
                                    value = bed.name,
                                    onValueChange = { value ->
                                        beds = beds.map { if (it.id == bed.id) it.copy(name = value) else it }
                                    },
                                    modifier = Modifier.weight(1f),
                                    label = { Text("Nazwa łóżka") },
                                    singleLine = true,
                                )
                                // Moving up writes positional values: the bed gets bedIndex − 1
                                // and its predecessor gets bedIndex. With orders 0, 1, 2, moving
                                // the third bed up gives it 1 and the second bed 2; other beds
                                // keep their values.
                                IconButton(onClick = {
                                    if (bedIndex > 0) {
                                        val previous = roomBeds[bedIndex - 1].id
                                        beds = beds.map {
                                            when (it.id) {
                                                bed.id -> it.copy(order = bedIndex - 1)
                                                previous -> it.copy(order = bedIndex)
                                                else -> it
                                            }
                                        }
                                    }
                                }, enabled = bedIndex > 0) {
                                    Icon(Icons.Filled.KeyboardArrowUp, "W górę")
                                }
                                // Mirror of moving up: the bed gets bedIndex + 1 and the next bed
                                // gets bedIndex.
                                IconButton(onClick = {
                                    if (bedIndex < roomBeds.lastIndex) {
                                        val next = roomBeds[bedIndex + 1].id
                                        beds = beds.map {
                                            when (it.id) {
                                                bed.id -> it.copy(order = bedIndex + 1)
                                                next -> it.copy(order = bedIndex)
                                                else -> it
                                            }
                                        }
                                    }
                                }, enabled = bedIndex < roomBeds.lastIndex) {
                                    Icon(Icons.Filled.KeyboardArrowDown, "W dół")
                                }
                                // Only flips active. The bed stays in the list and appears in the
                                // preview with a marker.
                                IconButton(onClick = {
                                    beds = beds.map { if (it.id == bed.id) it.copy(active = !it.active) else it }
                                }) {
                                    Text(if (bed.active) "Wł." else "Wył.")
                                }
                            }
                        }
                        // A new bed takes the next number and the next position: in a room with 2
                        // beds it is named "Łóżko 3" with order 2.
                        OutlinedButton(
                            onClick = {
                                beds = beds + Bed(roomId = room.id, name = "Łóżko ${roomBeds.size + 1}", order = roomBeds.size)
                            },
                            modifier = Modifier.padding(top = 8.dp),
                        ) { Text("Dodaj łóżko") }
                    }
                }
            }
            // A new room is appended with order equal to the current room count, and its default
            // name uses that count plus one.
            OutlinedButton(onClick = {
                rooms = rooms + WardRoom(name = "Sala ${rooms.size + 1}", order = rooms.size)
            }) { Text("Dodaj salę") }
        }
    }
    // Shown on top of the form. Its message counts only active beds.
    if (showConfirm) {
        ConfirmDialog(
            "Zatwierdzić konfigurację?",
            "Układ ${rooms.size} sal i ${beds.count { it.active }} aktywnych łóżek będzie obowiązywał na wszystkich urządzeniach.",
            { showConfirm = false },
        ) {
            showConfirm = false
            // Rooms are renumbered by list position, so moves made with the arrows become the
            // saved order. Beds are passed exactly as edited.
            save(
                wardName,
                rooms.mapIndexed { index, room -> room.copy(order = index) },
                beds,
                columns,
            )
        }
    }
}

/**
 * Edits diet and drain items as one combined list but shows one kind at a time. The form's confirm
 * saves the whole list, with order renumbered by position, plus the revision captured on open.
 * Removing an item goes through its own ConfirmDialog.
 */
@Composable
fun DictionaryDialog(initial: WardState, dismiss: () -> Unit, save: (List<DictionaryItem>, Long) -> Unit) {
    // Sorted once, so list position starts out matching stored order. Those positions become the
    // new order values on save.
    var items by remember { mutableStateOf(initial.dictionaries.sortedBy { it.order }) }
    // Revision the dialog was opened with; sent along with the save
    val revision = remember { initial.revision }
    // The selected tab starts on "dieta". It decides which items are shown and which kind a new
    // item gets.
    var kind by remember { mutableStateOf("dieta") }
    // The item awaiting removal confirmation; null means no confirmation dialog is shown.
    var remove by remember { mutableStateOf<DictionaryItem?>(null) }
    FormDialog("Słowniki", dismiss, onConfirm = { save(items.mapIndexed { index, item -> item.copy(order = index) }, revision) }) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            FilterChip(kind == "dieta", { kind = "dieta" }, label = { Text("Diety") })
            FilterChip(kind == "dreny", { kind = "dreny" }, label = { Text("Dreny") })
        }
        // The filter keeps list order. Edits match by id, so changes made in the filtered view
        // update the full list.
        items.filter { it.kind == kind }.forEach { item ->
            OutlinedCard {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(item.name, { value ->
                        items = items.map { if (it.id == item.id) it.copy(name = value) else it }
                    }, Modifier.weight(1f), label = { Text("Nazwa") }, singleLine = true)
                    Column {
                        Text("Domyślne")
                        // Works in two passes: it first clears defaultValue on every item of the
                        // same kind, then sets this item to the switch value. This leaves at most
                        // one default per kind, and switching one off leaves that kind with none.
                        Switch(item.defaultValue, { value -> items = items.map { if (it.kind == item.kind) it.copy(defaultValue = false) else it }; items = items.map { if (it.id == item.id) it.copy(defaultValue = value) else it } })
                    }
                    // Disabled when this is the last item of its kind, so each kind keeps at least
                    // one entry.
                    IconButton(onClick = {
                        remove = item
                    }, enabled = items.count { it.kind == item.kind } > 1) {
                        Icon(Icons.Filled.Delete, "Usuń", tint = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
        // Adds an empty-named item of the selected kind. Its order is the list size, and it is
        // renumbered on save anyway.
        OutlinedButton(onClick = {
            items = items + DictionaryItem(kind = kind, name = "", order = items.size)
        }) { Text("Dodaj pozycję") }
    }
    // Confirming removal changes only the local list; nothing is saved until the form's confirm.
    remove?.let { item ->
        ConfirmDialog("Usunąć pozycję?", "Pozycja „${item.name}” zniknie z listy wyboru. Wcześniejsze wpisy pacjentów zostaną zachowane.", { remove = null }) {
            items = items.filterNot { it.id == item.id }
            remove = null
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AccountDialog(ui: ScreenState, initial: Account, dismiss: () -> Unit, save: (Account, String, Long) -> Unit) {
    var user by remember { mutableStateOf(initial) }
    // Starts empty and is passed to save exactly as typed, including when empty.
    var password by remember { mutableStateOf("") }
    // Revision the dialog was opened with; sent along with the save
    val revision = remember { ui.ward.revision }
    var showConfirm by remember { mutableStateOf(false) }
    // Saving requires the viewer to hold Permission.USERS. A superuser account can additionally be
    // saved only by that same user, when initial.id equals ui.userId.
    FormDialog(
        if (initial.login.isEmpty()) "Nowy użytkownik" else "Użytkownik ${initial.login}",
        dismiss,
        confirmEnabled = ui.can(Permission.USERS) && (!initial.superuser || initial.id == ui.userId),
        onConfirm = { showConfirm = true },
    ) {
        Field(user.name, "Imię i nazwisko / nazwa", { user = user.copy(name = it) })
        Field(user.login, "Login", { user = user.copy(login = it) })
        OutlinedTextField(password, { password = it }, modifier = Modifier.fillMaxWidth(), label = { Text(if (initial.login.isEmpty()) "Hasło" else "Nowe hasło (zostaw puste bez zmiany)") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
        // Checks the edited copy's superuser flag. A superuser gets no active switch or permission
        // controls, so those values pass through unchanged.
        if (user.superuser) {
            Text("Głównego superusera nie można wyłączyć ani ograniczyć jego uprawnień.")
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(user.active, { user = user.copy(active = it) })
                Text("Konto aktywne")
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // "Wszystkie" shows as selected when the set is as large as Permission.entries,
                // which means every permission is granted. Tapping it replaces the set with all
                // entries.
                FilterChip(user.permissions.size == Permission.entries.size, { user = user.copy(permissions = Permission.entries.toSet()) }, label = { Text("Wszystkie") })
                FilterChip(user.permissions.isEmpty(), { user = user.copy(permissions = emptySet()) }, label = { Text("Tylko podgląd") })
            }
            Permission.entries.forEach { permission ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Each checkbox adds or removes one permission, producing a new set and a new
                    // Account copy.
                    Checkbox(user.permissions.contains(permission), { checked ->
                        user = user.copy(permissions = if (checked) user.permissions + permission else user.permissions - permission)
                    })
                    Text(permissionName(permission))
                }
            }
        }
    }
    if (showConfirm) {
        // The message uses the edited name, not the original one.
        ConfirmDialog("Zapisać konto i uprawnienia?", "Zmiany dostępu dla użytkownika ${user.name} zaczną obowiązywać od razu na wszystkich urządzeniach.", { showConfirm = false }) {
            showConfirm = false
            save(user, password, revision)
        }
    }
}
