/*
 * Stores Atlas datasets in HBase. Client connections are opened per ZooKeeper quorum and cached,
 * and the code creates the data tables and the metadata table. Each dataset's serialized metadata
 * sits in one metadata-table row whose key is "namespace:localName". Writes go through a
 * BufferedMutator as puts carrying an envelope column and a feature column. Reads scan a Table,
 * optionally limited by row ranges built from read parameters, and _offsetToPosition pages through
 * such scans to find a start key. Implementers supply the admin, meta table, data table and split
 * keys. The getHbaseAdmin and getHbaseMetaTable helpers read the cacheConnection entry, so
 * connectionHbase must have run for that quorum first.
 */
package com.garralin.atlas.data.storage.nosql.hbase

import java.io.{File, FileInputStream}
import java.nio.charset.StandardCharsets
import java.util
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.ThreadFactory

import com.garralin.atlas.common.config.AtlasSystemProperties
import com.garralin.atlas.common.config.AtlasSystemProperties.getProperty
import com.garralin.atlas.common.error.{IoException, VerificationException}
import com.garralin.atlas.common.log.LazyLogging
import com.garralin.atlas.common.time.AtlasTimer
import com.garralin.atlas.data.common.data.AtlasDataName
import com.garralin.atlas.data.common.schema.AtlasSchema
import com.garralin.atlas.data.common.storage.AtlasStorageInfo
import com.garralin.atlas.data.storage.nosql.common.NoSqlStorageInfo
import org.apache.commons.codec.binary.Hex
import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.exception.ExceptionUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.hbase.client._
import org.apache.hadoop.hbase.filter.{Filter, FilterList, MultiRowRangeFilter}
import org.apache.hadoop.hbase.io.compress.Compression
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding
import org.apache.hadoop.hbase.regionserver.BloomType
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.hbase.{HBaseConfiguration, TableExistsException, TableName}

import collection.JavaConverters._
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer

/**
 * Implementers provide _getAdmin, _getMetaTable, _getTable and getSplits; every metadata and table
 * operation here goes through them.
 */
trait HbaseStorageInfo extends NoSqlStorageInfo[BufferedMutator,Table] with LazyLogging{

  /**
   * Files in the configured directory are matched against these names after lowercasing, so
   * "HBase-Site.xml" also matches; any other file is ignored.
   */
  val HBASE_CONF_FILES = Array("core-site.xml", "hdfs-site.xml", "hbase-site.xml")
  /**
   * Read once when the trait is initialized; a non-numeric value makes toInt throw
   * NumberFormatException at that point.
   */
  val DEFAULT_POOL_THREAD_NUM = AtlasSystemProperties.SystemProperty("hbase.connect.pool.thread").option.map(_.toInt).getOrElse(50)

  /**
   * Keyed by the quorum string. Each stub holds the connection plus an admin and a meta table that
   * getHbaseAdmin and getHbaseMetaTable fill in on demand.
   */
  var cacheConnection = mutable.Map[String,HbaseConnectionStub]()

  /**
   * Reuses the cached connection unless the entry is missing, holds null, or the connection is
   * aborted or closed. In those cases a new connection replaces the entry with a fresh stub whose
   * admin and meta table are null. Map.apply throws NoSuchElementException when
   * "hbase.zookeeper.quorum" is absent.
   */
  def connectionHbase(storageParams: Map[String, String]):Connection = {
    val zks = storageParams("hbase.zookeeper.quorum")

    if (!cacheConnection.contains(zks) || cacheConnection(zks).conn == null ||
      cacheConnection(zks).conn.isAborted || cacheConnection(zks).conn.isClosed){
      val conn = createNewConnection(storageParams)
      cacheConnection.put(zks,new HbaseConnectionStub(conn,null,null))
      conn
    } else{
      cacheConnection(zks).conn
    }
  }

  /**
   * Each call builds a separate Connection, which the caller must close. Settings are layered in
   * order: classpath defaults, then any recognised files from STORAGE_CONF_DIR, then the quorum
   * and limits set below.
   */
  def createNewConnection(storageParams: Map[String, String]):Connection = {
    println("创建Hbase连接")
    var base = HBaseConfiguration.create()

    val zks = storageParams("hbase.zookeeper.quorum")

    if (storageParams.contains(AtlasStorageInfo.STORAGE_CONF_DIR)) {
      val configDir = new File(storageParams(AtlasStorageInfo.STORAGE_CONF_DIR))

      if (configDir.exists() && configDir.isDirectory) {
        // Absolute paths are joined with commas here and split again by _addResources; a directory
        // with no matching files yields an empty string, so the defaults stay in place.
        val configPath = new File(storageParams(AtlasStorageInfo.STORAGE_CONF_DIR)).listFiles(new java.io.FilenameFilter {
          override def accept(file: File, s: String): Boolean =
            HBASE_CONF_FILES.contains(s.toLowerCase())
        }).map(f => {
          f.getAbsolutePath
        }).mkString(",")

        if (StringUtils.isNotBlank(configPath)) {
          // With false, no default resources are loaded, so only the listed files feed this
          // Configuration. HBaseConfiguration.create then adds the HBase defaults and merges these
          // values over them.
          val configuration = new Configuration(false)
          println("添加hbase配置:" + configPath)

          _addResources(configuration, configPath)

          base = HBaseConfiguration.create(configuration)
        }
      }
    }

    // The quorum from storageParams always wins over any value coming from the files.
    val conf = new Configuration(base)
    conf.set("hbase.zookeeper.quorum", zks)
    // set to 500MB
    conf.setInt("hbase.client.keyvalue.maxsize", 500 * 1024 * 1024)

    HBaseVersions.checkAvailable(conf)

    // Client threads come from the connection's own pool of daemon threads, sized by
    // hbase.connect.pool.thread (50 when unset); the connection shuts the pool down when it closes.
    conf.setInt("hbase.hconnection.threads.max", DEFAULT_POOL_THREAD_NUM)
    // This is a new connection; the cached map is not touched here.
    ConnectionFactory.createConnection(conf)
  }

