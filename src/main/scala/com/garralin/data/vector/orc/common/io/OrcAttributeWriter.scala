/*
 * Writes simple feature attributes into the columns of an ORC VectorizedRowBatch, mirroring
 * OrcAttributeReader. On construction it prepares one writer function per attribute, using column
 * positions from fieldIndexMap. A geometry fills two columns: its WKB bytes, and a list of four
 * doubles holding the envelope. Any other attribute fills the single column at its first index.
 * apply runs every writer for one feature at one row. The static setters mark nulls, append list
 * and map children after the column's current childCount, and convert values by ObjectType
 * binding.
 */
package com.garralin.data.vector.orc.common.io

import java.nio.charset.StandardCharsets
import java.sql.Timestamp
import java.util.Date

import com.garralin.atlas.data.vector.common.feature.sft.ObjectType
import com.garralin.atlas.data.vector.common.feature.sft.ObjectType.ObjectType
import org.apache.orc.storage.ql.exec.vector._
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.io.WKBWriter
import org.opengis.feature.`type`.GeometryDescriptor
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}

import scala.collection.JavaConverters._

/**
 * 按SimpleFeatureOrcSchema的字段索引把要素写入orc批次：几何为WKB加外包矩形列表(xmin,ymin,xmax,ymax)
 */
class OrcAttributeWriter(sft: SimpleFeatureType,
                         batch: VectorizedRowBatch,
                         fieldIndexMap: Map[String, Array[Int]]) {

  /**
   * The attribute position from zipWithIndex is how each writer fetches its value from the
   * feature.
   */
  private val writers: Seq[(SimpleFeature, Int) => Unit] = sft.getAttributeDescriptors.asScala.zipWithIndex.map {
    case (gd: GeometryDescriptor, i) =>
      // Index 0 is the WKB column and index 1 is the bounding box column.
      val indexes = fieldIndexMap(gd.getLocalName)
      val wkbCol = batch.cols(indexes(0))
      val bboxCol = batch.cols(indexes(1))
      (sf: SimpleFeature, row: Int) => {
        val geometry = sf.getAttribute(i).asInstanceOf[Geometry]
        if (geometry == null) {
          // A null geometry makes both of its columns null for this row.
          OrcAttributeWriter.setValue(wkbCol, row, ObjectType.BYTES, null)
          OrcAttributeWriter.setValue(bboxCol, row, ObjectType.LIST, null)
        } else {
          OrcAttributeWriter.setValue(wkbCol, row, ObjectType.BYTES, new WKBWriter().write(geometry))
          val env = geometry.getEnvelopeInternal
          // An empty geometry has a null envelope, so its bbox cell is null while its WKB is still
          // written. For example, a point at (3, 4) gets the list 3.0, 4.0, 3.0, 4.0.
          val bbox: java.util.List[AnyRef] = if (env.isNull) null else Seq[AnyRef](Double.box(env.getMinX), Double.box(env.getMinY), Double.box(env.getMaxX), Double.box(env.getMaxY)).asJava
          OrcAttributeWriter.setList(bboxCol, row, ObjectType.DOUBLE, bbox)
        }
      }
    case (ad, i) =>
      val col = batch.cols(fieldIndexMap(ad.getLocalName)(0))
      val bindings = ObjectType.selectType(ad)
      (sf: SimpleFeature, row: Int) => {
        val value = sf.getAttribute(i)
        bindings.head match {
          case ObjectType.LIST => OrcAttributeWriter.setList(col, row, bindings(1), value.asInstanceOf[java.util.List[AnyRef]])
          case ObjectType.MAP => OrcAttributeWriter.setMap(col, row, bindings(1), bindings(2), value.asInstanceOf[java.util.Map[AnyRef, AnyRef]])
          case binding => OrcAttributeWriter.setValue(col, row, binding, value)
        }
      }
  }

  /**
   * Writers run in attribute order for the given row.
   */
  def apply(sf: SimpleFeature, row: Int): Unit = writers.foreach(_ (sf, row))
}

