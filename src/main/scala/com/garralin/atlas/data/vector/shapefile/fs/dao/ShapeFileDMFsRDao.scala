/*
 * Reads shapefiles from the local filesystem by mixing FsStorageInfo into a ShapeFileDMRDao typed
 * on java.io.File.
 */
package com.garralin.atlas.data.vector.shapefile.fs.dao

import java.io.File

import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.filesystem.fs.storage.FsStorageInfo
import com.garralin.atlas.data.vector.shapefile.dao.ShapeFileDMRDao

/**
 * The schema overrides the inherited member, and storageParams goes to the base constructor
 * unchanged.
 */
class ShapeFileDMFsRDao(override var aSchema: AtlasSchema,storageParams:Map[String,String]) extends ShapeFileDMRDao[File](storageParams) with FsStorageInfo {

}