  def _getAdmin:Admin

  /**
   * Throws NoSuchElementException if connectionHbase has not cached this quorum. The admin is
   * created once per stub and then returned on every later call.
   */
  def getHbaseAdmin(zks: String):Admin = {
    val hbaseConnectionStub = cacheConnection(zks)
    if (hbaseConnectionStub.admin == null){
      hbaseConnectionStub.admin = hbaseConnectionStub.conn.getAdmin()
    }

    hbaseConnectionStub.admin
  }

  protected def _getMetaTable:Table

  /**
   * Each call closes the previously opened meta Table, ignoring any error, and opens a new one. A
   * Table returned by an earlier call is therefore closed once this runs again.
   */
  def getHbaseMetaTable(zks: String):Table = {
    val hbaseConnectionStub = cacheConnection(zks)

    if (hbaseConnectionStub.metaTable != null) {
      try {
        hbaseConnectionStub.metaTable.close()
      } catch {
        case _ => {
        }
      }
    }

    // The name is re-read from HBASE_METADATA on every call and defaults to "atlas". A name
    // without a namespace part lands in HBase's default namespace.
    val metaTable = TableName.valueOf(HbaseStorageInfo.getMetaTableName)
    hbaseConnectionStub.metaTable = hbaseConnectionStub.conn.getTable(metaTable)
    hbaseConnectionStub.metaTable
  }

  /**
   * 创建表
   *
   * @param schema      矢量结构scheme
   * @param storageName 存储名称
   * @param params      其他附加参数
   */
  override protected def _createTable(schema: AtlasSchema, storageName: AtlasDataName, params: Map[String, String]): Unit = {
    // The table gets one column family, DEFAULT_COLUMN_FAMILY, with no bloom filter and FAST_DIFF
    // block encoding. Compression comes from a property, and split keys come from getSplits.
    val tbName = getTableNameString(storageName)

    logger.info(s"创建数据表:${tbName}")

    val tableName = TableName.valueOf(tbName)
    var columnFamilyBytes  = new ArrayBuffer[Array[Byte]]()
    columnFamilyBytes.append(HbaseStorageInfo.DEFAULT_COLUMN_FAMILY)

    val admin = _getAdmin

    try {
      val conf = admin.getConfiguration

      val bloom = Some(BloomType.NONE)
      // The name is lowercased before lookup, and a blank or unset property means no compression.
      // An unknown name throws and is turned into an IoException by the outer catch.
      val compressionName = getProperty(HbaseStorageInfo.DEFAULT_COMPRESSION)
      var compression: Option[Compression.Algorithm] = None
      if(StringUtils.isNotBlank(compressionName)) {
        compression = Some(Compression.getCompressionAlgorithmByName(compressionName.toLowerCase()))
      }
      val encoding = Some(DataBlockEncoding.FAST_DIFF)

      // check whether the coprocessor is already installed on the regions
      val installed = Option(conf.get("hbase.coprocessor.user.region.classes"))
      val names:Set[String] = installed match{
        case Some(str) => str.split(":").toSet
        case _ => Set()
      }
      val coprocessor = if (names.contains(HbaseStorageInfo.COPROCESSOR_CLASS)) {
        None
      } else {
        val coprocessorUrl = getHbaseCoprocessorPath
        logger.debug(s"Using coprocessor path ${coprocessorUrl.orNull}")

        Some(HbaseStorageInfo.COPROCESSOR_CLASS -> coprocessorUrl.map(p=> new Path(p)))
      }

      val splits = getSplits(schema,params)

      // A table that already exists, for example from a repeated or concurrent create, is not an
      // error; the code still waits for it to become available.
      try {
        HBaseVersions.createTableAsync(admin, tableName, columnFamilyBytes, bloom, compression, encoding, None, coprocessor, splits)
      } catch {
        case e: TableExistsException => // ignore
      }

      waitForTable(admin, tableName)
    } catch {
      // Any failure, including a waitForTable timeout, is logged with its stack trace and rethrown
      // as IoException carrying the root-cause message.
      case t:Throwable =>
        logger.error(ExceptionUtils.getStackTrace(t))
        throw IoException(s"创建表${tableName}失败," + ExceptionUtils.getRootCauseMessage(t))
    }
  }

