/*
 * Writes shapefiles to the local filesystem, giving the storage name and both schemas as
 * constructor overrides of ShapeFileDMWDao[File].
 */
package com.garralin.atlas.data.vector.shapefile.fs.dao

import java.io.File

import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.vector.shapefile.dao.ShapeFileDMWDao

class ShapeFileDMFsWDao(override var storageDataName:AtlasDataName,override var storageSchema: AtlasSchema,override var createSchema: AtlasSchema, storageParams:Map[String,String])
  extends ShapeFileDMWDao[File](storageParams) with FsStorageInfo {
  /**
   * Closing releases nothing extra in this class.
   */
  override def _close(): Unit = {

  }
}
