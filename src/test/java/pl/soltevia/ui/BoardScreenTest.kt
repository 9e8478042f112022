/*
 * Robolectric Compose tests that launch MainActivity on a 1000dp by 2200dp screen, tap and type on
 * its demo board, and check the semantics tree, layout positions, drawn pixels and the view
 * model's ui state. `createAndroidComposeRule` starts a fresh activity for each test, so each test
 * begins on the board with the same demo data. `top` compares the vertical positions of rooms and
 * entries to check column layout and list order. `vm` reads the activity's MainViewModel, so tests
 * can check `online` and `error` after an action in the UI. `dismissDemoMessage` is shared with
 * the other test classes in this package.
 */
package pl.soltevia.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pl.soltevia.MainActivity

/**
 * Internal, so PatientActionsTest and SetupScreenTest reuse it. Matches are made with `substring =
 * true`, so the shown message may carry more text after it, and SetupScreenTest only checks that
 * `error` starts with it.
 */
internal const val DEMO = "To publiczna demonstracja Programu Tablica"

/** The demo message is shown in its dialog; its "Zamknij" clears it. */
internal fun SemanticsNodeInteractionsProvider.dismissDemoMessage() {
    // Checking for the message first means a missing dialog fails here, not as a missing button on
    // the next line.
    onNodeWithText(DEMO, substring = true).assertExists()
    // Other screens also have a "Zamknij" button, for example the history record dialog, so the
    // matcher only takes a "Zamknij" that has an ancestor containing the demo text, which is the
    // message's own container. `onNode` fails if this still matches more than one node.
    onNode(hasText("Zamknij") and hasAnyAncestor(hasAnyDescendant(hasText(DEMO, substring = true)))).performClick()
    // Confirms that the click removed the message, not just that the click happened.
    onNodeWithText(DEMO, substring = true).assertDoesNotExist()
}

