/*
 * Permission levels: each constant holds a default level and, for most, a key into a JSON object
 * installed with setPermissions. getValue returns the JSON's number for that key when present and
 * the default otherwise. The JSON is static, so one install affects every constant.
 */
package ua.com.telvolio.steeltpv;

import org.json.JSONObject;

public enum Perm {
    ADMIN(999999),

    PASSWORD(-1),
    DENIED(0),
    CREATE_ORDER("access_ticar_ticket", 1),
    ANUL_TICKET("access_anular_ticket", 1),
    SETTINGS("access_configuration", 9),
    CLOSE_SHIFT("access_arqueo", 5),
    PAGOS_INGRESO("access_pagos_ingreso", 9),
    INFORMES("access_informes", 9),
    HORARIOS("access_horarios", 1),
    CHANGE_PRICE("access_cambio_precio", 1),
    REMOVE_PRODUCT("access_borrar", 1);

    private static JSONObject sPermissions = null;

    private final int value;
    private final String key;

    Perm(int val) {
        value = val;
        key = "";
    }

    Perm(String key, int val) {
        this.key = key;
        value = val;
    }

    public int getValue() {
        if (sPermissions == null || !sPermissions.has(key)) {
            return value;
        }
        // optInt also converts numeric strings and returns the default when the value is not a
        // number; for example {"access_arqueo":3} makes CLOSE_SHIFT 3 instead of 5.
        return sPermissions.optInt(key, value);
    }

    public static void setPermissions(JSONObject sPermissions) {
        Perm.sPermissions = sPermissions;
    }
}