  /**
   * Does nothing when the metadata table exists. Otherwise it creates the table with both byte
   * arrays passed as the family list and new version behavior turned on.
   */
  override protected def _createMetaIfNotExist():Unit= {
    val admin = _getAdmin

    val tableName = TableName.valueOf(HbaseStorageInfo.getMetaTableName)

    if (!admin.tableExists(tableName)) {
      // create a new table
      logger.info(s"创建元数据表:${HbaseStorageInfo.getMetaTableName}")

      try {
        val bloom = Some(BloomType.NONE)

        try {
          HBaseVersions.createTableAsync(
            admin,
            tableName,
            Seq(HbaseStorageInfo.DEFAULT_COLUMN_FAMILY, HbaseStorageInfo.DEFAULT_COLUMN_NAME),
            bloom,
            None,
            None,
            None,
            None,
            Nil,
            newVersionBehavior = true)
        } catch {
          case e: TableExistsException => // ignore
        }

        waitForTable(admin, tableName)
      } catch {
        case t:Throwable =>
          logger.error(ExceptionUtils.getStackTrace(t))
          throw IoException(s"创建元数据表${tableName}失败," + ExceptionUtils.getRootCauseMessage(t))
      }
    }
  }

  /**
   * Returns the raw bytes of the "c:v" cell in the dataset's metadata row, or null when that row
   * does not exist.
   */
  override protected def _getMetadata(storageName: AtlasDataName):Array[Byte] = {
    val table = _getMetaTable
    try{
      val rowKey = getMetadataRowKey(storageName)
      val result = table.get(new Get(rowKey).addColumn(
        HbaseStorageInfo.DEFAULT_COLUMN_FAMILY,
        HbaseStorageInfo.DEFAULT_COLUMN_NAME))
      if(result.isEmpty) null
      else {
        result.getValue(HbaseStorageInfo.DEFAULT_COLUMN_FAMILY,
          HbaseStorageInfo.DEFAULT_COLUMN_NAME)
      }
    }catch {
      case t:Throwable =>
        logger.error(ExceptionUtils.getStackTrace(t))
        throw IoException(s"获取元数据${storageName}失败," + ExceptionUtils.getRootCauseMessage(t))
    }
  }

  /**
   * The first key comes from a forward scan limited to one row, and the last key from a reversed
   * scan limited to one row. The data table is closed in every case, and the time taken is logged
   * through AtlasTimer.
   */
  override protected def _getStartAndEndRowKey(storageName: AtlasDataName):(Array[Byte], Array[Byte]) ={
    var startRowKey:Array[Byte] = null
    var endRowKey:Array[Byte] = null
    AtlasTimer.costTime("获取表的startRow与endRow") {
      val table = _getTable(TableName.valueOf(getTableNameString(storageName)))
      try{
        val startScan = new Scan().setLimit(1)

        // An empty table gives null keys; each scanner is closed after its one row.
        val startRS = table.getScanner(startScan)
        startRowKey = try Option(startRS.next()).map(_.getRow).orNull finally startRS.close()

        val endScan = new Scan().setLimit(1).setReversed(true)
        val endRS = table.getScanner(endScan)
        endRowKey = try Option(endRS.next()).map(_.getRow).orNull finally endRS.close()
      }catch {
        case t:Throwable =>
          logger.error(ExceptionUtils.getStackTrace(t))
          throw IoException(s"获取元数据${storageName}失败," + ExceptionUtils.getRootCauseMessage(t))
      }finally {
        table.close()
      }
    }

    (startRowKey, endRowKey)
  }

  def _getTable(tableName:TableName):Table

  /**
   * Only a null or empty argument falls back to the default namespace, because isNotEmpty is used
   * rather than isNotBlank. Each metadata row under "ns:" yields its local name, so row
   * "geo:roads" gives "roads".
   */
  def _getAllDataSetNames(storageNameSpace: String):Array[String] = {
    var nameSpace = HbaseStorageInfo.DEFAULT_NAME_SPACE
    if(StringUtils.isNotEmpty(storageNameSpace))
      nameSpace = storageNameSpace

    // The prefix is removed by byte count rather than character count, so a namespace with
    // multi-byte characters is cut correctly.
    val nameSpaceBytes = Bytes.toBytes(nameSpace + ":")
    val nameSpacePrefixLength = nameSpaceBytes.length
    val scan = new Scan().setRowPrefixFilter(nameSpaceBytes)
    val resultScanner = _getMetaTable.getScanner(scan)
    try {
      val resultIterator = resultScanner.iterator()
      var results = new ArrayBuffer[String]()
      while (resultIterator.hasNext) {
        val rowBytes = resultIterator.next().getRow
        results.append(new String(rowBytes, nameSpacePrefixLength, rowBytes.length - nameSpacePrefixLength, StandardCharsets.UTF_8))
      }
      results.toArray
    } finally {
      resultScanner.close()
    }
  }

