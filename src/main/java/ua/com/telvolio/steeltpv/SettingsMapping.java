/*
 * Maps setting keys, taken as the text of Android string resources, to parameter names that each
 * carry a boolean or string type, and maps them back again. One shared instance is built by the
 * first getInstance call from that call's Context and is reused afterwards, so later contexts are
 * ignored. getParamByKey reads the forward map directly. getKeyByParam answers from a reverse
 * cache; on a miss it scans the forward map and caches the pair it finds. getTypeByParam goes
 * through getKeyByParam and then back to the forward map.
 */
package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.content.res.Resources;

import java.util.HashMap;
import java.util.Map;

public class SettingsMapping {
    /**
     * The kind of value a mapped setting holds, as returned by getTypeByParam.
     */
    enum SettingType {
        BOOLEAN,
        STRING
    }

    /**
     * One forward-map value: the parameter name and its type, both set only by the constructor.
     */
    static private class Param {
        private String param;
        private SettingType type;

        private Param(String param, SettingType type) {
            this.param = param;
            this.type = type;
        }
    }

    /**
     * Keyed by the text the Context's resources give for each string id, so a lookup must pass
     * that same text. If two ids gave the same text, the later put would replace the earlier
     * entry.
     */
    private HashMap<String, Param> mapping;
    /**
     * Cache from param name to key, empty at construction and filled only by successful
     * getKeyByParam calls. Unknown names are not cached, so each lookup of one repeats the full
     * scan.
     */
    private HashMap<String, String> reverse;
    private static SettingsMapping instance = null;

    private SettingsMapping(Context context) {
        mapping = new HashMap<>();
        reverse = new HashMap<>();
        Resources res = context.getResources();
        // Twenty-four entries in all; four of them are STRING and the rest are BOOLEAN.
        mapping.put(res.getString(R.string.setting_desactivar_total_elaboracion), new Param("s_des_total_elaboracion", SettingType.BOOLEAN));
        mapping.put(res.getString(R.string.setting_activar_control_elaboracion), new Param("s_activar_control_elaboracion", SettingType.BOOLEAN));
        mapping.put(res.getString(R.string.setting_starts_from_map), new Param("s_comienza_desde_mapa", SettingType.BOOLEAN));
        mapping.put(res.getString(R.string.setting_view_background), new Param("s_ocultar_fondo_pantalla", SettingType.BOOLEAN));
        mapping.put(res.getString(R.string.setting_hide_menu_order), new Param("s_des_tramos_comida", SettingType.BOOLEAN));
        mapping.put(res.getString(R.string.setting_desactivar_precio_de_info_pedido), new Param("s_des_precio_info_pedido", SettingType.BOOLEAN));
        mapping.put(res.getString(R.string.setting_desactivar_forma_de_pago_en_info_pedido), new Param("s_des_forma_pago_info_pedido", SettingType.BOOLEAN));
        mapping.put(res.getString(R.string.setting_desactivar_comensales_en_info_pedido), new Param("s_des_comensales_info_pedido", SettingType.BOOLEAN));
        mapping.put(res.getString(R.string.setting_desactivar_cliente_en_info_pedido), new Param("s_des_cliente_info_pedido", SettingType.BOOLEAN));
        mapping.put(res.getString(R.string.setting_desactivar_imprimir_proforma_del_pedido), new Param("s_des_imprimir_proforma_pedido", SettingType.BOOLEAN));
        mapping.put(res.getString(R.string.setting_emprezar_el_ticket_nuevo_desde_familia), new Param("s_nuevo_ticket_desde_familia", SettingType.BOOLEAN));
        mapping.put(res.getString(R.string.setting_default_category), new Param("s_familia_por_defecto", SettingType.STRING));
        mapping.put(res.getString(R.string.setting_deactivate_total_control_tickets), new Param("s_des_total_control_tickets", SettingType.BOOLEAN));
        mapping.put(res.getString(R.string.setting_mostrar_calculadora_al_cerrar_ticket), new Param("s_mostrar_calculadora", SettingType.BOOLEAN));
        mapping.put(res.getString(R.string.setting_finish_from_bilet_list), new Param("s_activar_arqueo_directo", SettingType.BOOLEAN));
        mapping.put(res.getString(R.string.setting_open_cash_drawer_on_close_no_print), new Param("s_abrir_cajon", SettingType.BOOLEAN));
        mapping.put(res.getString(R.string.setting_finish_hide_cashbox), new Param("s_des_carga_monedas_caja", SettingType.BOOLEAN));
        mapping.put(res.getString(R.string.setting_use_only_default_payment_method), new Param("s_usuario_no_puede_metod_pago", SettingType.BOOLEAN));
        mapping.put(res.getString(R.string.setting_default_payment_method), new Param("s_metodo_pago_por_defecto", SettingType.STRING));
        mapping.put(res.getString(R.string.setting_default_zone), new Param("s_zona_por_defecto", SettingType.STRING));
        mapping.put(res.getString(R.string.setting_default_price_list), new Param("s_precios_por_defecto", SettingType.STRING));
        mapping.put(res.getString(R.string.setting_hide_user_zone_dialog), new Param("s_validar_zona", SettingType.BOOLEAN));
        mapping.put(res.getString(R.string.setting_save_user), new Param("s_usar_vendedor_ultimo_ticket", SettingType.BOOLEAN));
        mapping.put(res.getString(R.string.setting_save_table), new Param("s_usar_zona_mesa_ultimo_ticket", SettingType.BOOLEAN));
    }

    /**
     * The context is used only when no instance exists yet.
     */
    static public SettingsMapping getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsMapping(context);
        }
        return instance;
    }

    public String getParamByKey(String key) {
        if (key == null) return null;
        // Checked first because get on an absent key gives null, and reading param from that null
        // would throw.
        if (!mapping.containsKey(key)) {
            return null;
        }
        return mapping.get(key).param;
    }

    public String getKeyByParam(String param) {
        if (param == null) return null;
        if (reverse.containsKey(param)) {
            return reverse.get(param);
        }
        // Example: a first call with s_abrir_cajon finds it here, stores it in reverse and returns
        // its key; a second call returns from reverse at the check above without scanning.
        for (Map.Entry<String, Param> e : mapping.entrySet()) {
            if (param.equals(e.getValue().param)) {
                reverse.put(param, e.getKey());
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Returns null for a null or unknown param; otherwise returns the type of the entry whose key
     * getKeyByParam found.
     */
    public SettingType getTypeByParam(String param) {
        String key = getKeyByParam(param);
        if (key == null) return null;
        if (!mapping.containsKey(key)) return null;
        Param p = mapping.get(key);
        if (p == null) return null;
        return p.type;
    }
}
