/*
 * Returns a row-scoped composable label for a form dialog's dismiss button.
 */
package pl.soltevia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A null confirm gives "Zamknij"; any non-null confirm gives "Anuluj".
 */
internal fun FormDialogCloseLabel(confirm: (() -> Unit)?): @Composable RowScope.() -> Unit =
    { Text(if (confirm == null) "Zamknij" else "Anuluj") }
