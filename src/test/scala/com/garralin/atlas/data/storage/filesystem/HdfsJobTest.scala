/*
 * Runs the same create, write, read and delete flow for ORC and Parquet against an in-process HDFS
 * cluster, and checks how a Hadoop configuration is built from a conf directory. A single-datanode
 * cluster is started once before all tests and shut down after them; the per-class lifecycle
 * allows this because the callbacks are instance methods. Tests reach the cluster either through
 * its name node port or through a logical nameservice defined in a generated hdfs-site.xml. One
 * test makes the final flush fail and expects the write to report an IOException.
 */
package com.garralin.atlas.data.storage.filesystem

import java.nio.file.Files

import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.storage.filesystem.hdfs.fs.FileSystemFactory
import com.garralin.atlas.dataset.vector.common.AtlasVectorDataSet
import com.garralin.atlas.test.CallerFlow
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.hdfs.MiniDFSCluster
import org.apache.hadoop.hdfs.server.namenode.ha.ConfiguredFailoverProxyProvider
import org.geotools.feature.simple.SimpleFeatureBuilder
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.TestInstance.Lifecycle
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.ValueSource
import org.locationtech.geomesa.utils.geotools.SimpleFeatureTypes
import org.locationtech.jts.io.WKTReader

/**
 * ORC与GeoParquet在hdfs上的作业，hdfs为测试进程内的MiniDFSCluster
 */
@TestInstance(Lifecycle.PER_CLASS)
class HdfsJobTest {
  /**
   * Assigned in startCluster and null until then, so every test depends on the BeforeAll callback
   * having run.
   */
  private var cluster: MiniDFSCluster = _

  @BeforeAll
  def startCluster(): Unit = {
    val conf = new Configuration()
    // Cluster data lives under a fresh temp directory, so separate runs do not share state.
    conf.set(MiniDFSCluster.HDFS_MINIDFS_BASEDIR, Files.createTempDirectory("minidfs").toString)
    cluster = new MiniDFSCluster.Builder(conf).numDataNodes(1).build()
    // Blocks until the cluster is up, so the first test can write immediately.
    cluster.waitActive()
  }

  @AfterAll
  def stopCluster(): Unit = cluster.shutdown()

  @ParameterizedTest
  @ValueSource(strings = Array("orc", "parquet"))
  def writeReadAndDelete(format: String): Unit = {
    // Each format writes to its own path, roads_orc or roads_parquet, so the two parameterized
    // runs do not clash on the shared cluster.
    val flow = CallerFlow(format, s"hdfs://127.0.0.1:${cluster.getNameNodePort}/atlas/ns/roads_$format")
    val sft = SimpleFeatureTypes.createType("roads", "name:String,lanes:Integer,*geom:Point:srid=4326")
    val avs = flow.schema(sft)
    flow.create(avs)
    // Writes one partition of three features with ids 1 to 3 at points (1 1) to (3 3).
    flow.write(avs, Seq((1 to 3).map(i =>
      SimpleFeatureBuilder.build(sft, Array[AnyRef](s"road-$i", Int.box(i), new WKTReader().read(s"POINT ($i $i)")), s"$i"))))
    assertTrue(flow.storageInfo.existSchema(flow.name))

    val schema = flow.getSchema()
    // The feature count is stored in the schema user data as the string 3.
    assertEquals("3", schema.getUserData.get("atlas.count"))
    val read = flow.read(schema).flatten
    assertEquals(Seq("road-1", "road-2", "road-3"), read.map(_.getAttribute("name").toString).sorted)

    assertTrue(flow.storageInfo.deleteSchema(flow.name))
    assertFalse(flow.storageInfo.existSchema(flow.name))
    // Closes the store only after the schema has been deleted.
    flow.store.close()
  }

