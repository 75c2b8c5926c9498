/*
 * Reads feature attribute values out of an ORC VectorizedRowBatch. On construction it finds each
 * attribute's column by name in the ORC schema and prepares one reader function per attribute.
 * Geometries are parsed from WKB, lists and maps are rebuilt from their child columns, and other
 * values are converted by their ObjectType binding. apply then fills a caller-supplied array for
 * one row, in attribute order. Schema columns that no attribute names, such as the bounding box
 * columns, are never read.
 */
package com.garralin.data.vector.orc.common.io

import java.nio.charset.StandardCharsets
import java.util.Date

import com.garralin.atlas.data.vector.common.feature.sft.ObjectType
import com.garralin.atlas.data.vector.common.feature.sft.ObjectType.ObjectType
import org.apache.orc.TypeDescription
import org.apache.orc.storage.ql.exec.vector._
import org.locationtech.jts.io.WKBReader
import org.opengis.feature.`type`.GeometryDescriptor
import org.opengis.feature.simple.SimpleFeatureType

import scala.collection.JavaConverters._

/**
 * 按列名从orc批次读取要素属性值，几何由WKB还原，外包矩形列不作为属性
 */
class OrcAttributeReader(sft: SimpleFeatureType, schema: TypeDescription, batch: VectorizedRowBatch) {
  /**
   * Gives the ORC field order, which is used to map attribute names to batch column positions.
   */
  private val fieldNames = schema.getFieldNames.asScala

  /**
   * The readers are built once per batch, so the column lookup and type dispatch are not repeated
   * for every row. Each closure holds its column object and reads whatever that column contains at
   * call time.
   */
  private val readers: Seq[Int => AnyRef] = sft.getAttributeDescriptors.asScala.map { ad =>
    val col = batch.cols(fieldNames.indexOf(ad.getLocalName))
    ad match {
      case _: GeometryDescriptor =>
        (row: Int) => Option(OrcAttributeReader.getValue(col, row, ObjectType.BYTES))
          .map(wkb => new WKBReader().read(wkb.asInstanceOf[Array[Byte]])).orNull
      case _ =>
        // The first binding is the outer type. For a list the second binding is the element type,
        // and for a map the second and third are the key and value types.
        val bindings = ObjectType.selectType(ad)
        bindings.head match {
          case ObjectType.LIST => (row: Int) => OrcAttributeReader.getList(col, row, bindings(1))
          case ObjectType.MAP => (row: Int) => OrcAttributeReader.getMap(col, row, bindings(1), bindings(2))
          case binding => (row: Int) => OrcAttributeReader.getValue(col, row, binding)
        }
    }
  }

  /**
   * 读取第row行的属性值到values
   */
  def apply(values: Array[Any], row: Int): Unit = {
    var i = 0
    while (i < readers.length) {
      values(i) = readers(i)(row)
      i += 1
    }
  }
}

object OrcAttributeReader {
  def apply(sft: SimpleFeatureType, schema: TypeDescription, batch: VectorizedRowBatch,
            bboxNameMap: Map[String, String]): OrcAttributeReader = new OrcAttributeReader(sft, schema, batch)

  /**
   * A repeating column stores one value, at position 0, for all rows.
   */
  private def index(col: ColumnVector, row: Int): Int = if (col.isRepeating) 0 else row

  /**
   * isNull is consulted only when noNulls is false.
   */
  private def isNull(col: ColumnVector, i: Int): Boolean = !col.noNulls && col.isNull(i)

  def getValue(col: ColumnVector, row: Int, binding: ObjectType): AnyRef = {
    val i = index(col, row)
    if (isNull(col, i)) return null
    // These are lazy so that only the accessor matching the binding casts the column, since
    // casting to another vector type would fail.
    lazy val bytes = {
      val c = col.asInstanceOf[BytesColumnVector]
      // Copies just this cell's slice, because the cell can point into a larger buffer starting at
      // start(i).
      java.util.Arrays.copyOfRange(c.vector(i), c.start(i), c.start(i) + c.length(i))
    }
    lazy val long = col.asInstanceOf[LongColumnVector].vector(i)
    lazy val double = col.asInstanceOf[DoubleColumnVector].vector(i)
    binding match {
      case ObjectType.STRING => new String(bytes, StandardCharsets.UTF_8)
      case ObjectType.UUID => java.util.UUID.fromString(new String(bytes, StandardCharsets.UTF_8))
      case ObjectType.BYTES => bytes
      case ObjectType.INT => Int.box(long.toInt)
      case ObjectType.SHORT => Short.box(long.toShort)
      case ObjectType.LONG => Long.box(long)
      // Booleans are stored as longs, and any nonzero value reads as true.
      case ObjectType.BOOLEAN => Boolean.box(long != 0)
      case ObjectType.DOUBLE => Double.box(double)
      case ObjectType.FLOAT => Float.box(double.toFloat)
      // Decimals come from a double column, so only double precision is kept.
      case ObjectType.BIGDECIMAL => java.math.BigDecimal.valueOf(double)
      case ObjectType.DATE => new Date(col.asInstanceOf[TimestampColumnVector].getTime(i))
      case _ => throw new IllegalArgumentException(s"Unexpected simple object type $binding")
    }
  }

  def getList(col: ColumnVector, row: Int, binding: ObjectType): java.util.List[AnyRef] = {
    val i = index(col, row)
    if (isNull(col, i)) return null
    val listCol = col.asInstanceOf[ListColumnVector]
    // A list cell covers lengths(i) child rows starting at offsets(i). For example, offset 5 and
    // length 3 read child rows 5, 6 and 7.
    val offset = listCol.offsets(i).toInt
    (0 until listCol.lengths(i).toInt).map(n => getValue(listCol.child, offset + n, binding)).asJava
  }

  def getMap(col: ColumnVector, row: Int, keyBinding: ObjectType, valueBinding: ObjectType): java.util.Map[AnyRef, AnyRef] = {
    val i = index(col, row)
    if (isNull(col, i)) return null
    val mapCol = col.asInstanceOf[MapColumnVector]
    val offset = mapCol.offsets(i).toInt
    val map = new java.util.HashMap[AnyRef, AnyRef]()
    (0 until mapCol.lengths(i).toInt).foreach { n =>
      // Keys and values share the same offset into their child columns. A repeated key replaces
      // the earlier entry.
      map.put(getValue(mapCol.keys, offset + n, keyBinding), getValue(mapCol.values, offset + n, valueBinding))
    }
    map
  }
}
