package uk.co.chrisjenn.calligraphy;

/**
 * Stand-in (own code, not the Calligraphy library) for Calligraphy's CalligraphyConfig
 * (the 1.x/2.x initDefault API): the default font asset path and the attribute through which a
 * view in a layout may name another font asset. CalligraphyContextWrapper applies them.
 */
public class CalligraphyConfig {

    private static String fontPath;
    private static int attrId;

    private CalligraphyConfig() {
    }

    public static void initDefault(String defaultFontAssetPath, int defaultAttributeId) {
        fontPath = defaultFontAssetPath;
        attrId = defaultAttributeId;
    }

    static String fontPath() {
        return fontPath;
    }

    static int attrId() {
        return attrId;
    }
}
