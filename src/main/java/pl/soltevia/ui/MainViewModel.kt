/*
 * Holds screen state for a demo build: the ward data is read once from a bundled JSON asset and
 * exposed as a read-only StateFlow. Every editing, account and connection action goes to one
 * handler that only sets an error message. Appearance settings and a simulated connection toggle
 * do change state, and dismissError clears the message.
 */
package pl.soltevia.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import pl.soltevia.domain.Bed
import pl.soltevia.domain.Command
import pl.soltevia.domain.WardRoom
import pl.soltevia.domain.WardState
import pl.soltevia.domain.codec

class MainViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This runs in the constructor, so a missing or malformed asset stops the view model from
     * being created. use closes the reader in both cases.
     */
    private val fixture = application.assets.open("demo-ward.json").bufferedReader().use {
        codec.decodeFromString(WardState.serializer(), it.readText())
    }
    private val mutable = MutableStateFlow(ScreenState(ward = fixture))
    val ui: StateFlow<ScreenState> = mutable.asStateFlow()

    private fun blocked() {
        mutable.update {
            it.copy(
                error = "To publiczna demonstracja Programu Tablica. Dane są fikcyjne. " +
                    "Edycja, zapis, konta i połączenia LAN są wyłączone."
            )
        }
    }

    fun execute(command: Command, done: () -> Unit = {}) = blocked()
    fun setup(login: String, name: String, password: String, ward: String, rooms: List<WardRoom>, beds: List<Bed>, columns: Int) = blocked()
    fun selectClient() = blocked()
    fun login(login: String, password: String, host: String, pin: String) = blocked()
    fun resetClient() = blocked()
    fun logout() = blocked()
    /**
     * Scale is clamped to 0.85..1.4, so a requested 2.0 is stored as 1.4 and 0.5 as 0.85.
     */
    fun appearance(theme: String, scale: Float) = mutable.update { it.copy(theme = theme, scale = scale.coerceIn(0.85f, 1.4f)) }
    fun demoConnection(disconnected: Boolean) = mutable.update {
        it.copy(
            online = !disconnected,
            status = if (disconnected) "SYMULACJA: brak połączenia — zapis zablokowany"
            else "DEMO • dane fikcyjne • zapis wyłączony"
        )
    }
    fun dismissError() = mutable.update { it.copy(error = "") }
}
