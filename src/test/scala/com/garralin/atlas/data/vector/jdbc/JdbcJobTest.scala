/*
 * Integration tests that drive the jdbc plugin through CallerFlow against a local PostGIS
 * database. Before each test, createParcels rebuilds public.parcels with five rows, so every test
 * starts from the same data. The tests read schemas, partitions and features, check partitioning
 * options and their errors, and create, write and drop a roads table. Every test ends with
 * poolsReleased, which requires each pooled data source's counter to be back to zero after the
 * plugin calls.
 */
package com.garralin.atlas.data.vector.jdbc

import java.sql.DriverManager

import com.garralin.atlas.common.error.{ExistException, NotFoundException, NotSupportException, VerificationException}
import com.garralin.atlas.data.common.dataset.AtlasDataSetProvider
import com.garralin.atlas.data.common.storage.{AtlasDataParams, AtlasStorageInfo}
import com.garralin.atlas.data.vector.jdbc.storage.common.JdbcStorageInfo
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.test.CallerFlow
import com.garralin.data.vector.jdbc.common.JdbcPoolManager
import org.geotools.feature.simple.SimpleFeatureBuilder
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}
import org.locationtech.geomesa.utils.geotools.SimpleFeatureTypes
import org.locationtech.jts.geom.Geometry
import org.locationtech.jts.io.WKTReader

import scala.collection.JavaConverters._

/**
 * jdbc作业，数据库为 .ci/postgres 在127.0.0.1上启动的PostgreSQL/PostGIS，端口取自 atlas.test.jdbc.port
 */
class JdbcJobTest {
  /**
   * The system property wins over the environment variable, and 54329 is the last fallback. The
   * same port feeds both the plugin's connect params and the direct JDBC connection in
   * createParcels.
   */
  private val port = sys.props.getOrElse("atlas.test.jdbc.port", sys.env.getOrElse("ATLAS_TEST_JDBC_PORT", "54329"))
  /**
   * These keys reach the plugin as extra params through flow. The credentials must match the ones
   * hard-coded in createParcels, or the fixture and the plugin would see different databases.
   */
  private val connect = Map("host" -> "127.0.0.1", "port" -> port, "database" -> "atlas_test", "user" -> "atlas", "passwd" -> "atlas")
  /**
   * The ring's segments (0 0)-(2 2) and (2 0)-(0 2) cross at (1 1), so this polygon is invalid.
   * The repair path must turn it valid, and the raw path must return it unchanged.
   */
  private val bowtie = "MULTIPOLYGON (((0 0, 2 2, 2 0, 0 2, 0 0)))"

  private def flow(url: String, extra: Map[String, String] = Map.empty) = CallerFlow("jdbc", url, connect ++ extra)

  private def poolsReleased(): Unit =
    // The check passes only when the first element of every pool entry reads zero through get(),
    // so a plugin call that leaves a data source checked out fails the test.
    assertTrue(JdbcPoolManager.jdbcPool.asScala.values.forall(_._1.get() == 0), "pooled data sources released")

  @BeforeEach
  def createParcels(): Unit = {
    // The connection goes straight through DriverManager, bypassing the plugin, so the fixture
    // does not depend on the code under test.
    val conn = DriverManager.getConnection(s"jdbc:postgresql://127.0.0.1:$port/atlas_test", "atlas", "atlas")
    try {
      val statement = conn.createStatement()
      // The table is dropped and recreated rather than truncated, so the serial gid restarts at 1
      // each time and the feature IDs parcels.1 to parcels.5 stay stable.
      statement.execute("DROP TABLE IF EXISTS public.parcels")
      statement.execute("CREATE TABLE public.parcels (gid serial PRIMARY KEY, code varchar, area double precision, " +
        "geom geometry(MultiPolygon, 4326))")
      val insert = conn.prepareStatement("INSERT INTO public.parcels (code, area, geom) VALUES (?, ?, ST_Multi(ST_GeomFromText(?, 4326)))")
      (1 to 5).foreach { i =>
        insert.setString(1, s"p$i")
        // The area is i * 1.5, e.g. 1.5 for p1 and 3.0 for p2, so the filter "area > 2" later
        // keeps p2 to p5.
        insert.setDouble(2, i * 1.5)
        // Row i is the unit square from (i 0) to (i+1 1), except row 5, which is the invalid
        // bowtie.
        insert.setString(3, if (i == 5) bowtie else s"MULTIPOLYGON ((($i 0, ${i + 1} 0, ${i + 1} 1, $i 1, $i 0)))")
        insert.executeUpdate()
      }
    } finally conn.close()
  }

  @Test
  def schemaOfAnExistingTable(): Unit = {
    val parcels = flow("public/parcels")
    assertTrue(parcels.storageInfo.existSchema(parcels.name))
    assertTrue(parcels.storageInfo.getAllDataSetNames("public").contains("parcels"))
    // The selected columns and the CQL filter shape the returned schema. The original feature type
    // at head still describes the whole table.
    val schema = parcels.getSchema(Map(AtlasVectorSchema.SCHEMA_SELECT_COLUMNS -> "gid,geom",
      AtlasVectorSchema.SCHEMA_FILTER_CQL -> "INTERSECTS(geom, POLYGON ((0 0, 3 0, 3 3, 0 0)))"))
    val origin = schema.getSimpleFeatureTypes.head
    // The columns stay in table order. double precision maps to Double, and geometry(MultiPolygon,
    // 4326) maps to a MultiPolygon binding with SRID 4326.
    assertEquals(Seq("gid", "code", "area", "geom"), origin.getAttributeDescriptors.asScala.map(_.getLocalName))
    assertEquals(classOf[java.lang.Double], origin.getDescriptor("area").getType.getBinding)
    assertEquals(classOf[org.locationtech.jts.geom.MultiPolygon], origin.getGeometryDescriptor.getType.getBinding)
    assertEquals(4326, com.garralin.atlas.data.vector.common.crs.FIND_SRID(origin.getCoordinateReferenceSystem))
    assertEquals(Seq("gid", "geom"), schema.getAttributeDescriptors.asScala.map(_.getLocalName))
    // The test expects a query range to be present once a filter CQL is given to getSchema.
    assertTrue(schema.getQueryRange.isDefined)
    assertFalse(parcels.storageInfo.existSchema(flow("public/missing").name))
    poolsReleased()
  }