  /**
   * Stores the string's UTF-8 bytes in "c:v" of the row keyed by "namespace:localName",
   * overwriting any earlier value in that cell.
   */
  override protected def _writeMetadata(storageName: AtlasDataName, values: String):Unit = {
    _getMetaTable.put(new Put(getMetadataRowKey(storageName))
      .addColumn(HbaseStorageInfo.DEFAULT_COLUMN_FAMILY, HbaseStorageInfo.DEFAULT_COLUMN_NAME, Bytes.toBytes(values)))
    logger.info(s"写入${storageName}数据信息到元数据表成功")
  }

  /**
   * updateSchema receives null when the dataset has no metadata row yet.
   */
  override protected def _updateMetadata(storageDataName: AtlasDataName, updateSchema: Array[Byte]=> String):Unit ={
    val avsBytes = _getMetadata(storageDataName)

    val nAvsString = updateSchema(avsBytes)

    // The row is deleted and then rewritten; a delete failure is only logged, and the write still
    // happens. The meta table's new version behavior keeps the delete marker from masking the
    // rewritten row when both get the same millisecond.
    deleteMetadata(storageDataName)
    _writeMetadata(storageDataName, nAvsString)
  }

  /**
   * Returns false, after logging, when the delete itself fails. Only failures in building the row
   * key reach the outer handler and become an IoException.
   */
  private def deleteMetadata(storageName: AtlasDataName):Boolean = {
    val table = _getMetaTable
    try{
      val rowKey = getMetadataRowKey(storageName)
      try{
        table.delete(new Delete(rowKey))
        logger.info(s"删除${storageName}元数据信息成功")
        true
      }catch {
        case t:Throwable =>
          logger.error(ExceptionUtils.getStackTrace(t))
          false
      }
    }catch {
      case t:Throwable =>
        logger.error(ExceptionUtils.getStackTrace(t))
        throw IoException(s"删除表${storageName}元数据信息失败," + ExceptionUtils.getRootCauseMessage(t))
    }
  }

  /**
   * Checks only the metadata row; the data table itself is not consulted, so _exists depends on
   * metadata alone.
   */
  private def existMetadata(storageName: AtlasDataName):Boolean ={
    val table = _getMetaTable
    try{
      val rowKey = getMetadataRowKey(storageName)
      table.exists(new Get(rowKey))
    }catch {
      case t:Throwable =>
        logger.error(ExceptionUtils.getStackTrace(t))
        throw IoException(s"查询${storageName}失败," + ExceptionUtils.getRootCauseMessage(t))
    }
  }

  /**
   * 删除元数据与具体存储数据
   */
  override protected def _delete(storageName: AtlasDataName):Boolean = {
    // The metadata row is removed first, whether or not the data table exists. A missing table
    // counts as success.
    deleteMetadata(storageName)

    val tbName = getTableNameString(storageName)
    val tableName = TableName.valueOf(tbName)

    if(!_getAdmin.tableExists(tableName))
      true
    else{
      try {
        // HBase refuses to delete an enabled table, so the table is disabled first when needed.
        // Any failure becomes an IoException without the root-cause text.
        if (!_getAdmin.isTableDisabled(tableName)) {
          logger.info(s"禁用表:${tableName.toString}")
          _getAdmin.disableTable(tableName)
        }
        logger.info(s"删除表:${tableName.toString}")
        _getAdmin.deleteTable(tableName)

        true
      }catch {
        case t:Throwable =>
          logger.error(ExceptionUtils.getStackTrace(t))
          throw IoException(s"删除表${storageName}失败")
      }
    }
  }

  /**
   * 是否存在
   */
  override protected def _exists(storageName: AtlasDataName): Boolean = {
    existMetadata(storageName)
  }

  /**
   * A blank namespace maps to "atlas", so namespace "" and local name "roads" give "atlas:roads".
   * The same string is also the metadata row key.
   */
  protected def getTableNameString(storageName: AtlasDataName): String = {
    val nameSpace = if (StringUtils.isBlank(storageName.nameSpace))
      HbaseStorageInfo.DEFAULT_NAME_SPACE
    else
      storageName.nameSpace

    val localName = storageName.localName

    s"$nameSpace:$localName"
  }

  private def getMetadataRowKey(storageName: AtlasDataName): Array[Byte] = {
    Bytes.toBytes(getTableNameString(storageName))
  }

  /**
   * Returns at once if the table is already available. Otherwise it polls every 200 ms until the
   * table is ready or the TABLE_MILLIS timeout passes; a 10000 ms timeout allows about 50 polls.
   * The final check decides between success and a VerificationException.
   */
  def waitForTable(admin: Admin, table: TableName): Unit = {
    if (!admin.isTableAvailable(table)) {
      val timeout =  getProperty(HbaseStorageInfo.TABLE_MILLIS).toLong
      logger.debug(s"Waiting for table '$table' to become available with a timeout of $timeout")
      val stop = System.currentTimeMillis() + timeout
      while (!admin.isTableAvailable(table) && stop > System.currentTimeMillis()) {
        Thread.sleep(200)
      }
      if (!admin.isTableAvailable(table)) {
        throw VerificationException(s"创建表耗时超过设置超时时间:$timeout")
      } else {
        logger.info(s"创建数据表成功:$table")
      }
    }
  }

