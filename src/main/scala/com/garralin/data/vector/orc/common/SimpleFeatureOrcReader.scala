/*
 * Reads an ORC file as a stream of SimpleFeatures. getIterator opens the file with UTC timestamps
 * and maps each geometry column to its bbox column from the file's geo metadata. When a search
 * argument is given, it also narrows the columns read and pushes the predicate into the reader.
 * The iterator then walks one reused row batch: it builds a raw-type feature per row, keeps it if
 * the optional filter accepts it, converts it to the target type, and loads the next batch when
 * the current one is used up.
 */
package com.garralin.data.vector.orc.common

import org.json4s._
import com.garralin.atlas.common.collection.CloseableIterator
import com.garralin.atlas.common.utils.UUIDUtils
import com.garralin.atlas.data.vector.common.feature.sf.{NoTransform, SimpleFeatureBuilderUtils, Transform}
import com.garralin.data.vector.orc.common.io.{OrcAttributeReader, SimpleFeatureOrcSchema}
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.orc.{OrcFile, Reader, RecordReader}
import org.apache.orc.storage.ql.exec.vector.VectorizedRowBatch
import org.apache.orc.storage.ql.io.sarg.SearchArgument
import org.geotools.feature.simple.SimpleFeatureBuilder
import org.json4s.jackson.JsonMethods
import org.opengis.feature.simple.{SimpleFeature, SimpleFeatureType}
import org.opengis.filter.Filter
import java.nio.ByteBuffer
import java.nio.charset.StandardCharsets

import scala.collection.JavaConverters._
import scala.util.Try

/**
 * Pairs an ORC predicate with the column names it refers to, as Reader.Options.searchArgument
 * expects.
 */
case class SearchArgumentFilter(sarg: SearchArgument, columnNames: Array[String])

case class SimpleFeatureOrcReaderIterator(rawAvs: SimpleFeatureType,
                                          avs: SimpleFeatureType,
                                          recordReader: RecordReader,
                                          batch: VectorizedRowBatch,
                                          orcAttributeReader: OrcAttributeReader,
                                          filterOpt: Option[Filter]) extends CloseableIterator[SimpleFeature] {

  private var rawSfb: SimpleFeatureBuilder = SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(rawAvs)
  private var sfb: SimpleFeatureBuilder = SimpleFeatureBuilderUtils.getSimpleFeatureBuilder(avs)
  private val transform = Transform.getTransform(rawAvs, avs)
  //orc原生类型的属性序列
  private var values = new Array[Any](rawAvs.getAttributeCount)
  /**
   * True while result holds a feature that next has not yet returned, so repeated hasNext calls do
   * not skip rows.
   */
  private var staged = false
  /**
   * Position of the next unread row in batch; reset to 0 whenever a new batch is loaded.
   */
  private var i = 0
  private var result: Option[SimpleFeature] = None

  override def hasNext: Boolean = {
    if (staged) {
      true
    } else {
      stageNext()
      // Once staging finds no more rows, the record reader is released without waiting for the
      // caller to close.
      if (!staged) {
        close()
      }
      staged
    }
  }


  override def next(): SimpleFeature = {
    if (!staged && !hasNext) {
      // Iterator.empty.next() throws NoSuchElementException, as the Iterator contract requires at
      // end of data.
      Iterator.empty.next()
    } else {
      staged = false
      result.get
    }
  }

  override def close(): Unit = {
    // Try swallows failures, so a second close, after hasNext has already closed at end of data,
    // does not throw.
    Try(recordReader.close())
  }

  def stageNext(): Unit = {
    var loop = true
    while (loop) {
      // A newly created batch has size 0, so the first call goes straight to nextBatch.
      if (i < batch.size) {
        orcAttributeReader(values, i) //读取属性
        i += 1
        //根据原生类型属性序列创建 feature, orc默认使用UTC时区
        val tmpFeature = SimpleFeatureBuilderUtils.createSimpleFeature(rawSfb, values, UUIDUtils.getUUID)
        // The filter is evaluated on the raw-type feature, so its expressions see ORC-side
        // attribute types.
        if (filterOpt.isEmpty || filterOpt.forall(_.evaluate(tmpFeature))) {
          //如果匹配条件
          if (transform.isInstanceOf[NoTransform]) {
            result = Some(tmpFeature)
          } else {
            //转业务类型属性序列并创建feature
            result = Some(SimpleFeatureBuilderUtils.createSimpleFeature(sfb, transform.eval(values), tmpFeature.getID))
          }
          staged = true
          loop = false
        }
        //清空属性序列,避免重新创建
        values.indices.foreach(vi => values(vi) = null)
      } else {
        i = 0
        // nextBatch returns false at end of file, which ends the loop with staged still false.
        loop = recordReader.nextBatch(batch)
      }
    }
  }
}