/** The demo board from MainActivity, as a user taps and types. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1000dp-h2200dp")
class BoardScreenTest {
    /**
     * Launches MainActivity again before every test method.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * A getter, so each read asks ViewModelProvider for the instance stored for the current
     * activity and does not keep a copy from construction.
     */
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]
    /**
     * Uses unclipped bounds in root coordinates, so nodes partly off screen still give comparable
     * tops. It fails unless exactly one node has the text.
     */
    private fun top(name: String) = rule.onNodeWithText(name).getUnclippedBoundsInRoot().top

    @Test fun boardShowsTopBarCountsRoomsAndBeds() {
        listOf("Oddział Chirurgii Ogólnej — demo", "Administrator demo", "DEMO • dane fikcyjne • zapis wyłączony", "5 sal")
            .forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        // Free, occupied and all active beds (two of the 14 beds are switched off).
        mapOf("Wolne łóżka" to "5", "Zajęte łóżka" to "7", "Wszystkie" to "12")
            .forEach { (label, n) -> rule.onNode(hasText(n) and hasAnySibling(hasText(label))).assertIsDisplayed() }
        // Five "Wolne" labels, one for each free bed, match the "Wolne łóżka" count of 5.
        rule.onAllNodesWithText("Wolne").assertCountEquals(5)
        rule.onNodeWithText("Halina Modrzejewska").assertIsDisplayed()
        rule.onNodeWithText("ID: DEMO-1001").assertIsDisplayed()
        // Per-room summary: a room with two beds, both free.
        rule.onNodeWithText("2 wolnych / 2 łóżek").assertIsDisplayed()
        // ward.columns = 2 on a wide screen: Sala 1 and Sala 2 side by side, Sala 3 below.
        assertEquals(top("Sala 1"), top("Sala 2"))
        // A larger top means Sala 3 starts a new row below the first pair.
        assertTrue(top("Sala 3 — obserwacyjna") > top("Sala 1"))
    }

    /**
     * This method-level qualifier replaces the class-level one for this test only. At 400dp wide,
     * Sala 2 sits below Sala 1, which means a single column.
     */
    @Config(qualifiers = "w400dp-h1600dp")
    @Test fun narrowScreenHasOneColumn() {
        assertTrue(top("Sala 2") > top("Sala 1"))
    }

    @Test fun searchNarrowsBoardToOnePatient() {
        // `hasSetTextAction` selects the single editable field, the search box. `onNode` would
        // fail if there were two.
        rule.onNode(hasSetTextAction()).performTextInput("MODRZEJEWSKA")
        rule.onNodeWithText("Halina Modrzejewska").assertIsDisplayed()
        // An upper-case query still finds the patient, so matching ignores case. Rooms with no
        // match, and free beds, drop out of the board.
        listOf("Bogdan Krzemień", "Sala 2", "Wolne").forEach { rule.onNodeWithText(it).assertDoesNotExist() }
        // Replaces the whole query. It mixes a lower-case name with a lower-case patient ID and
        // still finds one patient.
        rule.onNode(hasSetTextAction()).performTextReplacement("stanisław głowacki demo-1004")
        rule.onNodeWithText("Stanisław Głowacki").assertIsDisplayed()
        rule.onNodeWithText("Halina Modrzejewska").assertDoesNotExist()
        // A room name shows the whole room, its free bed too.
        rule.onNode(hasSetTextAction()).performTextReplacement("obserwacyjna")
        // Exactly one free bed stays visible: the free bed of the matched room.
        rule.onAllNodesWithText("Wolne").assertCountEquals(1)
        rule.onNodeWithText("Sala 1").assertDoesNotExist()
    }

    @Test fun occupiedBedOpensPatientDetails() {
        rule.onNodeWithText("Halina Modrzejewska").performClick()
        // `assertExists` rather than `assertIsDisplayed`, since the details may run past the
        // visible area.
        listOf("Sala 1 • Łóżko 1", "DEMO-1001", "Cholecystektomia laparoskopowa", "Redon", "Lekkostrawna", "2026-11-18T08:40", "Czerwony", "Edytuj", "Przenieś", "Wypisz")
            .forEach { rule.onNodeWithText(it).assertExists() }
    }

    @Test fun historyListsDischargedAndOpensAuditBeforeAfter() {
        rule.onNodeWithText("Historia").performClick()
        rule.onNodeWithText("Paweł Kaczmarczyk").assertIsDisplayed()
        // Typing into the History search field filters the discharged list, so a patient whose
        // name does not match disappears.
        rule.onNode(hasSetTextAction()).performTextInput("olszyna")
        rule.onNodeWithText("Paweł Kaczmarczyk").assertDoesNotExist()
        rule.onNodeWithText("Danuta Olszyna").performClick()
        // The record dialog shows the discharged status and a restore action.
        rule.onNodeWithText("Wypisano").assertExists()
        rule.onNodeWithText("Przywróć").assertExists()
        rule.onNodeWithText("Zamknij").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("")
        // Opens the change log. The next assertion checks that entries are listed newest first.
        rule.onNodeWithText("Dziennik zmian").performClick()
        // Newest first: the EDIT of 20.11 08:10 above the MOVE of 20.11 06:30.
        assertTrue(top("Edycja danych") < top("Przeniesienie"))
        rule.onNodeWithText("Przeniesienie").performClick()
        // The MOVE entry shows both places, so the before and after states are both rendered.
        rule.onNodeWithText("Miejsce: Sala 3 — obserwacyjna / Łóżko 2", substring = true).assertExists()
        rule.onNodeWithText("Miejsce: Sala 1 / Łóżko 2", substring = true).assertExists()
        // Exactly two matches: the colour did not change in the move, so it appears once on each
        // side.
        rule.onAllNodesWithText("Kolor: Żółty", substring = true).assertCountEquals(2)
    }

    /**
     * Reads the red channel of one pixel near the left edge, halfway down the window, as a sample
     * of the screen background. `waitForIdle` lets a theme change recompose before the view is
     * drawn into an ARGB_8888 bitmap.
     */
    private fun backgroundRed(): Int {
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        return android.graphics.Color.red(bitmap.getPixel(4, view.height / 2))
    }

    /**
     * Native graphics mode makes Robolectric actually rasterise the drawing, so `getPixel` returns
     * real colours.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun settingsSwitchThemeScaleAndConnection() {
        rule.onNodeWithText("Ustawienia").performClick()
        // A red channel above 0xC0 (192) counts as a light background. The dark check below needs
        // less than 0x60 (96).
        assertTrue(backgroundRed() > 0xC0)
        rule.onNodeWithText("Ciemny").performClick()
        assertTrue(backgroundRed() < 0x60)
        rule.onNodeWithText("Jasny").performClick()
        assertTrue(backgroundRed() > 0xC0)

        val title = rule.onNodeWithText("Ustawienia — podgląd")
        val before = title.fetchSemanticsNode().size.height
        // Sets the one node that has a SetProgress action, the scale slider, to 1.3. It fails if
        // more than one slider exists.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).performSemanticsAction(SemanticsActions.SetProgress) { it(1.3f) }
        rule.onNodeWithText("Skala interfejsu: 100%").assertDoesNotExist()
        // At scale 1.3 the title should be about 30% taller. The test asks for more than 15%: a
        // 20px title must exceed 23px.
        assertTrue(title.fetchSemanticsNode().size.height > before * 1.15)

        rule.onNodeWithText("Tablet — blok operacyjny • Offline").assertExists()
        // `performScrollTo` first, since the button may sit below the visible part of the settings
        // list.
        rule.onNodeWithText("Symuluj utratę połączenia").performScrollTo().performClick()
        rule.onNodeWithText("SYMULACJA: brak połączenia — zapis zablokowany").assertIsDisplayed()
        rule.onNodeWithContentDescription("Brak połączenia").assertIsDisplayed()
        // The simulated outage shows in the view model's ui state as well as in the banner and
        // icon.
        assertEquals(false, vm.ui.value.online)
        rule.onNodeWithText("Przywróć połączenie").performScrollTo().performClick()
        // When the connection returns, the top bar shows the normal demo banner again.
        rule.onNodeWithText("DEMO • dane fikcyjne • zapis wyłączony").assertIsDisplayed()
        assertEquals(true, vm.ui.value.online)
    }

    @Test fun logoutShowsDemoMessageAndDismissalClearsIt() {
        // The logout icon is found by its content description and answers with the demo message,
        // not with a sign-out.
        rule.onNodeWithContentDescription("Wyloguj").performClick()
        rule.dismissDemoMessage()
        // Dismissing the message clears `error` in the ui state, and the board stays open.
        assertEquals("", vm.ui.value.error)
        rule.onNodeWithText("Oddział Chirurgii Ogólnej — demo").assertIsDisplayed()
    }
}
