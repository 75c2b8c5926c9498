/*
 * Parquet read support that turns each record of a file in the SimpleFeatureParquetSchema layout
 * into a SimpleFeature of the schema's first feature type. The requested schema is the whole file
 * schema. Each top-level field gets a converter matched to an attribute by name, and fields with
 * no matching attribute, such as bounding box groups, are read and dropped. All converters write
 * into one shared values array. The root converter clears that array at record start and turns it
 * into a feature with a fresh id at record end, and getCurrentRecord returns that feature.
 */
package com.garralin.data.vector.parquet.common.io

import java.nio.ByteBuffer
import java.util.{Date, UUID}

import com.garralin.atlas.common.utils.UUIDUtils
import com.garralin.atlas.data.vector.common.feature.sf.SimpleFeatureBuilderUtils
import com.garralin.atlas.data.vector.common.feature.sft.ObjectType
import com.garralin.atlas.data.vector.common.feature.sft.ObjectType.ObjectType
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import org.apache.hadoop.conf.Configuration
import org.apache.parquet.hadoop.api.ReadSupport.ReadContext
import org.apache.parquet.hadoop.api.{InitContext, ReadSupport}
import org.apache.parquet.io.api._
import org.apache.parquet.schema.{GroupType, MessageType}
import org.locationtech.jts.io.WKBReader
import org.opengis.feature.`type`.GeometryDescriptor
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
 * 读取SimpleFeatureParquetSchema布局的parquet文件，得到存储结构（元数据文件中的结构）的要素；外包矩形列不是属性
 *
 * @param avs 读取的矢量结构
 */
class SimpleFeatureReadSupport(avs: AtlasVectorSchema) extends ReadSupport[SimpleFeature] {

  /**
   * Every column in the file is requested, so no projection happens here.
   */
  override def init(context: InitContext): ReadContext = new ReadContext(context.getFileSchema)

  override def prepareForRead(configuration: Configuration,
                              keyValueMetaData: java.util.Map[String, String],
                              fileSchema: MessageType,
                              readContext: ReadContext): RecordMaterializer[SimpleFeature] =
    // Only the first feature type of the schema is used to build records.
    new SimpleFeatureMaterializer(avs.getSimpleFeatureTypes.head, readContext.getRequestedSchema)
}

class SimpleFeatureMaterializer(sft: SimpleFeatureType, schema: MessageType) extends RecordMaterializer[SimpleFeature] {
  /**
   * The builder and the values array are reused for every record.
   */
  private val builder = SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(sft)
  private val values = new Array[AnyRef](sft.getAttributeCount)
  private var current: SimpleFeature = _

  private val root = new GroupConverter {
    // Converters are indexed by field position in the requested schema, which matches the index
    // parquet passes to getConverter.
    private val converters: Array[Converter] = schema.getFields.asScala.map { field =>
      val index = sft.indexOf(field.getName)
      if (index < 0) {
        SimpleFeatureMaterializer.ignore(field)
      } else {
        // Each converter writes its attribute's slot by index.
        val set: AnyRef => Unit = v => values(index) = v
        sft.getDescriptor(index) match {
          case _: GeometryDescriptor => new PrimitiveConverter {
            // Geometry columns hold WKB, and only addBinary is overridden. The other add methods
            // keep the base PrimitiveConverter behaviour.
            override def addBinary(value: Binary): Unit = set(new WKBReader().read(value.getBytes))
          }
          case ad =>
            val bindings = ObjectType.selectType(ad)
            bindings.head match {
              case ObjectType.LIST =>
                // A list becomes a java.util.List of each entry's single item.
                SimpleFeatureMaterializer.collection(field.asGroupType(), Seq(bindings(1)), e => e.map(_.head).asJava, set)
              case ObjectType.MAP =>
                // Each map entry holds the key and then the value. When keys repeat, toMap keeps
                // the last value read.
                SimpleFeatureMaterializer.collection(field.asGroupType(), Seq(bindings(1), bindings(2)),
                  e => e.map(kv => kv.head -> kv(1)).toMap.asJava, set)
              case binding => SimpleFeatureMaterializer.primitive(binding, set)
            }
        }
      }
    }.toArray

    override def getConverter(fieldIndex: Int): Converter = converters(fieldIndex)

    // Every slot is cleared, so an attribute the writer skipped as null reads as null rather than
    // as the previous record's value.
    override def start(): Unit = values.indices.foreach(values(_) = null)

    // The feature id comes from UUIDUtils.getUUID, not from the file.
    override def end(): Unit = current = SimpleFeatureBuilderUtils.createSimpleFeature(builder, values, UUIDUtils.getUUID)
  }

