/*
 * Appends simple features to a JDBC table and reports count, extent, dimension and geometry kind.
 * writeCreate and writeAppend share one path. It opens a data store and appends each feature
 * through a writer bound to a new transaction, copying only attributes the table also has.
 * Metadata is gathered along the way, and on any throwable the transaction is rolled back and
 * closed before rethrowing.
 */
package com.garralin.atlas.data.vector.jdbc.dao

import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.common.data.{AtlasDataModelWDao, AtlasDataName}
import com.garralin.atlas.data.common.dataset.{AtlasDataSet, AtlasResultMetadata}
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.vector.jdbc.storage.common.JdbcStorageInfo
import com.garralin.atlas.dataset.vector.statistic.AtlasVectorResultMetadata
import com.garralin.atlas.index.common.AtlasIndex
import com.garralin.data.vector.jdbc.common.FeatureWriterDelegate
import org.geotools.data.DefaultTransaction
import org.locationtech.jts.geom.{Envelope, Geometry}
import org.opengis.feature.simple.SimpleFeature

import scala.collection.JavaConverters._
import scala.util.Try

/**
 * jdbc写入：每个分区在一个事务中追加写入表
 */
class JdbcDMWDao(var storageDataName: AtlasDataName,
                 var storageSchema: AtlasSchema,
                 var createSchema: AtlasSchema,
                 storageParams: Map[String, String]) extends AtlasDataModelWDao with LazyLogging {

  override def writeCreate[T](data: Iterator[T], params: Map[String, String]): AtlasResultMetadata = write(data, params)

  override def writeAppend[T](data: Iterator[T], params: Map[String, String]): AtlasResultMetadata = write(data, params)

  private def write[T](data: Iterator[T], params: Map[String, String]): AtlasResultMetadata = {
    // Empty input returns the initial metadata without opening a data store.
    if (!data.hasNext) return AtlasVectorResultMetadata.getInitMetadata
    JdbcStorageInfo.withDataStore(storageParams) { dataStore =>
      val transaction = new DefaultTransaction()
      // The writer is wrapped together with its transaction. It is closed only after every feature
      // has been written.
      val writer = FeatureWriterDelegate(dataStore.getFeatureWriterAppend(storageDataName.localName, transaction), transaction)
      var n = 0
      val env = new Envelope()
      // -1 means no geometry seen yet. geoByte starts at 0 for the same case.
      var dim = -1
      var geoByte: Byte = 0
      try {
        data.foreach { d =>
          val sf = d.asInstanceOf[SimpleFeature]
          val target = writer.next()
          // Copies by name, so attribute order may differ and source attributes absent from the
          // table are dropped. Table columns missing from the source keep the writer's defaults.
          sf.getFeatureType.getAttributeDescriptors.asScala.map(_.getLocalName)
            .filter(name => target.getFeatureType.indexOf(name) >= 0)
            .foreach(name => target.setAttribute(name, sf.getAttribute(name)))
          writer.write()
          n += 1
          // Features with a null geometry are counted but add nothing to the extent, kind or
          // dimension.
          Option(sf.getDefaultGeometry.asInstanceOf[Geometry]).foreach { geometry =>
            env.expandToInclude(geometry.getEnvelopeInternal)
            // Each feature's kind is merged into the running value, which starts from 0.
            geoByte = AtlasVectorResultMetadata.mergeGeometryClass(AtlasVectorResultMetadata.getGeoType(geometry), geoByte)
            dim = Math.max(dim, geometry.getDimension)
          }
        }
      } catch {
        case t: Throwable =>
          // Each cleanup step is wrapped in Try so that a failure there does not hide the original
          // throwable.
          Try(transaction.rollback())
          Try(transaction.close())
          throw t
      }
      writer.close()
      logger.info(s"写入${n}条数据!")
      // If every geometry was null, the envelope stays null and the dimension stays -1.
      AtlasVectorResultMetadata(true, env, n, dim, geoByte)
    }
  }

  /**
   * Index updates do nothing for tables.
   */
  override def updateIndex[Q, R](atlasIndex: AtlasIndex[Q, R]): Unit = {}

  override def partition[Q, R, T](dataSet: AtlasDataSet[Q, R, T], partitionParam: Map[String, String]): Seq[Map[String, String]] =
    // Partitions the dataset with empty params and -1, then overlays each partition map on
    // partitionParam, so dataset keys take precedence.
    dataSet.partition(Map.empty, -1).map(partitionParam ++ _)

  override def afterWrite[Q, R, T](dataSet: AtlasDataSet[Q, R, T], resultMetadata: AtlasResultMetadata): Unit = {
    // A null dataset is allowed and skipped.
    if (dataSet != null) dataSet.clearTempData()
  }
}
