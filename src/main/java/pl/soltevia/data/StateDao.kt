package pl.soltevia.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface StateDao {
    @Query("SELECT * FROM state WHERE `key` = :key")
    suspend fun get(key: String): StateRow?

    /** A row with the same key is replaced. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun put(row: StateRow)
}
