package com.garralin.atlas.index.common

/**
 * 数据集索引
 *
 * @tparam Q 查询条件
 * @tparam R 查询结果
 */
trait AtlasIndex[Q, R] extends Serializable
