package com.garralin.atlas.data.common.schema

/**
 * 数据集结构
 */
trait AtlasSchema extends Serializable
