/*
 * Robolectric Compose tests that launch MainActivity on a wide screen and go through the
 * admission, move and discharge dialogs from the demo board. Each test opens a bed, fills in or
 * picks what its dialog needs, and confirms. It then calls `dismissDemoMessage`, which requires
 * the demo message to appear and then close. Admission also checks that the save button stays
 * disabled until all three required fields have text.
 */
package pl.soltevia.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import pl.soltevia.MainActivity

/** Admission, move and discharge run up to the view model, which answers with the demo message. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h2200dp")
class PatientActionsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun freeBedOpensAdmissionFormThatChecksRequiredFields() {
        // The first "Wolne" in tree order is Sala 2's bed 1, as the dialog title checked below
        // confirms.
        rule.onAllNodesWithText("Wolne").onFirst().performClick()
        rule.onNodeWithText("Przyjmij pacjenta").assertExists()
        rule.onNodeWithText("Sala 2 • Łóżko 1").assertExists()
        // `hasClickAction` picks the save button and not some other node with the same text.
        val save = rule.onNode(hasText("Zapisz") and hasClickAction())
        save.assertIsNotEnabled()
        rule.onNodeWithText("Imię *").performTextInput("Tadeusz")
        rule.onNodeWithText("Nazwisko *").performTextInput("Mroczek")
        // Name and surname are not enough. The patient ID is required too.
        save.assertIsNotEnabled()
        rule.onNodeWithText("ID pacjenta *").performTextInput("DEMO-2001")
        save.assertIsEnabled().performClick()
        rule.dismissDemoMessage()
    }

    @Test fun moveGoesThroughBedPickerAndConfirm() {
        rule.onNodeWithText("Bogdan Krzemień").performClick()
        rule.onNodeWithText("Przenieś").performScrollTo().performClick()
        // Sala 2's first free bed, inside the picker (the board behind has its own "Łóżko 1").
        rule.onAllNodes(hasText("Łóżko 1") and hasClickAction() and hasAnyAncestor(hasAnyDescendant(hasText("Przenieś na wolne łóżko"))))
            .onFirst().performScrollTo().performClick()
        // The confirmation summary names the patient and the chosen target bed.
        rule.onNodeWithText("Bogdan Krzemień → Sala 2, Łóżko 1", substring = true).assertExists()
        rule.onNodeWithText("Potwierdź").performClick()
        rule.dismissDemoMessage()
    }

    @Test fun dischargeAsksForConfirmation() {
        rule.onNodeWithText("Irena Dąbrowa").performClick()
        // The discharge button may be below the visible part of the details, hence the scroll.
        rule.onNodeWithText("Wypisz").performScrollTo().performClick()
        rule.onNodeWithText("Wypisać pacjenta?").assertExists()
        rule.onNodeWithText("Potwierdź").performClick()
        rule.dismissDemoMessage()
    }
}
