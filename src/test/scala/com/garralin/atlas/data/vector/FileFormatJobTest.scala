/*
 * Exercises the ORC and Parquet storages on the local file system with a feature type that covers
 * strings, numbers, dates, bytes, UUIDs, lists, maps and a line geometry. Each parameterized test
 * builds a CallerFlow under a temp root, creates the schema and writes partitions built by the
 * features helper. It then checks schema statistics, reads, CQL with column selection, replacing
 * or rejecting an existing schema, null geometries, or a dataset without geometry. The last test
 * drives the ORC reader directly with a search argument and a column set.
 */
package com.garralin.atlas.data.vector

import java.nio.file.Files
import java.util.{Date, UUID}

import com.garralin.atlas.common.error.{ExistException, NotImplementedException}
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.vector.common.feature.sft.RichSimpleFeatureType
import com.garralin.atlas.dataset.common.manager.DataManager
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.test.CallerFlow
import com.garralin.data.vector.orc.common.{SearchArgumentFilter, SimpleFeatureOrcReader}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.orc.storage.ql.io.sarg.{PredicateLeaf, SearchArgumentFactory}
import org.geotools.feature.simple.SimpleFeatureBuilder
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import org.locationtech.geomesa.utils.geotools.SimpleFeatureTypes
import org.locationtech.jts.io.WKTReader
import org.opengis.feature.simple.SimpleFeature

import scala.collection.JavaConverters._

/**
 * ORC与GeoParquet在本地文件系统上的同一作业
 */
class FileFormatJobTest {
  /**
   * A new temp root is created for each test instance, so under JUnit's default per-method
   * lifecycle every test writes into its own directory.
   */
  private val root = Files.createTempDirectory("orc").toFile
  private val sft = SimpleFeatureTypes.createType("roads", "name:String,lanes:Integer,len:Long,width:Double," +
    "speed:Float,open:Boolean,built:Date,raw:Bytes,uid:UUID,tags:List[String],props:Map[String,Integer],*geom:LineString:srid=4326")

  /**
   * Feature i gets values derived from i. For example, i = 3 gives name road-3, lanes 3, len 30,
   * width 3.5, speed 3.25, open false, built 3000 ms, a line from (3 3) to (4 5), and id 3.
   */
  private def features(ids: Range): Seq[SimpleFeature] = ids.map { i =>
    SimpleFeatureBuilder.build(sft, Array[AnyRef](s"road-$i", Int.box(i), Long.box(i * 10L), Double.box(i + 0.5),
      Float.box(i + 0.25f), Boolean.box(i % 2 == 0), new Date(1000L * i), Array[Byte](1, i.toByte),
      UUID.nameUUIDFromBytes(Array(i.toByte)), List("a", s"t$i").asJava, Map("k" -> Int.box(i)).asJava,
      new WKTReader().read(s"LINESTRING ($i $i, ${i + 1} ${i + 2})")), s"$i")
  }

  @ParameterizedTest
  @ValueSource(strings = Array("orc", "parquet"))
  def writeReadAndDelete(format: String): Unit = {
    val flow = CallerFlow(format, s"$root/ns/roads")
    val avs = flow.schema(sft)
    flow.create(avs)
    // Writes two partitions, two features and then one, which the read below is expected to return
    // as two partitions.
    flow.write(avs, Seq(features(1 to 2), features(3 to 3)))
    assertTrue(flow.storageInfo.existSchema(flow.name))

    val schema = flow.getSchema()
    // The count covers both partitions: 2 + 1 = 3.
    assertEquals(Some(3L), schema.getCount)
    assertEquals(Some(2.toByte), schema.getGeometryType)
    assertEquals(Some(1 << 2), schema.getGeometryDimension)
    assertEquals(new WKTReader().read("POLYGON ((1 1, 1 5, 4 5, 4 1, 1 1))"), schema.getRange.get)

    val partitions = flow.read(schema)
    assertEquals(2, partitions.size)
    // Sorting by name makes the comparison independent of partition and row order.
    val read = partitions.flatten.sortBy(_.getAttribute("name").toString)
    val expected = features(1 to 3)
    read.zip(expected).foreach { case (r, e) =>
      e.getAttributes.asScala.zip(r.getAttributes.asScala).foreach {
        // Byte arrays are compared by content; assertEquals would compare references.
        case (ev: Array[Byte], rv: Array[Byte]) => assertArrayEquals(ev, rv)
        case (ev, rv) => assertEquals(ev, rv)
      }
    }

    assertTrue(flow.storageInfo.deleteSchema(flow.name))
    assertFalse(flow.storageInfo.existSchema(flow.name))
  }

  @ParameterizedTest
  @ValueSource(strings = Array("orc", "parquet"))
  def selectColumnsCqlAndStreamRead(format: String): Unit = {
    val flow = CallerFlow(format, s"$root/ns/roads")
    val avs = flow.schema(sft)
    flow.create(avs)
    flow.write(avs, Seq(features(1 to 3)))

    // Selecting geom,name narrows the returned type to those two columns in that order, and the
    // CQL bounding box becomes the query range.
    val schema = flow.getSchema(Map(AtlasVectorSchema.SCHEMA_SELECT_COLUMNS -> "geom,name",
      AtlasVectorSchema.SCHEMA_FILTER_CQL -> "BBOX(geom, 0, 0, 2, 2) AND lanes > 1"))
    assertEquals(Seq("geom", "name"), schema.getAttributeDescriptors.asScala.map(_.getLocalName))
    // equalsTopo compares the box's shape rather than its vertex order.
    assertTrue(new WKTReader().read("POLYGON ((0 0, 0 2, 2 2, 2 0, 0 0))").equalsTopo(schema.getQueryRange.get))

    // Stream reading is switched on for this read only and cleared in finally, so other tests are
    // not affected.
    System.setProperty("atlas.data.read.stream", "true")
    val read = try flow.read(schema).flatten finally System.clearProperty("atlas.data.read.stream")
    // All three names are expected, even though road-1 fails lanes > 1 and road-3 lies outside the
    // box, so this read is not an exact CQL filter.
    assertEquals(Seq("road-1", "road-2", "road-3"), read.map(_.getAttribute("name").toString).sorted)
    assertEquals(2, read.head.getAttributeCount)
  }

