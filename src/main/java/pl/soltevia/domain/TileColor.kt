/*
 * Defines a fixed set of tile colors, serializable by kotlinx.serialization under each constant's
 * name.
 */
package pl.soltevia.domain

import kotlinx.serialization.Serializable

@Serializable
enum class TileColor { DEFAULT, RED, BLUE, PINK, YELLOW, ORANGE, PURPLE }
