/*
 * Wraps two HBase admin operations: a reachability check and an asynchronous table creation.
 * createTableAsync first makes sure the table's namespace exists. It then applies the same
 * optional bloom, compression, encoding and in-memory settings to every column family and attaches
 * at most one coprocessor. Finally it submits the descriptor with or without split keys. Nothing
 * is kept between calls, and the caller owns the Admin.
 */
package com.garralin.atlas.data.storage.nosql.hbase

import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.hbase.client.{Admin, ColumnFamilyDescriptorBuilder, CoprocessorDescriptorBuilder, HBaseAdmin, TableDescriptorBuilder}
import org.apache.hadoop.hbase.io.compress.Compression
import org.apache.hadoop.hbase.io.encoding.DataBlockEncoding
import org.apache.hadoop.hbase.regionserver.BloomType
import org.apache.hadoop.hbase.{NamespaceDescriptor, NamespaceNotFoundException, TableName}

/**
 * hbase客户端接口的封装
 */
object HBaseVersions {
  /**
   * hbase不可用时抛出异常
   */
  def checkAvailable(conf: Configuration): Unit = HBaseAdmin.available(conf)

  /**
   * 异步建表，命名空间不存在时先创建
   *
   * @param newVersionBehavior 删除标记只遮盖在它之前写入的单元，同一毫秒之后写入的不受影响
   */
  def createTableAsync(admin: Admin,
                       tableName: TableName,
                       columnFamilies: Seq[Array[Byte]],
                       bloom: Option[BloomType],
                       compression: Option[Compression.Algorithm],
                       encoding: Option[DataBlockEncoding],
                       inMemory: Option[Boolean],
                       coprocessor: Option[(String, Option[Path])],
                       splits: Seq[Array[Byte]],
                       newVersionBehavior: Boolean = false): Unit = {
    val namespace = tableName.getNamespaceAsString
    // Only NamespaceNotFoundException leads to creating the namespace, and any other failure
    // propagates. This check runs before the table descriptor is submitted so that the table lands
    // in an existing namespace.
    try admin.getNamespaceDescriptor(namespace) catch {
      case _: NamespaceNotFoundException => admin.createNamespace(NamespaceDescriptor.create(namespace).build())
    }
    val builder = TableDescriptorBuilder.newBuilder(tableName)
    columnFamilies.foreach { family =>
      val familyBuilder = ColumnFamilyDescriptorBuilder.newBuilder(family)
      // Each None leaves the builder default for that setting. Each Some is applied identically to
      // every family.
      bloom.foreach(familyBuilder.setBloomFilterType)
      compression.foreach(familyBuilder.setCompressionType)
      encoding.foreach(familyBuilder.setDataBlockEncoding)
      inMemory.foreach(familyBuilder.setInMemory)
      // Always set explicitly, so the default false is written even when the caller never asked
      // for it.
      familyBuilder.setNewVersionBehavior(newVersionBehavior)
      builder.setColumnFamily(familyBuilder.build())
    }
    coprocessor.foreach { case (className, jarPath) =>
      val coprocessorBuilder = CoprocessorDescriptorBuilder.newBuilder(className)
      // Without a jar path only the class name is registered.
      jarPath.foreach(path => coprocessorBuilder.setJarPath(path.toString))
      builder.setCoprocessor(coprocessorBuilder.build())
    }
    // An empty split list uses the single-argument call, so the table starts with one region.
    // Otherwise the keys become region boundaries, e.g. two keys give three regions.
    if (splits.isEmpty) admin.createTableAsync(builder.build())
    else admin.createTableAsync(builder.build(), splits.toArray)
  }
}
