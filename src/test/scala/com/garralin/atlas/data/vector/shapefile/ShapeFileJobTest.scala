/*
 * Round-trip tests of the shapefile plugin through CallerFlow under a temp directory. The tests
 * check the raw header bytes of .shp, .shx and .dbf, and the schema read back: the geometry
 * renamed to the_geom, DBF-truncated field names and the CRS. They also cover how createSchema
 * rejects or replaces an existing dataset, polygon holes, and that deleting a schema removes every
 * sibling file.
 */
package com.garralin.atlas.data.vector.shapefile

import java.io.File
import java.nio.file.Files
import java.nio.{ByteBuffer, ByteOrder}

import com.garralin.atlas.common.error.{ExistException, NotImplementedException}
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.test.CallerFlow
import org.geotools.feature.simple.{SimpleFeatureBuilder, SimpleFeatureTypeBuilder}
import org.geotools.referencing.CRS
import org.locationtech.jts.geom.Polygon
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.locationtech.geomesa.utils.geotools.SimpleFeatureTypes
import org.locationtech.jts.io.WKTReader
import org.opengis.feature.simple.SimpleFeatureType

import scala.collection.JavaConverters._

class ShapeFileJobTest {
  private val root = Files.createTempDirectory("shp").toFile

  /**
   * Attributes are filled by position as "road-i", i, i + 0.5 and the geometry, so the type must
   * have a string, an integer, a double and a geometry in that order. The parcels type below
   * reuses this helper, so its first column gets "road-i".
   */
  private def write(flow: CallerFlow, sft: SimpleFeatureType, wkts: Seq[String], createParams: Map[String, String] = Map.empty): Unit = {
    val avs = flow.schema(sft)
    flow.create(avs, createParams)
    flow.write(avs, Seq(wkts.zipWithIndex.map { case (wkt, i) =>
      SimpleFeatureBuilder.build(sft, Array[AnyRef](s"road-$i", Int.box(i), Double.box(i + 0.5), new WKTReader().read(wkt)), s"$i")
    }))
  }

  private val lines = SimpleFeatureTypes.createType("roads", "name:String,lanes:Integer,width:Double,*geom:LineString:srid=4326")

  @Test
  def writeReadAndDeleteAValidShapefile(): Unit = {
    val flow = CallerFlow("shapefile", s"$root/ns/roads")
    write(flow, lines, Seq("LINESTRING (1 2, 3 4)", "LINESTRING (0 5, 2 1)"))
    assertTrue(flow.storageInfo.existSchema(flow.name))

    // 文件头：文件长度(16位字)、外包矩形与记录数
    def bytes(ext: String) = ByteBuffer.wrap(Files.readAllBytes(new File(s"$root/ns/roads$ext").toPath))
    val shp = bytes(".shp")
    val shx = bytes(".shx")
    // The file code is big-endian at byte 0, and the file length at byte 24 counts 16-bit words,
    // i.e. byte size / 2.
    assertEquals(9994, shp.getInt(0))
    assertEquals(shp.capacity() / 2, shp.getInt(24))
    assertEquals(shx.capacity() / 2, shx.getInt(24))
    // From byte 28 the header is little-endian. Shape type 3 is polyline, and the bbox from (1 2,
    // 3 4) and (0 5, 2 1) is xmin 0, ymin 1, xmax 3, ymax 5.
    shp.order(ByteOrder.LITTLE_ENDIAN)
    assertEquals(3, shp.getInt(32))
    assertEquals(Seq(0.0, 1.0, 3.0, 5.0), (0 until 4).map(i => shp.getDouble(36 + 8 * i)))
    // The .shx file is a 100-byte header plus 8 bytes per record, so the record count is 2.
    assertEquals(2, (shx.capacity() - 100) / 8)
    // The .dbf record count is a little-endian int at byte 4.
    assertEquals(2, ByteBuffer.wrap(Files.readAllBytes(new File(s"$root/ns/roads.dbf").toPath)).order(ByteOrder.LITTLE_ENDIAN).getInt(4))
    assertTrue(new File(s"$root/ns/roads.prj").exists())

    val schema = flow.getSchema(Map(AtlasVectorSchema.SCHEMA_SELECT_COLUMNS -> "the_geom,name"))
    assertEquals(4326, com.garralin.atlas.data.vector.common.crs.FIND_SRID(schema.getCRS))
    assertEquals("2", schema.getUserData.get("atlas.geometry.type").toString)
    // Only the_geom and name were selected, so each feature read back has 2 attributes.
    val read = flow.read(schema).flatten
    assertEquals(Seq("road-0", "road-1"), read.map(_.getAttribute("name")))
    // Lines read back as MultiLineString.
    assertEquals(new WKTReader().read("MULTILINESTRING ((1 2, 3 4))"), read.head.getDefaultGeometry)
    assertEquals(2, read.head.getAttributeCount)

    assertTrue(flow.storageInfo.deleteSchema(flow.name))
    assertFalse(flow.storageInfo.existSchema(flow.name))
    // Deletion must remove .shp, .shx, .dbf and .prj, leaving the directory empty.
    assertEquals(Seq.empty, new File(s"$root/ns").list().toSeq)
  }

