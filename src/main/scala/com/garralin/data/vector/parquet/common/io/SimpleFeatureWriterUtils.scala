/*
 * Writes one SimpleFeature as one parquet record in the SimpleFeatureParquetSchema layout, through
 * RecordConsumer event calls. One writer function is prepared per attribute. A geometry emits its
 * WKB field plus a group holding xmin, ymin, xmax and ymax. Lists use the list/element nesting and
 * maps the key_value/key,value nesting, while other values go through writeValue by ObjectType
 * binding. A field whose value is null is never started, so nulls appear as missing fields.
 */
package com.garralin.data.vector.parquet.common.io

import java.nio.ByteBuffer
import java.util.{Date, UUID}

import com.garralin.atlas.data.vector.common.feature.sft.ObjectType
import com.garralin.atlas.data.vector.common.feature.sft.ObjectType.ObjectType
import org.apache.parquet.io.api.{Binary, RecordConsumer}
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.io.WKBWriter
import org.opengis.feature.`type`.GeometryDescriptor
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}

import scala.collection.JavaConverters._

object SimpleFeatureWriterUtils {

  /**
   * 按SimpleFeatureParquetSchema的布局写入一条记录：几何为WKB加外包矩形组(xmin,ymin,xmax,ymax)，null值不写
   *
   * @param sft           要素结构
   * @param fieldIndexMap 属性在parquet中的字段索引
   * @param bboxNameMap   几何字段对应的外包矩形字段名
   */
  case class SimpleFeatureWriter(sft: SimpleFeatureType,
                                 fieldIndexMap: Map[String, Array[Int]],
                                 bboxNameMap: Map[String, String]) {

    /**
     * Built once per writer, so descriptor matching and index lookups are not repeated for every
     * record.
     */
    private val writers: Seq[(RecordConsumer, SimpleFeature) => Unit] =
      sft.getAttributeDescriptors.asScala.zipWithIndex.map {
        case (gd: GeometryDescriptor, i) =>
          val name = gd.getLocalName
          // A geometry needs exactly two indexes, the WKB field and its bbox group, and any other
          // array size fails this match.
          val Array(geoIndex, bboxIndex) = fieldIndexMap(name)
          (consumer: RecordConsumer, sf: SimpleFeature) => {
            val geometry = sf.getAttribute(i).asInstanceOf[Geometry]
            if (geometry != null) {
              field(consumer, name, geoIndex)(consumer.addBinary(Binary.fromConstantByteArray(new WKBWriter().write(geometry))))
              val env = geometry.getEnvelopeInternal
              // An empty geometry writes its WKB but no bbox group, because its envelope is null.
              if (!env.isNull) field(consumer, bboxNameMap(name), bboxIndex) {
                consumer.startGroup()
                // The four bbox children take field indexes 0 to 3 in the order xmin, ymin, xmax,
                // ymax.
                Seq(env.getMinX, env.getMinY, env.getMaxX, env.getMaxY).zipWithIndex.foreach { case (v, n) =>
                  field(consumer, Seq(SimpleFeatureParquetSchema.GeometryColumnXmin, SimpleFeatureParquetSchema.GeometryColumnYmin,
                    SimpleFeatureParquetSchema.GeometryColumnXmax, SimpleFeatureParquetSchema.GeometryColumnYmax)(n), n)(consumer.addDouble(v))
                }
                consumer.endGroup()
              }
            }
          }
        case (ad, i) =>
          val name = ad.getLocalName
          val index = fieldIndexMap(name).head
          val bindings = ObjectType.selectType(ad)
          (consumer: RecordConsumer, sf: SimpleFeature) => {
            val value = sf.getAttribute(i)
            if (value != null) field(consumer, name, index) {
              bindings.head match {
                case ObjectType.LIST => writeList(consumer, bindings(1), value.asInstanceOf[java.util.List[AnyRef]].asScala)
                case ObjectType.MAP => writeMap(consumer, bindings(1), bindings(2), value.asInstanceOf[java.util.Map[AnyRef, AnyRef]].asScala)
                case binding => writeValue(consumer, binding, value)
              }
            }
          }
      }

    def write(consumer: RecordConsumer, sf: SimpleFeature): Unit = {
      consumer.startMessage()
      // Every attribute writer runs between startMessage and endMessage, in attribute order.
      writers.foreach(_ (consumer, sf))
      consumer.endMessage()
    }

    /**
     * Wraps the body in startField and endField calls with the same name and index.
     */
    private def field(consumer: RecordConsumer, name: String, index: Int)(f: => Unit): Unit = {
      consumer.startField(name, index)
      f
      consumer.endField(name, index)
    }

    private def writeList(consumer: RecordConsumer, binding: ObjectType, values: Seq[AnyRef]): Unit = {
      consumer.startGroup()
      // An empty list writes the outer group with no list field, and a null element writes an
      // empty element group.
      if (values.nonEmpty) field(consumer, "list", 0) {
        values.foreach { v =>
          consumer.startGroup()
          if (v != null) field(consumer, "element", 0)(writeValue(consumer, binding, v))
          consumer.endGroup()
        }
      }
      consumer.endGroup()
    }

    private def writeMap(consumer: RecordConsumer, keyBinding: ObjectType, valueBinding: ObjectType,
                         values: scala.collection.Map[AnyRef, AnyRef]): Unit = {
      consumer.startGroup()
      // The key is always written at index 0, and the value at index 1 only when it is not null.
      if (values.nonEmpty) field(consumer, "key_value", 0) {
        values.foreach { case (k, v) =>
          consumer.startGroup()
          field(consumer, "key", 0)(writeValue(consumer, keyBinding, k))
          if (v != null) field(consumer, "value", 1)(writeValue(consumer, valueBinding, v))
          consumer.endGroup()
        }
      }
      consumer.endGroup()
    }

    private def writeValue(consumer: RecordConsumer, binding: ObjectType, value: AnyRef): Unit = binding match {
      case ObjectType.STRING => consumer.addBinary(Binary.fromString(value.toString))
      case ObjectType.DATE => consumer.addLong(value.asInstanceOf[Date].getTime)
      // Shorts are widened to parquet ints, and the reader narrows them back.
      case ObjectType.INT | ObjectType.SHORT => consumer.addInteger(value.asInstanceOf[Number].intValue())
      case ObjectType.LONG => consumer.addLong(value.asInstanceOf[Number].longValue())
      // BigDecimal values are written as doubles, so only double precision survives.
      case ObjectType.DOUBLE | ObjectType.BIGDECIMAL => consumer.addDouble(value.asInstanceOf[Number].doubleValue())
      case ObjectType.FLOAT => consumer.addFloat(value.asInstanceOf[Number].floatValue())
      case ObjectType.BOOLEAN => consumer.addBoolean(value.asInstanceOf[java.lang.Boolean])
      case ObjectType.BYTES => consumer.addBinary(Binary.fromConstantByteArray(value.asInstanceOf[Array[Byte]]))
      case ObjectType.UUID =>
        val uuid = value.asInstanceOf[UUID]
        // Writes the 16 bytes big-endian, with the most significant long first.
        val bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits).putLong(uuid.getLeastSignificantBits).array()
        consumer.addBinary(Binary.fromConstantByteArray(bytes))
      case _ => throw new NotImplementedError(s"No mapping defined for type $binding")
    }
  }
}
