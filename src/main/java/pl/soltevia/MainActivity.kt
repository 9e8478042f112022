/*
 * Starts the app by setting its Compose content to TablicaScreen, giving it a view model obtained
 * through viewModel().
 */
package pl.soltevia

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.viewmodel.compose.viewModel
import pl.soltevia.ui.TablicaScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { TablicaScreen(viewModel()) }
    }
}
