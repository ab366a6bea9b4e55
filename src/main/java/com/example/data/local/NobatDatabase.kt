/*
 * Defines the app's single Room database over five entity tables at schema version 2, with a DAO
 * for each. getInstance builds it lazily, once per process, and registers the 1→2 migration for
 * databases created at version 1.
 */
package com.example.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * پایگاه داده محلی (Room/SQLite).
 * نسخهٔ ۲: پشتیبانی صف‌های چندپنجره (ستون‌های provider_configs.multiDeskEnabled/desksJson و queue_tickets.targetDeskLabel).
 */
@Database(
    entities = [
        ProviderConfigEntity::class,
        QueueTicketEntity::class,
        PendingSyncEventEntity::class,
        SwapAuditEntity::class,
        ContentArticleEntity::class
    ],
    version = 2,
    exportSchema = false
)
abstract class NobatDatabase : RoomDatabase() {
    abstract fun providerConfigDao(): ProviderConfigDao
    abstract fun queueTicketDao(): QueueTicketDao
    abstract fun pendingSyncDao(): PendingSyncDao
    abstract fun swapAuditDao(): SwapAuditDao
    abstract fun contentArticleDao(): ContentArticleDao

    companion object {
        /**
         * Volatile makes an instance set inside the lock visible to threads that read it on the
         * unlocked fast path.
         */
        @Volatile
        private var INSTANCE: NobatDatabase? = null

        /** مهاجرت ۱→۲: افزودن ستون‌های چندپنجره. */
        private val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Each added column is NOT NULL, which SQLite allows here only with a DEFAULT, so
                // existing rows get 0, '[]' and '' respectively.
                db.execSQL("ALTER TABLE provider_configs ADD COLUMN multiDeskEnabled INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE provider_configs ADD COLUMN desksJson TEXT NOT NULL DEFAULT '[]'")
                db.execSQL("ALTER TABLE queue_tickets ADD COLUMN targetDeskLabel TEXT NOT NULL DEFAULT ''")
            }
        }

        fun getInstance(context: Context): NobatDatabase {
            // The second null check inside synchronized stops two threads that both saw null from
            // building two databases.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    NobatDatabase::class.java,
                    "nobatyar_offline.db"
                )
                    .addMigrations(MIGRATION_1_2)
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
