/*
 * Draws the app's two entry screens as Compose functions. Each keeps its form input in local
 * remembered state and hands it to MainViewModel only on a final action. SetupScreen first asks
 * whether the device is a server or a client. Choosing server opens an administrator form, whose
 * enabled Next button opens StructureDialog, and that dialog's save callback sends the admin
 * fields together with the ward structure to vm.setup. LoginScreen reads mode, host, serverPin,
 * busy and status from ScreenState and passes the typed credentials plus host and pin to vm.login.
 */
package pl.soltevia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Dashboard
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import pl.soltevia.domain.WardState

/**
 * Form state lives in remember, so it survives recomposition. Hiding the admin form does not clear
 * it, so going back to role choice and returning shows the same typed values.
 */
@Composable
fun SetupScreen(vm: MainViewModel, ui: ScreenState) {
    var showAdminForm by remember { mutableStateOf(false) }
    var adminLogin by remember { mutableStateOf("") }
    var adminName by remember { mutableStateOf("") }
    var adminPassword by remember { mutableStateOf("") }
    var adminPasswordConfirm by remember { mutableStateOf("") }
    var showWardDialog by remember { mutableStateOf(false) }

    // The column is capped at 560 dp wide and scrolls vertically, so the form stays reachable on
    // short screens or with the keyboard open.
    Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Icon(Icons.Outlined.Dashboard, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
            Text("Program Tablica", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
            Text(
                if (showAdminForm) "Utwórz główne konto administratora" else "Jedno miejsce. Cały oddział.",
                style = MaterialTheme.typography.titleLarge,
            )

            // Choosing the server path only flips local state to show the admin form, while the
            // client path calls vm.selectClient directly.
            if (!showAdminForm) {
                Text("Wybierz rolę tego urządzenia. Serwer przechowuje dane oddziału i udostępnia je pozostałym urządzeniom w lokalnej sieci.")
                Button(onClick = { showAdminForm = true }, Modifier.fillMaxWidth().height(58.dp)) {
                    Text("Skonfigurowaj jako serwer")
                }
                OutlinedButton(onClick = vm::selectClient, Modifier.fillMaxWidth().height(58.dp)) {
                    Text("Połącz jako stanowisko zewnętrzne")
                }
                Text(
                    "Działa lokalnie • bez konta w chmurze",
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                Field(adminName, "Imię i nazwisko / nazwa administratora", { adminName = it })
                Field(adminLogin, "Login administratora", { adminLogin = it })
                OutlinedTextField(
                    value = adminPassword,
                    onValueChange = { adminPassword = it },
                    label = { Text("Hasło (min. 10 znaków)") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = adminPasswordConfirm,
                    onValueChange = { adminPasswordConfirm = it },
                    label = { Text("Powtórz hasło") },
                    visualTransformation = PasswordVisualTransformation(),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    "Główne konto ma pełne uprawnienia. Pozostałych użytkowników dodasz w ustawieniach.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // Next is enabled only when the name is non-blank, the login has at least 3
                // characters, the password has at least 10, and both password entries match
                // exactly. For example, login "ab" keeps it disabled, and so does a 10-character
                // password whose confirmation differs by one character.
                val valid = adminName.isNotBlank() && adminLogin.length >= 3 &&
                    adminPassword.length >= 10 && adminPassword == adminPasswordConfirm
                // Passing the checks does not call the view model; it only opens the structure
                // dialog, so setup is a single call made once the ward is defined.
                Button(onClick = { showWardDialog = true }, Modifier.fillMaxWidth(), enabled = valid) {
                    Text("Dalej")
                }
                TextButton({ showAdminForm = false }) { Text("Wybierz inny tryb") }
            }
        }
    }

    // The dialog starts from a default WardState with isNew set. Dismiss only hides it and keeps
    // the admin fields. Save reads the admin state at the moment it runs, so the values currently
    // in the form are the ones sent.
    if (showWardDialog) {
        StructureDialog(
            initial = WardState(),
            isNew = true,
            dismiss = { showWardDialog = false },
            save = { ward, rooms, beds, columns ->
                vm.setup(adminLogin, adminName, adminPassword, ward, rooms, beds, columns)
            },
        )
    }
}

/**
 * The login form is shown in both modes; only client mode adds host and certificate-fingerprint
 * fields, a status line and a way back to role selection.
 */
@Composable
fun LoginScreen(vm: MainViewModel, ui: ScreenState) {
    var login by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Keyed on ui.host and ui.serverPin, so these local copies are reset to the view model's
    // values whenever those values change, replacing any edit in progress; otherwise typing is
    // kept across recompositions.
    var hostInput by remember(ui.host) { mutableStateOf(ui.host) }
    var serverPin by remember(ui.serverPin) { mutableStateOf(ui.serverPin) }
    Box(Modifier.fillMaxSize().safeDrawingPadding(), contentAlignment = Alignment.Center) {
        Column(
            Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(28.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Icon(Icons.Outlined.Dashboard, null, Modifier.size(48.dp), tint = MaterialTheme.colorScheme.primary)
            Text("Program Tablica", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
            Text(
                if (ui.mode == "server") "Logowanie do serwera" else "Połącz z oddziałem",
                style = MaterialTheme.typography.titleLarge,
            )
            // Mode is compared as a plain string. Only "client" shows these fields, while any
            // value other than "server" still gets the connect title.
            if (ui.mode == "client") {
                Field(hostInput, "Adres IP serwera (port 8443)", { hostInput = it })
                Field(serverPin, "Odcisk SHA-256 certyfikatu serwera", { serverPin = it }, false)
                Text(
                    "Adres i odcisk znajdziesz na serwerze: Ustawienia → Połączenie LAN. Porównaj pełny odcisk przed pierwszym połączeniem.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Field(login, "Login", { login = it })
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("Hasło") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Blank or whitespace-only login or password disables the button. So does ui.busy, so
            // another vm.login cannot be started from here until busy clears.
            val canLogin = login.isNotBlank() && password.isNotBlank() && !ui.busy
            // hostInput and serverPin are passed in every mode; in server mode their fields are
            // hidden, so they carry the initial ui values.
            Button(
                onClick = { vm.login(login, password, hostInput, serverPin) },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                enabled = canLogin,
            ) { Text("Zaloguj się") }
            // Status text and the role reset appear only for clients; vm.resetClient is how a
            // client device gets back to choosing its role.
            if (ui.mode == "client") {
                Text(ui.status, style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = vm::resetClient) { Text("Zmień rolę tego urządzenia") }
            }
        }
    }
}
