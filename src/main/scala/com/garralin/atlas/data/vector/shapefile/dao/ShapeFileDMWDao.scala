/*
 * Writes features into a single shapefile built in a hidden staging directory, named with a dot
 * before the dataset name, then moves the finished component files into the dataset directory. The
 * writer and store are created lazily on the first feature, so every partition written through the
 * same instance appends to one file. Each write call returns a count, an envelope, a merged
 * geometry-type code and the highest geometry dimension. afterWrite closes the writer, moves the
 * files, deletes the staging directory and then calls the mixed-in _close.
 */
package com.garralin.atlas.data.vector.shapefile.dao

import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.data.common.data.AtlasDataModelWDao
import com.garralin.atlas.data.common.dataset.{AtlasDataSet, AtlasResultMetadata}
import com.garralin.atlas.data.storage.filesystem.common.FileSystemStorageInfo
import com.garralin.atlas.data.vector.shapefile.storage.common.ShapeFileStorageInfo
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.dataset.vector.statistic.AtlasVectorResultMetadata
import com.garralin.atlas.index.common.AtlasIndex
import org.geotools.data.shapefile.ShapefileDataStore
import org.geotools.data.{FeatureWriter, Transaction}
import org.locationtech.jts.geom.{Envelope, Geometry}
import org.opengis.feature.`type`.GeometryDescriptor
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}

import scala.collection.JavaConverters._

/**
 * shapefile写入：各分区依次写入隐藏目录 .<name> 中的同一个shapefile，afterWrite后移到命名空间目录
 */
abstract class ShapeFileDMWDao[F](storageParams: Map[String, String]) extends AtlasDataModelWDao with LazyLogging {
  self: FileSystemStorageInfo[F] =>

  val createVectorSchema: AtlasVectorSchema = createSchema.asInstanceOf[AtlasVectorSchema]
  private var store: ShapefileDataStore = _
  private var writer: FeatureWriter[SimpleFeatureType, SimpleFeature] = _

  private def datasetSchemaPath: String = ShapeFileStorageInfo.getDataSetSchemaPath(this, storageParams, storageDataName)

  private def tmpDir: String = _mergePath(datasetSchemaPath, "." + storageDataName.localName)

  /**
   * A null writer field marks that nothing has been created yet; createSchema runs once per
   * instance, using the create schema given at construction.
   */
  private def getWriter: FeatureWriter[SimpleFeatureType, SimpleFeature] = {
    if (writer == null) {
      store = new ShapefileDataStore(new java.io.File(_mergePath(tmpDir, storageDataName.localName + ShapeFileStorageInfo.SHP)).toURI.toURL)
      store.createSchema(createVectorSchema)
      writer = store.getFeatureWriterAppend(Transaction.AUTO_COMMIT)
    }
    writer
  }

  override def updateIndex[Q, R](atlasIndex: AtlasIndex[Q, R]): Unit = {}

  override def writeCreate[T](data: Iterator[T], params: Map[String, String]): AtlasResultMetadata = write(data)

  override def writeAppend[T](data: Iterator[T], params: Map[String, String]): AtlasResultMetadata = write(data)

  private def write[T](data: Iterator[T]): AtlasResultMetadata = {
    // An empty input returns the initial metadata without touching the writer, so no file is
    // opened for it.
    if (!data.hasNext) return AtlasVectorResultMetadata.getInitMetadata
    val attributes = createVectorSchema.getAttributeDescriptors.asScala.filterNot(_.isInstanceOf[GeometryDescriptor]).map(_.getLocalName)
    var n = 0
    val env = new Envelope()
    var dim = -1
    var geoByte: Byte = 0
    data.foreach { d =>
      val sf = d.asInstanceOf[SimpleFeature]
      val target = getWriter.next()
      val geometry = sf.getDefaultGeometry.asInstanceOf[Geometry]
      target.setDefaultGeometry(geometry)
      //非几何字段按顺序对应
      val targetAttributes = target.getFeatureType.getAttributeDescriptors.asScala.filterNot(_.isInstanceOf[GeometryDescriptor])
      // Non-geometry columns are matched by position rather than by name, and zip stops at the
      // shorter list, so extra columns on either side are dropped.
      attributes.zip(targetAttributes).foreach { case (name, ad) => target.setAttribute(ad.getLocalName, sf.getAttribute(name)) }
      // The field is already set by the getWriter call above, so using it directly is valid here.
      writer.write()
      n += 1
      env.expandToInclude(geometry.getEnvelopeInternal)
      geoByte = AtlasVectorResultMetadata.mergeGeometryClass(AtlasVectorResultMetadata.getGeoType(geometry), geoByte)
      // dim starts at -1 so the first geometry sets it; a point (dimension 0) followed by a
      // polygon (dimension 2) ends at 2.
      dim = Math.max(dim, geometry.getDimension)
    }
    logger.info(s"写入${n}条数据!")
    AtlasVectorResultMetadata(true, env, n, dim, geoByte)
  }

  override def partition[Q, R, T](dataSet: AtlasDataSet[Q, R, T], partitionParam: Map[String, String]): Seq[Map[String, String]] =
    // Each map from the data set is on the right of ++, so its partition keys override the same
    // keys in partitionParam.
    dataSet.partition(Map.empty, -1).map(partitionParam ++ _)

  override def afterWrite[Q, R, T](dataSet: AtlasDataSet[Q, R, T], resultMetadata: AtlasResultMetadata): Unit = {
    try {
      // If no feature was ever written, this call creates the file, so an empty shapefile is still
      // moved into place.
      getWriter.close()
      store.dispose()
      // Only components that exist in the staging directory are moved.
      ShapeFileStorageInfo.EXTENSIONS.foreach { ext =>
        val file = _mergePath(tmpDir, storageDataName.localName + ext)
        if (_isExist(file)) _move(file, _mergePath(datasetSchemaPath, storageDataName.localName + ext))
      }
      _delete(tmpDir)
    } finally {
      // _close runs even when closing or moving fails, but the exception then propagates and
      // clearTempData below is skipped.
      _close()
    }
    if (dataSet != null) {
      dataSet.clearTempData()
    }
  }

  def _close(): Unit
}
