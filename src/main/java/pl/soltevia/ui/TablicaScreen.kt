/*
 * Builds the ward board UI in Compose and maps domain enums to colors and Polish labels.
 * TablicaScreen collects the view model's screen state and picks a color scheme from the theme
 * setting. It also scales density and routes to setup, sign-in or the board. BoardShell keeps
 * local UI state: the current page, the selected patient id and the bed chosen for admission. That
 * state decides which dialog sits over the scaffold, and user actions go back to the view model as
 * Command objects. The remaining composables are shared cards, dialogs and a text field.
 */
package pl.soltevia.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.MeetingRoom
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pl.soltevia.domain.Action
import pl.soltevia.domain.Bed
import pl.soltevia.domain.Command
import pl.soltevia.domain.Patient
import pl.soltevia.domain.Permission
import pl.soltevia.domain.TileColor
import pl.soltevia.domain.WardRoom
import pl.soltevia.domain.WardState

/**
 * Primary color of the default light scheme only; the dark and high-contrast schemes set their own
 * primary.
 */
private val Blue = Color(0xFF254DC0)
/**
 * Background of free beds and of stat cards marked free; FreeInk is the text color drawn on it.
 */
val FreeGreen = Color(0xFFE2F3E8)
val FreeInk = Color(0xFF1E6940)
/**
 * Pastel background behind an occupied bed, chosen by the patient's tile color. The when is
 * exhaustive, so adding a TileColor fails to compile until this and title() handle it.
 */
fun TileColor.tint(): Color = when (this) {
    TileColor.RED -> Color(0xFFFCE2E2); TileColor.BLUE -> Color(0xFFDFEAFE); TileColor.PINK -> Color(0xFFFBE0EE)
    TileColor.YELLOW -> Color(0xFFFFF3BB); TileColor.ORANGE -> Color(0xFFFFE7CF); TileColor.PURPLE -> Color(0xFFECE0FA); TileColor.DEFAULT -> Color(0xFFE9EDF5)
}

/**
 * Polish display name for each tile color.
 */
fun TileColor.title(): String = when (this) {
    TileColor.DEFAULT -> "Domyślny"; TileColor.RED -> "Czerwony"; TileColor.BLUE -> "Niebieski"; TileColor.PINK -> "Różowy"
    TileColor.YELLOW -> "Żółty"; TileColor.ORANGE -> "Pomarańczowy"; TileColor.PURPLE -> "Fioletowy"
}

/**
 * Polish label for each permission, exhaustive over the enum like the TileColor mappings.
 */
fun permissionName(p: Permission): String = when (p) {
    Permission.ADMIT -> "Przyjmowanie"; Permission.EDIT -> "Edycja pacjentów"; Permission.MOVE -> "Przenoszenie"
    Permission.DISCHARGE -> "Wypisywanie"; Permission.HISTORY -> "Historia i audyt"; Permission.RESTORE -> "Przywracanie pacjentów"
    Permission.STRUCTURE -> "Sale, łóżka i układ"; Permission.DICTIONARIES -> "Słowniki"; Permission.USERS -> "Użytkownicy i urządzenia"
    Permission.BACKUPS -> "Kopie i przywracanie kopii"
}

/**
 * collectAsStateWithLifecycle collects only while the lifecycle is at least started, so the UI
 * stops following state when it is hidden.
 */
