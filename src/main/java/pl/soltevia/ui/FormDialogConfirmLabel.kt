/*
 * Wraps the given caption as row-scoped composable content, used as the label of a form dialog's
 * confirm button.
 */
package pl.soltevia.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal fun FormDialogConfirmLabel(confirmLabel: String): @Composable RowScope.() -> Unit =
    { Text(confirmLabel) }
