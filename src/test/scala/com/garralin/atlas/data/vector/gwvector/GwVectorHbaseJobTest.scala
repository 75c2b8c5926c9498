/*
 * Runs the gw-vector dataset against an in-process HBase mini cluster. It covers URL parsing,
 * create, appending writes with summed counts, reads by partition and by CQL, envelope filtering
 * on region servers, column transforms, coprocessor ordering and connection thread cleanup. The
 * cluster starts once for the class, and startCluster also packs the coprocessor class from the
 * test classpath into a temp jar whose URI it publishes as a system property before any table is
 * created. Most tests derive their own table name from the shared url, then delete the schema and
 * close the store.
 */
package com.garralin.atlas.data.vector.gwvector

import java.io.FileOutputStream
import java.nio.file.Files
import java.util.jar.{JarEntry, JarOutputStream}

import com.garralin.atlas.common.error.{ExistException, NotEqualException, NotFoundException, NotSupportException}
import com.garralin.atlas.data.common.data.AtlasDataStore
import com.garralin.atlas.data.common.storage.{AtlasDataParams, AtlasStorageInfo}
import com.garralin.atlas.data.storage.nosql.hbase.HbaseStorageInfo
import com.garralin.atlas.data.vector.common.feature.sf.{SimpleFeatureBuilderUtils, Transform}
import com.garralin.atlas.data.vector.common.feature.sft.RichSimpleFeatureType
import com.garralin.atlas.data.vector.gwvector.dao.GwVectorDMHbaseRDao
import com.garralin.atlas.data.vector.gwvector.storage.common.GwVectorDataParams
import com.garralin.atlas.data.vector.serialization.kryo.KryoFeatureSerializer
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.index.vector.common.geomesa.IndexKeySpaceFactory
import com.garralin.atlas.test.CallerFlow
import org.apache.hadoop.hbase.{HBaseTestingUtility, TableName}
import org.apache.hadoop.hbase.client.{Get, Table, TableDescriptorBuilder}
import org.apache.hadoop.hbase.coprocessor.MultiRowMutationEndpoint
import org.apache.hadoop.hbase.util.{EnvironmentEdgeManager, ManualEnvironmentEdge}
import org.geotools.feature.simple.{SimpleFeatureBuilder, SimpleFeatureTypeBuilder}
import org.geotools.referencing.CRS
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.locationtech.jts.geom.{Envelope, Point}
import org.locationtech.jts.io.WKTReader
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}
import org.opengis.filter.Filter

import scala.collection.JavaConverters._

/**
 * gw-vector作业，hbase为测试进程内的mini集群
 */
@TestInstance(Lifecycle.PER_CLASS)
class GwVectorHbaseJobTest {
  /**
   * Owns the mini cluster, which startCluster starts and stopCluster shuts down.
   */
  private val utility = new HBaseTestingUtility()
  private var url: String = _

  /**
   * Built by hand so the geometry carries EPSG:4490 in longitude-first order, which FIND_SRID
   * checks later.
   */
  private val sft: SimpleFeatureType = {
    val builder = new SimpleFeatureTypeBuilder()
    builder.setName("roads")
    builder.add("name", classOf[String])
    builder.add("lanes", classOf[Integer])
    builder.add("geom", classOf[Point], CRS.decode("EPSG:4490", true))
    builder.buildFeatureType()
  }

  /**
   * Feature i has name road-i, lanes i, a point at (i i) and id i.
   */
  private def features(ids: Range): Seq[SimpleFeature] = ids.map(i =>
    SimpleFeatureBuilder.build(sft, Array[AnyRef](s"road-$i", Int.box(i), new WKTReader().read(s"POINT ($i $i)")), s"$i"))

  @BeforeAll
  def startCluster(): Unit = {
    utility.startMiniCluster()
    url = s"hbase://127.0.0.1:${utility.getZkCluster.getClientPort}/ns/roads"
    // 区域服务器从jar加载coprocessor类
    val jar = Files.createTempFile("atlas-coprocessor", ".jar")
    // Turns the fully qualified class name into a jar entry path, so a.b.C becomes a/b/C.class.
    val name = HbaseStorageInfo.COPROCESSOR_CLASS.replace('.', '/') + ".class"
    val out = new JarOutputStream(new FileOutputStream(jar.toFile))
    try {
      out.putNextEntry(new JarEntry(name))
      // Copies the compiled class bytes from the test classpath into the jar.
      out.write(getClass.getClassLoader.getResourceAsStream(name).readAllBytes())
    } finally out.close()
    System.setProperty(HbaseStorageInfo.COPROCESSOR_JAR_PATH, jar.toUri.toString)
  }

  @AfterAll
  def stopCluster(): Unit = utility.shutdownMiniCluster()

