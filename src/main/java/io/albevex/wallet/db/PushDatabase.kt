/*
 * Stores push messages in a Room database with one entity table, shared as a single instance.
 * getInstance builds it on first use; each helper then runs one DAO call in a new coroutine on
 * Dispatchers.IO and reports through a callback on that background thread.
 */
package io.albevex.wallet.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import app.push.PushMessage
import app.push.PushMessageDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import zalvovan.session.Logger2

@Database(entities = [PushMessage::class], version = 2)
abstract class PushDatabase : RoomDatabase() {

    abstract fun getDao(): PushMessageDao


    companion object {
        private var INSTANCE: PushDatabase? = null

        /**
         * The companion lock makes the null check and build happen once, and applicationContext
         * keeps the database from holding an Activity.
         */
        @Synchronized
        fun getInstance(context: Context): PushDatabase? {
            if (INSTANCE == null) {
                synchronized(PushDatabase::class) {
                    INSTANCE = Room.databaseBuilder(
                        context.applicationContext,
                        PushDatabase::class.java, "push-database"
                    )
                        .build()
                }
            }
            return INSTANCE
        }
    }

    /**
     * The callback runs on an IO thread, so callers must switch to the main thread for UI work;
     * nothing here cancels the coroutine.
     */
    fun getAll(completion: (List<PushMessage>) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            completion(getDao().getAll())
        }
    }

    fun get(id: Int, completion: (PushMessage?) -> Unit) {
        CoroutineScope(Dispatchers.IO).launch {
            completion(getDao().get(id))
        }
    }

    fun insert(message: PushMessage, completion: ((Boolean) -> Unit)?) {
        Logger2.logDebug("#####", String.format("db insert : %s", message.toString()))
        CoroutineScope(Dispatchers.IO).launch {
            getDao().insert(message)
            // True is sent only after the DAO call returns; if it throws, the callback never runs.
            completion?.invoke(true)
        }
    }

    fun update(message: PushMessage, completion: ((Boolean) -> Unit)?) {
        CoroutineScope(Dispatchers.IO).launch {
            getDao().update(message)
            completion?.invoke(true)
        }
    }

    fun deleteAt(id: Int, completion: ((Boolean) -> Unit)?) {
        CoroutineScope(Dispatchers.IO).launch {
            getDao().deleteById(id)
            completion?.invoke(true)
        }
    }

    fun deleteAll(completion: ((Boolean) -> Unit)?) {
        CoroutineScope(Dispatchers.IO).launch {
            getDao().deleteAll()
            completion?.invoke(true)
        }
    }
}
