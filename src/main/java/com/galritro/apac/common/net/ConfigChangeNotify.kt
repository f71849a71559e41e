package com.galritro.apac.common.net

import android.content.Intent

/**
 * A watched config value: when the backend changes it, [intent] is sent with the key, old and new value.
 */
data class ConfigChangeNotify(val key: String, val scope: String, val intent: Intent)
