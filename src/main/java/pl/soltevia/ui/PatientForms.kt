/*
 * Builds the Compose dialogs and screens for admitting, editing, viewing, moving, restoring and
 * discharging ward patients, plus a history screen. PatientForm edits a local copy and hands it to
 * its save callback only on confirm. PatientDetails opens the form, BedPicker or a confirmation
 * through boolean flags and turns each result into a Command for vm.execute, whose trailing lambda
 * closes the dialogs. HistoryScreen filters discharged patients or audit entries from
 * ScreenState's ward data and reuses PatientDetails and readableAudit for drill-down, while
 * ScreenState's can, busy and online gate the actions.
 */
package pl.soltevia.ui

import android.app.DatePickerDialog
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import pl.soltevia.domain.Action
import pl.soltevia.domain.AuditEntry
import pl.soltevia.domain.Bed
import pl.soltevia.domain.Command
import pl.soltevia.domain.DictionaryItem
import pl.soltevia.domain.Patient
import pl.soltevia.domain.Permission
import pl.soltevia.domain.TileColor
import pl.soltevia.domain.WardState
import pl.soltevia.domain.codec
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@OptIn(ExperimentalLayoutApi::class)
@Composable fun PatientForm(ui: ScreenState, bed: Bed?, patient: Patient?, dismiss: () -> Unit, save: (Patient) -> Unit) {
  // The working copy is remembered without a key, so it is not reset if a different patient is
  // passed in. A new patient's admission time is now with seconds and nanos zeroed, so toString
  // gives the form date, then T, then HH:mm.
  var p by remember { mutableStateOf(patient ?: Patient(admittedAt = LocalDateTime.now().withSecond(0).withNano(0).toString())) }
  // Date and time are edited as separate strings and joined back into admittedAt only when the
  // user confirms.
  var date by remember { mutableStateOf(p.admittedAt.substringBefore('T')) }
  var time by remember { mutableStateOf(p.admittedAt.substringAfter('T').take(5)) }
  val context = LocalContext.current
  // A null bed gives a null room, so the header then shows only the separator.
  val room = ui.ward.rooms.firstOrNull { it.id == bed?.roomId }
  // Admitting a new patient needs ADMIT; changing an existing one needs EDIT.
  val perm = if (patient == null) Permission.ADMIT else Permission.EDIT
  // Confirm stays disabled while busy, without the permission, or while any of the three starred
  // fields is blank or whitespace-only.
  FormDialog(if (patient == null) "Przyjmij pacjenta" else "Edytuj dane pacjenta", dismiss,
    confirmEnabled = ui.can(perm) && !ui.busy && p.firstName.isNotBlank() && p.lastName.isNotBlank() && p.patientNumber.isNotBlank(),
    onConfirm = { save(p.copy(firstName=p.firstName.trim(), lastName=p.lastName.trim(), patientNumber=p.patientNumber.trim(), admittedAt="${date}T$time")) }) {
    Text("${room?.name.orEmpty()} • ${bed?.name.orEmpty()}", color=MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
    Field(p.firstName, "Imię *", { p = p.copy(firstName = it) })
    Field(p.lastName, "Nazwisko *", { p = p.copy(lastName = it) })
    Field(p.patientNumber, "ID pacjenta *", { p = p.copy(patientNumber = it) })
    Field(p.diagnosis, "Rozpoznanie", { p = p.copy(diagnosis = it) }, false)
    Field(p.procedure, "Zabieg", { p = p.copy(procedure = it) }, false)
    // Only active items of kind "dreny" are offered, sorted by name, and the patient stores the
    // chosen item's name rather than its id.
    DictionaryPicker("Dreny", p.drains, ui.ward.dictionaries.filter { it.kind == "dreny" && it.active }.sortedBy { it.name }) { p = p.copy(drains = it) }
    DictionaryPicker("Dieta", p.diet, ui.ward.dictionaries.filter { it.kind == "dieta" && it.active }.sortedBy { it.name }) { p = p.copy(diet = it) }
    // DatePickerDialog months are zero-based, hence the -1 when opening and the +1 in the
    // callback: picking March reports 2 and stores month 3. An unparseable date opens the picker
    // on today.
    OutlinedButton(onClick = {
      val current = LocalDate.now()
      val selected = runCatching { LocalDate.parse(date) }.getOrDefault(current)
      DatePickerDialog(context, { _, year, month, day -> date = LocalDate.of(year, month + 1, day).toString() }, selected.year, selected.monthValue - 1, selected.dayOfMonth).show()
    }, modifier = Modifier.fillMaxWidth()) { Text("Data przyjęcia: ${LocalDate.parse(date).format(DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale("pl", "PL")))}") }
    // The time is free text with no picker.
    Field(time, "Godzina przyjęcia (GG:MM)", { time = it })
    Text("Kolor pacjenta", style = MaterialTheme.typography.titleSmall)
    // One button per TileColor entry, and the current colour gets a 3dp primary-coloured border.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) { TileColor.entries.forEach { entry -> val colour=entry.tint()
      // Label colour follows the tint's luminance: below 0.55 the text is white, otherwise black,
      // keeping contrast on both dark and light tints.
      Button(onClick={p=p.copy(color=entry)}, modifier=Modifier.widthIn(min=96.dp).height(48.dp), contentPadding=PaddingValues(6.dp), colors=ButtonDefaults.buttonColors(containerColor=colour,contentColor=if(colour.luminance()<.55) Color.White else Color.Black), border=if(entry==p.color) BorderStroke(3.dp,MaterialTheme.colorScheme.primary) else null){Text(entry.title(),maxLines=1,overflow=TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)}
    } }
  }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable fun DictionaryPicker(label: String, selected: String, items: List<DictionaryItem>, choose: (String) -> Unit) {
  var expanded by remember { mutableStateOf(false) }
  // The field is disabled, so the box toggles on every expand request.
  ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = !expanded }) {
    // The field is both disabled and read-only, and the PrimaryNotEditable anchor lets taps on it
    // open the menu without a keyboard.
    OutlinedTextField(value = selected.ifBlank { "Nie wybrano" }, onValueChange = {}, readOnly = true, enabled = false, label = { Text(label) }, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) }, modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth())
    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
      // Picking an item reports its name and then closes the menu.
      items.forEach { item -> DropdownMenuItem(text = { Text(item.name) }, onClick = { choose(item.name); expanded = false }) }
    }
  }
}

