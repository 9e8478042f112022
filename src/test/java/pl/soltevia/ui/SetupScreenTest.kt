/*
 * Composes SetupScreen alone, with a MainViewModel built directly from the application in "setup"
 * mode and signed out. The test walks through the server choice, the administrator form, ward
 * configuration, preview and confirmation. A RuleChain registers a plain ComponentActivity with
 * Robolectric's package manager before the compose rule starts one. The test checks that `error`
 * is still empty after the preview and starts with DEMO after the final confirmation.
 */
package pl.soltevia.ui

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** SetupScreen composed alone runs up to vm.setup, which ends in the demo message. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h1400dp")
class SetupScreenTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Not a rule on its own: it runs inside `chain`, so the activity registration happens first.
     */
    private val rule = createComposeRule()
    // The app's manifest declares no bare ComponentActivity, which createComposeRule starts.
    @get:Rule val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // `outerRule(...).around(rule)` runs this `before` ahead of the compose rule's activity
        // launch.
        override fun before() { shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java)) }
    }).around(rule)

    @Test fun adminFormStructurePreviewAndConfirmEndInDemoMessage() {
        // Built directly, so the test holds the same instance it passes to SetupScreen and can
        // read its `ui` state.
        val vm = MainViewModel(app)
        rule.setContent { SetupScreen(vm, ScreenState(mode = "setup", signedIn = false)) }
        rule.onNodeWithText("Skonfigurowaj jako serwer").performClick()
        rule.onNodeWithText("Imię i nazwisko / nazwa administratora").performTextInput("Jan Próbny")
        rule.onNodeWithText("Login administratora").performTextInput("jprobny")
        val password = rule.onNodeWithText("Hasło (min. 10 znaków)")
        val repeat = rule.onNodeWithText("Powtórz hasło")
        val next = rule.onNodeWithText("Dalej")
        // Both fields hold the same 9-character value, one short of the 10 required.
        password.performTextInput("krotkie12")
        repeat.performTextInput("krotkie12")
        next.assertIsNotEnabled() // 9 characters
        // "dluzsze-haslo-1" has 15 characters, which meets the length rule, but the repeat field
        // still holds the old value.
        password.performTextReplacement("dluzsze-haslo-1")
        next.assertIsNotEnabled() // no match
        repeat.performTextReplacement("dluzsze-haslo-1")
        // Long enough and both fields match, so "Dalej" becomes enabled.
        next.assertIsEnabled().performClick()

        rule.onNodeWithText("Konfiguracja oddziału").assertExists()
        rule.onNodeWithText("Podgląd").performClick()
        rule.onNodeWithText("Oddział • 2 kolumn").assertExists()
        // The preview alone sets no error in the view model.
        assertEquals("", vm.ui.value.error)
        rule.onNodeWithText("Zatwierdź").performClick()
        rule.onNodeWithText("Zatwierdzić konfigurację?").assertExists()
        rule.onNodeWithText("Potwierdź").performClick()
        // The final confirmation reaches the view model, which answers with the demo message in
        // `error`.
        assertTrue(vm.ui.value.error.startsWith(DEMO))
    }
}