@Composable fun TablicaScreen(vm: MainViewModel) {
    val ui by vm.ui.collectAsStateWithLifecycle()
    // Only "ciemny", or "system" with a dark system, gives the dark scheme; "kontrastowy" gives a
    // high-contrast light scheme and any other value the light one.
    val dark = ui.theme == "ciemny" || (ui.theme == "system" && isSystemInDarkTheme())
    // The system density is read before it is overridden below, so the scale multiplies the real
    // value. For example, density 2.0 with scale 1.25 gives 2.5. fontScale passes through
    // unchanged, so text grows with the scale through density alone.
    val density = LocalDensity.current
    // The dark scheme overrides only primary and secondary. The high-contrast scheme forces black
    // text and outlines on white surfaces, and the default light scheme uses Blue with a tinted
    // background.
    val colors = if (dark) darkColorScheme(primary = Color(0xFFADC4FF), secondary = Color(0xFFBCC7DF)) else
        if (ui.theme == "kontrastowy") lightColorScheme(primary = Color(0xFF0000B0), onSurface = Color.Black, onSurfaceVariant = Color.Black, onBackground = Color.Black, background = Color.White, surface = Color.White, outline = Color.Black, outlineVariant = Color.Black) else
        lightColorScheme(primary = Blue, secondary = Color(0xFF58657D), background = Color(0xFFF4F6FA), surface = Color.White)
    MaterialTheme(colorScheme = colors) {
        // The user's scale setting multiplies the system density.
        CompositionLocalProvider(LocalDensity provides Density(density.density * ui.scale, density.fontScale)) {
            when {
                // Setup mode is checked first and wins over the sign-in state.
                ui.mode == "setup" -> SetupScreen(vm, ui)
                !ui.signedIn -> LoginScreen(vm, ui)
                else -> BoardShell(vm, ui)
            }
            // Every screen gets the error dialog; closing it clears the error in the view model.
            if (ui.error.isNotEmpty()) AlertDialog(onDismissRequest = vm::dismissError, confirmButton = { TextButton(vm::dismissError) { Text("Zamknij") } }, text = { Text(ui.error) })
        }
    }
}

/**
 * TopAppBar is an experimental Material 3 API and needs this opt-in.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable private fun BoardShell(vm: MainViewModel, ui: ScreenState) {
    // Remembered only for this composition, so the page resets to "Tablica" whenever BoardShell
    // leaves the composition.
    var page by remember { mutableStateOf("Tablica") }
    // Holds the patient id rather than the Patient, so the details dialog always re-reads the
    // latest patient from the ward state.
    var selectedPatient by remember { mutableStateOf<String?>(null) }
    // A non-null bed opens the admission form for that bed.
    var admitBed by remember { mutableStateOf<Bed?>(null) }
    var query by remember { mutableStateOf("") }
    Scaffold(topBar = { Column {
        TopAppBar(title = { BoardTitle(ui) }, navigationIcon = { Icon(Icons.Outlined.LocalHospital, null) }, actions = { BoardActions(vm) })
        // The banner background switches to the error container color while offline.
        Surface(color = if (ui.online) MaterialTheme.colorScheme.surfaceVariant else MaterialTheme.colorScheme.errorContainer) { ConnectionBanner(ui) }
    } }, bottomBar = { NavigationBar { BoardNavigation(ui, page) { page = it } } }) { p ->
        BoardContent(ui, vm, p, query, page, { query = it }, { selectedPatient = it }, { admitBed = it })
    }
    // Dismissing the form clears admitBed directly. Saving sends an ADMIT command for the bed, and
    // the trailing lambda passed to vm.execute clears admitBed.
    admitBed?.let { bed -> PatientForm(ui, bed, null, { admitBed = null }) { patient -> vm.execute(Command(action = Action.ADMIT, patient = patient, bedId = bed.id)) { admitBed = null } } }
    // When the selected id no longer matches any patient in the ward, the selection is reset
    // instead of showing stale details. Writing state here triggers another recomposition.
    selectedPatient?.let { id ->
        val patient = ui.ward.patients.firstOrNull { it.id == id }
        if (patient == null) selectedPatient = null else PatientDetails(vm, ui, patient) { selectedPatient = null }
    }
}

/**
 * The free flag swaps both the surface and the text to the green free-bed palette.
 */
