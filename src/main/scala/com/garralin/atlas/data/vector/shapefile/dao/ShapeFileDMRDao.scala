/*
 * Reads a shapefile dataset as exactly one partition. partition builds a single parameter map
 * holding the .shp path and the filter, and query reads that file back. query reshapes each
 * feature into the current schema through a transform and a builder, keeping the original feature
 * id. The self-type mixes in a file-system storage whose path helpers locate the directory, and
 * afterRead strips the original structure from the shared schema object.
 */
package com.garralin.atlas.data.vector.shapefile.dao

import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.common.`with`.WithClose
import com.garralin.atlas.data.common.data.AtlasDataModelRDao
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.vector.common.feature.sf.{SimpleFeatureBuilderUtils, Transform}
import com.garralin.atlas.data.vector.shapefile.storage.common.ShapeFileStorageInfo
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.index.common.AtlasIndex
import org.geotools.data.shapefile.ShapefileDataStore
import org.opengis.feature.simple.SimpleFeature

import scala.collection.JavaConverters._

/**
 * shapefile读取：一个数据集一个分区，按选中列返回要素
 */
abstract class ShapeFileDMRDao[F](storageParams: Map[String, String]) extends AtlasDataModelRDao with LazyLogging {
  self: FileSystemStorageInfo[F] =>

  /**
   * The cast runs at construction, so a schema that is not an AtlasVectorSchema fails here with
   * ClassCastException.
   */
  val atlasVectorSchema: AtlasVectorSchema = aSchema.asInstanceOf[AtlasVectorSchema]

  override def query[Q, R, T](atlasIndex: AtlasIndex[Q, R], params: Map[String, String]): Iterator[T] = {
    val oSft = atlasVectorSchema.getSimpleFeatureTypes.head
    val transform = Transform.getTransform(oSft, atlasVectorSchema)
    val sfb = SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(atlasVectorSchema)
    val store = new ShapefileDataStore(new java.io.File(params(ShapeFileDMRDao.PARTITION_FILE_PATH)).toURI.toURL)
    try {
      val reader = store.getFeatureReader()
      // All features are copied into an array while the reader is open, because the reader is
      // closed and the store disposed before the returned iterator is consumed.
      val features = WithClose(reader) { r =>
        Iterator.continually(r).takeWhile(_.hasNext).map(_.next()).map { sf =>
          SimpleFeatureBuilderUtils.createSimpleFeature(sfb, transform.eval(sf.getAttributes.asScala), sf.getID)
        }.toArray
      }
      features.iterator.asInstanceOf[Iterator[T]]
    } finally {
      store.dispose()
    }
  }

  override def partition[Q, R](atlasIndex: AtlasIndex[Q, R], params: Map[String, String]): Array[Map[String, String]] = {
    val storageName = atlasVectorSchema.getOriginDataName()
    val shpPath = _mergePath(ShapeFileStorageInfo.getDataSetSchemaPath(this, storageParams, storageName),
      storageName.localName + ShapeFileStorageInfo.SHP)
    // The filter entry holds null when the caller gave no cql.
    Array(Map(
      AtlasVectorSchema.SCHEMA_FILTER_CQL -> params.getOrElse(AtlasVectorSchema.SCHEMA_FILTER_CQL, null),
      ShapeFileDMRDao.PARTITION_FILE_PATH -> shpPath))
  }

  /**
   * This must come after all queries: it removes the original types, so a later query would fail
   * at getSimpleFeatureTypes.head.
   */
  override def afterRead(): Unit = {
    atlasVectorSchema.setOriginDataName(null)
    atlasVectorSchema.setSimpleFeatureTypes(null)
    atlasVectorSchema.getSimpleFeatureType.getUserData.clear()
  }
}

object ShapeFileDMRDao {
  val PARTITION_FILE_PATH = "shapefile.partition.file.path"
}
