/*
 * Plain stand-in for the region side of an HBase endpoint coprocessor: it offers no endpoint of its
 * own; the aggregation that an endpoint would run in the region is done by
 * com.garralin.atlas.hbase.rpc.coprocessor.AtlasCoprocessor.execute.
 */
package com.garralin.atlas.hbase.server.coprocessor

import org.apache.hadoop.hbase.coprocessor.RegionCoprocessor

/**
 * Region-side class that HbaseStorageInfo.COPROCESSOR_CLASS names and installs on the data tables
 * (loaded from the jar that atlas.data.vector.storage.hbase.coprocessor.jar.path gives).
 */
class AtlasCoprocessor extends RegionCoprocessor
