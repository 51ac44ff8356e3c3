/*
 * Holds the base addresses for the web system, public site, support site and a local device as
 * mutable static fields. Every caller in the process sees the same values, and a setter call
 * changes them for all later reads.
 */
package drome.vitae.drome;

public class Dominio {

    private static String HOST      = "https://sistema.vendor.example";
    private static String SITE      = "https://www.vendor.example";
    private static String SUPORT    = "https://suporte.vendor.example";
    /**
     * The device address is a private-network IPv4 address over plain HTTP, not HTTPS like the
     * other three.
     */
    private static String DISPOSITIVO = "http://192.168.4.1";

    public static String getHOST() { return HOST; }
    public static void setHOST(String HOST) {
        Dominio.HOST = HOST;
    }

    public static String getSITE() {
        return SITE;
    }
    public static void setSITE(String SITE) {
        Dominio.SITE = SITE;
    }

    public static String getSUPORT() {
        return SUPORT;
    }
    public static void setSUPORT(String SUPORT) {
        Dominio.SUPORT = SUPORT;
    }

    public static String getDISPOSITIVO() {
        return DISPOSITIVO;
    }
    public static void setDISPOSITIVO(String DISPOSITIVO) {
        Dominio.DISPOSITIVO = DISPOSITIVO;
    }
}