  @Test
  def readOnePartitionRepairingInvalidPolygons(): Unit = {
    val parcels = flow("public/parcels")
    val cql = Map(AtlasVectorSchema.SCHEMA_FILTER_CQL -> "area > 2")
    // No partition mode is given, so everything comes back in one partition. The filter goes both
    // to getSchema and to read's query params.
    val partitions = parcels.read(parcels.getSchema(cql), cql)
    assertEquals(1, partitions.size)
    val features = partitions.head
    assertEquals(Seq("p2", "p3", "p4", "p5"), features.map(_.getAttribute("code")))
    // p5's bowtie passes this check too, so the test expects repair to be on by default.
    assertTrue(features.forall(_.getDefaultGeometry.asInstanceOf[Geometry].isValid))

    // These are process-wide system properties. They are cleared in finally so that later tests
    // see the defaults even if the read throws.
    System.setProperty("atlas.data.vector.repair", "false")
    System.setProperty("atlas.data.read.stream", "true")
    val raw = try parcels.read(parcels.getSchema()).flatten finally {
      System.clearProperty("atlas.data.vector.repair")
      System.clearProperty("atlas.data.read.stream")
    }
    // With repair off, p5 must equal the inserted WKT exactly.
    assertEquals(new WKTReader().read(bowtie), raw.find(_.getAttribute("code") == "p5").get.getDefaultGeometry)
    poolsReleased()
  }

  @Test
  def readByNumberPerPartition(): Unit = {
    val byNumber = Map(AtlasDataParams.ATLAS_PARTITION_MODE -> "number_per_partition", AtlasDataParams.ATLAS_PARTITION_PARAMS -> "2")
    val parcels = flow("public/parcels", byNumber)
    val partitions = parcels.read(parcels.getSchema())
    // Two features per partition over five rows gives partitions of 2, 2 and 1, hence 3.
    assertEquals(3, partitions.size)
    // The IDs are sorted as strings, which matches numeric order only while they stay single
    // digits.
    assertEquals((1 to 5).map(i => s"parcels.$i"), partitions.flatten.map(_.getID).sorted)

    val preferred = flow("public/parcels", byNumber ++ Map(AtlasDataSetProvider.PREFER_PARTITION_NUM -> "4",
      JdbcStorageInfo.ATLAS_PARTITION_COLUMN -> "gid"))
    val four = preferred.read(preferred.getSchema())
    assertEquals(4, four.size)
    assertEquals(5, four.flatten.map(_.getID).distinct.size)
    poolsReleased()
  }

  @Test
  def partitionErrors(): Unit = {
    val belowOne = flow("public/parcels", Map(AtlasDataParams.ATLAS_PARTITION_MODE -> "number_per_partition",
      AtlasDataParams.ATLAS_PARTITION_PARAMS -> "0"))
    // A per-partition count of 0 must raise VerificationException, while an unknown mode name must
    // raise NotSupportException.
    assertThrows(classOf[VerificationException], () => belowOne.read(belowOne.getSchema()))
    val unknown = flow("public/parcels", Map(AtlasDataParams.ATLAS_PARTITION_MODE -> "by_moon"))
    assertThrows(classOf[NotSupportException], () => unknown.read(unknown.getSchema()))
    poolsReleased()
  }

  @Test
  def createWriteAndDelete(): Unit = {
    val sft = SimpleFeatureTypes.createType("roads", "id:Integer,name:String,*geom:Point:srid=4326")
    // The primary-key column is named through extra params. A name missing from the type ("nope")
    // must make create fail with NotFoundException.
    val roads = flow("public/roads", Map(JdbcStorageInfo.ATLAS_PK_COLUMN -> "id"))
    val avs = roads.schema(sft)
    roads.create(avs)
    // The create with write force "false" must reject the existing table. The plain create on the
    // next line succeeds again, so the test expects the default to replace the table.
    assertThrows(classOf[ExistException], () => roads.create(avs, Map(AtlasStorageInfo.STORAGE_WRITE_FORCE -> "false")))
    assertThrows(classOf[NotFoundException], () => flow("public/roads", Map(JdbcStorageInfo.ATLAS_PK_COLUMN -> "nope")).create(avs))
    roads.create(avs)
    // One partition of three features with ids 10, 20 and 30, points (1 1) to (3 3), and feature
    // IDs "1" to "3".
    roads.write(avs, Seq((1 to 3).map(i =>
      SimpleFeatureBuilder.build(sft, Array[AnyRef](Int.box(i * 10), s"road-$i", new WKTReader().read(s"POINT ($i $i)")), s"$i"))))

    val read = roads.read(roads.getSchema()).flatten
    assertEquals(Seq(10, 20, 30), read.map(_.getAttribute("id")))
    assertEquals(new WKTReader().read("POINT (2 2)"), read(1).getDefaultGeometry)
    assertTrue(roads.storageInfo.deleteSchema(roads.name))
    assertFalse(roads.storageInfo.existSchema(roads.name))
    poolsReleased()
  }
}
