/*
 * Enumerates deployment environments, with ALL as an extra value.
 */
package com.galritro.apac.speedassist.model;

public enum Environment {
    ALL,
    PRODUCTION,
    DEMO,
    STAGING,
    TEST
}
