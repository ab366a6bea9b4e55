/*
 * Converts ExternalBookingDto to and from a JSON object with the keys id, clientName, note and
 * priority. Reading matches each key against a prebuilt options table and records in a bit mask
 * which fields appeared. It then calls either the primary constructor or a reflectively found
 * defaults constructor, so absent keys keep the class defaults. Writing always emits all four keys
 * in a fixed order.
 */
package com.example.data.remote

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.io.IOException
import java.lang.reflect.Constructor

public class ExternalBookingDtoJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<ExternalBookingDto>() {
  /**
   * The position of each name here is the case number selectName returns in fromJson, so this
   * order must match the when branches.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "clientName", "note",
      "priority")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java,
      emptySet(), "priority")

  /**
   * Caches the defaults constructor; concurrent callers may each look it up once, which only
   * repeats the work.
   */
  @Volatile
  private var constructorRef: Constructor<ExternalBookingDto>? = null

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("ExternalBookingDto").append(')')
  }

  @Throws(IOException::class)
  override fun fromJson(reader: JsonReader): ExternalBookingDto {
    var id: String? = null
    var clientName: String? = null
    var note: String? = null
    // Starts at 0, not null, because it is passed to a primitive int parameter in newInstance even
    // when the key is absent.
    var priority: Int? = 0
    // All bits start set, and reading a key clears its bit (id 1, clientName 2, note 4, priority
    // 8); reading only id and note leaves 0xfffffffa, so clientName and priority take their
    // defaults.
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown keys are skipped together with their values.
          reader.skipName()
          reader.skipValue()
        }
        0 -> {
          id = stringAdapter.fromJson(reader)
          // An explicit JSON null throws here rather than falling back to the default.
          if (id == null) {
            throw Util.unexpectedNull("id", "id", reader)
          }
          mask0 = mask0 and (0xffffffff.toInt() - 0x1)
        }
        1 -> {
          clientName = stringAdapter.fromJson(reader)
          if (clientName == null) {
            throw Util.unexpectedNull("clientName", "clientName", reader)
          }
          mask0 = mask0 and (0xffffffff.toInt() - 0x2)
        }
        2 -> {
          note = stringAdapter.fromJson(reader)
          if (note == null) {
            throw Util.unexpectedNull("note", "note", reader)
          }
          mask0 = mask0 and (0xffffffff.toInt() - 0x4)
        }
        3 -> {
          priority = intAdapter.fromJson(reader)
          if (priority == null) {
            throw Util.unexpectedNull("priority", "priority", reader)
          }
          mask0 = mask0 and (0xffffffff.toInt() - 0x8)
        }
      }
    }
    reader.endObject()
    if (mask0 == 0xfffffff0.toInt()) {
      // All parameters with defaults are set, invoke the constructor directly
      return ExternalBookingDto(
        id = id!!,
        clientName = clientName!!,
        note = note!!,
        priority = priority!!
      )
    }
    // Reflectively invoke the synthetic defaults constructor
    val localConstructor: Constructor<ExternalBookingDto> = this.constructorRef ?:
        ExternalBookingDto::class.java.getDeclaredConstructor(String::class.java, String::class.java,
        String::class.java, Int::class.javaPrimitiveType, Int::class.javaPrimitiveType,
        Util.DEFAULT_CONSTRUCTOR_MARKER).also { this.constructorRef = it }
    // The trailing null fills the marker parameter.
    return localConstructor.newInstance(
      id,
      clientName,
      note,
      priority,
      mask0,
      null
    )
  }

  @Throws(IOException::class)
  override fun toJson(writer: JsonWriter, value_: ExternalBookingDto?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("clientName")
    stringAdapter.toJson(writer, value_.clientName)
    writer.name("note")
    stringAdapter.toJson(writer, value_.note)
    writer.name("priority")
    intAdapter.toJson(writer, value_.priority)
    writer.endObject()
  }
}
