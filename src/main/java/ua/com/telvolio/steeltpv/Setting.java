/*
 * Wraps the app's default SharedPreferences with typed get and set overloads, where each setter
 * commits at once, and holds the default receipt templates keyed by section. Constructing it also
 * migrates older settings: on app version code 61 or above, a configured terminal id with an empty
 * server URL gets a default URL written. The static template getters take one of the WHAT_ keys
 * and return the text for that receipt section in four variants: order, lite order, invoice and
 * client invoice.
 */
package ua.com.telvolio.steeltpv;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class Setting {

    // ключ для настройки прав
    public static final String PERMISSIONS = "PERMISSIONS";

    /**
     * Section keys, used both as switch labels in the template getters and as the order of
     * TEMPLATE below.
     */
    public static final String WHAT_HEADER = "0";
    public static final String WHAT_ROW = "1";
    public static final String WHAT_DEPEND = "1_1";
    public static final String WHAT_IVA = "2";
    public static final String WHAT_IVA_ROW = "3";
    public static final String WHAT_FOOTER = "4";
    /**
     * Lists the sections in print order, header first and footer last, so callers can iterate over
     * all six keys.
     */
    public static final String[] TEMPLATE = {WHAT_HEADER, WHAT_ROW, WHAT_DEPEND, WHAT_IVA, WHAT_IVA_ROW, WHAT_FOOTER};
    SharedPreferences sp;
    /**
     * One editor is kept for the object's whole life and reused by every setter.
     */
    SharedPreferences.Editor editor;
    private Context context;

    /**
     * Needs a Context with resources, since every key used in the migration comes from R.string.
     */
    public Setting(Context context) {
        this.context = context;
        this.sp = PreferenceManager.getDefaultSharedPreferences(context);
        this.editor = sp.edit();

        PackageManager packageManager = this.context.getPackageManager();
        // Stays 0 if the package lookup fails, which skips the migration below.
        int versionCode = 0;
        try {
            versionCode = packageManager.getPackageInfo(this.context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (versionCode >= 61) {
            // These are the same resource keys SelectorActivity reads for the terminal id, so the
            // migration sees the values the app uses.
            String terminalId = getValue(this.context.getString(R.string.setting_terminal_id), "");
            String url = getValue(this.context.getString(R.string.setting_url), "");
            // Example: terminal id "T1" with URL "" gets the default written, while an empty
            // terminal id or any non-empty URL leaves the settings unchanged.
            if (terminalId.length() > 0 && url.length() == 0) {
                setValue(this.context.getString(R.string.setting_url), "http://www.pos-backend.example/");
            }
        }

    }

    /**
     * The Integer default is unboxed, and as with every getter, a key stored under another type
     * makes SharedPreferences throw ClassCastException.
     */
    public int getValue(String key, Integer defValue) {
        return sp.getInt(key, defValue);
    }

    /**
     * Returns a boxed Boolean from the primitive read, which SelectorActivity unboxes straight
     * into a boolean.
     */
    public Boolean getValue(String key, Boolean defValue) {
        return sp.getBoolean(key, defValue);
    }

    public String getValue(String key, String defValue) {
        return sp.getString(key, defValue);
    }

    public Float getValue(String key, Float defValue) {
        return sp.getFloat(key, defValue);
    }

    public void setValue(String key, Integer value) {
        editor.putInt(key, value);
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        editor.commit();
    }

    public void setValue(String key, Boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void setValue(String key, String value) {
        // SharedPreferences treats putString with a null value as removing the key.
        editor.putString(key, value);
        editor.commit();
    }

    public void setValue(String key, Float value) {
        editor.putFloat(key, value);
        editor.commit();
    }

    public void setValue(String key, Double value) {
        // Stored as a float through its decimal text, so precision beyond float is lost; for
        // example, 0.1234567891 reads back as about 0.12345679.
        editor.putFloat(key, Float.parseFloat(value.toString()));
        editor.commit();
    }

    /**
     * Clears every key in the default preferences, not only those this class defines.
     */
    public void clear() {
        editor.clear();
        editor.commit();
    }

    public void remove(String key) {
        editor.remove(key);
        editor.commit();
    }

    /**
     * Switching on a null template throws NullPointerException, and an unknown key falls through
     * and returns an empty string.
     */
    public static String getDefaultOrder(String template) {

        String ret = "";
        switch (template) {
            case WHAT_HEADER:
                // Same as the lite header except for the title word, which reads SIMPLIFICADA
                // here.
                ret = "$C;$B;FACTURA SIMPLIFICADA\n" +
                        "$L;$N;------------------------------------------------\n" +
                        "|$DD;/$MM;/$YYYY;| Ticket: |Le atendio: $USERR13;|\n" +
                        "|   $TIME;  |$IDXC9;|Posicion    $ZONER13;|\n" +
                        "------------------------------------------------\n" +
                        "|N $NUM29; Comensales $CITES3;|\n" +
                        "------------------------------------------------\n" +
                        " Description                      Uds     Total \n$N;";
                break;
            // Row and dependent-row texts are identical in all four variants; only the headers
            // and, in the lite variant, the IVA sections differ.
            case WHAT_ROW:
                ret = "$PRODUCT30; $CANDIDADR6;$COSTR10; \n" + "$N;";
                break;
            case WHAT_DEPEND:
                ret = "    $PRODUCTl30;              \n" + "$N;";
                break;
            case WHAT_IVA:
                ret = "------------------------------------------------\n" +
                      "$B; IVA  TOTAL  BASE   IVA \n" +
                      "$N;$T;------------------------------------------------\n" +
                      "$N;";
                break;
            case WHAT_IVA_ROW:
                ret = "$IVASR6;%$IVATR13;€$IVABR11;€$IVAVR11;€\n" +
                      "$N;";
                break;
            case WHAT_FOOTER:
                // The footer text is the same in all four variants.
                ret = "$B;$R;\nTotal  $TOTAL;€\n\n" +
                      "$N;$L;";
                break;
        }

        return ret;
    }

    /**
     * Matches getDefaultOrder except that the header title reads PROFORMA and both IVA sections
     * return an empty string.
     */
    public static String getDefaultOrderLite(String template) {

        String ret = "";
        switch (template) {
            case WHAT_HEADER:
                ret = "$C;$B;FACTURA PROFORMA\n" +
                        "$L;$N;------------------------------------------------\n" +
                        "|$DD;/$MM;/$YYYY;| Ticket: |Le atendio: $USERR13;|\n" +
                        "|   $TIME;  |$IDXC9;|Posicion    $ZONER13;|\n" +
                        "------------------------------------------------\n" +
                        "|N $NUM29; Comensales $CITES3;|\n" +
                        "------------------------------------------------\n" +
                        " Description                      Uds     Total \n$N;";
                break;
            case WHAT_ROW:
                ret = "$PRODUCT30; $CANDIDADR6;$COSTR10; \n" + "$N;";
                break;
            case WHAT_DEPEND:
                ret = "    $PRODUCTl30;              \n" + "$N;";
                break;
            case WHAT_IVA:
                break;
            case WHAT_IVA_ROW:
                break;
            case WHAT_FOOTER:
                ret = "$B;$R;\nTotal  $TOTAL;€\n\n" +
                      "$N;$L;";
                break;
        }

        return ret;
    }

    /**
     * Differs from getDefaultOrder only in the header, which adds blank NOMBRE, DIRECCION and CIF
     * lines.
     */
    public static String getDefaultInvoice(String template) {

        String ret = "";
        switch (template) {
            case WHAT_HEADER:
                ret = "$C;$B;FACTURA SIMPLIFICADA\n" +
                        "$L;$N;$T;NOMBRE__________________________________________\n" +
                        "DIRECCION_______________________________________\n" +
                        "CIF_____________________________________________\n" +
                        "$L;$N;------------------------------------------------\n" +
                        "|$DD;/$MM;/$YYYY;| Ticket: |Le atendio: $USERR13;|\n" +
                        "|   $TIME;  |$IDXC9;|Posicion    $ZONER13;|\n" +
                        "------------------------------------------------\n" +
                        "|N $NUM29; Comensales $CITES3;|\n" +
                        "------------------------------------------------\n" +
                        " Description                      Uds     Total \n$N;";
                break;
            case WHAT_ROW:
                ret = "$PRODUCT30; $CANDIDADR6;$COSTR10; \n" + "$N;";
                break;
            case WHAT_DEPEND:
                ret = "    $PRODUCTl30;              \n" + "$N;";
                break;
            case WHAT_IVA:
                ret = "------------------------------------------------\n" +
                      "$B; IVA  TOTAL  BASE   IVA \n" +
                      "$N;$T;------------------------------------------------\n" +
                      "$N;";
                break;
            case WHAT_IVA_ROW:
                ret = "$IVASR6;%$IVATR13;€$IVABR11;€$IVAVR11;€\n" +
                      "$N;";
                break;
            case WHAT_FOOTER:
                ret = "$B;$R;\nTotal  $TOTAL;€\n\n" +
                      "$N;$L;";
                break;
        }

        return ret;
    }

    /**
     * Like getDefaultInvoice, but the customer header lines from NOMBRE through C.POSTAL each end
     * in a $ token instead of a blank rule.
     */
    public static String getDefaultInvoiceCliente(String template) {

        String ret = "";
        switch (template) {
            case WHAT_HEADER:
                ret = "$C;$B;FACTURA SIMPLIFICADA\n" +
                        "$L;$N;$T;NOMBRE $FACTNOMBRE;\n" +
                        "DNI/NIF $DNICIF;\n" +
                        "DIRECCION $FACTDIRE;\n" +
                        "POBLACION $FACTPOBL;\n" +
                        "PROVINCIA $FACTPROV;\n" +
                        "C.POSTAL $FACTPOSTAL;\n" +
                        "$L;$N;------------------------------------------------\n" +
                        "|$DD;/$MM;/$YYYY;| Ticket: |Le atendio: $USERR13;|\n" +
                        "|   $TIME;  |$IDXC9;|Posicion    $ZONER13;|\n" +
                        "------------------------------------------------\n" +
                        "|N $NUM29; Comensales $CITES3;|\n" +
                        "------------------------------------------------\n" +
                        " Description                      Uds     Total \n$N;";
                break;
            case WHAT_ROW:
                ret = "$PRODUCT30; $CANDIDADR6;$COSTR10; \n" + "$N;";
                break;
            case WHAT_DEPEND:
                ret = "    $PRODUCTl30;              \n" + "$N;";
                break;
            case WHAT_IVA:
                ret = "------------------------------------------------\n" +
                      "$B; IVA  TOTAL  BASE   IVA \n" +
                      "$N;$T;------------------------------------------------\n" +
                      "$N;";
                break;
            case WHAT_IVA_ROW:
                ret = "$IVASR6;%$IVATR13;€$IVABR11;€$IVAVR11;€\n" +
                      "$N;";
                break;
            case WHAT_FOOTER:
                ret = "$B;$R;\nTotal  $TOTAL;€\n\n" +
                      "$N;$L;";
                break;
        }

        return ret;
    }

}