  @ParameterizedTest
  @ValueSource(strings = Array("orc", "parquet"))
  def createSchemaReplacesOrRejectsExisting(format: String): Unit = {
    val flow = CallerFlow(format, s"$root/ns/roads")
    val avs = flow.schema(sft)
    flow.create(avs)
    flow.write(avs, Seq(features(1 to 3)))

    // With write force off, creating over an existing schema throws ExistException and leaves the
    // data in place.
    assertThrows(classOf[ExistException], () => flow.create(avs, Map(AtlasStorageInfo.STORAGE_WRITE_FORCE -> "false")))
    assertTrue(flow.storageInfo.existSchema(flow.name))
    // Append mode is rejected at create with NotImplementedException.
    assertThrows(classOf[NotImplementedException], () => flow.create(avs, Map(AtlasStorageInfo.STORAGE_IS_APPEND -> "true")))

    // A plain create replaces the existing schema, so no schema exists until the next write.
    flow.create(avs)
    assertFalse(flow.storageInfo.existSchema(flow.name))
    flow.write(avs, Seq(features(5 to 6)))
    // The count reflects only the two features written after the replacement.
    assertEquals(Some(2L), flow.getSchema().getCount)
  }

  @ParameterizedTest
  @ValueSource(strings = Array("orc", "parquet"))
  def nullGeometryIsWrittenAndReadBack(format: String): Unit = {
    val flow = CallerFlow(format, s"$root/ns/roads")
    val avs = flow.schema(sft)
    flow.create(avs)
    // A copy of feature 4 with its geometry cleared; its other attributes are kept.
    val noGeometry = SimpleFeatureBuilder.copy(features(4 to 4).head)
    noGeometry.setDefaultGeometry(null)
    flow.write(avs, Seq(features(1 to 2) :+ noGeometry))

    val schema = flow.getSchema()
    assertEquals(Some(3L), schema.getCount)
    // The range covers only features 1 and 2, giving x from 1 to 3 and y from 1 to 4; the null
    // geometry adds nothing to it.
    assertEquals(new WKTReader().read("POLYGON ((1 1, 1 4, 3 4, 3 1, 1 1))"), schema.getRange.get)
    val read = flow.read(schema).flatten.sortBy(_.getAttribute("name").toString)
    assertEquals(Seq("road-1", "road-2", "road-4"), read.map(_.getAttribute("name")))
    // road-4 sorts last, and its geometry comes back null.
    assertNull(read.last.getDefaultGeometry)
  }

  @ParameterizedTest
  @ValueSource(strings = Array("orc", "parquet"))
  def cqlOnDatasetWithoutGeometry(format: String): Unit = {
    val flow = CallerFlow(format, s"$root/ns/lanes")
    val plain = SimpleFeatureTypes.createType("lanes", "name:String,lanes:Integer")
    val avs = flow.schema(plain)
    flow.create(avs)
    flow.write(avs, Seq((1 to 3).map(i => SimpleFeatureBuilder.build(plain, Array[AnyRef](s"road-$i", Int.box(i)), s"$i"))))

    // A schema without geometry is typed NORMAL and has no query range. The read still returns all
    // three rows despite lanes > 1.
    val schema = flow.getSchema(Map(AtlasVectorSchema.SCHEMA_FILTER_CQL -> "lanes > 1"))
    assertEquals(DataManager.DataType.NORMAL, schema.getUserData.get(DataManager.DATA_TYPE))
    assertEquals(None, schema.getQueryRange)
    assertEquals(3, flow.read(schema).flatten.size)
  }

  @Test
  def orcReaderReadsTheRequestedColumns(): Unit = {
    val flow = CallerFlow("orc", s"$root/ns/columns")
    val avs = flow.schema(sft)
    flow.create(avs)
    flow.write(avs, Seq(features(1 to 3)))
    // Picks the first .orc file written under the dataset directory.
    val file = new java.io.File(s"$root/ns/columns").listFiles().filter(_.getName.endsWith(".orc")).head

    // 按搜索参数读取时只取请求的列（及外包矩形列）
    val requested = SimpleFeatureTypes.createType("columns", "name:String,len:Long")
    // The search argument lanes < 10 matches every written row, so all three rows come back.
    val sarg = SearchArgumentFactory.newBuilder().startAnd().lessThan("lanes", PredicateLeaf.Type.LONG, Long.box(10L)).end().build()
    // Passes the requested type twice, the file path, the search argument together with the column
    // name it refers to, and the name and len columns to read.
    val read = SimpleFeatureOrcReader.getIterator(requested, requested, new Configuration(), new Path(file.toURI), None,
      Some(SearchArgumentFilter(sarg, Array("lanes"))), Some(Set("name", "len"))).toList
    // len is ten times the id, giving 10, 20 and 30.
    assertEquals(Seq("road-1" -> 10L, "road-2" -> 20L, "road-3" -> 30L),
      read.map(sf => sf.getAttribute("name") -> sf.getAttribute("len")))
  }
}
