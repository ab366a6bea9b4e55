/*
 * Reads and writes ExternalNewsItemDto as a JSON object with Moshi. Reading matches each key
 * against a fixed name list, keeps its value in a local variable and clears one bit of a mask for
 * each of the nine fields. A full mask leads to a direct constructor call. Otherwise a cached
 * reflective constructor lets the class supply values for the fields that were absent. Writing
 * always emits all nine fields in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

public class ExternalNewsItemDtoJsonAdapter(moshi: Moshi) :
    JsonAdapter<ExternalNewsItemDto>() {
    /**
     * The position of each name is the index that selectName returns, the branch of the when in
     * fromJson and the mask bit that branch clears, so reordering this list means renumbering all
     * three.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "titleFa", "titleEn",
            "summaryFa", "summaryEn", "bodyFa", "bodyEn", "readTimeMinutes", "publishedDateLabel")

    /**
     * One adapter serves all eight String fields.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
            "id")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(),
            "readTimeMinutes")

    @Volatile
    private var constructorRef: Constructor<ExternalNewsItemDto>? = null

    override fun toString(): String = buildString(41) {
            append("GeneratedJsonAdapter(").append("ExternalNewsItemDto").append(')')
        }

    /**
     * A JSON null for any known key throws through Util.unexpectedNull. A repeated key overwrites
     * the earlier value and clears an already-cleared bit.
     */
    override fun fromJson(reader: JsonReader): ExternalNewsItemDto {
        var id: String? = null
        var titleFa: String? = null
        var titleEn: String? = null
        var summaryFa: String? = null
        var summaryEn: String? = null
        var bodyFa: String? = null
        var bodyEn: String? = null
        // Starts at 0 rather than null because the reflective path passes it to a primitive int
        // parameter, and a null there would fail unboxing when the key is absent.
        var readTimeMinutes: Int? = 0
        var publishedDateLabel: String? = null
        // Bit n stays set until option n is read. For example, reading only "titleFa" turns -1
        // into 0xfffffffd.
        var mask0 = -1
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    // The name and its whole value, nested arrays or objects included, are
                    // consumed so that the next hasNext sees the following key.
                    reader.skipValue()
                }
                0 -> {
                    id = stringAdapter.fromJson(reader)
                    if (id == null) {
                        throw Util.unexpectedNull("id", "id", reader)
                    }
                    // Clears bit 0 to record that "id" was present; each later branch clears its
                    // own bit in the same way.
                    mask0 = mask0 and 0xfffffffe.toInt()
                }
                1 -> {
                    titleFa = stringAdapter.fromJson(reader)
                    if (titleFa == null) {
                        throw Util.unexpectedNull("titleFa", "titleFa", reader)
                    }
                    mask0 = mask0 and 0xfffffffd.toInt()
                }
                2 -> {
                    titleEn = stringAdapter.fromJson(reader)
                    if (titleEn == null) {
                        throw Util.unexpectedNull("titleEn", "titleEn", reader)
                    }
                    mask0 = mask0 and 0xfffffffb.toInt()
                }
                3 -> {
                    summaryFa = stringAdapter.fromJson(reader)
                    if (summaryFa == null) {
                        throw Util.unexpectedNull("summaryFa", "summaryFa", reader)
                    }
                    mask0 = mask0 and 0xfffffff7.toInt()
                }
                4 -> {
                    summaryEn = stringAdapter.fromJson(reader)
                    if (summaryEn == null) {
                        throw Util.unexpectedNull("summaryEn", "summaryEn", reader)
                    }
                    mask0 = mask0 and 0xffffffef.toInt()
                }
                5 -> {
                    bodyFa = stringAdapter.fromJson(reader)
                    if (bodyFa == null) {
                        throw Util.unexpectedNull("bodyFa", "bodyFa", reader)
                    }
                    mask0 = mask0 and 0xffffffdf.toInt()
                }
                6 -> {
                    bodyEn = stringAdapter.fromJson(reader)
                    if (bodyEn == null) {
                        throw Util.unexpectedNull("bodyEn", "bodyEn", reader)
                    }
                    mask0 = mask0 and 0xffffffbf.toInt()
                }
                7 -> {
                    readTimeMinutes = intAdapter.fromJson(reader)
                    if (readTimeMinutes == null) {
                        throw Util.unexpectedNull("readTimeMinutes", "readTimeMinutes", reader)
                    }
                    mask0 = mask0 and 0xffffff7f.toInt()
                }
                8 -> {
                    publishedDateLabel = stringAdapter.fromJson(reader)
                    if (publishedDateLabel == null) {
                        throw Util.unexpectedNull("publishedDateLabel", "publishedDateLabel",
                            reader)
                    }
                    mask0 = mask0 and 0xfffffeff.toInt()
                }
                else -> {
                }
            }
        }
        reader.endObject()
        // Nine cleared bits leave exactly 0xfffffe00. If "readTimeMinutes" was missing, bit 7
        // stays set, the mask is 0xfffffe80 and the reflective branch runs.
        if (mask0 == 0xfffffe00.toInt()) {
            // All parameters with defaults are set, invoke the constructor directly
            return ExternalNewsItemDto(
                id = id!!,
                titleFa = titleFa!!,
                titleEn = titleEn!!,
                summaryFa = summaryFa!!,
                summaryEn = summaryEn!!,
                bodyFa = bodyFa!!,
                bodyEn = bodyEn!!,
                readTimeMinutes = readTimeMinutes!!,
                publishedDateLabel = publishedDateLabel!!
            )
        } else {
            // Reflectively invoke the synthetic defaults constructor
            @Suppress("UNCHECKED_CAST", "RETURN_TYPE_MISMATCH_ON_OVERRIDE")
            val localConstructor: Constructor<ExternalNewsItemDto> = this.constructorRef ?:
                ExternalNewsItemDto::class.java.getDeclaredConstructor(String::class.java,
                String::class.java, String::class.java, String::class.java, String::class.java,
                String::class.java, String::class.java, Int::class.javaPrimitiveType,
                String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER).also {
                // Two threads may each look up the constructor; whichever stores last wins, and
                // both results are used the same way.
                this.constructorRef = it
            }
            // The trailing mask tells the constructor which parameters to take from the class's
            // default values (bits still set), and the null fills the DEFAULT_CONSTRUCTOR_MARKER
            // slot.
            return localConstructor.newInstance(
                id,
                titleFa,
                titleEn,
                summaryFa,
                summaryEn,
                bodyFa,
                bodyEn,
                readTimeMinutes,
                publishedDateLabel,
                mask0,
                null
            )
        }
    }

    /**
     * Nullable values must go through nullSafe(); a direct null is rejected here.
     */
    override fun toJson(writer: JsonWriter, value_: ExternalNewsItemDto?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Every field is written even when it holds a value the class would supply by default, so
        // the output has all nine keys.
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value_.id)
        writer.name("titleFa")
        stringAdapter.toJson(writer, value_.titleFa)
        writer.name("titleEn")
        stringAdapter.toJson(writer, value_.titleEn)
        writer.name("summaryFa")
        stringAdapter.toJson(writer, value_.summaryFa)
        writer.name("summaryEn")
        stringAdapter.toJson(writer, value_.summaryEn)
        writer.name("bodyFa")
        stringAdapter.toJson(writer, value_.bodyFa)
        writer.name("bodyEn")
        stringAdapter.toJson(writer, value_.bodyEn)
        writer.name("readTimeMinutes")
        intAdapter.toJson(writer, value_.readTimeMinutes)
        writer.name("publishedDateLabel")
        stringAdapter.toJson(writer, value_.publishedDateLabel)
        writer.endObject()
    }
}