  override def getCurrentRecord: SimpleFeature = current

  override def getRootConverter: GroupConverter = root
}

object SimpleFeatureMaterializer {
  /**
   * Discards a field's values. For groups it recurses, so every nested primitive gets a no-op
   * converter.
   */
  private def ignore(field: org.apache.parquet.schema.Type): Converter =
    if (field.isPrimitive) new PrimitiveConverter {
      override def addBinary(value: Binary): Unit = {}

      override def addBoolean(value: Boolean): Unit = {}

      override def addDouble(value: Double): Unit = {}

      override def addFloat(value: Float): Unit = {}

      override def addInt(value: Int): Unit = {}

      override def addLong(value: Long): Unit = {}
    } else new GroupConverter {
      private val children = field.asGroupType().getFields.asScala.map(ignore).toArray

      override def getConverter(fieldIndex: Int): Converter = children(fieldIndex)

      override def start(): Unit = {}

      override def end(): Unit = {}
    }

  /**
   * 列表(list/element)与映射(key_value/key,value)：外层组下一个重复组，每个重复组的各项按bindings转换
   */
  private def collection(group: GroupType, bindings: Seq[ObjectType],
                         result: Seq[Seq[AnyRef]] => AnyRef, set: AnyRef => Unit): Converter = new GroupConverter {
    // entries collects one Seq per repeated group in the current collection. entry is the scratch
    // array that the item converters fill.
    private val entries = mutable.ArrayBuffer.empty[Seq[AnyRef]]
    private val entry = new Array[AnyRef](bindings.length)
    private val repeated = new GroupConverter {
      private val items = bindings.indices.map(i => primitive(bindings(i), v => entry(i) = v)).toArray

      override def getConverter(fieldIndex: Int): Converter = items(fieldIndex)

      // The scratch entry is cleared so that an absent element or value stays null.
      override def start(): Unit = entry.indices.foreach(entry(_) = null)

      // toList copies the scratch array, because entry is reused for the next repeated group.
      override def end(): Unit = entries += entry.toList
    }

    // The outer group has a single child, the repeated group, so every index maps to it.
    override def getConverter(fieldIndex: Int): Converter = repeated

    // An empty collection reaches end with no entries and yields an empty list or map. A
    // collection that was never written never starts, so its attribute stays null.
    override def start(): Unit = entries.clear()

    override def end(): Unit = set(result(entries))
  }

  private def primitive(binding: ObjectType, set: AnyRef => Unit): PrimitiveConverter = new PrimitiveConverter {
    override def addBinary(value: Binary): Unit = binding match {
      case ObjectType.STRING => set(value.toStringUsingUTF8)
      case ObjectType.UUID =>
        // A UUID is 16 bytes with the most significant half first, matching SimpleFeatureWriter.
        val buffer = ByteBuffer.wrap(value.getBytes)
        set(new UUID(buffer.getLong, buffer.getLong))
      // Any other binary binding, such as BYTES, keeps the raw bytes.
      case _ => set(value.getBytes)
    }

    override def addBoolean(value: Boolean): Unit = set(Boolean.box(value))

    override def addDouble(value: Double): Unit =
      // Decimals are stored as doubles and rebuilt with BigDecimal.valueOf.
      set(if (binding == ObjectType.BIGDECIMAL) java.math.BigDecimal.valueOf(value) else Double.box(value))

    override def addFloat(value: Float): Unit = set(Float.box(value))

    // Shorts are stored as parquet ints and narrowed back here.
    override def addInt(value: Int): Unit = set(if (binding == ObjectType.SHORT) Short.box(value.toShort) else Int.box(value))

    // Dates are stored as epoch milliseconds in a long.
    override def addLong(value: Long): Unit = set(if (binding == ObjectType.DATE) new Date(value) else Long.box(value))
  }
}
