/*
 * Builds a fixed set of outline icons as Compose ImageVectors from SVG-style path strings, without
 * drawable resources. Every icon goes through one private builder that places its path on a 24 by
 * 24 grid and strokes it, so all icons share the same size, line weight and rounded ends. Each
 * property is created once, when the nested object is first accessed, and stays read-only
 * afterward.
 */
package pl.soltevia.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

object Icons {
    object Outlined {
        val Dashboard = icon("Tablica", "M3,3H9V9H3ZM15,3H21V9H15ZM3,15H9V21H3ZM15,15H21V21H15Z")
        val Settings = icon("Ustawienia", "M4,6H20M4,12H20M4,18H20M8,3V9M16,9V15M9,15V21")
        val History = icon("Historia", "M4,7A9,9 0,1 1,3,15M3,3V8H8M12,7V12L16,14")
        val Search = icon("Szukaj", "M16,10A6,6 0,1 1,4,10A6,6 0,1 1,16,10M15,15L21,21")
        val Wifi = icon("Połączenie", "M2,8Q12,-1 22,8M5,12Q12,5 19,12M8,16Q12,12 16,16M12,20H12.01")
        val WifiOff = icon("Rozłączono", "M3,3L21,21M2,8Q5,5 7,5M11,4Q17,4 22,8M5,12Q9,8 12,9M8,16Q12,12 16,16M12,20H12.01")
        val Bed = icon("Łóżko", "M3,4V21M3,16H21V21M3,9H9V16M9,8H18Q21,8 21,11V16M5,7H7")
        val MeetingRoom = icon("Sala", "M3,21H21M6,21V3H18V21M14,12H14.1")
        /**
         * Coordinates are in the 24-unit viewport and uppercase commands are absolute, so
         * M12,5V19M5,12H19 draws a line from (12,5) to (12,19) and another from (5,12) to (19,12),
         * crossing at the centre.
         */
        val Add = icon("Dodaj", "M12,5V19M5,12H19")
        val Close = icon("Zamknij", "M6,6L18,18M6,18L18,6")
        val ChevronRight = icon("Otwórz", "M9,5L16,12L9,19")
        val Logout = icon("Wyloguj", "M10,4H4V20H10M10,12H21M17,8L21,12L17,16")
        val Dns = icon("Serwer", "M3,3H21V10H3ZM3,14H21V21H3ZM6,6H6.1M6,17H6.1M10,6H18M10,17H18")
        val Devices = icon("Urządzenia", "M3,3H16V17H3ZM7,21H12M9,17V21M17,10H22V21H17Z")
        val CalendarMonth = icon("Kalendarz", "M4,5H20V21H4ZM8,2V8M16,2V8M4,10H20M8,14H9M14,14H15M8,18H9")
        val Edit = icon("Edytuj", "M4,16L16,4L20,8L8,20H4ZM13,7L17,11")
        val Email = icon("E-mail", "M3,5H21V19H3ZM3,6L12,13L21,6")
        val ArrowUpward = icon("Wyżej", "M12,20V4M5,11L12,4L19,11")
        val ArrowDownward = icon("Niżej", "M12,4V20M5,13L12,20L19,13")
        val Delete = icon("Usuń", "M3,6H21M9,6V3H15V6M6,6L7,21H17L18,6M10,10V17M14,10V17")

        /**
         * The viewport matches the 24 dp size, so one path unit is one dp. Only a black stroke is
         * set and no fill, so closed shapes such as the Dashboard squares stay hollow.
         */
        private fun icon(name: String, path: String): ImageVector = ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .addPath(
                pathData = PathParser().parsePathString(path).toNodes(),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 1.7f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round
            ).build()
    }
}
