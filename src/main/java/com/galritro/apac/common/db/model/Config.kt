package com.galritro.apac.common.db.model

import com.galritro.apac.speedassist.model.Environment

/**
 * One row of the config table: a value per environment, scope and key.
 */
data class Config(val environment: Environment, val scope: String, val key: String, val value: String?)