  protected def getSplits(schema: AtlasSchema, params: Map[String, String]): Seq[Array[Byte]]

  /**
   * Paths are split on commas, trimmed, and empty entries dropped, so "a.xml, ,b.xml" loads a.xml
   * and b.xml.
   */
  private def _addResources(conf: Configuration, paths: String): Unit = {
    if (StringUtils.isNotBlank(paths)) {
      paths.split(',').map(_.trim).filterNot(_.isEmpty).foreach(path => _addResource(conf, path))
    }
  }

  /**
   * A missing file is only logged, and the remaining paths are still added.
   */
  private def _addResource(conf: Configuration, path: String): Unit = {
    val configFile = new File(path)
    if (configFile.exists()) {
      conf.addResource(new FileInputStream(configFile))
    } else{
      logger.warn(s"无法载入指定的配置文件:$configFile")
    }
  }

  override protected def _getStorageName:String = HbaseStorageInfo.STORAGE_NAME

  ////////////////////////////////////////////////////////////////////////////
  override protected def _getWriteInstanceFromPool(params: Map[String, String], storageName: AtlasDataName): (String,BufferedMutator) = {
    // The "OUTPUT:" prefix keys writer connections in the pool separately from reader connections
    // on the same quorum. _closeWriterInstance uses the same id to remove the pooled connection.
    val dataSourceId = "OUTPUT:" + params("hbase.zookeeper.quorum")
    val connection = HbaseConnectionStub.getConnection(dataSourceId, createNewConnection(params))

    val bufferedMutatorParams = new BufferedMutatorParams(TableName.valueOf(getTableNameString(storageName)))

    // Logs the hex row key of each failed put and then rethrows. The failure therefore surfaces
    // from whichever mutate, flush or close call sent that batch.
    val listeners = new BufferedMutator.ExceptionListener {
      override def onException(e: RetriesExhaustedWithDetailsException, mutator: BufferedMutator): Unit = {
        for (i <- 0 until e.getNumExceptions) {
          logger.warn("插入hbase数据失败:" + Hex.encodeHexString(e.getRow(i).getRow))
        }
        throw e
      }
    }
    bufferedMutatorParams.listener(listeners)
    // The buffer size is in bytes and defaults to 5 * 1024 * 1024 = 5242880 when the property is
    // unset.
    bufferedMutatorParams.writeBufferSize(
      AtlasSystemProperties.SystemProperty(HbaseStorageInfo.HBASE_CLIENT_BUFFER).toLong.getOrElse(5 * 1024 * 1024L))

    val bufferedMutator = connection.getBufferedMutator(bufferedMutatorParams)
    (dataSourceId, bufferedMutator)
  }

  override protected def _getReadInstanceFromPool(params: Map[String, String], storageName: AtlasDataName): (String,Table) = {
    // The "INPUT:" prefix keeps reader connections apart from writers; _closeReaderInstance
    // removes the entry under this id.
    val dataSourceId = "INPUT:" + params("hbase.zookeeper.quorum")
    val connection = HbaseConnectionStub.getConnection(dataSourceId, createNewConnection(params))

    (dataSourceId, connection.getTable(TableName.valueOf(getTableNameString(storageName))))
  }

  override protected def _readData(instance: Table, readParams: Map[String, String], startRowKey: String, limit:Int, zShard:Int):
  Iterator[(Array[Byte],Array[Byte])] = {
    // Reads with no extra filter and with the feature column included, so each pair's value is the
    // "c:v" cell.
    _readData[Filter](instance, null, readParams,startRowKey,limit,zShard)
  }

  override def _offsetToPosition[FILTER](instance: Table, filter: FILTER,
    readParams: Map[String, String], zShard:Int, skipLength: Int):Array[Byte] = {

    // skipLength 0 gives the single byte 0x00 as the start key. Every non-empty row key sorts at
    // or after that byte.
    if(skipLength == 0)
      Array[Byte](0)
    else{
        // The first batch asks for skipLength rows without the feature column. Later batches ask
        // for ceil(skipLength / 4) rows each, so skipLength 10 continues in batches of 3.
        var rowKeyArray = _readDataToResult[FILTER,Result](instance, filter, readParams,null, skipLength,false,zShard)
          .map(r => r.getRow).toArray
        var accumulateLength = 0
        val incrementalLength = Math.ceil(skipLength.toDouble / 4).toInt

        // An empty batch means the data ended before skipLength rows.
        while (rowKeyArray.nonEmpty && rowKeyArray.size + accumulateLength < skipLength) {
          accumulateLength += rowKeyArray.size
          // The last key is incremented in place and hex-encoded, because _readDataToResWFilter
          // decodes startRowKey from hex. This makes the next scan start strictly after the last
          // row already counted.
          rowKeyArray = _readDataToResult[FILTER,Result](instance, filter, readParams,
            Hex.encodeHexString(incrementInPlace(rowKeyArray.last)),incrementalLength,false,zShard)
            .map(r => r.getRow).toArray
        }

        // Returns the key just past the skipLength-th row, to be used as the scan start after
        // skipping. Example with skipLength 10: batches of 6, 3 and 3 rows give accumulateLength
        // 9, so index 10-9-1=0 of the last batch is incremented. When the data ended first, null
        // reports that no row is left.
        if (rowKeyArray.isEmpty) null
        else incrementInPlace(rowKeyArray(skipLength - accumulateLength - 1))
    }
  }

