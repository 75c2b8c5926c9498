/*
 * Checks the "geo" key-value metadata that the parquet plugin puts into the footer of the files it
 * writes. writeGeo creates and writes one partition through CallerFlow, then parses that footer
 * entry of the first .parquet file as JSON. The tests read version, primary column, encoding,
 * bbox, geometry types, the bbox covering and the CRS code from it. A CRS without an EPSG code
 * must leave the crs key out.
 */
package com.garralin.atlas.data.vector.parquet

import java.nio.file.Files

import com.garralin.atlas.test.CallerFlow
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.parquet.hadoop.ParquetFileReader
import org.apache.parquet.hadoop.util.HadoopInputFile
import org.geotools.feature.simple.{SimpleFeatureBuilder, SimpleFeatureTypeBuilder}
import org.geotools.referencing.CRS
import org.json4s._
import org.json4s.jackson.JsonMethods
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.io.WKTReader
import org.opengis.referencing.crs.CoordinateReferenceSystem

class GeoParquetMetadataTest {
  /**
   * JUnit Jupiter creates a new instance per test method by default, so each test writes under its
   * own temp root.
   */
  private val root = Files.createTempDirectory("geoparquet").toFile
  /**
   * json4s extract needs an implicit Formats in scope.
   */
  private implicit val formats: DefaultFormats.type = DefaultFormats

  /**
   * 写入给定坐标系的几何，返回第一个parquet文件中的geo元数据
   */
  private def writeGeo(crs: CoordinateReferenceSystem, wkts: String*): JValue = {
    val builder = new SimpleFeatureTypeBuilder()
    builder.setName("roads")
    builder.add("name", classOf[String])
    // The column is bound to plain Geometry, so one column can hold both points and lines.
    builder.add("geom", classOf[Geometry], crs)
    val sft = builder.buildFeatureType()
    val flow = CallerFlow("parquet", s"$root/ns/roads")
    val avs = flow.schema(sft)
    flow.create(avs)
    flow.write(avs, Seq(wkts.zipWithIndex.map { case (wkt, i) =>
      SimpleFeatureBuilder.build(sft, Array[AnyRef](s"f$i", new WKTReader().read(wkt)), s"$i")
    }))
    // Both writeGeo calls in one test use the same dataset path, and only the first .parquet file
    // found is read.
    val file = new java.io.File(s"$root/ns/roads").listFiles().filter(_.getName.endsWith(".parquet")).head
    val reader = ParquetFileReader.open(HadoopInputFile.fromPath(new Path(file.toURI), new Configuration()))
    try JsonMethods.parse(reader.getFooter.getFileMetaData.getKeyValueMetaData.get("geo")) finally reader.close()
  }

  @Test
  def geoMetadataHasBboxTypesCoveringAndCrs(): Unit = {
    // POINT (1 2) and LINESTRING (3 4, 5 6) give xmin 1, ymin 2, xmax 5 and ymax 6, which is the
    // expected bbox.
    val geo = writeGeo(CRS.decode("EPSG:4326", true), "POINT (1 2)", "LINESTRING (3 4, 5 6)")
    assertEquals("1.1.0", (geo \ "version").extract[String])
    assertEquals("geom", (geo \ "primary_column").extract[String])
    val column = geo \ "columns" \ "geom"
    assertEquals("WKB", (column \ "encoding").extract[String])
    assertEquals(Seq(1.0, 2.0, 5.0, 6.0), (column \ "bbox").extract[Seq[Double]])
    assertEquals(Set("Point", "LineString"), (column \ "geometry_types").extract[Set[String]])
    // The covering points xmin at field xmin of the struct column geom_bbox.
    assertEquals(Seq("geom_bbox", "xmin"), (column \ "covering" \ "bbox" \ "xmin").extract[Seq[String]])
    assertEquals(4326, (column \ "crs" \ "id" \ "code").extract[Int])

    val mercator = writeGeo(CRS.decode("EPSG:3857", true), "POINT (100 200)") \ "columns" \ "geom"
    assertEquals(3857, (mercator \ "crs" \ "id" \ "code").extract[Int])
  }

  @Test
  def crsWithoutEpsgCodeIsLeftOut(): Unit = {
    // This CRS is parsed from WKT with no authority code, so no EPSG id can be found for it.
    val custom = CRS.parseWKT("GEOGCS[\"custom\", DATUM[\"custom datum\", SPHEROID[\"custom sphere\", 6371000, 0]], " +
      "PRIMEM[\"Greenwich\", 0], UNIT[\"degree\", 0.017453292519943295]]")
    val column = writeGeo(custom, "POINT (1 2)") \ "columns" \ "geom"
    assertEquals(JNothing, column \ "crs")
    assertEquals("WKB", (column \ "encoding").extract[String])
  }
}
