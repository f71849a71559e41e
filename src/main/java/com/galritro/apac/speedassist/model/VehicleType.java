/*
 * Holds one vehicle type (ids, category, name, abbreviation, axle layout, axle group weights,
 * speed limit, total mass) and converts it to and from JSON. The JSON constructors read each field
 * through a private helper that swallows lookup errors and substitutes a fallback, then pass the
 * values to the full constructor. That constructor copies the arrays into lists the object owns.
 * toJSON writes the same keys back, so an object survives a round trip. getLabel and toString
 * build display text from the category's first word plus the abbreviation or name.
 */
package com.galritro.apac.speedassist.model;

import android.util.Log;

import com.galritro.apac.speedassist.Settings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleType {

    private static final String JSON_KEY_NAME ="name";
    private static final String JSON_KEY_ABBR = "abbr";
    private static final String JSON_KEY_CATEGORY = "category";
    private static final String JSON_KEY_AXLES = "axles";
    private static final String JSON_KEY_AXLE_GROUP_WEIGHTS = "axleGroupWeights";
    private static final String JSON_KEY_ID = "id";
    private static final String JSON_KEY_TMC = "tmc";
    private static final String JSON_KEY_SPEED_LIMIT = "speedLimit";
    private static final String JSON_KEY_TOTALL_MASS = "totalMass";

    /**
     * Parsing this gives id -1, so isValid is false. Axles is a string rather than an array, so
     * the axle helper falls back to null and the list stays empty. speedLimit comes out -1, not
     * the Integer.MAX_VALUE used when the key is absent.
     */
    public static final String DEFAULT_VEHICLETYPE_JSON = "{\"category\"   : \"\", " +
            "\"name\"       : \"\", " +
            "\"abbr\"       : \"\", " +
            "\"id\"         : -1, " +
            "\"tmc\"        : -1, " +
            "\"axles\"      : \"\", " +
            "\"speedLimit\" : -1, " +
            "\"totalMass\"  : -1 , " +
            "\"axleGroupWeights\" : []}";

    public static final String TYPE_CAR = "Car";
    public static final String TYPE_TRUCK = "Truck";
    public static final String TYPE_LIGHT_COMMERCIAL = "Light Commercial";
    public static final String TYPE_QLD_CRANE = "QLD Crane";
    public static final String TYPE_NSW_CRANE = "NSW Crane";

    private String category;
    private String name;
    private String abbr;
    private int id; // -1 when invalid
    private int tmc;
    /**
     * Never null after construction; setAxles refills it in place, and getAxles() turns an empty
     * list into null.
     */
    private List<Integer> axles;
    private List<Float> axleGroupWeights;
    /**
     * Integer.MAX_VALUE when parsed JSON has no usable speedLimit.
     */
    private int speedLimit;
    private float totalMass;

    public static final String VEHICLE_TYPE_CATEGORY = "vehicleTypeCat";
    public static final String VEHICLE_TYPE_NAME = "vehicleTypeName";
    public static final String VEHICLE_TYPE_ABBR = "vehicleTypeAbbr";
    public static final String VEHICLE_TYPE_TMC = "vehicleTypeTmc";
    public static final String VEHICLE_TYPE_ID = "vehicleTypeId";
    public static final String VEHICLE_TYPE_AXLE = "vehicleTypeAxle";
    public static final String VEHICLE_TYPE_AXLE_GROUP_WEIGHTS = "vehicleTypeAGW";
    public static final String VEHICLE_TYPE_SPEED_LIMIT = "vehicleTypeSpeed";
    public static final String VEHICLE_TYPE_MASS = "vehicleTypeMass";

    /**
     * Gets current vehicle type based on settings
     * @param settings {@link Settings} object containing current vehicle type settings
     * @return VehicleType object representation
     */
    public static VehicleType getCurrentVehicleType(final Settings settings) {
        try {
            return new VehicleType(settings.getVehicleTypeSettings());
        } catch (JSONException e) {
            // The exception is logged and null is returned, so callers must check for null.
            Log.e("VehicleType", Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     *
     * @param jObj json object describing the vehicle type
     * @param inCategory category to use instead of the one in the json object
     */
    public VehicleType(JSONObject jObj, String inCategory) throws JSONException
    {
        // Same as the one-argument constructor except that inCategory replaces the JSON category,
        // even when it is null or empty.
        this( getId(jObj),
                getTmc(jObj),
                inCategory,
                getName(jObj),
                getAbbr(jObj),
                getAxles(jObj),
                getSpeedLimit(jObj),
                getTotalMass(jObj),
                getAxleGroupWeights(jObj) );
    }

    public VehicleType(JSONObject jObj) throws JSONException
    {
        // Each helper returns a fallback instead of throwing, so a JSON object missing every key
        // still builds an object, but with id -1 it fails isValid.
        this( getId(jObj),
                getTmc(jObj),
                getCategory(jObj),
                getName(jObj),
                getAbbr(jObj),
                getAxles(jObj),
                getSpeedLimit(jObj),
                getTotalMass(jObj),
                getAxleGroupWeights(jObj) );
    }

    public VehicleType(int id, int tmc, String category, String name, String abbr, int[] axles, int speedLimit, float totalMass) {
        this(id, tmc, category, name, abbr, axles, speedLimit, totalMass, null);
    }

    public VehicleType(int id, int tmc, String category, String name, String abbr, int[] axles, int speedLimit, float totalMass, float[] axleGroupWeights) {
        this.id = id;
        this.tmc = tmc;
        this.category = category;
        this.name = name;
        this.abbr = abbr;
        this.speedLimit = speedLimit;
        this.totalMass = totalMass;

        // The lists are created before the setters run because the setters clear and refill them.
        this.axles = new ArrayList<Integer>();
        setAxles(axles);

        this.axleGroupWeights = new ArrayList<Float>();
        setAxleGroupWeights(axleGroupWeights);
    }

    /**
     * Returns an empty string when the key is missing or unreadable; getAbbr and getCategory
     * follow the same pattern.
     */
    private static String getName(JSONObject obj)
    {
        String name = "";
        try
        {
            name = obj.getString(JSON_KEY_NAME);
        }
        catch (JSONException e)
        {
            // nothing to do here
        }
        return name;
    }

    private static String getAbbr(JSONObject obj)
    {
        String abbr = "";
        try
        {
            abbr = obj.getString(JSON_KEY_ABBR);
        }
        catch (JSONException e)
        {
            // nothing to do here
        }
        return abbr;
    }

    /**
     * The -1 fallback is the value isValid treats as invalid; getTmc uses the same fallback.
     */
    private static int getId(JSONObject obj)
    {
        int id = -1;
        try
        {
            id = obj.getInt(JSON_KEY_ID);
        }
        catch (JSONException e)
        {
            // nothing to do here
        }
        return id;
    }

    private static String getCategory(JSONObject obj)
    {
        String category = "";
        try
        {
            category = obj.getString(JSON_KEY_CATEGORY);
        }
        catch (JSONException e)
        {
            // nothing to do here
        }
        return category;
    }

    private static int getTmc(JSONObject obj)
    {
        int tmc = -1;
        try
        {
            tmc = obj.getInt(JSON_KEY_TMC);
        }
        catch (JSONException e)
        {
            // nothing to do here
        }
        return tmc;
    }
    private static int[] getAxles(JSONObject obj)
    {
        int[] axles = null;
        try
        {
            JSONArray arrAxles = obj.getJSONArray(JSON_KEY_AXLES);
            int len = arrAxles.length();
            // An empty array returns null, just like a missing or non-array key, so the three
            // cases look the same to the caller.
            if( len > 0 )
            {
                // The array is assigned before the loop, so if an element fails getInt the partly
                // filled array is returned: [2, "x", 3] gives {2, 0, 0}.
                axles = new int[len];
                for( int i = 0; i < len; i++ )
                {
                    axles[i] = arrAxles.getInt( i );
                }
            }
        }
        catch (JSONException e)
        {
            // nothing to do here
        }
        return axles;
    }

    private static float[] getAxleGroupWeights(JSONObject obj)
    {
        float[] axleGroupWeights = null;
        try
        {
            JSONArray arrAxleGroupWeights = obj.getJSONArray(JSON_KEY_AXLE_GROUP_WEIGHTS);
            int len = arrAxleGroupWeights.length();
            if( len > 0 )
            {
                axleGroupWeights = new float[len];
                for( int i = 0; i < len; i++ )
                {
                    // Values are read as doubles and narrowed to float precision; a bad element
                    // leaves the remaining slots at 0, as in the axle helper.
                    axleGroupWeights[i] = (float)arrAxleGroupWeights.getDouble( i );
                }
            }
        }
        catch (JSONException e)
        {
            // nothing to do here
        }
        return axleGroupWeights;
    }

    private static int getSpeedLimit(JSONObject obj)
    {
        // Unlike the other numeric helpers this falls back to Integer.MAX_VALUE, so a missing
        // limit compares above any real speed.
        int speedLimit = Integer.MAX_VALUE;
        try
        {
            speedLimit = obj.getInt(JSON_KEY_SPEED_LIMIT);
        }
        catch (JSONException e)
        {
            // nothing to do here
        }
        return speedLimit;
    }

    private static float getTotalMass(JSONObject obj)
    {
        float totalMass = -1;
        try
        {
            totalMass = (float)obj.getDouble(JSON_KEY_TOTALL_MASS);
        }
        catch (JSONException e)
        {
            // nothing to do here
        }
        return totalMass;
    }

    public boolean isValid()
    {
        // Only the id is checked; every other field may be empty on a valid object.
        return ( id != -1 );
    }

    public String getCategory() {
        return this.category;
    }

    public void setCategory( String category ) {
        this.category = category;
    }

    public String getName() {
        return this.name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    public int getId() {
        return this.id;
    }

    public void setId( int id ) {
        this.id = id;
    }


    public Integer[] getAxles() {
        // Returns null rather than an empty array; otherwise it returns a fresh Integer array, so
        // changes to that array do not reach the list.
        if(axles.size() == 0) {
            return null;
        }

        return axles.toArray( new Integer[axles.size()] );
    }

    public int getAxleIndexWithValue(int value) {
        // The int is boxed and matched by equals, giving the first matching position or -1. For
        // axles {2, 3, 3}, value 3 gives 1.
        return axles.indexOf( value );
    }

    public void setAxles( int[] axles ) {
        // Clearing first makes each call replace the axles rather than append; null just empties
        // the list.
        this.axles.clear();
        if(axles != null) {
            for(int axle : axles) {
                this.axles.add( axle );
            }
        }
    }

    public Float[] getAxleGroupWeights() {
        if(axleGroupWeights.size() == 0) {
            return null;
        }

        return axleGroupWeights.toArray( new Float[axleGroupWeights.size()] );
    }

    public void setAxleGroupWeights( float[] axleGroupWeights ) {
        this.axleGroupWeights.clear();
        if(axleGroupWeights != null) {
            for( float axleGroupWeight : axleGroupWeights) {
                this.axleGroupWeights.add( axleGroupWeight );
            }
        }
    }

    public int getSpeedLimit() {
        return this.speedLimit;
    }

    public void setSpeedLimit( int speedLimit ) {
        this.speedLimit = speedLimit;
    }

    public float getTotalMass() {
        return this.totalMass;
    }

    public void setTotalMass( float totalMass ) {
        this.totalMass = totalMass;
    }

    public String getAbbr() {
        // Falls back to the name, so name "Truck" with abbr "" returns "Truck".
        return ((abbr == null) || abbr.isEmpty()) ? getName() : abbr;
    }

    public void setAbbr( String abbr ) {
        this.abbr = abbr;
    }

    public int getTmc() {
        return this.tmc;
    }

    public void setTmc( int tmc ) {
        this.tmc = tmc;
    }

    /**
     * Gets the vehicle type label
     * e.g. "Car"
     * @return vehicle type label
     */
    public String getLabel() {
        String label;
        if(getCategory() != null && getCategory().length() != 0) {
            // Only the first space-separated word is kept: "Light Commercial" becomes "Light".
            label = getCategory().split(" ")[0];
        } else {
            label = "None";
        }

        if(getName() != null && getName().length() != 0) {
            // The suffix is added only when a name exists and uses getAbbr. Category "Light
            // Commercial", name "Van" and abbr "LV" give "Light - LV".
            label = label + " - " + getAbbr();
        }
        return label;
    }

    @Override
    public String toString() {
        String label;
        if(getCategory() != null && getCategory().length() != 0) {
            label = getCategory().split(" ")[0];
        } else {
            label = "None";
        }

        // Because getAbbr falls back to the name, this suffix appears whenever abbr or name is
        // non-empty, and it shows the full name. The getLabel example gives "Light - Van" here.
        if(getAbbr() != null && getAbbr().length() != 0) {
            label = label + " - " + getName();
        }
        return label;
    }

    public JSONObject toJSON() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put(JSON_KEY_ID, id);
            // On Android, putting a null value removes the key, so a null name is read back as ""
            // by the name helper.
            jObj.put(JSON_KEY_NAME, name);
            jObj.put(JSON_KEY_CATEGORY, category);
            jObj.put(JSON_KEY_ABBR, abbr);
            jObj.put(JSON_KEY_TMC, tmc);
            jObj.put(JSON_KEY_SPEED_LIMIT, speedLimit);
            // A NaN or infinite totalMass makes put throw, which sends control to the catch and
            // returns null.
            jObj.put(JSON_KEY_TOTALL_MASS, totalMass);

            // Axles are always written as an array; an empty one reads back as null and becomes an
            // empty list again.
            JSONArray arrAxles = new JSONArray();
            if(axles != null && axles.size() > 0)
            {
                for( Integer axle : axles)
                {
                    arrAxles.put( axle );
                }
            }
            jObj.put(JSON_KEY_AXLES, arrAxles);
            jObj.put(JSON_KEY_AXLE_GROUP_WEIGHTS, new JSONArray(axleGroupWeights));
        } catch (JSONException e) {
            Log.e("VehicleType", Log.getStackTraceString(e));
            return null;
        }
        return jObj;
    }
}