  @Test
  def createSchemaReplacesOrRejectsExisting(): Unit = {
    val flow = CallerFlow("shapefile", s"$root/ns/roads")
    write(flow, lines, Seq("LINESTRING (1 2, 3 4)"))
    // Both rejected creates must leave the existing files in place.
    assertThrows(classOf[ExistException], () => flow.create(flow.schema(lines), Map(AtlasStorageInfo.STORAGE_WRITE_FORCE -> "false")))
    assertThrows(classOf[NotImplementedException], () => flow.create(flow.schema(lines), Map(AtlasStorageInfo.STORAGE_IS_APPEND -> "true")))
    assertTrue(flow.storageInfo.existSchema(flow.name))

    // A plain create replaces the dataset, so 3 features are read back, not 4.
    write(flow, lines, Seq("LINESTRING (5 5, 6 6)", "LINESTRING (7 7, 8 8)", "LINESTRING (9 9, 1 1)"))
    assertEquals(3, flow.read(flow.getSchema()).flatten.size)
  }

  @Test
  def polygonWithHoleRoundTrip(): Unit = {
    val builder = new SimpleFeatureTypeBuilder()
    builder.setName("parcels")
    // DBF字段名最多10个字节：中文名按字节截断，截断后重名的末尾换成序号
    builder.add("地块编号", classOf[String])
    builder.add("population_2010", classOf[Integer])
    builder.add("population_2020", classOf[java.lang.Double])
    builder.add("geom", classOf[Polygon], CRS.decode("EPSG:4490", true))
    val sft = builder.buildFeatureType()
    val flow = CallerFlow("shapefile", s"$root/ns/parcels")
    // 外环逆时针、洞顺时针写入，读回时方向由shapefile规则决定
    val polygon = "POLYGON ((0 0, 10 0, 10 10, 0 10, 0 0), (2 2, 2 4, 4 4, 4 2, 2 2))"
    write(flow, sft, Seq(polygon, "POLYGON ((20 20, 30 20, 30 30, 20 20))"))
    val read = flow.read(flow.getSchema()).flatten.map(_.getDefaultGeometry.asInstanceOf[org.locationtech.jts.geom.Geometry])
    // equalsTopo is used because ring direction and start point can change on the way through the
    // file.
    assertTrue(read.head.equalsTopo(new WKTReader().read(polygon)))
    assertEquals(1, read.head.getNumGeometries)
    assertTrue(read(1).equalsTopo(new WKTReader().read("POLYGON ((20 20, 30 20, 30 30, 20 20))")))
    val schema = flow.getSchema()
    assertEquals(4490, com.garralin.atlas.data.vector.common.crs.FIND_SRID(schema.getCRS))
    // "地块编号" is 12 UTF-8 bytes and is cut to 9, giving "地块编". "population_2010" is cut to
    // "population". "population_2020" would cut to the same name, so it is cut to 9 bytes plus
    // "1", giving "populatio1".
    assertEquals(Seq("the_geom", "地块编", "population", "populatio1"), schema.getAttributeDescriptors.asScala.map(_.getLocalName))
    // The values are those the write helper gave the second feature, and the Integer and Double
    // columns keep their types.
    assertEquals(Seq[AnyRef]("road-1", Int.box(1), Double.box(1.5)),
      Seq("地块编", "population", "populatio1").map(flow.read(schema).flatten.apply(1).getAttribute))
  }
}
