/*
 * Room calls these static methods to turn entity fields into column values and back: Date goes to
 * an integer column, and every other type goes to a JSON text column through one shared Jackson
 * mapper. The two directions fail differently. A value Jackson cannot serialise throws and aborts
 * the Room write, while stored JSON that no longer parses is logged and read back as a null field.
 */
package de.belsara.common_libs.db;

import android.util.Log;

import androidx.room.TypeConverter;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.belsara.common_libs.models.Communication;
import de.belsara.common_libs.models.ContactReference;
import de.belsara.common_libs.models.FormInfoEntry;
import de.belsara.common_libs.models.FreeFormField;
import de.belsara.common_libs.models.GeoLocation;
import de.belsara.common_libs.models.Remark;
import de.belsara.common_libs.models.Target;
import de.belsara.common_libs.models.TimeConstraints;
import de.belsara.common_libs.models.TourStatusLogConfirmedData;
import de.belsara.common_libs.models.TourStep;
import de.belsara.common_libs.models.User;
import de.belsara.common_libs.models.Vehicle;
import de.belsara.common_libs.models.WorkflowStatus;
import de.belsara.common_libs.models.container.ResultContainer;

/**
 * Room type converters: dates as epoch millis, every nested object, list and map as JSON (Jackson).
 * One pair per stored type; all delegate to {@link #write(Object)} / {@link #read(String, TypeReference)}.
 */
public class Converters {
    private static final String TAG = "Converters";
    /**
     * One configured mapper serves every converter; a configured ObjectMapper may be used from
     * several threads. Ignoring unknown properties lets stored JSON that has properties the model
     * class does not declare still load, instead of falling into the catch in read and becoming
     * null.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /** JSON of the value, null for null. */
    public static String write(Object value) {
        // Null stays an SQL NULL rather than the JSON text null, so the matching to-method sees
        // null and returns null.
        if (value == null) return null;
        try {
            return MAPPER.writeValueAsString(value);
        } catch (IOException e) {
            // Rethrown unchecked, so the insert or update that triggered the conversion fails with
            // it.
            throw new IllegalStateException("Cannot write " + value.getClass().getName(), e);
        }
    }

    /** The value read from JSON, null for null or unreadable JSON. */
    public static <T> T read(String json, TypeReference<T> type) {
        if (json == null) return null;
        try {
            return MAPPER.readValue(json, type);
        } catch (IOException e) {
            // Not rethrown: the entity still loads with this one field null, so readers must
            // handle null even for columns that were written non-null.
            Log.e(TAG, "Cannot read " + type.getType(), e);
            return null;
        }
    }

    /**
     * Milliseconds since the epoch, so ORDER BY on a Date column sorts in time order; new
     * Date(1000) is stored as 1000 and read back as an equal Date.
     */
    @TypeConverter
    public static Long fromDate(Date value) { return value == null ? null : value.getTime(); }

    @TypeConverter
    public static Date toDate(Long value) { return value == null ? null : new Date(value); }

    /**
     * A list of 1 and 2 is stored as the text [1,2]; an empty list is stored as [] and reads back
     * empty, not null.
     */
    @TypeConverter
    public static String fromLongList(List<Long> value) { return write(value); }

    /**
     * The braces create an anonymous TypeReference subclass that keeps the full generic type. With
     * it, Jackson builds Long elements; with a raw List it would not know the element class.
     */
    @TypeConverter
    public static List<Long> toLongList(String json) { return read(json, new TypeReference<List<Long>>() { }); }

    @TypeConverter
    public static String fromStringList(List<String> value) { return write(value); }

    @TypeConverter
    public static List<String> toStringList(String json) { return read(json, new TypeReference<List<String>>() { }); }

    /**
     * Values typed Object read back as Jackson's default types: whole numbers as Integer or Long,
     * decimals as Double, nested objects as LinkedHashMap and arrays as ArrayList, not as the
     * classes that were written.
     */
    @TypeConverter
    public static String fromObjectMap(Map<String, Object> value) { return write(value); }

    @TypeConverter
    public static Map<String, Object> toObjectMap(String json) { return read(json, new TypeReference<Map<String, Object>>() { }); }

    @TypeConverter
    public static String fromObjectHashMap(HashMap<String, Object> value) { return write(value); }