/**
 * A read-only summary of one patient whose buttons open nested dialogs through the three flags.
 * Each button is shown only with its permission, and move and discharge are also disabled while
 * offline, unlike edit.
 */
@Composable fun PatientDetails(vm: MainViewModel, ui: ScreenState, p: Patient, dismiss: () -> Unit) {
  var edit by remember { mutableStateOf(false) }
  var move by remember { mutableStateOf(false) }
  var discharge by remember { mutableStateOf(false) }
  val bed = ui.ward.beds.firstOrNull { it.id == p.bedId }
  val room = ui.ward.rooms.firstOrNull { it.id == bed?.roomId }

  FormDialog(p.firstName + " " + p.lastName, dismiss) {
    SettingsCard("Lokalizacja") {
      DetailLine("Sala i łóżko", "${room?.name.orEmpty()} • ${bed?.name.orEmpty()}")
      DetailLine("Numer pacjenta", p.patientNumber)
    }
    SettingsCard("Przebieg leczenia") {
      DetailLine("Rozpoznanie", p.diagnosis)
      DetailLine("Zabieg / sesja", p.procedure)
    }
    SettingsCard("Szczegóły") {
      DetailLine("Dreny", p.drains)
      DetailLine("Dieta", p.diet)
      DetailLine("Data przyjęcia", p.admittedAt)
      DetailLine("Priorytet (kolor)", p.color.title())
      // The discharge time appears only once the patient is discharged, formatted by
      // displayInstant.
      if (p.dischargedAt != null) DetailLine("Wypisano", displayInstant(p.dischargedAt))
    }
    if (ui.can(Permission.EDIT)) {
      TextButton(onClick = { edit = true }) { Text("Edytuj") }
    }
    if (ui.can(Permission.MOVE)) {
      TextButton(onClick = { move = true }, enabled = ui.online) {
        // For a discharged patient the same button restores them to a bed instead of moving them.
        Text(if (p.dischargedAt == null) "Przenieś" else "Przywróć")
      }
    }
    // Discharge is offered only to patients who are still admitted.
    if (ui.can(Permission.DISCHARGE) && p.dischargedAt == null) {
      OutlinedButton(onClick = { discharge = true }, enabled = ui.online,
        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error)) {
        Text("Wypisz", fontWeight = FontWeight.Bold)
      }
    }
  }
  // The form's copy keeps the patient's version, so expectedVersion is the version shown here.
  // Completion closes only the form and leaves the details open.
  if (edit) PatientForm(ui, bed, p, { edit=false }) { updated -> vm.execute(Command(action=Action.EDIT, patient=updated, patientId=p.id, expectedVersion=updated.version)) { edit=false } }
  // The picked bed becomes a MOVE for an admitted patient or a RESTORE for a discharged one, and
  // completion closes both the picker and the details.
  if (move) BedPicker(ui, p, { move=false }) { target -> vm.execute(Command(action=if (p.dischargedAt==null) Action.MOVE else Action.RESTORE, patientId=p.id, bedId=target.id, expectedVersion=p.version)) { move=false; dismiss() } }
  // Completion closes the confirmation and the details dialog.
  if (discharge) ConfirmDialog("Wypisać pacjenta?", "${p.firstName} ${p.lastName} trafi do historii. ${bed?.name} w sali ${room?.name} stanie się wolne.", { discharge=false }) { vm.execute(Command(action=Action.DISCHARGE,patientId=p.id,expectedVersion=p.version)){discharge=false;dismiss()} }
}

