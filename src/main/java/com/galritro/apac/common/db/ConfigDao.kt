/*
 * Reads and writes single rows of the config table, looked up by environment, scope and key. It
 * calls the database lambda at each operation, so the file is opened only when it is first
 * queried.
 */
package com.galritro.apac.common.db

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import com.galritro.apac.common.db.model.Config
import com.galritro.apac.speedassist.model.Environment

class ConfigDao(private val db: () -> SQLiteDatabase) {

    /**
     * Returns null when no row exists. A row whose value is NULL still yields a Config, with a
     * null value.
     */
    fun findConfig(environment: Environment, scope: String, key: String): Config? {
        db().rawQuery(
            "SELECT value FROM config WHERE environment = ? AND scope = ? AND key = ?",
            arrayOf(environment.name, scope, key)
        ).use { return if (it.moveToFirst()) Config(environment, scope, key, it.getString(0)) else null }
    }

    fun insertConfig(config: Config) {
        val values = ContentValues().apply {
            put("environment", config.environment.name)
            put("scope", config.scope)
            put("key", config.key)
            put("value", config.value)
        }
        // CONFLICT_REPLACE on the (environment, scope, key) key makes this an upsert: a second
        // insert for the same triple overwrites the value.
        db().insertWithOnConflict("config", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }
}