object SimpleFeatureOrcReader {

  def getIterator(rawAvs: SimpleFeatureType,
                  avs: SimpleFeatureType,
                  config: Configuration,
                  file: Path,
                  filterOpt: Option[Filter] = None,
                  searchArgumentOpt: Option[SearchArgumentFilter] = None,
                  columnNamesOpt:Option[Set[String]]=None): SimpleFeatureOrcReaderIterator = {
    val reader = OrcFile.createReader(file, OrcFile.readerOptions(config).useUTCTimestamp(true)) //orc使用UTC时戳
    // A file without a geometry column carries no geo metadata.
    val bboxNameMap = getBBoxNameMap(if (reader.hasMetadataValue(SimpleFeatureOrcSchema.GEO_ORC_KEY))
      reader.getMetadataValue(SimpleFeatureOrcSchema.GEO_ORC_KEY) else null)
    val orcFieldNames = reader.getSchema.getFieldNames.asScala.toArray
    val options = new Reader.Options(config)
    if (searchArgumentOpt.isDefined){
      columnNamesOpt.foreach(c=> {
        // The bbox columns are always added, so file-level bbox filtering still has its columns
        // when the caller did not request them.
        val set = c ++ bboxNameMap.values
        // include is indexed by ORC column id: 0 is the root struct, and a selected field takes
        // its own id and the ids of its child columns.
        val include = new Array[Boolean](reader.getSchema.getMaximumId + 1)
        include(0) = true
        reader.getSchema.getChildren.asScala.zip(orcFieldNames).filter(x => set.contains(x._2))
          .foreach(x => (x._1.getId to x._1.getMaximumId).foreach(include(_) = true))
        options.include(include)
      })
      searchArgumentOpt.foreach(c=>options.searchArgument(c.sarg,c.columnNames))
    }

    val rows = reader.rows(options)
    val batch = reader.getSchema.createRowBatch
    val schema = reader.getSchema
    // A schema with no columns gets no attribute reader.
    val attrReader = if (batch.cols.length > 0) OrcAttributeReader(rawAvs, schema, batch, bboxNameMap) else null
    SimpleFeatureOrcReaderIterator(rawAvs, avs, rows, batch, attrReader, filterOpt)
  }

  private def getBBoxNameMap(metadataValue:ByteBuffer):Map[String,String] = {
    //geo元数据信息中包含covering的属性列信息,在映射到实际orc的列名,用于提供给文件级别geometry的bbox过滤
    var bboxNameMap = Map.empty[String,String]
    if(null != metadataValue){
      val metadataBytes = new Array[Byte](metadataValue.limit)
      metadataValue.get(metadataBytes)
      if (null != metadataBytes && metadataBytes.nonEmpty) {
        implicit val formats = org.json4s.DefaultFormats
        val geoMetaObj = JsonMethods.parse(new String(metadataBytes, StandardCharsets.UTF_8))
        // For each geometry column under "columns", takes the first element stored under
        // covering.bbox at the xmin key as the ORC column that holds its bbox.
        bboxNameMap = (geoMetaObj \ "columns")
          .extract[Map[String, JValue]]
          .map { case (columnName, geoCol) =>
            (columnName
              ,(geoCol \ "covering" \ "bbox" \ SimpleFeatureOrcSchema.GeometryColumnXmin)(0).extract[String])
          }
      }
    }
    bboxNameMap
  }
}