  override def _readData[FILTER](instance: Table, filter: FILTER, readParams: Map[String, String],
    startRowKey: String, limit:Int, zShard:Int):
  Iterator[(Array[Byte],Array[Byte])] ={
    _resultToKv(_readDataToResult(instance, filter, readParams, startRowKey, limit,true,zShard))
  }

  /**
   * Always requests the envelope column "c:b", and adds "c:v" only when saveFeature is true.
   * startRowKey must be hex, and limit -1 means no limit. The cast to RESULT is unchecked under
   * erasure, so callers must ask for Result.
   */
  private def _readDataToResWFilter[RESULT](instance: Table, filter:Filter, startRowKey: String,
    limit:Int, saveFeature:Boolean): Iterator[RESULT]= {

    var scan = new Scan()

    if(saveFeature)
      scan = scan.addColumn(HbaseStorageInfo.DEFAULT_COLUMN_FAMILY, HbaseStorageInfo.DEFAULT_COLUMN_NAME)

    scan = scan.addColumn(HbaseStorageInfo.DEFAULT_COLUMN_FAMILY, HbaseStorageInfo.ENVELOPE_COLUMN_NAME)

    if (filter != null)
      scan = scan.setFilter(filter)

    if (StringUtils.isNotBlank(startRowKey))
      scan = scan.withStartRow(Hex.decodeHex(startRowKey))

    if (limit != -1)
      scan = scan.setLimit(limit)

    val resultScanner = instance.getScanner(scan)
    resultScanner.iterator.asScala.asInstanceOf[Iterator[RESULT]]
  }

  /**
   * kvString holds comma-separated "start_end" pairs of decimal longs, each turned into 8-byte
   * big-endian prefixes. For "5_7" the range runs from prefix 5 inclusive to prefix 8 exclusive,
   * covering every key that starts with prefixes 5 to 7. A token without "_" uses the same value
   * for both ends.
   */
  private def _readToFilter[FILTER](filter: FILTER, kvString: String,zShard:Int): Filter= {
    // 范围key
    val rangeKeyPrefix: Array[(Long, Long)] = kvString.split(",").map(tuple => {
      val tuples = tuple.split("_")
      (tuples.head.toLong, tuples.last.toLong)
    })

    val rangeFilters = new util.ArrayList[MultiRowRangeFilter.RowRange]
    for (rangeKeyIndex <- rangeKeyPrefix.indices) {
      val startAndEnd = rangeKeyPrefix(rangeKeyIndex)

      val startKeyPrefixBytes = Bytes.toBytes(startAndEnd._1)
      val endKeyPrefixBytes = Bytes.toBytes(startAndEnd._2)
      val nEndKey = incrementInPlace(endKeyPrefixBytes)

      // 为每个分片添加查询条件
      if(zShard > 0){
        for (index <- 0 until zShard) {
          rangeFilters.add(new MultiRowRangeFilter.RowRange(
            Array(index.toByte) ++ startKeyPrefixBytes, true,
            Array(index.toByte) ++ nEndKey, false))
        }
      }else{
        rangeFilters.add(new MultiRowRangeFilter.RowRange(startKeyPrefixBytes, true, nEndKey, false))
      }
    }

    // Rows must fall in one of the ranges. When a caller filter is given, the FilterList's default
    // MUST_PASS_ALL operator also requires the row to pass that filter.
    var nFilter: Filter = new MultiRowRangeFilter(rangeFilters)

    if (filter != null){
      nFilter = new FilterList(nFilter, filter.asInstanceOf[Filter])
    }

    nFilter
  }

  /**
   * Here each "start_end" pair is hex-encoded key bytes and gets no shard byte, so "0a_0c" covers
   * keys from 0x0a up to, but not including, 0x0d.
   */
  private def _readToFilter[FILTER](filter: FILTER, kvString: String): Filter= {
    //处理范围key
    val rangeKeyPrefix = kvString.split(",").map(tuple => {
      val tuples = tuple.split("_")
      (Hex.decodeHex(tuples.head), Hex.decodeHex(tuples.last))
    })

    val rangeFilters = new util.ArrayList[MultiRowRangeFilter.RowRange]

    for (rangeKeyIndex <- rangeKeyPrefix.indices) {
      val startAndEnd = rangeKeyPrefix(rangeKeyIndex)
      val startKeyPrefixBytes = startAndEnd._1
      val endKeyPrefixBytes = startAndEnd._2
      val nEndKey = incrementInPlace(endKeyPrefixBytes)

      rangeFilters.add(new MultiRowRangeFilter.RowRange(startKeyPrefixBytes, true, nEndKey, false))
    }

    var nFilter: Filter = new MultiRowRangeFilter(rangeFilters)

    if (filter != null){
      nFilter = new FilterList(nFilter, filter.asInstanceOf[Filter])
    }

    nFilter
  }