object OrcAttributeWriter {
  def apply(sft: SimpleFeatureType, batch: VectorizedRowBatch, fieldIndexMap: Map[String, Array[Int]],
            bboxNameMap: Map[String, String]): OrcAttributeWriter = new OrcAttributeWriter(sft, batch, fieldIndexMap)

  /**
   * noNulls is only ever switched to false here. isNull is set on every call, so a reused row slot
   * also loses an old null mark.
   */
  private def setNull(col: ColumnVector, row: Int, isNull: Boolean): Unit = {
    if (isNull) col.noNulls = false
    col.isNull(row) = isNull
  }

  private def setBytes(col: ColumnVector, row: Int, bytes: Array[Byte]): Unit =
    // setRef keeps a reference to the array rather than copying it.
    col.asInstanceOf[BytesColumnVector].setRef(row, bytes, 0, bytes.length)

  def setValue(col: ColumnVector, row: Int, binding: ObjectType, value: AnyRef): Unit = {
    // The null state is set first, and a null value leaves the cell data untouched.
    setNull(col, row, value == null)
    if (value != null) binding match {
      case ObjectType.STRING | ObjectType.UUID => setBytes(col, row, value.toString.getBytes(StandardCharsets.UTF_8))
      case ObjectType.BYTES => setBytes(col, row, value.asInstanceOf[Array[Byte]])
      // The integer types share a long column, and any Number is widened or narrowed through
      // longValue.
      case ObjectType.INT | ObjectType.SHORT | ObjectType.LONG =>
        col.asInstanceOf[LongColumnVector].vector(row) = value.asInstanceOf[Number].longValue()
      case ObjectType.BOOLEAN =>
        // Booleans are stored as 1 or 0, which matches the reader's nonzero test.
        col.asInstanceOf[LongColumnVector].vector(row) = if (value.asInstanceOf[java.lang.Boolean]) 1L else 0L
      case ObjectType.DOUBLE | ObjectType.FLOAT | ObjectType.BIGDECIMAL =>
        col.asInstanceOf[DoubleColumnVector].vector(row) = value.asInstanceOf[Number].doubleValue()
      case ObjectType.DATE =>
        // Dates are stored as Timestamps built from epoch milliseconds.
        col.asInstanceOf[TimestampColumnVector].set(row, new Timestamp(value.asInstanceOf[Date].getTime))
      case _ => throw new IllegalArgumentException(s"Unexpected simple object type $binding")
    }
  }

  def setList(col: ColumnVector, row: Int, binding: ObjectType, list: java.util.List[AnyRef]): Unit = {
    setNull(col, row, list == null)
    if (list != null) {
      val listCol = col.asInstanceOf[ListColumnVector]
      // Children are appended after those already in the batch. For example, with childCount 6 and
      // a list of 3 items, this row gets offset 6 and length 3, and childCount becomes 9.
      val start = listCol.childCount
      listCol.offsets(row) = start
      listCol.lengths(row) = list.size()
      listCol.childCount += list.size()
      // The true argument keeps the child values already in place while the column grows.
      listCol.child.ensureSize(listCol.childCount, true)
      list.asScala.zipWithIndex.foreach { case (v, i) => setValue(listCol.child, start + i, binding, v) }
    }
  }

  def setMap(col: ColumnVector, row: Int, keyBinding: ObjectType, valueBinding: ObjectType,
             map: java.util.Map[AnyRef, AnyRef]): Unit = {
    setNull(col, row, map == null)
    if (map != null) {
      val mapCol = col.asInstanceOf[MapColumnVector]
      // Keys and values are appended at the same positions, so entry i of this row sits at start +
      // i in both child columns.
      val start = mapCol.childCount
      mapCol.offsets(row) = start
      mapCol.lengths(row) = map.size()
      mapCol.childCount += map.size()
      mapCol.keys.ensureSize(mapCol.childCount, true)
      mapCol.values.ensureSize(mapCol.childCount, true)
      map.asScala.zipWithIndex.foreach { case ((k, v), i) =>
        setValue(mapCol.keys, start + i, keyBinding, k)
        setValue(mapCol.values, start + i, valueBinding, v)
      }
    }
  }
}
