/*
 * Holds identifiers for up to two SIM slots plus a slot count. The constructor starts every string
 * as empty rather than null, while sim_count starts at 0.
 */
package wang.switchy.hin2n.devicelibrary.data;

public class SimCardData {
    public String imsi1;
    public String sim_country_iso1;
    public String sim_serial_number1;
    public String number1;

    public String imsi2;
    public String sim_country_iso2;
    public String sim_serial_number2;
    public String number2;
    public int sim_count;

    public SimCardData() {
        imsi1 = "";
        sim_country_iso1 = "";
        sim_serial_number1 = "";
        number1 = "";

        imsi2 = "";
        sim_country_iso2 = "";
        sim_serial_number2 = "";
        number2 = "";
    }
}
