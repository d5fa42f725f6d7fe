/*
 * Holds a fixed JSON array, as one string, of Indian states and union territories; each element is
 * an object with an "id" and a "name", both JSON strings, so callers parse it themselves, for
 * example with org.json's JSONArray.
 */
package in.talnonix.android.talnonix.utilities;

public class StateData{
    /**
     * Ids are not consecutive (there is no "18", for instance), so find an entry by its id, not by
     * its array position: index 17 holds id "19", Kerala. Comparing ids as numbers needs
     * Integer.parseInt, since they are quoted strings.
     */
    public static String data="[" +
            "{\"id\":\"1\",\"name\":\"Andaman and Nicobar Islands\"}," +
            "{\"id\":\"2\",\"name\":\"Andhra Pradesh\"}," +
            "{\"id\":\"3\",\"name\":\"Arunachal Pradesh\"}," +
            "{\"id\":\"4\",\"name\":\"Assam\"}," +
            "{\"id\":\"5\",\"name\":\"Bihar\"}," +
            "{\"id\":\"6\",\"name\":\"Chandigarh\"}," +
            "{\"id\":\"7\",\"name\":\"Chhattisgarh\"}," +
            "{\"id\":\"8\",\"name\":\"Dadra and Nagar Haveli\"}," +
            "{\"id\":\"9\",\"name\":\"Daman and Diu\"}," +
            "{\"id\":\"10\",\"name\":\"Delhi\"}," +
            "{\"id\":\"11\",\"name\":\"Goa\"}," +
            "{\"id\":\"12\",\"name\":\"Gujarat\"}," +
            "{\"id\":\"13\",\"name\":\"Haryana\"}," +
            "{\"id\":\"14\",\"name\":\"Himachal Pradesh\"}," +
            "{\"id\":\"15\",\"name\":\"Jammu and Kashmir\"}," +
            "{\"id\":\"16\",\"name\":\"Jharkhand\"}," +
            "{\"id\":\"17\",\"name\":\"Karnataka\"}," +
            "{\"id\":\"19\",\"name\":\"Kerala\"}," +
            "{\"id\":\"20\",\"name\":\"Lakshadweep\"}," +
            "{\"id\":\"21\",\"name\":\"MadhyaPradesh\"}," +
            "{\"id\":\"22\",\"name\":\"Maharashtra\"}," +
            "{\"id\":\"23\",\"name\":\"Manipur\"}," +
            "{\"id\":\"24\",\"name\":\"Meghalaya\"}," +
            "{\"id\":\"25\",\"name\":\"Mizoram\"}," +
            "{\"id\":\"26\",\"name\":\"Nagaland\"}," +
            "{\"id\":\"29\",\"name\":\"Odisha\"}," +
            "{\"id\":\"31\",\"name\":\"Pondicherry\"}," +
            "{\"id\":\"32\",\"name\":\"Punjab\"}," +
            "{\"id\":\"33\",\"name\":\"Rajasthan\"}," +
            "{\"id\":\"34\",\"name\":\"Sikkim\"}," +
            "{\"id\":\"35\",\"name\":\"TamilNadu\"}," +
            "{\"id\":\"36\",\"name\":\"Telangana\"}," +
            "{\"id\":\"37\",\"name\":\"Tripura\"}," +
            "{\"id\":\"38\",\"name\":\"Uttar Pradesh\"}," +
            "{\"id\":\"39\",\"name\":\"Uttarakhand\"}," +
            "{\"id\":\"41\",\"name\":\"West Bengal\"}" +
            "]";
}