@Composable fun StatCard(label: String, value: String, modifier: Modifier = Modifier, free: Boolean = false) {
    Surface(modifier, shape = RoundedCornerShape(16.dp), color = if (free) FreeGreen else MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, if (free) Color(0xFFC3E2CE) else MaterialTheme.colorScheme.outlineVariant)) {
        Column(Modifier.padding(14.dp)) { Text(value, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = if (free) FreeInk else MaterialTheme.colorScheme.onSurface); Text(label, style = MaterialTheme.typography.labelMedium, color = if (free) FreeInk else MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}

@Composable fun RoomCard(room: WardRoom, s: WardState, query: String = "", canAdmit: Boolean = false, onBed: (Bed) -> Unit = {}) {
    // Only active beds of this room are listed, in their order field.
    val beds = s.beds.filter { it.roomId == room.id && it.active }.sortedBy { it.order }
    Surface(shape = RoundedCornerShape(18.dp), border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The free count covers all active beds and ignores the search query. For example, 4
            // beds with 1 occupant show "3 wolnych / 4 łóżek".
            Row(verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Outlined.MeetingRoom, null, tint = MaterialTheme.colorScheme.primary); Column(Modifier.padding(start = 8.dp).weight(1f)) { Text(room.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold); val free = beds.count { s.occupant(it.id) == null }; Text("$free wolnych / ${beds.size} łóżek", style = MaterialTheme.typography.labelSmall) } }
            beds.forEach { bed ->
                val p = s.occupant(bed.id)
                // A blank query shows every bed, and a room-name match shows all beds in the room.
                // Otherwise only occupied beds whose first name, last name or patient number
                // contains the query are shown, case-insensitively. For example, "123" matches
                // patient number "A1234", and free beds are hidden.
                if (query.isBlank() || room.name.contains(query, true) || (p != null && "${p.firstName} ${p.lastName} ${p.patientNumber}".contains(query, true))) {
                    // Occupied beds are always clickable, while a free bed is clickable only when
                    // canAdmit is true.
                    Surface(onClick = { onBed(bed) }, enabled = p != null || canAdmit, shape = RoundedCornerShape(12.dp), color = p?.color?.tint() ?: FreeGreen, contentColor = if (p == null) FreeInk else Color(0xFF202D46)) { BedContent(p, bed) }
                }
            }
            // Appears only when the room has no active beds; beds hidden by the query do not
            // trigger it.
            if (beds.isEmpty()) Text("Brak aktywnych łóżek", style = MaterialTheme.typography.bodySmall)
        }
    }
}

@Composable fun FormDialog(title: String, dismiss: () -> Unit, confirmText: String = "Zapisz", confirmEnabled: Boolean = true, onConfirm: (() -> Unit)? = null, content: @Composable ColumnScope.() -> Unit) {
    // Turning off the platform default width lets the 760 dp cap below decide the dialog width.
    Dialog(onDismissRequest = dismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.padding(16.dp).widthIn(max = 760.dp).fillMaxWidth().heightIn(max = 820.dp), shape = RoundedCornerShape(22.dp)) {
            // imePadding keeps the buttons above the soft keyboard.
            Column(Modifier.imePadding()) {
                Text(title, Modifier.padding(18.dp), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                // weight(1f) lets only this content area scroll, while the title and the buttons
                // stay fixed within the 820 dp height cap.
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 18.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
                // With no confirm action, only the dismiss button is shown, and it reads "Zamknij".
                Row(Modifier.fillMaxWidth().padding(18.dp), horizontalArrangement = Arrangement.End) { TextButton(dismiss, content = FormDialogCloseLabel(onConfirm)); onConfirm?.let { Button(enabled = confirmEnabled, onClick = it, content = FormDialogConfirmLabel(confirmText)) } }
            }
        }
    }
}

/**
 * Always fills the available width; passing singleLine = false allows multi-line input.
 */
@Composable fun Field(value: String, label: String, onChange: (String) -> Unit, singleLine: Boolean = true, modifier: Modifier = Modifier) =
    OutlinedTextField(value, onChange, modifier.fillMaxWidth(), label = { Text(label) }, singleLine = singleLine, shape = RoundedCornerShape(12.dp))

/**
 * The confirm button only calls confirm and does not close the dialog itself, so the caller must
 * also hide it.
 */
@Composable fun ConfirmDialog(title: String, message: String, dismiss: () -> Unit, confirm: () -> Unit) = AlertDialog(
    onDismissRequest = dismiss, confirmButton = { Button(onClick = confirm) { Text("Potwierdź") } }, dismissButton = { TextButton(dismiss) { Text("Anuluj") } }, title = { Text(title) }, text = { Text(message) },
)
