/*
 * Keeps two SQLite tables, config and service_state, both keyed by environment, behind one
 * SQLiteOpenHelper that the whole process shares. Each CommonDatabase from get is a light wrapper:
 * nothing opens until a query reaches the database getter. That getter asks the synchronized
 * companion for the shared helper. ConfigDao gets a lambda over that getter, so it opens lazily
 * too. setServiceEnabled writes first and then broadcasts ACTION_SERVICE_STATE_CHANGED, which
 * observeIsServiceEnabled listens for.
 */
package com.galritro.apac.common.db

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.galritro.apac.speedassist.model.Environment

/**
 * The local store: config values and each service's enabled state, per environment. It is built in
 * field initialisers, before Android attaches the context, so the file is opened at first use, once
 * for the application.
 */
class CommonDatabase private constructor(val context: Context) {

    /**
     * Evaluated on every access. writableDatabase opens or creates common.db on first use, and the
     * helper returns the same open database afterwards.
     */
    private val database get() = helper(context.applicationContext).writableDatabase

    private val configDao = ConfigDao { database }

    fun configDao() = configDao

    /** A service with no stored state counts as enabled. */
    fun isServiceEnabled(environment: Environment, serviceCode: String): Boolean {
        // No row means enabled, because moveToFirst returns false and the result is true. A stored
        // 0 gives false and any other number gives true.
        database.rawQuery(
            "SELECT enabled FROM service_state WHERE environment = ? AND service_code = ?",
            arrayOf(environment.name, serviceCode)
        ).use { return !it.moveToFirst() || it.getInt(0) != 0 }
    }

    /** Stores the state and tells the observers of that service. */
    fun setServiceEnabled(environment: Environment, serviceCode: String, enabled: Boolean) {
        val values = ContentValues().apply {
            put("environment", environment.name)
            put("service_code", serviceCode)
            put("enabled", enabled)
        }
        // Replaces the row with the same environment and service code, so the latest state wins.
        // The Boolean is stored as 1 or 0.
        database.insertWithOnConflict("service_state", null, values, SQLiteDatabase.CONFLICT_REPLACE)
        // Broadcast even when the stored state did not change, so observers check again on every
        // write.
        context.sendBroadcast(Intent(ACTION_SERVICE_STATE_CHANGED).putExtra(EXTRA_SERVICE_CODE, serviceCode))
    }

    private class Helper(val app: Context) : SQLiteOpenHelper(app, "common.db", null, 1) {
        override fun onCreate(db: SQLiteDatabase) {
            // value may be NULL; callers read it through ?.value and treat it like a missing row.
            db.execSQL("CREATE TABLE config (environment TEXT NOT NULL, scope TEXT NOT NULL, key TEXT NOT NULL, value TEXT, PRIMARY KEY (environment, scope, key))")
            db.execSQL("CREATE TABLE service_state (environment TEXT NOT NULL, service_code TEXT NOT NULL, enabled INTEGER NOT NULL, PRIMARY KEY (environment, service_code))")
        }

        /**
         * With the version fixed at 1, this is never called.
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
    }

    companion object {
        const val ACTION_SERVICE_STATE_CHANGED = "com.galritro.apac.common.action.service.state.changed"
        const val EXTRA_SERVICE_CODE = "service.code"

        /**
         * The single open helper for the process, read and replaced only under helper's lock.
         */
        private var open: Helper? = null

        @JvmStatic
        fun get(context: Context) = CommonDatabase(context)

        @Synchronized
        private fun helper(app: Context) = open?.takeIf { it.app === app } ?: Helper(app).also {
            open?.close()
            open = it
        }
    }
}