  @Test
  def dataParamsParseUrls(): Unit = {
    val params = new GwVectorDataParams
    // The table name is lower-cased, so Roads becomes roads.
    val (name, urlParams) = params.extractUrlParams(Map(AtlasDataParams.DATA_URL -> "hbase://zk1:2181/ns/Roads"))
    assertEquals(("ns", "roads"), (name.nameSpace, name.localName))
    assertEquals("hbase", urlParams(AtlasStorageInfo.STORAGE_FORMAT))
    // The write defaults are xz2 at level 12, the same as for ORC.
    assertEquals(Map(IndexKeySpaceFactory.SPATIAL_KEY -> "xz2", "atlas.index.storage.xz2.level" -> "12"),
      params.extractWriteParams(Map.empty))
    assertThrows(classOf[NotSupportException], () => params.extractCreateSchemaParams(Map(IndexKeySpaceFactory.SPATIAL_KEY -> "z3")))
    // A URL without the hbase scheme is rejected with NotFoundException.
    assertThrows(classOf[NotFoundException], () => params.extractUrlParams(Map(AtlasDataParams.DATA_URL -> "ns/roads")))
  }

  @Test
  def createWriteReadAndDelete(): Unit = {
    val flow = CallerFlow("gw-vector", url)
    val avs = flow.schema(sft)
    flow.create(avs)
    assertTrue(flow.storageInfo.existSchema(flow.name))
    // A second create with write force off must fail because the table now exists.
    assertThrows(classOf[ExistException], () => flow.create(avs, Map(AtlasStorageInfo.STORAGE_WRITE_FORCE -> "false")))
    flow.write(avs, Seq(features(1 to 3)))
    // 追加写入的数量累加到结构行；时钟停住，结构行的删除与重写落在同一毫秒
    val edge = new ManualEnvironmentEdge()
    edge.setValue(System.currentTimeMillis())
    EnvironmentEdgeManager.injectEdge(edge)
    // Resetting in finally keeps the frozen clock from leaking into later HBase operations.
    try flow.write(avs, Seq(features(4 to 5))) finally EnvironmentEdgeManager.reset()
    // The namespace listing includes the new table.
    assertTrue(flow.storageInfo.getAllDataSetNames("ns").contains("roads"))

    val schema = flow.getSchema()
    // The count is 3 + 2 from the two writes.
    assertEquals(Some(5L), schema.getSimpleFeatureTypes.head.getCount)
    assertEquals(Some(1.toByte), schema.getGeometryType)
    assertEquals(Some(0), schema.getGeometryDimension)
    assertEquals(4490, com.garralin.atlas.data.vector.common.crs.FIND_SRID(schema.getCRS))

    // Asks for two partitions through PREFER_PARTITION_NUM.
    val partitions = flow.read(schema, Map(AtlasDataSetProviderKey -> "2"))
    assertEquals(2, partitions.size)
    assertEquals((1 to 5).map(i => s"road-$i"), partitions.flatten.map(_.getAttribute("name").toString).sorted)

    val cql = Map(AtlasVectorSchema.SCHEMA_FILTER_CQL -> "BBOX(geom, 1.5, 1.5, 3.5, 3.5) AND lanes > 2")
    // Only road-3 is inside the 1.5 to 3.5 box with lanes > 2; road-2 is inside the box but has
    // only 2 lanes.
    assertEquals(Seq("road-3"), flow.read(flow.getSchema(cql), cql).flatten.map(_.getAttribute("name")))

    assertTrue(flow.storageInfo.deleteSchema(flow.name))
    assertFalse(flow.storageInfo.existSchema(flow.name))
    // Deleting the schema also drops the HBase table ns:roads.
    assertFalse(utility.getAdmin.tableExists(org.apache.hadoop.hbase.TableName.valueOf("ns:roads")))
    flow.store.close()
  }

  /**
   * Declared after the method that uses it, but class vals are all set during construction, so it
   * is already set when tests run.
   */
  private val AtlasDataSetProviderKey = com.garralin.atlas.data.common.dataset.AtlasDataSetProvider.PREFER_PARTITION_NUM