  @Test
  def configurationLoadsSiteFilesOfConfDir(): Unit = {
    val dir = Files.createTempDirectory("conf")
    // Only the *-site.xml files in the directory are expected to load. The key from core-site.xml
    // is found, and the key from ignored.xml stays null.
    Files.write(dir.resolve("core-site.xml"),
      "<configuration><property><name>atlas.test.key</name><value>from-site</value></property></configuration>".getBytes)
    Files.write(dir.resolve("ignored.xml"),
      "<configuration><property><name>atlas.test.other</name><value>x</value></property></configuration>".getBytes)
    val conf = FileSystemFactory.getConfiguration(Map(AtlasStorageInfo.STORAGE_CONF_DIR -> dir.toString))
    assertEquals("from-site", conf.get("atlas.test.key"))
    assertNull(conf.get("atlas.test.other"))
  }

  @Test
  def orcOnANameserviceOfTheConfDir(): Unit = {
    // 配置目录把逻辑名atlascluster指向mini集群的name node
    val dir = Files.createTempDirectory("conf")
    // The nameservice needs four properties: the service name, its single name node nn1, that
    // node's RPC address, and the failover proxy provider the client uses to resolve the logical
    // name.
    val site = Map("dfs.nameservices" -> "atlascluster", "dfs.ha.namenodes.atlascluster" -> "nn1",
      "dfs.namenode.rpc-address.atlascluster.nn1" -> s"127.0.0.1:${cluster.getNameNodePort}",
      "dfs.client.failover.proxy.provider.atlascluster" -> classOf[ConfiguredFailoverProxyProvider[_]].getName)
    Files.write(dir.resolve("hdfs-site.xml"), site.map { case (k, v) => s"<property><name>$k</name><value>$v</value></property>" }
      .mkString("<configuration>", "", "</configuration>").getBytes)
    // The conf directory reaches the storage through STORAGE_CONF_DIR, and the URL uses the
    // logical host atlascluster instead of a port.
    val flow = CallerFlow("orc", "hdfs://atlascluster/atlas/ns/named", Map(AtlasStorageInfo.STORAGE_CONF_DIR -> dir.toString))
    val sft = SimpleFeatureTypes.createType("named", "name:String,*geom:Point:srid=4326")
    val avs = flow.schema(sft)
    flow.create(avs)
    flow.write(avs, Seq(Seq(SimpleFeatureBuilder.build(sft, Array[AnyRef]("a", new WKTReader().read("POINT (1 1)")), "1"))))
    assertEquals(Seq("a"), flow.read(flow.getSchema()).flatten.map(_.getAttribute("name")))
    flow.store.close()
  }

  @ParameterizedTest
  @ValueSource(strings = Array("orc", "parquet"))
  def failedFinalFlushFailsTheWrite(format: String): Unit = {
    val flow = CallerFlow(format, s"hdfs://127.0.0.1:${cluster.getNameNodePort}/atlas/ns/lost_$format")
    val sft = SimpleFeatureTypes.createType("lost", "name:String,*geom:Point:srid=4326")
    val avs = flow.schema(sft)
    flow.create(avs)
    // 要素写完后、关闭写入器之前删除临时文件，最后的刷写因此失败
    val data = Iterator(SimpleFeatureBuilder.build(sft, Array[AnyRef]("a", new WKTReader().read("POINT (1 1)")), "1")) ++
      new Iterator[AnyRef] {
        // hasNext runs only after the single feature has been consumed. It recursively deletes the
        // .lost_<format> path and then ends the iterator.
        override def hasNext: Boolean = { cluster.getFileSystem.delete(new Path(s"/atlas/ns/.lost_$format"), true); false }
        // This is never reached because hasNext always returns false.
        override def next(): AnyRef = Iterator.empty.next()
      }
    // The write goes straight through the write DAO with partition id 0, so the IOException
    // surfaces at this call.
    val dao = flow.storageInfo.getAtlasDataSetWriteDao(flow.name, avs, avs)
    assertThrows(classOf[java.io.IOException], () => dao.writeCreate(data, Map(AtlasVectorDataSet.PARTITION_ID -> "0")))
    flow.store.close()
  }
}
