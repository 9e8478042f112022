/*
 * Room database with one version-1 table of StateRow entities, reached through stateDao.
 */
package pl.soltevia.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [StateRow::class], version = 1, exportSchema = false)
abstract class StateDatabase : RoomDatabase() {
    abstract fun stateDao(): StateDao
}
