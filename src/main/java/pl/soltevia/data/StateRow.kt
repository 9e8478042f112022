package pl.soltevia.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One stored blob: the encrypted ward state lives under the key "server". */
@Entity(tableName = "state")
class StateRow(@PrimaryKey val key: String, val payload: ByteArray)