  @Test
  def appendComparesAttributesAndEnvelopeReadFilters(): Unit = {
    val flow = CallerFlow("gw-vector", url.replace("roads", "parcels"))
    val avs = flow.schema(sft)
    flow.create(avs)
    flow.write(avs, Seq(features(1 to 4)))

    // retype keeps geom and lanes and drops name; adding width then gives an attribute set that
    // differs from the stored one.
    val other = SimpleFeatureTypeBuilder.retype(sft, "geom", "lanes")
    val builder = new SimpleFeatureTypeBuilder()
    builder.init(other)
    builder.add("width", classOf[java.lang.Double])
    // Appending to an existing table requires matching attributes, so the different set throws
    // NotEqualException.
    assertThrows(classOf[NotEqualException], () =>
      flow.create(flow.schema(builder.buildFeatureType()), Map(AtlasStorageInfo.STORAGE_IS_APPEND -> "true")))

    // 外包矩形过滤由区域服务器上的EnvelopeComparator完成
    val schema = flow.getSchema()
    // Cast to the HBase read DAO so queryWithReader can be called directly.
    val dao = flow.storageInfo.getAtlasDataSetReadDao(schema, Map.empty).asInstanceOf[GwVectorDMHbaseRDao]
    val table: Table = dao._getTable(org.apache.hadoop.hbase.TableName.valueOf("ns:parcels"))
    // Reads with no builder, the no-op transform and an include filter, limited by an envelope
    // from 1.5 to 3.5 on both axes; only the points (2 2) and (3 3) fall inside it.
    val read = dao.queryWithReader[SimpleFeature, org.apache.hadoop.hbase.filter.Filter](
      KryoFeatureSerializer(schema.getSimpleFeatureTypes.head), null, table, new com.garralin.atlas.data.vector.common.feature.sf.NoTransform,
      null, Filter.INCLUDE, null, -1, new Envelope(1.5, 3.5, 1.5, 3.5)).toList
    assertEquals(Seq("road-2", "road-3"), read.map(_.getAttribute("name").toString).sorted)
    // 按行键读取时经转换得到所选的列
    val oSft = schema.getSimpleFeatureTypes.head
    // retype orders the attributes lanes, then name, so each transformed feature carries [i,
    // road-i].
    val selected = SimpleFeatureTypeBuilder.retype(oSft, "lanes", "name")
    // No envelope is given here, so all four rows are read.
    val transformed = dao.queryWithReader[SimpleFeature, org.apache.hadoop.hbase.filter.Filter](
      KryoFeatureSerializer(oSft), SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(selected), table,
      Transform.getTransform(oSft, selected), null, Filter.INCLUDE, null, -1, null).toList
    table.close()
    // Sorting on the lanes value as text orders 1 to 4 correctly because every value is a single
    // digit.
    assertEquals((1 to 4).map(i => Seq(Int.box(i), s"road-$i")), transformed.map(_.getAttributes.asScala.toSeq).sortBy(_.head.toString))
    flow.storageInfo.deleteSchema(flow.name)
    flow.store.close()
  }

  @Test
  def readWithoutSpatialKeyIsNotSupported(): Unit = {
    val flow = CallerFlow("gw-vector", url.replace("roads", "bare"))
    val avs = flow.schema(sft)
    flow.create(avs)
    val schema = flow.getSchema()
    // Removing the spatial key from the user data makes the read path reject the schema.
    schema.getSimpleFeatureTypes.head.getUserData.remove(IndexKeySpaceFactory.SPATIAL_KEY)
    assertThrows(classOf[NotSupportException], () => flow.read(schema))
    flow.storageInfo.deleteSchema(flow.name)
    flow.store.close()
  }

  @Test
  def readsWithAnotherCoprocessorBeforeOurs(): Unit = {
    val flow = CallerFlow("gw-vector", url.replace("roads", "loaded"))
    val avs = flow.schema(sft)
    flow.create(avs)
    flow.write(avs, Seq(features(1 to 3)))
    // 表上先有一个从classpath加载、没有jar路径的协处理器
    val admin = utility.getAdmin
    val tableName = TableName.valueOf("ns:loaded")
    // Keeps this project's coprocessor descriptor so it can be re-added after the other
    // coprocessor.
    val ours = admin.getDescriptor(tableName).getCoprocessorDescriptors.asScala.find(_.getClassName == HbaseStorageInfo.COPROCESSOR_CLASS).get
    // Rebuilds the descriptor with MultiRowMutationEndpoint first and this project's coprocessor
    // second.
    admin.modifyTable(TableDescriptorBuilder.newBuilder(admin.getDescriptor(tableName)).removeCoprocessor(HbaseStorageInfo.COPROCESSOR_CLASS)
      .setCoprocessor(classOf[MultiRowMutationEndpoint].getName).setCoprocessor(ours).build())
    assertEquals(Seq("road-1", "road-2", "road-3"), flow.read(flow.getSchema()).flatten.map(_.getAttribute("name").toString).sorted)
    flow.storageInfo.deleteSchema(flow.name)
    flow.store.close()
  }

  @Test
  def closingAConnectionStopsItsThreads(): Unit = {
    val flow = CallerFlow("gw-vector", url)
    val info = flow.storageInfo.asInstanceOf[HbaseStorageInfo]
    // Opens a new connection from the storage parameters, separate from the one the flow uses.
    val conn = info.createNewConnection(flow.storageInfo.getStorageParams)
    val table = conn.getTable(TableName.valueOf(HbaseStorageInfo.getMetaTableName))
    // A two-row batch get makes the connection do real work before it is closed.
    table.get(Seq(new Get("a".getBytes), new Get("b".getBytes)).asJava)
    table.close()
    conn.close()
    // Threads are matched by the name prefix HConnection or by the connection's toString.
    val threads = Thread.getAllStackTraces.keySet.asScala.filter(t => t.getName.startsWith("HConnection") || t.getName.startsWith(conn.toString))
    // Gives each matching thread up to one second to finish before checking which are still alive.
    threads.foreach(_.join(1000))
    assertEquals(Set.empty, threads.filter(_.isAlive).map(_.getName))
    flow.store.close()
  }
}