  override def _readDataToResult[FILTER,RESULT](instance: Table, filter: FILTER,
    readParams: Map[String, String], startRowKey: String, limit:Int, saveFeature:Boolean, zShard:Int):
  Iterator[RESULT]={
    // RANGE_KEY_PREFIX takes precedence over RANGE_KEY_PREFIX_SHARD. With neither, the caller's
    // filter is used as is, and a null filter means no filter is set on the scan.
    val nFilter: Filter = if(readParams.contains(NoSqlStorageInfo.RANGE_KEY_PREFIX)){
      _readToFilter(filter,readParams(NoSqlStorageInfo.RANGE_KEY_PREFIX),zShard)
    } else if(readParams.contains(NoSqlStorageInfo.RANGE_KEY_PREFIX_SHARD)){
      _readToFilter(filter,readParams(NoSqlStorageInfo.RANGE_KEY_PREFIX_SHARD))
    } else{
      filter.asInstanceOf[Filter]
    }

    _readDataToResWFilter(instance,nFilter,startRowKey,limit,saveFeature)
  }

  /**
   * Maps lazily, one Result per next call; the value is null for any row whose "c:v" cell was not
   * fetched or is absent.
   */
  def _resultToKv(resultIterator: Iterator[Result]): Iterator[(Array[Byte],Array[Byte])]={
    new Iterator[(Array[Byte],Array[Byte])] {
      override def hasNext: Boolean = {
        resultIterator.hasNext
      }

      override def next(): (Array[Byte], Array[Byte]) = {
        val result = resultIterator.next()
        (result.getRow, result.getValue(HbaseStorageInfo.DEFAULT_COLUMN_FAMILY,
          HbaseStorageInfo.DEFAULT_COLUMN_NAME))
      }
    }
  }

