/*
 * Writes vector data to HBase and merges new result metadata into the schema record kept in the
 * HBase meta table. _updateMetadataByNewConnection opens a fresh connection and passes
 * _updateMetadata a function that rebuilds the stored schema with combined count, range, geometry
 * type and dimension. While that call runs, _getAdmin and _getMetaTable lazily open an admin and
 * the meta table on that connection. Its finally block then closes all three and clears them.
 * Split computation and _getTable are not implemented and throw.
 */
package com.garralin.atlas.data.vector.gwvector.dao

import java.nio.charset.StandardCharsets

import com.garralin.atlas.common.error.NotImplementedException
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.dataset.AtlasResultMetadata
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.storage.nosql.hbase.HbaseStorageInfo
import com.garralin.atlas.data.vector.common.envelope.RichEnvelope
import com.garralin.atlas.data.vector.common.feature.sft.RichSimpleFeatureType
import com.garralin.atlas.data.vector.common.feature.sft.deencode.SimpleFeatureTypes
import com.garralin.atlas.dataset.vector.common.AtlasVectorSchema
import com.garralin.atlas.dataset.vector.statistic.AtlasVectorResultMetadata
import org.apache.curator.framework.CuratorFramework
import org.apache.hadoop.hbase.client._
import org.apache.hadoop.hbase.TableName

/**
 * hbase数据存储接口
 */
class GwVectorDMHbaseWDao(var storageDataName: AtlasDataName,
                          var storageSchema: AtlasSchema,
                          var createSchema: AtlasSchema,
                          storageParams: Map[String, String]) extends GwVectorDMWDao[BufferedMutator, Table](storageParams) with HbaseStorageInfo {
  /**
   * Set only by _updateMetadataByNewConnection and cleared in its finally block; _getAdmin and
   * _getMetaTable call get on it, so they throw if called outside that update.
   */
  private var updateMetadataConnection: Option[Connection] = None
  private var updateMetadataAdmin: Option[Admin] = None

  private var updateMetadataTable: Option[Table] = None
  private var curatorFramework: Option[CuratorFramework] = None

  /**
   * The admin is opened on first call and reused until the finally block closes it and resets this
   * field to None.
   */
  override def _getAdmin: Admin = {
    if (updateMetadataAdmin.isEmpty) {
      this.updateMetadataAdmin = Some(this.updateMetadataConnection.get.getAdmin)
    }
    this.updateMetadataAdmin.get
  }

  override protected def _getMetaTable: Table = {
    if (updateMetadataTable.isEmpty) {
      // The meta table name comes from HbaseStorageInfo rather than from the data name or
      // parameters.
      val metaTable = TableName.valueOf(HbaseStorageInfo.getMetaTableName)
      this.updateMetadataTable = Some(updateMetadataConnection.get.getTable(metaTable))
    }
    this.updateMetadataTable.get
  }

  /**
   * Any caller that needs pre-split regions gets a NotImplementedException.
   */
  override protected def getSplits(schema: AtlasSchema, params: Map[String, String]): Seq[Array[Byte]] = {
    throw NotImplementedException("未实现数据分区方法")
  }

  override def _updateMetadataByNewConnection(name: AtlasDataName, metadata: AtlasResultMetadata): Unit = {
    this.updateMetadataConnection = Some(createNewConnection(storageParams))
    try {
      // The callback gets the stored schema bytes and decodes them as a UTF-8 type spec under the
      // storage name. The bytes it returns are the merged schema.
      _updateMetadata(this.storageDataName, (schemaBytes: Array[Byte]) => {
        val oAvs = AtlasVectorSchema(AtlasDataName(this.storageDataName.nameSpace, this.storageDataName.localName))
        oAvs.setSimpleFeatureType(SimpleFeatureTypes.createType(
          this.storageDataName.nameSpace,
          this.storageDataName.localName,
          new String(schemaBytes, StandardCharsets.UTF_8)))

        //合并count
        var nCount = metadata.asInstanceOf[AtlasVectorResultMetadata].count()
        // Counts add up: new 10 plus stored 5 becomes 15; with no stored count the new count is
        // kept.
        if (oAvs.getCount.isDefined) {
          nCount += oAvs.getCount.get
        }
        //合并range
        val nRange = metadata.asInstanceOf[AtlasVectorResultMetadata].envelope()
        // The new envelope grows to cover the stored range, so the saved range never shrinks.
        if (oAvs.getRange.isDefined) {
          nRange.expandToInclude(oAvs.getRange.get.getEnvelopeInternal)
        }

        //合并维度
        var nDimension = metadata.asInstanceOf[AtlasVectorResultMetadata].dimension()
        var geoType:Byte = metadata.asInstanceOf[AtlasVectorResultMetadata].geoByte()
        // unknown geometry type: derive it from the dimension
        if(geoType == 0)
          // For example, dimension 2 with an unknown type gives geometry type 3.
          geoType = (nDimension + 1).toByte

        oAvs.setCount(nCount)
        oAvs.setRange(nRange.toGeometry())
        oAvs.setGeometryType(geoType)

        // The dimension is shifted left by two bits, so 2 becomes 8. It is then kept at least as
        // large as the stored value.
        nDimension = nDimension << 2
        if(oAvs.getGeometryDimension.isDefined){
          nDimension = Math.max(nDimension,oAvs.getGeometryDimension.get)
        }
        oAvs.setGeometryDimension(nDimension)

        SimpleFeatureTypes.encodeType(oAvs,true)
      })
    } finally {
      // Admin and table are closed before their connection, and each field is reset so the next
      // update opens new ones.
      if (this.updateMetadataAdmin.isDefined) {
        this.updateMetadataAdmin.get.close()
        this.updateMetadataAdmin = None
      }
      if (updateMetadataTable.isDefined) {
        updateMetadataTable.get.close()
        updateMetadataTable = None
      }
      if (this.updateMetadataConnection.isDefined) {
        // Close only a connection that is neither closed nor aborted.
        if (!updateMetadataConnection.get.isClosed && !updateMetadataConnection.get.isAborted) {
          updateMetadataConnection.get.close()
        }
        this.updateMetadataConnection = None
      }
    }
  }

  override def _getTable(tableName: TableName): Table = {
    throw NotImplementedException("未实现获取表方法!")
  }
}
