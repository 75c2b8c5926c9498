/*
 * Turns records of type T into Parquet rows, leaving the schema, the per-row field writes and the
 * file metadata to subclasses. Parquet drives the calls in order: init builds the WriteContext
 * from the subclass schema and starting metadata, prepareForWrite stores the RecordConsumer, write
 * runs once per record, and finalizeWrite supplies the closing metadata. Each write opens one
 * message, writes the fields, updates the running metadata and then closes the message.
 */
package com.garralin.data.vector.parquet.common.io

import org.apache.hadoop.conf.Configuration
import org.apache.parquet.hadoop.api.WriteSupport
import org.apache.parquet.hadoop.api.WriteSupport.{FinalizedWriteContext, WriteContext}
import org.apache.parquet.io.api.RecordConsumer
import org.apache.parquet.schema.MessageType

abstract class SfGeoParquetWriteSupport[T] extends WriteSupport[T] {

  /**
   * Stays null until prepareForWrite runs, so a write before that fails with a
   * NullPointerException in consumeMessage.
   */
  protected var recordConsumer: RecordConsumer = _

  // ~ Methods --------------------------------------------------------------------------------------------------------
  /**
   *
   * 1、写入器初始化调用，初始化写入的parquet文件信息,比如元数据、schema信息
   */
  override def init(configuration: Configuration): WriteContext = {
    val schema: MessageType = getMessageType(configuration)

    val metadata: java.util.Map[String, String] = getFileMetadata(configuration)
    new WriteContext(schema, metadata)
  }

  /**
   * 2.1 数据schema
   * 设置按照自定义的方式写入文件的列信息
   *
   * @param configuration
   * @return
   */
  protected def getMessageType(configuration: Configuration): MessageType

  /**
   * 2.2
   * 设置需要写入文件的元数据
   *
   * @param configuration
   * @return
   */
  protected def getFileMetadata(configuration: Configuration): java.util.Map[String, String]

  /**
   * 2.3 保存写入时使用的记录消费者
   *
   * @param recordConsumer
   */
  override def prepareForWrite(recordConsumer: RecordConsumer): Unit = {
    this.recordConsumer = recordConsumer
  }

  /**
   * 2.4 数据写入：写入字段并聚合元数据
   *
   * @param record
   */
  override def write(record: T): Unit = {
    // metadataAgg runs inside the same message, after writeFields; if writeFields throws, this
    // record's metadata is not aggregated.
    consumeMessage {
      writeFields(record)
      metadataAgg(record)
    }
  }

  /**
   * 写入一行记录的字段
   * @param t
   */
  protected def writeFields(t: T): Unit

  /**
   * 根据写入的记录聚合文件的元数据信息
   * @param t
   */
  protected def metadataAgg(t: T): Unit

  /**
   * Parquet calls this after the last write, so getFinalMetadata can report everything metadataAgg
   * has collected.
   */
  override def finalizeWrite(): WriteSupport.FinalizedWriteContext = {
    new FinalizedWriteContext(getFinalMetadata)
  }

  // 写入文件的最终元数据
  protected def getFinalMetadata: java.util.Map[String, String]

  /**
   * The finally block closes the message even when the body throws, so every startMessage has a
   * matching endMessage.
   */
  private def consumeMessage(f: => Unit): Unit = {
    recordConsumer.startMessage()
    try {
      f
    } finally {
      recordConsumer.endMessage()
    }
  }
}