/**
 * A labelled value that shows an em dash when the value is blank.
 */
@Composable private fun DetailLine(label: String, value: String) {
  Column {
    Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
    Text(value.ifBlank { "—" }, style = MaterialTheme.typography.bodyLarge)
  }
}

/**
 * Choosing a bed is two steps: a tap stores it in target, and only the confirmation dialog calls
 * choose. Cancelling the confirmation clears target and leaves the list open.
 */
@Composable fun BedPicker(ui: ScreenState, p: Patient, dismiss: () -> Unit, choose: (Bed) -> Unit) {
  var target by remember { mutableStateOf<Bed?>(null) }
  FormDialog(if (p.dischargedAt == null) "Przenieś na wolne łóżko" else "Przywróć na wolne łóżko", dismiss) {
    // The empty message depends only on freeBeds being empty, and then the room loop below prints
    // nothing.
    if (ui.ward.freeBeds().isEmpty()) Text("Brak wolnych łóżek na oddziale.")
    // Free beds are grouped by room and sorted by name.
    ui.ward.rooms.sortedBy { it.name }.forEach { room ->
      val beds = ui.ward.freeBeds().filter { it.roomId == room.id }.sortedBy { it.name }
      // Rooms with no free bed are skipped entirely, header included.
      if (beds.isNotEmpty()) {
        Text(room.name, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        beds.forEach {
          OutlinedButton(onClick = { target = it }, modifier = Modifier.fillMaxWidth(), enabled = ui.online) {
            BedButtonLabel(it)
          }
        }
      }
    }
  }
  // The confirmation is drawn on top of the picker as long as a bed is selected.
  target?.let { bed ->
    val action = if (p.dischargedAt == null) "przeniesienie" else "przywrócenie"
    val room = ui.ward.rooms.firstOrNull { it.id == bed.roomId }
    ConfirmDialog("Potwierdź $action", "${p.firstName} ${p.lastName} → ${room?.name}, ${bed.name}. Wszystkie dane i kolor zostaną zachowane.", { target = null }) { choose(bed) }
  }
}

/** Label of a bed button in the bed picker: the bed's name. */
@Composable fun BedButtonLabel(bed: Bed) = Text(bed.name)

/**
 * Parses an ISO instant and shows it in the device's time zone. Any parse failure returns the
 * input unchanged, so an empty string stays empty.
 */
fun displayInstant(value: String) = runCatching { Instant.parse(value).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss")) }.getOrDefault(value)
/**
 * Maps audit action codes to Polish labels, and an unknown code is returned as is.
 */
fun actionName(action: String) = when (action) { "ADMIT" -> "Przyjęcie"; "EDIT" -> "Edycja danych"; "EDIT_COLOR" -> "Edycja danych / koloru"; "MOVE" -> "Przeniesienie"; "DISCHARGE" -> "Wypis"; "RESTORE" -> "Przywrócenie pacjenta"; "DICTIONARIES" -> "Zmiana słowników"; "STRUCTURE" -> "Konfiguracja oddziału"; "ACCOUNT" -> "Zmiana użytkownika"; "BACKUP" -> "Utworzenie kopii"; "RESTORE_BACKUP" -> "Przywrócenie kopii"; else -> action }

/**
 * Switches between discharged patients and the change log, both narrowed by a case-insensitive
 * substring search. An empty query matches every row, because every string contains the empty
 * string.
 */
@Composable fun HistoryScreen(vm: MainViewModel, ui: ScreenState, modifier: Modifier) {
  var events by remember { mutableStateOf(false) }
  var query by remember { mutableStateOf("") }
  var selectedPatientId by remember { mutableStateOf<String?>(null) }
  var selectedEntry by remember { mutableStateOf<AuditEntry?>(null) }
  Column(modifier.padding(horizontal = 20.dp)) {
    Text("Historia oddziału", Modifier.padding(top = 20.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
      FilterChip(selected = !events, onClick = { events = false }, label = { Text("Wypisani pacjenci") })
      FilterChip(selected = events, onClick = { events = true }, label = { Text("Dziennik zmian") })
    }
    Field(query, "Szukaj nazwiska, ID lub operacji", { query = it })
    LazyColumn(Modifier.padding(top = 12.dp), contentPadding = PaddingValues(bottom = 20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
      if (events) {
        // Newest entries first.
        val entries = ui.ward.audit.asReversed().filter { "${it.actorName} ${actionName(it.action)} ${it.before} ${it.after}".contains(query, ignoreCase = true) }
        // Lazy list keys must be unique within the list, so audit entry ids must not repeat.
        items(entries, key = { it.id }) { entry ->
          OutlinedCard(onClick = { selectedEntry = entry }, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
              Text(actionName(entry.action), fontWeight = FontWeight.Bold)
              Text("${entry.actorName} • ${displayInstant(entry.at)}", style = MaterialTheme.typography.bodySmall)
            }
          }
        }
      } else {
        // Matches name and patient number, then sorts by the raw dischargedAt strings in
        // descending order.
        val discharged = ui.ward.patients.filter { it.dischargedAt != null && "${it.firstName} ${it.lastName} ${it.patientNumber}".contains(query, ignoreCase = true) }.sortedByDescending { it.dischargedAt }
        // Only the patient list has an empty-state message; an empty log shows no rows.
        if (discharged.isEmpty()) item { Text("Brak wypisanych pacjentów.") }
        items(discharged, key = { it.id }) { patient ->
          OutlinedCard(onClick = { selectedPatientId = patient.id }, modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp)) {
              Text("${patient.firstName} ${patient.lastName}", fontWeight = FontWeight.Bold)
              // The filter guarantees dischargedAt is set here, so orEmpty only satisfies the
              // type.
              Text("ID: ${patient.patientNumber} • Wypis: ${displayInstant(patient.dischargedAt.orEmpty())}", style = MaterialTheme.typography.bodySmall)
            }
          }
        }
      }
    }
  }
  // The patient is looked up again by id on each recomposition, so the details reflect the latest
  // ward state. If the id no longer matches, nothing is shown but the selection stays set.
  selectedPatientId?.let { id ->
    ui.ward.patients.firstOrNull { it.id == id }?.let { patient ->
      PatientDetails(vm, ui, patient) { selectedPatientId = null }
    }
  }
  // Shows the before and after snapshots of the tapped entry, each passed through readableAudit.
  selectedEntry?.let { e ->
    FormDialog(actionName(e.action), { selectedEntry = null }) {
      Text("${e.actorName} • ${displayInstant(e.at)}")
      Text("Przed", fontWeight = FontWeight.Bold)
      Text(readableAudit(e.before, ui.ward))
      Text("Po", fontWeight = FontWeight.Bold)
      Text(readableAudit(e.after, ui.ward))
    }
  }
}

// Renders an audit snapshot as patient details when it decodes as a patient, otherwise as raw text.
private fun readableAudit(raw: String, state: WardState): String {
  // Text that does not decode as a Patient is shown unchanged, and blank text becomes an em dash.
  val patient = runCatching { codec.decodeFromString<Patient>(raw) }.getOrNull() ?: return raw.ifBlank { "—" }
  // The bed and room come from the current ward state, not the snapshot, so a renamed or removed
  // bed shows its present name or a dash.
  val bed = state.beds.firstOrNull { it.id == patient.bedId }
  val room = state.rooms.firstOrNull { it.id == bed?.roomId }
  return "${patient.firstName} ${patient.lastName}\nID: ${patient.patientNumber}\nMiejsce: ${room?.name ?: "—"} / ${bed?.name ?: "—"}\nRozpoznanie: ${patient.diagnosis}\nZabieg: ${patient.procedure}\nDreny: ${patient.drains}\nDieta: ${patient.diet}\nPrzyjęcie: ${patient.admittedAt}\nKolor: ${patient.color.title()}\nWypis: ${patient.dischargedAt ?: "—"}"
}