  /**
   * This method increments the byte array's value by 1 and returns the
   * result. This is done to create an "exclusive" end row key in hbase.
   * If every byte already holds the maximum value, an empty array is returned.
   *
   * @param bytes the byte array
   * @return
   */
  private def incrementInPlace(bytes: Array[Byte]): Array[Byte] = {
    // Expects a non-empty array. If the last byte is below 0xff, that byte is changed in the
    // caller's own array, so [0x01,0x02] becomes [0x01,0x03]. Otherwise trailing 0xff bytes are
    // dropped into a new array, so [0x01,0xff] gives [0x02] and [0xff,0xff] gives an empty array.
    var i = bytes.length-1
    if (bytes(i) != HbaseStorageInfo.MaxByte) {
      bytes(i) = (bytes(i) + 1).toByte
      bytes
    } else {
      i -= 1
      while (i >= 0 && bytes(i) == HbaseStorageInfo.MaxByte) {
        i -= 1
      }
      if (i == -1) Array.empty[Byte]
      else {
        val result = Array.ofDim[Byte](i + 1)
        System.arraycopy(bytes, 0, result, 0, result.length)
        result(i) = (result(i) + 1).toByte
        result
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////

  /**
   * 关闭读对象
   */
  override protected def _closeReaderInstance(datasourceId: String, instance: Table): Unit = {
    // Closes the Table first, then drops the pooled connection under the "INPUT:" id.
    instance.close()
    HbaseConnectionStub.removeConnection(datasourceId)
  }

  override protected def _writeCacheData(instance: BufferedMutator, data: Any):Unit = {
    // Expects index 0 to be the row key, index 1 the envelope and the last element the feature
    // bytes. With only two elements, the envelope and feature are the same array.
    val array = data.asInstanceOf[Array[Array[Byte]]]
    val keyArray = array.head
    val envArray = array(1)
    val featureArray = array.last

    val put = new Put(keyArray)

    put.addColumn(HbaseStorageInfo.DEFAULT_COLUMN_FAMILY, HbaseStorageInfo.ENVELOPE_COLUMN_NAME, envArray)
    put.addColumn(HbaseStorageInfo.DEFAULT_COLUMN_FAMILY, HbaseStorageInfo.DEFAULT_COLUMN_NAME, featureArray)

    put.setDurability(DEFAULT_DURABILITY)

    instance.mutate(put)
  }

  /**
   * Does nothing; buffered puts are sent when the write buffer fills or when _closeWriterInstance
   * closes the mutator.
   */
  override protected def _flushCacheData(instance: BufferedMutator):Unit = {
  }

  /**
   * 关闭写对象
   */
  override protected def _closeWriterInstance(datasourceId: String, instance: BufferedMutator): Unit = {
    instance.close()
    HbaseConnectionStub.removeConnection(datasourceId)
  }

  /**
   * The property must name a Durability constant exactly, such as SKIP_WAL, or valueOf throws when
   * the trait is initialized. When unset, the table's own setting applies.
   */
  val DEFAULT_DURABILITY = {
    AtlasSystemProperties.SystemProperty("hbase.client.write.transaction").option.map(Durability.valueOf).getOrElse(Durability.USE_DEFAULT)
  }

  /**
   * 获取存储默认的分区信息
   */
  override protected def _getDefaultPartitionInfo(atlasDataName: AtlasDataName,
    storageParams: Map[String, String]): Array[(Array[Byte],Array[Byte])] ={
    // 获取表的region的startKey于endKey
    val connection = createNewConnection(storageParams)
    // Uses a dedicated connection rather than the cache and closes both it and the admin
    // afterwards. Each pair is a region's start and end key, and HBase gives the first region an
    // empty start key and the last an empty end key.
    val admin = connection.getAdmin()
    try {
      val regionInfos = admin.getRegions(TableName.valueOf(getTableNameString(atlasDataName)))
      val regionNum = regionInfos.size()
      (for (i <- 0 until regionNum) yield {
        val regionInfo = regionInfos.get(i)
        (regionInfo.getStartKey, regionInfo.getEndKey)
      }).toArray
    }
    finally {
      admin.close()
      connection.close()
    }
  }

  /**
   * The prefix is built once per factory as nameFormat, a dash and 8 hex characters from 4 random
   * bytes. The thread counter starting at 1 shows in a thread's name only if the prefix holds a
   * specifier such as %d. The threads are daemons, so they do not keep the JVM alive.
   */
  class NamedThreadFactory(nameFormat: String) extends ThreadFactory {

    var threadIds = new AtomicLong

    val randomBytes = new Array[Byte](4)
    scala.util.Random.nextBytes(randomBytes)
    val prefix = nameFormat + "-" + Hex.encodeHexString(randomBytes)

    override def newThread(r: Runnable): Thread = {
      val t = new Thread(r, String.format(prefix, new java.lang.Long(threadIds.incrementAndGet)))
      t.setDaemon(true)
      t
    }
  }

  /**
   * Starts from the Atlas property value, which is None when unset.
   */
  def getHbaseCoprocessorPath: Option[String] = {
    var coprocessorUrl = AtlasSystemProperties.SystemProperty(HbaseStorageInfo.COPROCESSOR_JAR_PATH).option

    // a non-blank JVM system property takes precedence
    if(StringUtils.isNotBlank(System.getProperty(HbaseStorageInfo.COPROCESSOR_JAR_PATH)))
       coprocessorUrl = Some(System.getProperty(HbaseStorageInfo.COPROCESSOR_JAR_PATH))

    coprocessorUrl
  }
}

object HbaseStorageInfo{
  /**
   * 0xff as a signed byte is -1; incrementInPlace compares against it to detect bytes that would
   * overflow.
   */
  val MaxByte = 0xff.toByte
  val STORAGE_NAME = "hbase"
  val DEFAULT_NAME_SPACE = "atlas"

  /**
   * Re-read on every call, so changing HBASE_METADATA at runtime changes which metadata table is
   * used.
   */
  def getMetaTableName = getProperty(HBASE_METADATA,"atlas")
  /**
   * Data rows keep the feature under qualifier "v" and the envelope under "b", both in family "c".
   * Metadata rows use "c:v" as well.
   */
  val DEFAULT_COLUMN_FAMILY: Array[Byte] = Bytes.toBytes("c")
  val DEFAULT_COLUMN_NAME: Array[Byte] = Bytes.toBytes("v")
  val ENVELOPE_COLUMN_NAME: Array[Byte] = Bytes.toBytes("b")

  val DEFAULT_COMPRESSION = "atlas.data.vector.storage.hbase.compression"
  val USE_COPROCESSOR = "atlas.data.vector.storage.hbase.use.coprocessor"

  val COPROCESSOR_CLASS = "com.garralin.atlas.hbase.server.coprocessor.AtlasCoprocessor"
  val COPROCESSOR_PATH = "atlas.data.vector.storage.hbase.coprocessor.path"
  val COPROCESSOR_JAR_PATH = "atlas.data.vector.storage.hbase.coprocessor.jar.path"
  val COPROCESSOR_THREAD = "atlas.data.vector.storage.hbase.coprocessor.thread"

  val HBASE_METADATA = "atlas.data.vector.storage.hbase.metadata"

  val COPROCESSOR_TIMEOUT = "atlas.data.vector.storage.hbase.coprocessor.timeout"

  val CONFIG_PATH_PROPERTY = "atlas.data.vector.storage.hbase.config.paths"

  val HBASE_CHECK_NAMESPACE = "atlas.data.vector.storage.hbase.ns.check"

  /**
   * 创建hbase表腾出的超时时间
   */
  val TABLE_MILLIS = "atlas.data.vector.storage.hbase.timeout.ms"

  /**
   * hbase客户端写缓存大小
   */
  val HBASE_CLIENT_BUFFER ="hbase.client.write.buffer"
}
