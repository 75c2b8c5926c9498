/*
 * Tests how storage and dataset handlers are chosen from parameter maps. The storage info factory
 * must map the orc format on fs storage to a filesystem storage info and reject unknown
 * combinations. The ORC and GeoJSON parameter parsers must split a data URL into a dataset name
 * and storage parameters. A ServiceLoader scan must find the GeoJSON and filegdb stores by format
 * name.
 */
package com.garralin.atlas.data.common

import java.nio.file.Files
import java.util.ServiceLoader

import com.garralin.atlas.common.error.{NotFoundException, NotMatchException, NotSupportException}
import com.garralin.atlas.data.common.data.{AtlasDataName, AtlasDataStore}
import com.garralin.atlas.data.common.storage.{AtlasDataParams, AtlasStorageInfo, AtlasStorageInfoFactory}
import com.garralin.atlas.data.vector.filegdb.datastore.FileGdbAtlasDataStore
import com.garralin.atlas.data.vector.geojson.datastore.GeoJsonAtlasDataStore
import com.garralin.atlas.data.vector.geojson.storage.common.GeoJsonDataParams
import com.garralin.atlas.data.vector.orc.fs.OrcFsStorageInfo
import com.garralin.atlas.data.vector.orc.storage.common.OrcDataParams
import com.garralin.atlas.index.vector.common.geomesa.IndexKeySpaceFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class StorageSelectionTest {
  private val root = Files.createTempDirectory("sel").toFile

  @Test
  def storageInfoFactorySelectsByFormatAndStorage(): Unit = {
    // These are the base parameters. Each failure case below replaces one key of this map, which
    // shows that both the format and the storage kind take part in the lookup.
    val orcFs = Map(AtlasDataStore.DATA_STORE_FORMAT -> "orc", AtlasStorageInfo.STORAGE_FORMAT -> "fs",
      AtlasStorageInfo.STORAGE_PATH -> root.toString)
    val info = AtlasStorageInfoFactory.createAtlasStorageInfo(orcFs)
    assertTrue(info.isInstanceOf[OrcFsStorageInfo])
    // connection() on a fresh temp directory is expected to report true.
    assertTrue(info.connection())
    assertThrows(classOf[NotFoundException], () => AtlasStorageInfoFactory.createAtlasStorageInfo(
      orcFs + (AtlasStorageInfo.STORAGE_FORMAT -> "ftp")))
    assertThrows(classOf[NotFoundException], () => AtlasStorageInfoFactory.createAtlasStorageInfo(
      orcFs + (AtlasDataStore.DATA_STORE_FORMAT -> "geojson")))
  }

  @Test
  def orcDataParams(): Unit = {
    val params = new OrcDataParams
    // A URL of the form root/ns/roads splits into namespace ns and name roads, and root becomes
    // the storage path.
    val (name, urlParams) = params.extractUrlParams(Map(AtlasDataParams.DATA_URL -> s"$root/ns/roads"))
    assertEquals(AtlasDataName("ns", "roads"), name)
    assertEquals("fs", urlParams(AtlasStorageInfo.STORAGE_FORMAT))
    assertEquals(root.toString, urlParams(AtlasStorageInfo.STORAGE_PATH))
    // An empty write map yields the defaults: spatial key xz2 at level 12.
    assertEquals(Map(IndexKeySpaceFactory.SPATIAL_KEY -> "xz2", OrcDataParams.XZ2_LEVEL -> "12"),
      params.extractWriteParams(Map.empty))
    // z3 is rejected as the ORC spatial key when the schema is created.
    assertThrows(classOf[NotSupportException], () => params.extractCreateSchemaParams(Map(IndexKeySpaceFactory.SPATIAL_KEY -> "z3")))
  }

  @Test
  def geoJsonDataParamsAndDataStoresByFormat(): Unit = {
    val params = new GeoJsonDataParams
    // Prefix matching ignores case, so BLOB and clob both give lower-case storage formats. The
    // text after the colon becomes the storage path.
    val (_, blob) = params.extractUrlParams(Map(AtlasDataParams.DATA_URL -> "BLOB:{\"type\":\"FeatureCollection\"}"))
    assertEquals("blob", blob(AtlasStorageInfo.STORAGE_FORMAT))
    assertEquals("{\"type\":\"FeatureCollection\"}", blob(AtlasStorageInfo.STORAGE_PATH))
    assertEquals("clob", params.extractUrlParams(Map(AtlasDataParams.DATA_URL -> "clob:{}"))._2(AtlasStorageInfo.STORAGE_FORMAT))
    // A plain file path has no blob or clob prefix and fails with NotMatchException.
    assertThrows(classOf[NotMatchException], () => params.extractUrlParams(Map(AtlasDataParams.DATA_URL -> "/tmp/a.json")))

    // Returns the first registered store whose canProcess accepts the format; get throws if none
    // does. GeoJSON in mixed case still has to match.
    def storeFor(format: String) = ServiceLoader.load(classOf[AtlasDataStore]).asScala
      .find(_.canProcess(Map(AtlasDataStore.DATA_STORE_FORMAT -> format))).get
    assertTrue(storeFor("GeoJSON").isInstanceOf[GeoJsonAtlasDataStore])
    assertTrue(storeFor("filegdb").isInstanceOf[FileGdbAtlasDataStore])
  }
}