    @TypeConverter
    public static HashMap<String, Object> toObjectHashMap(String json) { return read(json, new TypeReference<HashMap<String, Object>>() { }); }

    @TypeConverter
    public static String fromBooleanMap(Map<String, Boolean> value) { return write(value); }

    @TypeConverter
    public static Map<String, Boolean> toBooleanMap(String json) { return read(json, new TypeReference<Map<String, Boolean>>() { }); }

    /**
     * Model values are stored through their Jackson properties. Rows written before a property was
     * renamed still load, with the old property ignored and the new one left at its default.
     */
    @TypeConverter
    public static String fromRemarkMap(Map<String, Remark> value) { return write(value); }

    @TypeConverter
    public static Map<String, Remark> toRemarkMap(String json) { return read(json, new TypeReference<Map<String, Remark>>() { }); }

    /**
     * Every pair needs both halves: with only the from-method, Room has no way to read the field
     * back and rejects the entity at build time.
     */
    @TypeConverter
    public static String fromVehicle(Vehicle value) { return write(value); }

    @TypeConverter
    public static Vehicle toVehicle(String json) { return read(json, new TypeReference<Vehicle>() { }); }

    @TypeConverter
    public static String fromVehicleList(List<Vehicle> value) { return write(value); }

    @TypeConverter
    public static List<Vehicle> toVehicleList(String json) { return read(json, new TypeReference<List<Vehicle>>() { }); }

    @TypeConverter
    public static String fromTargetList(List<Target> value) { return write(value); }

    @TypeConverter
    public static List<Target> toTargetList(String json) { return read(json, new TypeReference<List<Target>>() { }); }

    @TypeConverter
    public static String fromTimeConstraints(TimeConstraints value) { return write(value); }

    @TypeConverter
    public static TimeConstraints toTimeConstraints(String json) { return read(json, new TypeReference<TimeConstraints>() { }); }

    @TypeConverter
    public static String fromContactReferenceList(List<ContactReference> value) { return write(value); }

    @TypeConverter
    public static List<ContactReference> toContactReferenceList(String json) { return read(json, new TypeReference<List<ContactReference>>() { }); }

    @TypeConverter
    public static String fromResultContainer(ResultContainer value) { return write(value); }

    @TypeConverter
    public static ResultContainer toResultContainer(String json) { return read(json, new TypeReference<ResultContainer>() { }); }

    @TypeConverter
    public static String fromCommunicationList(List<Communication> value) { return write(value); }

    @TypeConverter
    public static List<Communication> toCommunicationList(String json) { return read(json, new TypeReference<List<Communication>>() { }); }

    @TypeConverter
    public static String fromFormInfoList(List<FormInfoEntry> value) { return write(value); }

    @TypeConverter
    public static List<FormInfoEntry> toFormInfoList(String json) { return read(json, new TypeReference<List<FormInfoEntry>>() { }); }

    @TypeConverter
    public static String fromTourStepList(List<TourStep> value) { return write(value); }

    @TypeConverter
    public static List<TourStep> toTourStepList(String json) { return read(json, new TypeReference<List<TourStep>>() { }); }

    @TypeConverter
    public static String fromGeoLocation(GeoLocation value) { return write(value); }

    @TypeConverter
    public static GeoLocation toGeoLocation(String json) { return read(json, new TypeReference<GeoLocation>() { }); }

    @TypeConverter
    public static String fromConfirmedData(TourStatusLogConfirmedData value) { return write(value); }

    @TypeConverter
    public static TourStatusLogConfirmedData toConfirmedData(String json) { return read(json, new TypeReference<TourStatusLogConfirmedData>() { }); }

    @TypeConverter
    public static String fromUser(User value) { return write(value); }

    @TypeConverter
    public static User toUser(String json) { return read(json, new TypeReference<User>() { }); }

    @TypeConverter
    public static String fromWorkflowStatusList(List<WorkflowStatus> value) { return write(value); }

    @TypeConverter
    public static List<WorkflowStatus> toWorkflowStatusList(String json) { return read(json, new TypeReference<List<WorkflowStatus>>() { }); }

    @TypeConverter
    public static String fromFreeFormFieldList(List<FreeFormField> value) { return write(value); }

    @TypeConverter
    public static List<FreeFormField> toFreeFormFieldList(String json) { return read(json, new TypeReference<List<FreeFormField>>() { }); }
}
