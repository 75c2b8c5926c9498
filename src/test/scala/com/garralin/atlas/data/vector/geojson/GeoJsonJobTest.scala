/*
 * Reads a three-feature GeoJSON collection passed inline, either as clob text or as a base64 blob,
 * and checks the inferred schema, its statistics and the decoded features. Attribute types are
 * inferred per property: integers become Long, decimals become Double, and arrays stay as JSON
 * strings. Content that is not a FeatureCollection, invalid base64 and any schema creation all
 * fail with NotSupportException.
 */
package com.garralin.atlas.data.vector.geojson

import java.nio.charset.StandardCharsets
import java.util.Base64

import com.garralin.atlas.common.error.NotSupportException
import com.garralin.atlas.data.vector.common.crs.FIND_SRID
import com.garralin.atlas.test.CallerFlow
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.io.WKTReader

import scala.collection.JavaConverters._

class GeoJsonJobTest {
  /**
   * Uses mixed ids (a string, a number and none), a null geometry, and property sets that differ
   * from feature to feature.
   */
  private val collection =
    """{"type":"FeatureCollection","features":[
      |{"type":"Feature","id":"a","properties":{"name":"桥","lanes":2},"geometry":{"type":"Point","coordinates":[1,2]}},
      |{"type":"Feature","id":7,"properties":{"width":3.5,"lanes":4,"open":true},"geometry":{"type":"LineString","coordinates":[[0,0],[4,3]]}},
      |{"type":"Feature","properties":{"name":"路","tags":["x"]},"geometry":null}]}""".stripMargin

  /**
   * Builds a GeoJSON flow for the URL and returns its schema, a copy of its user data and all of
   * its features.
   */
  private def readBack(url: String) = {
    val flow = CallerFlow("geojson", url)
    val schema = flow.getSchema()
    // afterRead清空结构的用户数据，先保留一份
    val userData = new java.util.HashMap[AnyRef, AnyRef](schema.getUserData)
    (schema, userData, flow.read(schema).flatten)
  }

  @Test
  def clobAndBlobContentGiveTheSchemaAndFeatures(): Unit = {
    val (schema, userData, features) = readBack(s"clob:$collection")
    // The expected attributes are the union of property names in first-seen order, with the
    // geometry column last.
    assertEquals(Seq("name" -> classOf[String], "lanes" -> classOf[java.lang.Long], "width" -> classOf[java.lang.Double],
      "open" -> classOf[java.lang.Boolean], "tags" -> classOf[String], "geometry" -> classOf[Geometry]),
      schema.getAttributeDescriptors.asScala.map(d => d.getLocalName -> d.getType.getBinding))
    assertEquals("geometry", schema.getGeomField)
    assertEquals(4326, FIND_SRID(schema.getCRS))
    assertEquals("3", userData.get("atlas.count").toString)
    assertEquals("2", userData.get("atlas.geometry.type").toString)
    // The range is the box around the point (1 2) and the line from (0 0) to (4 3): x from 0 to 4
    // and y from 0 to 3.
    assertEquals(new WKTReader().read("POLYGON ((0 0, 0 3, 4 3, 4 0, 0 0))"), userData.get("atlas.range"))

    // String and numeric ids both come back as text; only the first two are checked because the
    // third feature has no id.
    assertEquals(Seq("a", "7"), features.take(2).map(_.getID))
    // Properties a feature lacks read as null.
    assertEquals(Seq[AnyRef]("桥", Long.box(2), null, null, null, new WKTReader().read("POINT (1 2)")), features.head.getAttributes.asScala)
    assertEquals(Seq[AnyRef](null, Long.box(4), Double.box(3.5), java.lang.Boolean.TRUE, null), features(1).getAttributes.asScala.take(5))
    // The tags array is kept as its JSON text.
    assertEquals(Seq[AnyRef]("路", "[\"x\"]", null), Seq("name", "tags", "geometry").map(features(2).getAttribute))

    // The same collection, UTF-8 encoded and base64 encoded under an upper-case BLOB prefix, must
    // decode to the same attributes and ids.
    val blob = Base64.getEncoder.encodeToString(collection.getBytes(StandardCharsets.UTF_8))
    val (_, _, blobFeatures) = readBack(s"BLOB:$blob")
    assertEquals(features.map(_.getAttributes), blobFeatures.map(_.getAttributes))
    assertEquals(features.take(2).map(_.getID), blobFeatures.take(2).map(_.getID))
  }

  @Test
  def contentThatIsNotGeoJsonAndWritesAreRejected(): Unit = {
    // A single Point object is not a FeatureCollection, so it is rejected.
    assertThrows(classOf[NotSupportException], () => CallerFlow("geojson", "clob:{\"type\":\"Point\"}").getSchema())
    assertThrows(classOf[NotSupportException], () => CallerFlow("geojson", "blob:not base64!").getSchema())
    val flow = CallerFlow("geojson", s"clob:$collection")
    // Inline GeoJSON content is read-only, so creating a schema from it fails.
    assertThrows(classOf[NotSupportException], () => flow.create(flow.getSchema()))
  }
}
